/*
 * Shows a themed alert after an update failure. The class is also the "Try again" listener,
 * holding the activity so that a click reruns `AppUpdates.check(activity, true)`.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import tv.ralnenix.premium.PageTheme;

final class UpdateRetry175 implements DialogInterface.OnClickListener {
    private final Activity activity;

    UpdateRetry175(Activity activity) {
        this.activity = activity;
    }

    /** Shows an update failure message with an option to retry the check. */
    static void show(Activity owner, String message) {
        // No dialog is built for an activity `Bridge.alive` rejects.
        if (!Bridge.alive(owner)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setTitle("RivalTV update");
        builder.setMessage(message);
        builder.setPositiveButton("Try again", new UpdateRetry175(owner));
        // A null listener means "Later" just dismisses.
        builder.setNegativeButton("Later", null);
        PageTheme.show(builder);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUpdates.check(activity, true);
    }
}
