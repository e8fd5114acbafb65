/*
 * Builds a two-tab live sports view, Football and F1, inside a host layout, keeping at most one
 * hub per activity. render closes any earlier hub and then builds tabs, a body and a My sports
 * button. Each tab change goes through select, which closes the current content before building
 * the new tab and stores the choice in the sports_live preferences. The football tab is driven
 * through a field and private methods of the activity's own class, found by reflection. pause,
 * resume and close forward lifecycle events to the F1 panel.
 */
package tv.ralnenix.client.sports;

import android.app.Activity;
import android.view.ViewParent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import tv.ralnenix.client.SportsCompact;
import tv.ralnenix.client.premium.Bridge;

public final class LiveHub {
    /**
     * Keyed by activity; render closes the old entry before putting a new one.
     */
    private static final Map<Activity, LiveHub> hubs = new WeakHashMap<Activity, LiveHub>();
    private final WeakReference<Activity> owner;
    private final Button football, formula;
    private final LinearLayout body;
    private F1Panel f1;
    /**
     * Set by pause and cleared by resume, so resume acts only after a pause.
     */
    private boolean paused;

    private LiveHub(final Activity a, LinearLayout host) {
        owner = new WeakReference<Activity>(a);
        LinearLayout tabs = new LinearLayout(a);
        tabs.setPadding(0, F1Ui.dp(a, 8), 0, F1Ui.dp(a, 12));
        football = F1Ui.button(a, "Football", new Runnable() {
            public void run() {
                select(false);
            }
        });
        formula = F1Ui.button(a, "F1", new Runnable() {
            public void run() {
                select(true);
            }
        });
        tabs.addView(football, new LinearLayout.LayoutParams(0, -2, 1));
        tabs.addView(formula, new LinearLayout.LayoutParams(0, -2, 1));
        host.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        host.addView(body, new LinearLayout.LayoutParams(-1, -2));
        host.addView(F1Ui.button(a, "My sports", new Runnable() {
            public void run() {
                Bridge.sports(a);
            }
        }));
        // Restores the last chosen tab, with Football as the default when nothing is stored.
        select(a.getSharedPreferences("sports_live", Activity.MODE_PRIVATE)
                .getBoolean("f1", false));
        SportsCompact.hub(this);
    }

    /**
     * Returns false when no hub is registered for the activity, so callers can tell whether the
     * switch happened.
     */
    public static boolean switchTo(Activity a, boolean formula) {
        LiveHub h = hubs.get(a);
        if (h == null) return false;
        h.select(formula);
        return true;
    }

    public static boolean active(Activity a) {
        return hubs.containsKey(a);
    }

    public static void render(Activity a, LinearLayout host) {
        // The hub is put in the map only after its constructor finishes, so during the first
        // select, active and switchTo do not yet see it.
        close(a);
        LiveHub h = new LiveHub(a, host);
        hubs.put(a, h);
    }

    // Calls a private method of the sports screen by reflection.
    private static void invoke(Activity a, String name, Class<?>[] types, Object... args) {
        try {
            Method m = a.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(a, args);
        } catch (Exception e) {
            throw new IllegalStateException("Sports screen unavailable", e);
        }
    }

    private void select(boolean on) {
        Activity a = owner.get();
        // When the activity is gone or finishing, no views are touched.
        if (a == null || a.isFinishing()) {
            SportsCompact.hub(this);
            return;
        }
        if (f1 != null) {
            f1.close();
            f1 = null;
        }
        // This call sits outside the try below, so a missing cancelFootball propagates out of
        // select and out of the constructor or click handler that called it.
        invoke(a, "cancelFootball", new Class<?>[0]);
        body.removeAllViews();
        F1Ui.selected(football, !on);
        F1Ui.selected(formula, on);
        a.getSharedPreferences("sports_live", Activity.MODE_PRIVATE).edit().putBoolean("f1", on).apply();
        if (on) {
            f1 = new F1Panel(a);
            body.addView(f1, new LinearLayout.LayoutParams(-1, -2));
        } else {
            LinearLayout days = new LinearLayout(a);
            Button today = F1Ui.button(a, "Today", new Runnable() {
                public void run() {
                    footballDay(a, false);
                }
            });
            Button later = F1Ui.button(a, "Next Saturday", new Runnable() {
                public void run() {
                    footballDay(a, true);
                }
            });
            days.addView(today, new LinearLayout.LayoutParams(0, -2, 1));
            days.addView(later, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(days, new LinearLayout.LayoutParams(-1, -2));
            try {
                // The day buttons are child 0, so child 1 is the first view the activity adds and
                // is stretched to full width.
                invoke(a, "football", new Class<?>[]{LinearLayout.class}, body);
                if (body.getChildCount() > 1) body.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            } catch (RuntimeException e) {
                F1Ui.heading(body, "Football could not open");
                F1Ui.note(body, "Try Today or reopen Live. Your provider and Cinema settings are unchanged.");
            }
        }
        // Posted so it runs after the new content is laid out. It climbs the parents to the
        // nearest ScrollView and scrolls it to the top, and it ends at the root, whose parent is
        // not a View.
        body.post(new Runnable() {
            public void run() {
                for (ViewParent p = body.getParent(); p instanceof View; p = p.getParent()) {
                    if (p instanceof ScrollView) {
                        ((ScrollView) p).scrollTo(0, 0);
                        break;
                    }
                }
            }
        });
        SportsCompact.hub(this);
    }

    private static void footballDay(Activity a, boolean later) {
        try {
            Field f = a.getClass().getDeclaredField("footballLeague");
            f.setAccessible(true);
            String league = (String) f.get(a);
            Calendar c = Calendar.getInstance();
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so this adds the days until Saturday.
            // Wednesday (4) gives 3, Saturday gives 0 and keeps today, and Sunday gives 6.
            if (later) c.add(Calendar.DATE, (7 - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
            // Locale.UK fixes the digits and separators of the yyyy-MM-dd date whatever the device
            // locale is.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
            invoke(a, "chooseFootball", new Class<?>[]{String.class, String.class}, league, fmt.format(c.getTime()));
        } catch (Exception e) {
            Toast.makeText(a, "Reopen Football and choose a date.", Toast.LENGTH_LONG).show();
        }
    }

    public static void pause(Activity a) {
        LiveHub h = hubs.get(a);
        if (h != null) {
            h.paused = true;
            if (h.f1 != null) h.f1.pause();
        }
    }

    public static void resume(Activity a) {
        LiveHub h = hubs.get(a);
        // With no F1 panel, resume rebuilds the Football tab, which reloads its content.
        if (h != null && h.paused) {
            h.paused = false;
            if (h.f1 != null) h.f1.resume();
            else h.select(false);
        }
    }

    public static void close(Activity a) {
        // Closes only the F1 panel; the hub's views stay in the host layout.
        LiveHub h = hubs.remove(a);
        if (h != null && h.f1 != null) {
            h.f1.close();
            h.f1 = null;
        }
    }
}
