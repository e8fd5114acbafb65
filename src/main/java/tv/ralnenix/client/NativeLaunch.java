/*
 * Opens PlayerActivity for a URI only after reserving a playback ticket from
 * Session.playbackLease. It resets Session to describe a plain URI playback with no resume and
 * passes the ticket as the "playback-ticket" extra.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Intent;

import tv.ralnenix.client.online.CinemaFlow;
import tv.ralnenix.client.online.PlaybackStartup;

/** Starts playback only after a ticket is reserved. */
public final class NativeLaunch {
    public static boolean play(Activity activity, String uri, String title) {
        if (Session.playbackActive) return false;
        final long ticket = Session.playbackLease.reserve();
        // A ticket of 0 means the reservation was refused, so nothing launches.
        if (ticket == 0L) return false;
        Session.playingProvider = false; Session.playingProgress = null; Session.playingChannel = null;
        Session.requestedResume = 0L; Session.playingUri = uri; Session.playingTitle = title;
        Session.playingTicket = ticket;
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra("playback-ticket", ticket);
        CinemaFlow.inherit(activity, intent);
        // If the handoff or launch throws a RuntimeException, the reserved ticket is cancelled and
        // the call reports false.
        try { PlaybackStartup.handoff(activity, intent);
            activity.startActivity(intent); return true;
        } catch (RuntimeException ignored) {
            Session.playbackLease.cancel(ticket); return false;
        }
    }
}
