/*
 * Restyles an Android app's sign-in and home screens at runtime by reaching into host views, many
 * of them found through private fields read by reflection, and every public entry point swallows
 * any Throwable so a styling failure never reaches the caller. signIn styles one activity in a
 * single pass, while home hands its root view to HomePaint, which repaints whenever the tree lays
 * out again. HomePaint keeps a weak set of views it has already styled so each view is touched
 * once, and uses its pending and painting flags so a layout pass caused by its own changes does
 * not start another paint. On TV the repaint waits for the next animation frame; on phones it runs
 * at once.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.WeakHashMap;

import tv.ralnenix.client.CrispPalette121;
import tv.ralnenix.client.NativeFinish215;

public final class PremiumStyle {
  private static final int INK = 0xFF0B0B0D;
  private static final int PANEL = 0xFF19191D;
  private static final int CARD = 0xFF202025;
  private static final int VIOLET = 0xFF30343C;
  private static final int MUTED = 0xFFAAA7B0;
  private static final int WHITE = 0xFFF7F5FA;
  private static final int SKY = 0xFFA294AA;
  private PremiumStyle() {}

  /**
   * Converts dp to whole pixels by the display density, e.g. 16dp at density 2.75 gives 44px.
   */
  static int toPixels(Context c, float dp) { return Math.round(dp * c.getResources().getDisplayMetrics().density); }
  /**
   * Compares only the type bits of uiMode with the television type; most sizes below switch on
   * this result.
   */
  private static boolean isTelevision(Context c) { return (c.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION; }

  /**
   * getDeclaredField searches only the owner's runtime class, so a field declared in a superclass
   * throws NoSuchFieldException, which each caller catches.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  // A stroke is applied only when its width is positive.
  private static GradientDrawable shape(Context c, int fill, float radius, int stroke, float strokeDp) {
    GradientDrawable d = new GradientDrawable();
    // Corner radius and stroke width are both given in dp and converted with toPixels.
    d.setColor(fill); d.setCornerRadius(toPixels(c, radius));
    if (strokeDp > 0) d.setStroke(toPixels(c, strokeDp), stroke);
    return d;
  }

  private static StateListDrawable surface(Context c, boolean primary) {
    return ControlPalette.surface(c, primary);
  }

  /**
   * A StateListDrawable uses the first matching entry, so a view that is both focused and pressed
   * shows the focused ring, and the empty-state entry must come last as the catch-all with no
   * stroke. Callers set it as a foreground, so it draws over the view's content.
   */
  private static StateListDrawable focus(Context c, float radius) {
    StateListDrawable s = new StateListDrawable();
    s.addState(new int[] {android.R.attr.state_focused}, shape(c, Color.TRANSPARENT, radius, 0xFFD6C4E2, 2));
    s.addState(new int[] {android.R.attr.state_pressed}, shape(c, 0x189D6CFF, radius, 0xFFA294AA, 2));
    s.addState(new int[] {}, shape(c, Color.TRANSPARENT, radius, Color.TRANSPARENT, 0));
    return s;
  }

  /**
   * The tint is cleared before the new background is set so the palette drawable shows untinted; a
   * null state-list animator removes the press elevation animation.
   */
  private static void button(Button b, boolean primary) {
    Context c = b.getContext();
    b.setBackgroundTintList(null); b.setBackground(surface(c, primary));
    // The disabled state is listed first so it wins over the empty catch-all state.
    b.setTextColor(new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}}, new int[] {0xFF747078, 0xFFF5F5F7}));
    b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); b.setAllCaps(false);
    b.setTextSize(isTelevision(c) ? 16 : 15); b.setLetterSpacing(0.015f); b.setStateListAnimator(null);
  }

  /**
   * Each color is written only when it differs, since paint calls this again on every repaint.
   */
  private static void bars(Activity a) {
    if (a.getWindow().getStatusBarColor() != 0xFF09090B) a.getWindow().setStatusBarColor(0xFF09090B);
    if (a.getWindow().getNavigationBarColor() != 0xFF09090B) a.getWindow().setNavigationBarColor(0xFF09090B);
  }

  /**
   * Both installs share one try, so if SourcePolicy.install throws, PageTheme.install is skipped.
   */
  public static void application(Activity a) {
    try {
      SourcePolicy.install(a);
      PageTheme.install(a);
    } catch (Throwable ignored) { }
  }

  public static void home(View root) {
    try { new HomePaint(root).install(); } catch (Throwable ignored) { }
  }

  /**
   * The three views come from private fields of the activity's own class; if any is null nothing
   * is styled.
   */
  public static void signIn(Activity a) {
    try {
      View shell = (View) field(a, "loginFormShell");
      LinearLayout fields = (LinearLayout) field(a, "loginFields");
      Button connect = (Button) field(a, "loginConnect");
      if (shell == null || fields == null || connect == null) return;
      bars(a); mobile(a);
      shell.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFF14161A, 0xFF09090B, 0xFF14161A}));
      // The panel is taken as the direct parent of the fields layout: a bordered card on TV, a
      // transparent shape with no stroke on phones.
      View panel = (View) fields.getParent();
      panel.setBackground(isTelevision(a) ? shape(a, 0xF519171E, 22, 0xFF34343C, 1) : shape(a, Color.TRANSPARENT, 0, Color.TRANSPARENT, 0));
      int side = toPixels(a, isTelevision(a) ? 30 : 22);
      panel.setPadding(side, toPixels(a, isTelevision(a) ? 18 : 26), side, toPixels(a, isTelevision(a) ? 16 : 24));
      // Only direct children are visited; EditText is tested before TextView because it is a
      // TextView subclass and would otherwise get the label style.
      for (int i = 0; i < fields.getChildCount(); i++) {
        View child = fields.getChildAt(i);
        if (child instanceof EditText) {
          EditText input = (EditText) child;
          StateListDrawable background = new StateListDrawable();
          // The focused entry comes first so a focused input shows the SKY stroke instead of the
          // plain border.
          background.addState(new int[] {android.R.attr.state_focused}, shape(a, 0xFF14161A, 6, SKY, 1));
          background.addState(new int[] {}, shape(a, 0xFF14161A, 6, 0xFF34343C, 1));
          input.setBackgroundTintList(null); input.setBackground(background);
          input.setTextColor(0xFFF5F5F7); input.setHintTextColor(0xFF8E909B); input.setTextSize(16);
          input.setMinimumHeight(toPixels(a, isTelevision(a) ? 48 : 52));
          input.setPadding(toPixels(a, 16), toPixels(a, isTelevision(a) ? 8 : 12), toPixels(a, 16), toPixels(a, isTelevision(a) ? 8 : 12));
          ViewGroup.LayoutParams lp = input.getLayoutParams();
          // Height is reset to WRAP_CONTENT so the minimum height and padding set above decide the
          // input's size.
          if (lp != null) { lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; input.setLayoutParams(lp); }
        } else if (child instanceof TextView) {
          TextView label = (TextView) child;
          label.setTextColor(0xFFB8BBC3); label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); label.setTextSize(13);
        }
      }
      button(connect, true);
      connect.setMinimumHeight(toPixels(a, isTelevision(a) ? 48 : 56)); connect.setMinHeight(toPixels(a, isTelevision(a) ? 48 : 56));
      // Every other Button sharing the connect button's parent gets the secondary style.
      ViewGroup actions = connect.getParent() instanceof ViewGroup ? (ViewGroup) connect.getParent() : null;
      if (actions != null) {
        for (int i = 0; i < actions.getChildCount(); i++) if (actions.getChildAt(i) instanceof Button && actions.getChildAt(i) != connect) button((Button) actions.getChildAt(i), false);
      }
      // recolor runs after the buttons are styled and leaves Buttons and EditTexts alone, except
      // CheckBoxes, so the earlier button work survives.
      recolor(shell, a);
      if (!isTelevision(a)) {
        // On phones the connect button is restyled after recolor, and its minimum height of 50dp
        // replaces the 56dp set above.
        connect.setBackground(surface(a, true)); connect.setTextColor(0xFFF5F5F7);
        connect.setMinHeight(toPixels(a, 50)); connect.setMinimumHeight(toPixels(a, 50));
      }
    } catch (Throwable ignored) { }
  }

  private static void mobile(Activity a) {
    StudioShell.install(a);
  }

  /**
   * CheckBox is tested first because it is a Button subclass and the TextView branch excludes
   * Buttons.
   */
  private static void recolor(View v, Context c) {
    if (v instanceof CheckBox) {
      CheckBox box = (CheckBox) v;
      box.setTextColor(0xFFB8BBC3);
      box.setBackground(isTelevision(c) ? surface(c, false) : shape(c, Color.TRANSPARENT, 0, Color.TRANSPARENT, 0));
      box.setButtonTintList(new ColorStateList(new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}}, new int[] {0xFF42454E, 0xFF77717F}));
    } else if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button)) {
      TextView t = (TextView) v;
      // Text size in sp is pixels divided by scaledDensity, e.g. 72px at 3.0 gives 24sp, which
      // gets the heading color and face.
      if (t.getTextSize() / c.getResources().getDisplayMetrics().scaledDensity >= 24) { t.setTextColor(0xFFF5F5F7); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
      if (!isTelevision(c)) {
        // On phones sizes snap to three steps: 24sp or more becomes 28, 18 up to 24 becomes 20,
        // and anything smaller becomes 13 with the muted color.
        float sp = t.getTextSize() / c.getResources().getDisplayMetrics().scaledDensity;
        if (sp >= 24) t.setTextSize(28);
        else if (sp >= 18) t.setTextSize(20);
        else { t.setTextSize(13); t.setTextColor(0xFFB8BBC3); }
      }
    }
    // Recursion happens after the view itself is styled, depth first over every descendant.
    if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) recolor(g.getChildAt(i), c); }
  }

  /**
   * One object serves as layout listener, focus listener, attach listener and the Runnable posted
   * for a deferred repaint.
   */
  static final class HomePaint implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnGlobalFocusChangeListener, View.OnAttachStateChangeListener, Runnable {
    /**
     * pending means a repaint is queued, painting blocks re-entry while paint runs, and observing
     * records whether the tree-observer listeners are registered.
     */
    final Context c; private final View root; private View hero; private final boolean tv; private boolean pending, painting, observing;
    /**
     * Weak keys let detached views be collected while still ensuring each live view is styled only
     * once.
     */
    private final WeakHashMap<View, Boolean> styled = new WeakHashMap<>();
    /**
     * If the hero field is missing, hero stays null and no view ever enters hero scope.
     */
    HomePaint(View r) { root = r; c = r.getContext(); tv = isTelevision(c); try { hero = (View) field(r, "hero"); } catch (Throwable ignored) { } }
    void install() {
      if (tv) TvShell.homeShortcuts(root);
      // On phones, when child 1 of the root is a LinearLayout directly above the hero, that row is
      // hidden and tagged.
      if (!tv && root instanceof LinearLayout && ((LinearLayout) root).getChildCount() > 2 && ((LinearLayout) root).getChildAt(1) instanceof LinearLayout && ((LinearLayout) root).getChildAt(2) == hero) { View shortcuts = ((LinearLayout) root).getChildAt(1); shortcuts.setVisibility(View.GONE); shortcuts.setTag("studio-original-shortcuts"); }
      // The attach listener re-registers observers after every reattach; when the root is already
      // attached that callback will not come, so observe is called directly.
      root.setBackgroundColor(0xFF09090B); root.addOnAttachStateChangeListener(this);
      if (root.isAttachedToWindow()) observe();
      paint();
    }
    /**
     * The observing flag prevents registering the same listeners twice, and a dead observer is
     * never touched.
     */
    private void observe() {
      if (!observing && root.getViewTreeObserver().isAlive()) { root.getViewTreeObserver().addOnGlobalLayoutListener(this); root.getViewTreeObserver().addOnGlobalFocusChangeListener(this); observing = true; }
    }
    @Override public void onViewAttachedToWindow(View view) { observe(); onGlobalLayout(); }
    @Override public void onViewDetachedFromWindow(View view) {
      if (observing && root.getViewTreeObserver().isAlive()) { root.getViewTreeObserver().removeOnGlobalLayoutListener(this); root.getViewTreeObserver().removeOnGlobalFocusChangeListener(this); }
      // Clearing pending and removing queued callbacks lets the next layout after reattach queue a
      // fresh paint.
      observing = false; root.removeCallbacks(this); pending = false;
    }
    /**
     * Acts on TV only, for focused cards marked by the ". View details" description suffix.
     */
    @Override public void onGlobalFocusChanged(View oldFocus, final View focused) {
      if (!tv || focused == null) return;
      CharSequence label = focused.getContentDescription(); if (label == null || !label.toString().endsWith(". View details")) return;
      // Climbs parents until it reaches root or a non-View parent; a card that is not under root
      // is ignored.
      View scrolling = focused; while (scrolling != root && scrolling.getParent() instanceof View) scrolling = (View) scrolling.getParent();
      if (scrolling != root) return;
      // Posting lets focus-driven layout finish first; the rectangle extends 4dp above and 16dp
      // below the card so its edges stay on screen, and it is skipped if focus has already moved
      // on.
      root.post(new Runnable() { public void run() { try { if (focused.hasFocus()) focused.requestRectangleOnScreen(new Rect(0, -toPixels(c, 4), focused.getWidth(), focused.getHeight() + toPixels(c, 16)), true); } catch (Throwable ignored) { } } });
    }
    @Override public void onGlobalLayout() {
      // Changes made by paint trigger new layout passes, so the painting check stops a feedback
      // loop and pending merges bursts into one repaint.
      if (pending || painting) return; pending = true;
      if (tv) root.postOnAnimation(this); else run();
    }
    /**
     * A paint queued before detaching is dropped.
     */
    @Override public void run() { pending = false; if (root.isAttachedToWindow()) paint(); }

    private void paint() {
      // The finally block resets the flag even after a failure, so one exception cannot stop later
      // repaints.
      if (painting) return; painting = true;
      try {
        if (c instanceof Activity) { bars((Activity) c); mobile((Activity) c); }
        // walk styles new views first, then composeFeature rebuilds the feature overlay, then the
        // hero and personal sections are applied.
        walk(root, false); composeFeature(); HomeHero.apply(root, tv); HomePersonal.apply(root);
      } catch (Throwable ignored) { } finally { painting = false; }
    }

    private void walk(View v, boolean inScope) {
      // On TV, any subtree for which NativeFinish215.owns returns true is skipped entirely,
      // including its children.
      if (tv && NativeFinish215.owns(v)) return;
      // TextViews starting with either fixed phrase are hidden and neither styled nor recorded.
      if (v instanceof TextView) { String text = ((TextView) v).getText().toString().trim(); if (text.startsWith("Your IPTV library") || text.startsWith("Film and series information: TMDB")) { if (v.getVisibility() != View.GONE) v.setVisibility(View.GONE); return; } }
      // Once the walk reaches the hero, it and all of its descendants are styled in hero scope.
      boolean childScope = inScope || v == hero;
      if (!styled.containsKey(v)) {
        // The view is marked before style runs, so a view whose styling throws is not retried on
        // later paints.
        styled.put(v, Boolean.TRUE); try { style(v, childScope); } catch (Throwable ignored) { }
      }
      // Children are walked even when the parent was styled earlier, so views added later are
      // still found.
      if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), childScope); }
    }

    // Restyles the featured-title overlay once, then refreshes the pager dots.
    private void composeFeature() {
      try {
        // If the artwork field is missing, the exception also skips the pager update below, since
        // both share one try.
        FrameLayout artwork = (FrameLayout) field(root, "artwork");
        for (int i = 0; i < artwork.getChildCount(); i++) {
          View candidate = artwork.getChildAt(i);
          // The tag stops later paints from redoing the overlay; a layout with fewer than four
          // children stays untagged and is checked again next time.
          if (candidate instanceof LinearLayout && !"studio-feature-copy".equals(candidate.getTag())) {
            LinearLayout copy = (LinearLayout) candidate;
            if (copy.getChildCount() < 4) continue;
            copy.setTag("studio-feature-copy");
            copy.setPadding(toPixels(c, tv ? 24 : 22), 0, toPixels(c, tv ? 24 : 22), toPixels(c, tv ? 16 : 18));
            copy.setGravity(Gravity.START);
            if (tv) {
              FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) copy.getLayoutParams();
              // TV width is half the screen width in dp, capped at 470, e.g. 960dp gives 470dp and
              // 720dp gives 360dp.
              layout.width = toPixels(c, Math.min(470, c.getResources().getConfiguration().screenWidthDp / 2)); copy.setLayoutParams(layout);
            }
            TextView eyebrow = (TextView) copy.getChildAt(0); eyebrow.setTextColor(0xFFC2B4CA); eyebrow.setTextSize(10); eyebrow.setLetterSpacing(0.18f); eyebrow.setGravity(Gravity.LEFT);
            TextView title = (TextView) copy.getChildAt(1); String source = title.getText().toString(); String year = "";
            // A trailing year is split off: "Dune (2021)" gives year "2021" and title "Dune"; (?s)
            // lets the title itself contain line breaks.
            if (source.matches("(?s).* \\(\\d{4}\\)$")) { year = source.substring(source.length() - 5, source.length() - 1); source = source.substring(0, source.length() - 7); }
            // Title size is 30sp on TV, and on phones 25sp below 360dp of width, otherwise 28sp.
            title.setText(source); title.setGravity(Gravity.LEFT); title.setTextSize(tv ? 30 : (c.getResources().getConfiguration().screenWidthDp < 360 ? 25 : 28)); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); title.setLetterSpacing(0f);
            title.setMaxLines(2); margins(title, 0, 8, 0, 0);
            TextView body = (TextView) copy.getChildAt(2); body.setVisibility(View.GONE);
            // The line reads e.g. "2021  •  Film", or just "Series" with no year; the SERIES check
            // is case-sensitive.
            TextView metadata = StudioShell.text(c, (year.isEmpty() ? "" : year + "  •  ") + (eyebrow.getText().toString().contains("SERIES") ? "Series" : "Film"), 12, 0xFFB1ACB6); metadata.setTag("studio-feature-meta"); metadata.setGravity(Gravity.LEFT);
            // Inserting at index 3 pushes the actions row from 3 to 4, which is why it is read at
            // index 4 next; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(-1, -2); metaLp.topMargin = toPixels(c, 6); copy.addView(metadata, 3, metaLp);
            LinearLayout actions = (LinearLayout) copy.getChildAt(4); ViewGroup.LayoutParams alp = actions.getLayoutParams(); alp.height = toPixels(c, tv ? 40 : 44); actions.setLayoutParams(alp); margins(actions, 0, 14, 0, 0);
            // j counts all children, so a button counts as primary only when it sits at index 0.
            for (int j = 0; j < actions.getChildCount(); j++) if (actions.getChildAt(j) instanceof Button) {
              // The primary button reads "View seasons" for series and "Play" otherwise; every
              // other button reads "Details".
              Button b = (Button) actions.getChildAt(j); boolean primary = j == 0; b.setText(primary ? (eyebrow.getText().toString().contains("SERIES") ? "View seasons" : "Play") : "Details"); b.setTextSize(14); b.setMinHeight(toPixels(c, tv ? 40 : 44)); b.setMinimumHeight(toPixels(c, tv ? 40 : 44)); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(toPixels(c, 12), 0, toPixels(c, 12), 0); b.setTextColor(0xFFF5F5F7);
              b.setBackground(surface(c, primary));
              CrispPalette121.auto(b);
              b.setCompoundDrawablesWithIntrinsicBounds(new StudioShell.Glyph(c, primary ? "play" : "info", 0xFFF5F5F7), null, null, null);
              b.setCompoundDrawablePadding(toPixels(c, 5));
            }
          }
        }
        // The tag combines slide count and position, e.g. 5 slides at position 2 gives "5:2", so
        // the dots are rebuilt only when either changes; a null position fails to unbox and is
        // caught.
        TextView pager = (TextView) field(root, "pager"); List<?> slides = (List<?>) field(root, "featured"); int current = (Integer) field(root, "position"); String tag = slides.size() + ":" + current;
        // Width is 20dp plus 6dp per slide, capped at 152dp, reached at 22 slides; the description
        // counts from 1, e.g. "Featured title 3 of 5".
        if (!tag.equals(pager.getTag())) { pager.setTag(tag); pager.setText(""); pager.setContentDescription("Featured title " + (current + 1) + " of " + slides.size() + ". Next featured title"); pager.setCompoundDrawablesWithIntrinsicBounds(new HomeAccents.Dots(c, slides.size(), current), null, null, null); pager.setPadding(toPixels(c, 4), 0, toPixels(c, 4), 0); pager.setBackgroundColor(Color.TRANSPARENT); FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) pager.getLayoutParams(); plp.width = toPixels(c, Math.min(152, 20 + slides.size() * 6)); plp.height = toPixels(c, 32); plp.topMargin = toPixels(c, 12); plp.rightMargin = toPixels(c, 16); pager.setLayoutParams(plp); }
        else if (pager.getText().length() > 0) pager.setText("");
      } catch (Throwable ignored) { }
    }

    /**
     * Values are in dp; nothing happens when the params are null or carry no margins.
     */
    private void margins(View view, int left, int top, int right, int bottom) {
      ViewGroup.LayoutParams lp = view.getLayoutParams();
      if (lp instanceof ViewGroup.MarginLayoutParams) {
        ((ViewGroup.MarginLayoutParams) lp).setMargins(toPixels(c, left), toPixels(c, top), toPixels(c, right), toPixels(c, bottom));
        view.setLayoutParams(lp);
      }
    }

    private void style(View v, boolean inScope) {
      // The inserted metadata line keeps the look composeFeature gave it.
      if ("studio-feature-meta".equals(v.getTag())) return;
      if (v == hero) {
        GradientDrawable ink = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFF19191E, 0xFF111114, 0xFF09090B}); ink.setCornerRadius(toPixels(c, tv ? 10 : 0)); v.setBackground(ink); v.setForeground(focus(c, tv ? 10 : 0));
        // Phone height is screenWidthDp*0.84+18 kept between 280 and 320dp, e.g. 300dp wide gives
        // 270, raised to 280; 360dp gives 320. TV uses a fixed 208dp.
        ViewGroup.LayoutParams lp = v.getLayoutParams(); if (lp != null) { int mobileFeatureHeight = Math.round(c.getResources().getConfiguration().screenWidthDp * 0.84f + 18f); lp.height = toPixels(c, tv ? 208 : Math.min(320, Math.max(280, mobileFeatureHeight))); v.setLayoutParams(lp); }
        margins(v, tv ? 8 : 0, tv ? 4 : 0, tv ? 8 : 0, tv ? 8 : 4);
      }
      if (v instanceof Button) {
        // Only a "Watch now" button inside hero scope gets the primary surface.
        Button b = (Button) v; String label = b.getText().toString(); button(b, inScope && label.equals("Watch now"));
        // "View all" replaces the surface from button() with a ring shown only while focused.
        if (label.equals("View all")) { StateListDrawable ro = new StateListDrawable(); ro.addState(new int[] {android.R.attr.state_focused}, shape(c, 0xFF292D35, 10, 0xFFF5F5F7, 2)); ro.addState(new int[] {}, shape(c, Color.TRANSPARENT, 10, Color.TRANSPARENT, 0)); b.setBackground(ro); CrispPalette121.auto(b); b.setTextColor(0xFFB6B4BD); }
        // On phones, the three shortcut labels outside the hero become 44dp pills with a 24dp
        // radius.
        if (!tv && !inScope && (label.equals("Search") || label.equals("My sports") || label.equals("Favourites"))) { b.setBackground(shape(c, 0xFF111114, 24, Color.TRANSPARENT, 0)); CrispPalette121.auto(b); b.setTextSize(13); b.setMinHeight(toPixels(c, 44)); b.setMinimumHeight(toPixels(c, 44)); b.setPadding(toPixels(c, 8), 0, toPixels(c, 8), 0); ViewGroup.LayoutParams lp = b.getLayoutParams(); if (lp != null) { lp.height = toPixels(c, 44); b.setLayoutParams(lp); } }
        if (inScope) { b.setMinHeight(toPixels(c, 48)); b.setMinimumHeight(toPixels(c, 48)); }
        // Buttons return here, so the TextView rules below never apply to them.
        return;
      }
      if (v instanceof LinearLayout) {
        LinearLayout row = (LinearLayout) v; CharSequence description = row.getContentDescription();
        if (description != null && description.toString().endsWith(". View details")) {
          // Phone card width is (screenWidthDp-48)/3 in integer dp, kept between 104 and 148, e.g.
          // 412 gives 121; TV uses 116.
          int cardDp = tv ? 116 : Math.min(148, Math.max(104, (c.getResources().getConfiguration().screenWidthDp - 48) / 3));
          ViewGroup.LayoutParams cardLp = row.getLayoutParams(); if (cardLp != null) { cardLp.width = toPixels(c, cardDp); row.setLayoutParams(cardLp); }
          row.setPadding(0, 0, 0, toPixels(c, 4)); row.setBackgroundColor(Color.TRANSPARENT); row.setForeground(focus(c, 14)); margins(row, 0, 0, tv ? 14 : 12, 4);
          if (row.getChildCount() > 0 && row.getChildAt(0) instanceof FrameLayout) {
            View poster = row.getChildAt(0); poster.setBackground(shape(c, 0xFF111114, 6, Color.TRANSPARENT, 0));
            // The poster is 1.5 times the card width, e.g. 121dp gives 181.5dp, rounded by
            // toPixels.
            ViewGroup.LayoutParams lp = poster.getLayoutParams(); if (lp != null) { lp.height = toPixels(c, cardDp * 1.5f); poster.setLayoutParams(lp); }
          }
        }
      }
      // TV row headers outside the hero are horizontal rows of exactly a TextView followed by a
      // Button; the button is set to 36dp high.
      if (tv && v instanceof LinearLayout && !inScope && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL && ((LinearLayout) v).getChildCount() == 2 && ((LinearLayout) v).getChildAt(0) instanceof TextView && ((LinearLayout) v).getChildAt(1) instanceof Button) {
        ((LinearLayout) v).setPadding(toPixels(c, 8), toPixels(c, 6), 0, 0);
        View button = ((LinearLayout) v).getChildAt(1); ViewGroup.LayoutParams lp = button.getLayoutParams(); lp.height = toPixels(c, 36); button.setLayoutParams(lp);
      }
      // With clipToPadding off, row content scrolls under the 20dp side padding instead of being
      // cut at it.
      if (v instanceof HorizontalScrollView) { ((HorizontalScrollView) v).setClipToPadding(false); v.setPadding(toPixels(c, 20), toPixels(c, 4), toPixels(c, 20), toPixels(c, 4)); }
      // The first matching case wins: "Discover" is hidden; hero text of 20sp or more becomes a
      // headline; other hero text is muted, raised to at least 14sp, and on phones cut to two
      // lines past 110 characters; outside the hero, 16sp or more becomes a section heading, and
      // 12 up to 16sp becomes small text that, inside a card, loses its trailing year and is fixed
      // to two lines in 38dp. sp is measured before any resize, and each view is styled once, so
      // sizes never compound.
      if (v instanceof TextView) { TextView t = (TextView) v; String label = t.getText().toString(); float sp = t.getTextSize() / c.getResources().getDisplayMetrics().scaledDensity; t.setIncludeFontPadding(false); if (label.equals("Discover")) { t.setVisibility(View.GONE); t.setTextSize(tv ? 32 : 28); t.setTextColor(0xFFF5F5F7); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); t.setPadding(toPixels(c, 20), toPixels(c, 22), toPixels(c, 20), toPixels(c, 16)); } else if (inScope && sp >= 20) { t.setTextSize(tv ? 34 : 27); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); t.setTextColor(0xFFF5F5F7); } else if (inScope) { t.setTextColor(0xFFB6B4BD); if (sp < 14) t.setTextSize(14); if (!tv && t.getText().length() > 110) { t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END); } } else if (sp >= 16) { if (!tv) t.setPadding(toPixels(c, 20), 0, 0, 0); t.setTextSize(tv ? 21 : 19); t.setTextColor(0xFFF5F5F7); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); } else if (sp >= 12) { t.setTextColor(0xFFC9C5CD); t.setTextSize(tv ? 13 : 12); if (t.getParent() instanceof LinearLayout) { CharSequence d = ((LinearLayout) t.getParent()).getContentDescription(); if (d != null && d.toString().endsWith(". View details")) { t.setText(t.getText().toString().replaceFirst(" \\(\\d{4}\\)$", "")); if (tv) t.setPadding(toPixels(c, 4), t.getPaddingTop(), t.getPaddingRight(), t.getPaddingBottom()); t.setMinLines(2); t.setMaxLines(2); ViewGroup.LayoutParams lp = t.getLayoutParams(); if (lp != null) { lp.height = toPixels(c, 38); t.setLayoutParams(lp); } } } } }
      // Only views whose class is exactly View qualify; they get a top-to-bottom fade layered over
      // a left-to-right shade that is darker on TV.
      if (inScope && v.getClass() == View.class) { GradientDrawable overlay = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x000B0B0D, 0x200B0B0D, 0xC00B0B0D, 0xFF09090B}); if (tv) { GradientDrawable side = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xF50B0B0D, 0xA80B0B0D, 0x100B0B0D}); v.setBackground(new LayerDrawable(new Drawable[] {side, overlay})); } else { GradientDrawable left = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x500B0B0D, 0x000B0B0D}); v.setBackground(new LayerDrawable(new Drawable[] {left, overlay})); } }
    }
  }
}
