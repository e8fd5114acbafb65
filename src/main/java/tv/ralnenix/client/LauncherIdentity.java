/*
 * Chooses between the TV and mobile launcher activities of this package by driving their
 * PackageManager component states. The order of enabling and disabling, and what counts as
 * success, comes from LauncherSelection.
 */
package tv.ralnenix.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Chooses which launcher activity is visible. */
final class LauncherIdentity {
    private LauncherIdentity() {}
    static void select(final Context c, boolean tv) {
        final PackageManager pm = c.getPackageManager();
        LauncherSelection.select(new LauncherSelection.Components() {
            private ComponentName n(boolean t) {return new ComponentName(c.getPackageName(), LauncherIdentity.class.getPackage().getName() + (t ? ".TvLauncher" : ".MobileLauncher"));}
            // DEFAULT counts as enabled only for the mobile component, so the TV launcher is
            // visible only after it has been explicitly enabled.
            @Override public boolean enabled(boolean t) {int s = pm.getComponentEnabledSetting(n(t)); return s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || (s == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && !t);}
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            @Override public void setEnabled(boolean t, boolean e) {pm.setComponentEnabledSetting(n(t), e ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);} 
        }, tv);
    }
}
