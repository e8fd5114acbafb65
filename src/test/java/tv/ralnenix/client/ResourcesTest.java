/*
 * Checks the packaged theme, two drawables and the launcher alias switch through Robolectric's
 * application context. Resources are looked up by fixed numeric ids, so these checks hold only
 * while the generated resource table keeps those numbers. The pixel helper renders a drawable in a
 * given state and samples its centre, so states can be told apart by colour.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build's resources under the first commit's numbers, and the launcher switch they back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void themeIsDarkFullScreenWithoutActionBar() {
        context.setTheme(2131492897); // R.style.RalnenixTheme in the first commit
        // Indexes 0, 1 and 2 of the TypedArray follow the order of the attribute array passed
        // here.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.windowFullscreen, android.R.attr.windowActionBar, android.R.attr.windowBackground});
        // Each default is the opposite of the expected value, so a missing attribute fails instead
        // of passing by default.
        assertTrue(a.getBoolean(0, false));
        assertFalse(a.getBoolean(1, true));
        // 0xFF000000 is opaque black, read as the window background colour.
        assertEquals(0xFF000000, a.getColor(2, 0));
        a.recycle();
    }

    @Test public void drawablesTellFocusApartAndArtShows() {
        Drawable focus = context.getDrawable(2131034113); // R.drawable.card_focus
        // The unfocused, focused and pressed states must each render a different centre colour.
        assertNotEquals(pixel(focus, new int[0]), pixel(focus, new int[] {android.R.attr.state_focused}));
        assertNotEquals(pixel(focus, new int[] {android.R.attr.state_focused}), pixel(focus, new int[] {android.R.attr.state_pressed}));
        Drawable banner = context.getDrawable(2131034224); // R.drawable.rival_banner
        // The banner must decode to a bitmap with a real intrinsic width.
        assertTrue(banner instanceof BitmapDrawable);
        assertTrue(banner.getIntrinsicWidth() > 0);
    }

    @Test public void launcherIdentitySwitchesTheAliases() {
        PackageManager pm = context.getPackageManager();
        ComponentName tv = new ComponentName(context, "tv.ralnenix.client.TvLauncher");
        ComponentName mobile = new ComponentName(context, "tv.ralnenix.client.MobileLauncher");
        // select(true) enables the TV alias and disables the mobile one, and false does the
        // reverse; both directions are checked.
        LauncherIdentity.select(context, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(tv));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(mobile));
        LauncherIdentity.select(context, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(mobile));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(tv));
    }

    private static int pixel(Drawable d, int[] state) {
        // setState comes before draw so the drawable shows that state's layer, and the bounds make
        // it fill the 40×40 bitmap before pixel (20,20) is read.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        d.setState(state);
        d.setBounds(0, 0, 40, 40);
        d.draw(new Canvas(b));
        return b.getPixel(20, 20);
    }
}
