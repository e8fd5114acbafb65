/*
 * Calls the cinema code directly, without driving the UI. CinemaWindow.path gets a fixed page and
 * date. CinemaAuto.best gets lists of hand-built sources and must return the expected index.
 * CinemaAuto.retry gets an activity whose intent carries a cinema context bundle and must start
 * the next source and finish the activity.
 */
package tv.ralnenix.client.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the cinema jobs rest on: the cinema window, source scoring and the next-best retry. */
@RunWith(RobolectricTestRunner.class)
public class CinemaRulesTest {
    /**
     * Builds a source with the url, type, label and height fields that every test source in this
     * class carries.
     */
    private static JSONObject source(String url, String type, String label, int height) throws Exception {
        return new JSONObject().put("url", url).put("type", type).put("label", label).put("height", height);
    }

    @Test public void theCinemaWindowIsTheLastSixWeeksOfTheatricalReleases() {
        // Traced from 2026-03-10: six weeks (42 days) earlier is 2026-01-27. Page 3 is passed
        // through, and release types 3|2 appear URL-encoded as 3%7C2.
        String path = CinemaWindow.path(3, "2026-03-10");
        assertTrue(path, path.startsWith("discover/movie?"));
        assertTrue(path, path.contains("&page=3&region=GB&release_date.gte=2026-01-27&release_date.lte=2026-03-10&with_release_type=3%7C2"));
    }

    @Test public void directBeatsEmbedAndCamOrAProbedDeadFileLoses() throws Exception {
        JSONObject cam = source("https://text-script.vidfix.cc/media/a.mp4", "mp4", "Film HDCAM", 1080);
        JSONObject embed = source("https://vidsrc.to/embed/movie/tt1", "embed", "VidSrc", 0);
        JSONObject hd = source("https://text-script.vidfix.cc/media/b.mp4", "mp4", "Film 720p", 720);
        JSONObject outside = source("https://elsewhere.example/embed/movie/tt1", "embed", "Other", 2160);
        // Index 2 is the 720p direct file. It wins over the 1080 file labelled HDCAM, the embed,
        // and the 2160 embed on a host outside the known ones.
        assertEquals(2, CinemaAuto.best(Arrays.asList(cam, embed, hd, outside)));
        // The warm lookup's probe: a 404 costs the direct file its lead over the embed.
        hd.put("rival_probe040", -1).put("rival_probe_ms040", 120);
        // With its probe failed, the 720p file falls behind, and index 1, the embed, is picked.
        assertEquals(1, CinemaAuto.best(Arrays.asList(cam, embed, hd, outside)));
        // A list holding only the outside-host source yields -1, meaning nothing is picked.
        assertEquals(-1, CinemaAuto.best(Arrays.asList(outside)));
    }

    @Test public void aFailedAutomaticSourceGivesWayToTheNextBestOnce() throws Exception {
        JSONObject dead = source("https://text-script.vidfix.cc/media/dead.mp4", "mp4", "Dead 1080p", 1080);
        JSONObject embed = source("https://vidsrc.to/embed/movie/tt1", "embed", "VidSrc", 0);
        JSONObject cam = source("https://text-script.vidfix.cc/media/cam.mp4", "mp4", "CAM", 1080);
        Bundle context = new Bundle();
        context.putBoolean("cinema_auto", true); context.putString("id", "movie:1:0:0"); context.putString("title", "Film");
        // The selected source is the dead file; retry must skip it and also pass over the CAM file
        // in favour of the embed.
        context.putString("sources", new JSONArray(Arrays.asList(dead, embed, cam)).toString()); context.putString("selected", dead.toString());
        Activity player = Robolectric.buildActivity(Activity.class, new Intent().putExtra("rivaltv_cinema_context", context)).create().get();
        assertTrue(CinemaAuto.retry(player));
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals("tv.ralnenix.client.online.WebPlayerActivity", next.getComponent().getClassName());
        assertEquals("https://vidsrc.to/embed/movie/tt1", next.getStringExtra("url"));
        // cinema_attempts lists the URL that failed, so the next player knows what was already
        // tried.
        assertEquals(Arrays.asList(dead.getString("url")), next.getBundleExtra("rivaltv_cinema_context").getStringArrayList("cinema_attempts"));
        assertTrue(player.isFinishing());
        // The old context is marked retrying: a second failure there starts nothing more.
        assertFalse(CinemaAuto.retry(Robolectric.buildActivity(Activity.class, new Intent().putExtra("rivaltv_cinema_context", context)).create().get()));
    }
}
