/*
 * Restyles an activity's or dialog's view tree in place and keeps restyling it as layouts change.
 * install and dialog attach one PageTheme per decor view, stored under a view tag, and it listens
 * for attach, detach and global layout. Each paint walks the tree, styles each view once by its
 * type, resizes poster cards to 2:3, then makes one-time rearrangements to the cinema catalogue,
 * its paging bar and the sports page, all located through StudioShell.f on the owning activity. On
 * TV, repaints are coalesced onto the next animation frame; elsewhere they run inside the layout
 * callback. A DataSetObserver on the catalogue grid's adapter scrolls the page back to the top
 * when the catalogue's page number changes, and most styling errors are caught and ignored.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

import tv.ralnenix.client.NativeFinish215;
import tv.ralnenix.client.PremiumTv219;

/** Applies the shared surface and spacing theme to an activity or dialog view tree. */
public final class PageTheme implements ViewTreeObserver.OnGlobalLayoutListener,
        View.OnAttachStateChangeListener, Runnable {
    /**
     * Opaque ARGB colours shared by the styling code: BG fills page, content and scroll
     * backgrounds, SURFACE replaces mid-dark panels, INK is primary text and MUTED is secondary
     * text.
     */
    static final int BG = 0xff0b0b0d;
    static final int SURFACE = 0xff18191d;
    static final int LINE = 0xff303137;
    static final int INK = 0xfff2eff5;
    static final int MUTED = 0xffa2a4ae;
    static final int PLUM = 0xff30343c;
    /**
     * View tag key under which attach stores the PageTheme on its root; a non-null tag there means
     * the root already has a theme, so a second install or dialog call adds nothing.
     */
    private static final int THEME_KEY = 0x7f0f7ae1;

    /**
     * Decor view being themed; the paint, layout listener and posted runnables all operate on this
     * one tree.
     */
    private final View root;
    private final Context context;
    /**
     * Activity that owns the tree, or null when a dialog's context unwraps to no Activity; every
     * catalogue and sports step below returns early on null.
     */
    private final Activity owner;
    /**
     * True from the moment a repaint is requested until run starts it, so a burst of layout
     * callbacks queues at most one frame callback.
     */
    private boolean pending;
    /**
     * Whether this object is registered as a global layout listener; it prevents double
     * registration and limits removal to a listener that was actually added.
     */
    private boolean observing;
    /**
     * Re-entry guard around the main painting steps; onGlobalLayout also ignores callbacks while
     * it is set.
     */
    private boolean painting;
    /**
     * Set when the watched adapter reports a change. Cleared once resetPageIfReady compares page
     * numbers, or when watching stops; while the catalogue is busy it stays set, so a later paint
     * retries.
     */
    private boolean dataChanged;
    /**
     * Keeps at most one page-reset runnable queued on the root at a time.
     */
    private boolean resetPosted;
    /**
     * Catalogue page number that the view was last scrolled to the top for; a reset happens only
     * when the catalogue's page differs from it.
     */
    private int displayedPage;
    /**
     * Catalogue object whose adapter is being observed; compared by identity to detect when the
     * panel is replaced.
     */
    private Object watchedCatalogue;
    private ListAdapter watchedAdapter;
    /**
     * Only onChanged is handled, so an adapter invalidation alone does not trigger a page reset.
     */
    private final DataSetObserver pageObserver = new DataSetObserver() {
        @Override public void onChanged() { dataChanged = true; schedulePageReset(); }
    };
    /**
     * Views already passed to style, held with weak keys so views removed from the tree can be
     * collected; this is what makes repeated paints style each view at most once.
     */
    private final WeakHashMap<View, Boolean> seen = new WeakHashMap<>();

    private PageTheme(View root, Activity owner) {
        this.root = root;
        this.context = root.getContext();
        this.owner = owner;
    }

    /**
     * Delegates to StudioShell.d; every size and spacing in this class passes through it.
     */
    static int d(Context context, float value) { return StudioShell.d(context, value); }

    /**
     * True when the configuration's UI mode type is television; this flag selects the TV branches
     * throughout, such as styleTv, tvBrowse and frame-coalesced repaints.
     */
    static boolean tv(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Installs the other page helpers in a fixed order and then themes the window's decor view;
     * any Throwable is swallowed, so a failure in one helper also skips the later ones and the
     * theme.
     */
    public static void install(final Activity activity) {
        try {
            PosterMemory.install(activity);
            StudioShell.install(activity);
            UkLiveLoading.install(activity);
            attach(activity.getWindow().getDecorView(), activity);
        } catch (Throwable ignored) { }
    }

    /**
     * Shows the dialog first and themes it afterwards through dialog.
     */
    public static void show(Dialog dialog) { dialog.show(); dialog(dialog); }

    /**
     * Same as the Dialog overload, but builds and shows through the builder and returns the
     * resulting dialog to the caller.
     */
    public static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        dialog(dialog);
        return dialog;
    }

    /**
     * Gives the window a rounded panel background and a BG navigation bar, then attaches a theme
     * to the decor view with the Activity found by unwrapping the dialog's context, possibly null,
     * before the presentation helpers run. A null dialog or window does nothing, and failures are
     * ignored.
     */
    public static void dialog(Dialog dialog) {
        try {
            if (dialog == null || dialog.getWindow() == null) return;
            dialog.getWindow().setBackgroundDrawable(panel(dialog.getContext(), 0xff141518, 16));
            dialog.getWindow().setNavigationBarColor(BG);
            DetailsPresentation.track(dialog);
            attach(dialog.getWindow().getDecorView(), activity(dialog.getContext()));
            SettingsPresentation.dialog(dialog);
            TvComfort117.dialog(dialog);
            MemberPolish176.dialog(dialog);
        } catch (Throwable ignored) { }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; for example, a dialog context
     * wrapping a themed wrapper around an Activity yields that Activity after two steps, while a
     * non-wrapper context returns null.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context next = ((ContextWrapper) context).getBaseContext();
            // Stops if a wrapper reports itself as its own base, which would otherwise loop
            // forever.
            if (next == context) break;
            context = next;
        }
        return null;
    }

    /**
     * Creates and stores at most one theme per root, registers for attach and detach, and paints
     * once immediately, so the tree is styled even before any layout pass.
     */
    private static void attach(View root, Activity activity) {
        if (root.getTag(THEME_KEY) != null) return;
        PageTheme theme = new PageTheme(root, activity);
        root.setTag(THEME_KEY, theme);
        root.addOnAttachStateChangeListener(theme);
        // If the root is not attached yet, observation starts later in onViewAttachedToWindow.
        if (root.isAttachedToWindow()) theme.observe();
        theme.paint();
    }

    static GradientDrawable panel(Context context, int fill, int radius) {
        return StudioShell.box(context, fill, radius);
    }

    private static Drawable control(Context context, boolean primary) {
        return ControlPalette.surface(context, primary);
    }

    /**
     * Registers for global layout only once, and only while the tree observer is alive, because a
     * dead observer throws on use.
     */
    private void observe() {
        if (!observing && root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(this);
            observing = true;
        }
    }

    /**
     * Starts listening and requests a repaint straight away, so a re-attached tree is styled
     * before its next layout.
     */
    @Override public void onViewAttachedToWindow(View view) { observe(); onGlobalLayout(); }

    /**
     * Removes the layout listener and the adapter observer, cancels a queued run and clears
     * pending; without resetting pending, a later re-attach could never schedule another repaint.
     */
    @Override public void onViewDetachedFromWindow(View view) {
        if (observing && root.getViewTreeObserver().isAlive()) root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        observing = false;
        stopWatchingCatalogue();
        root.removeCallbacks(this);
        pending = false;
    }

    /**
     * Returns while a repaint is queued or a paint is running. Layout changes made by paint lead
     * to later layout passes that land here again, and the per-view and per-tag guards keep those
     * repeat paints cheap.
     */
    @Override public void onGlobalLayout() {
        if (pending || painting) return;
        pending = true;
        // On TV, coalesce repaints to the next animation frame.
        if (tv(context)) root.postOnAnimation(this);
        else run();
    }

    /**
     * Clears pending before painting, so layout passes caused by this paint can queue the next
     * one; a detached tree is not painted.
     */
    @Override public void run() {
        pending = false;
        if (root.isAttachedToWindow()) paint();
    }

    /**
     * Runs generic styling first and the page-specific steps after it, so the later steps override
     * the generic sizes and backgrounds on the same views.
     */
    private void paint() {
        // BrowsePaintGate.allow can veto the whole paint, including the three final helpers.
        if (!BrowsePaintGate.allow(root, owner)) return;
        if (painting) return;
        painting = true;
        try {
            // walk styles new views; cinema, browse and cinemaFlow then run in that order because
            // cinemaFlow moves the children that cinema and browse have already restyled.
            walk(root);
            cinema();
            browse();
            cinemaFlow();
            catalogueBottom();
            watchCatalogue();
            sports();
            // These helpers receive owner as is, so they may be given null for dialogs.
            SourcePolicy.settings(owner);
            SavedShelf.install(owner);
            CinemaTvRepair.install(owner);
            LivePresentation.apply(owner);
            DetailsPresentation.apply(root);
        } catch (Throwable ignored) { }
        // painting is cleared before the last three helpers run, and they sit outside the catch,
        // so their exceptions reach the caller and their layout changes can queue a new paint.
        painting = false;
        UnifiedTheme.paint(root, owner);
        NativeFinish215.apply(root, owner);
        PremiumTv219.page(root, owner);
    }

    /**
     * Depth-first traversal: each view is filtered, styled once if new, then its children are
     * visited, and poster cards are refined last.
     */
    private void walk(View view) {
        // Returning here skips the whole subtree, not just this view, because the recursion below
        // is never reached.
        if (NativeFinish215.owns(view)) return;
        if (MemberPolish176.owns(view)) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            // Text views whose trimmed text starts with one of these prefixes are hidden and not
            // walked further; the visibility check avoids a needless layout request on each paint.
            if (text.startsWith("Your IPTV library") || text.startsWith("Film and series information: TMDB")
                    || text.startsWith("Film information and posters: TMDB")) {
                if (view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
                return;
            }
        }
        String viewClass = view.getClass().getName();
        Object viewTag = view.getTag();
        // This panel class is handed entirely to SportsPresentation on each paint, and its
        // children are never styled here.
        if (viewClass.equals("tv.ralnenix.client.sports.F1Panel")) {
            SportsPresentation.apply(view);
            return;
        }
        // Catalogue, surface, texture and web views are left untouched along with their subtrees.
        if (viewClass.equals("tv.ralnenix.client.online.HomeCatalogue")
                || viewClass.contains("SurfaceView") || viewClass.contains("TextureView") || view instanceof WebView) return;
        // Views tagged with a "studio-" prefix or the mobile header tag are already styled
        // elsewhere and are skipped with their children; the sports header built in sports relies
        // on this.
        if (viewTag instanceof String && (((String) viewTag).startsWith("studio-")
                || viewTag.equals("rival-mobile-header145"))) return;
        // Marks the view before styling, so a view whose styling throws is not retried on later
        // paints.
        if (!seen.containsKey(view)) {
            seen.put(view, Boolean.TRUE);
            try { style(view); } catch (Throwable ignored) { }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) walk(group.getChildAt(index));
        }
        // Runs on every pass, after the children are styled, so the poster-specific sizes override
        // the generic text and image styling; refinePoster's width tag makes repeat calls cheap.
        if (posterCard(view)) refinePoster((LinearLayout) view);
    }

    /**
     * Generic one-time styling by view type; poster cards are skipped because refinePoster styles
     * them, and TV devices use styleTv instead.
     */
    private void style(View view) {
        if (posterCard(view)) return;
        if (tv(context)) { styleTv(view); return; }
        // Branch order matters: EditText and Button are TextView subclasses and CompoundButton is
        // a Button subclass, so the more specific checks must come first or they would take the
        // plain TextView branch.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            field.setTextColor(INK); field.setHintTextColor(0xff89818f); field.setTextSize(14);
            // Clears the tint so the state drawable set below is drawn with its own colours.
            field.setBackgroundTintList(null);
            // Uses the first panel when the field is focused and the empty-state panel otherwise.
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[] { android.R.attr.state_focused }, panel(context, 0xff201b24, 7));
            d(context, 1);
            state.addState(new int[] { }, panel(context, 0xff17181c, 7)); field.setBackground(state);
            d(context, 1);
            field.setMinimumHeight(d(context, 48)); field.setPadding(d(context,14), d(context,9), d(context,14), d(context,9));
            return;
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            button.setTextColor(INK); button.setTextSize(14);
            // Checked boxes and switches use the first tint colour and every other state uses the
            // second.
            button.setButtonTintList(new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[] { } }, new int[] { 0xff464c56, 0xff716977 }));
            if (button instanceof Switch) ((Switch) button).setThumbTintList(ColorStateList.valueOf(0xffa594ae));
            return;
        } else if (view instanceof Button) {
            Button button = (Button) view;
            String label = button.getText().toString().toLowerCase(Locale.ROOT);
            // Primary styling depends on the lowercased label: "Play trailer" and "Add playlist…"
            // start with a listed word, "Connect", "Save" and "Go" must match exactly, so "Save
            // all" stays secondary.
            boolean primary = label.startsWith("play") || label.startsWith("watch")
                    || label.equals("connect") || label.equals("save") || label.equals("go") || label.startsWith("add playlist");
            // The state list animator is cleared together with the background, which removes the
            // platform's elevation change on press.
            button.setBackgroundTintList(null); button.setBackground(control(context, primary));
            button.setStateListAnimator(null);
            button.setTextColor(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] { } },
                    new int[] { 0xff827989, INK }));
            button.setTextSize(13); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setAllCaps(false); button.setLetterSpacing(0.010f);
            // Both the TextView and View minimums are set, because each one constrains measurement
            // separately.
            button.setMinHeight(d(context,44)); button.setMinimumHeight(d(context,44)); button.setMinWidth(0); button.setMinimumWidth(0);
            button.setPadding(d(context,12), d(context,7), d(context,12), d(context,7));
            ViewGroup.LayoutParams layout = button.getLayoutParams();
            if (layout instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) layout;
                // Only fixed heights smaller than d(44) are raised; wrap and match heights are
                // negative constants and are left alone.
                if (margin.height > 0 && margin.height < d(context,44)) margin.height = d(context,44);
                // Buttons stacked in a vertical LinearLayout get at least d(5) above and below, so
                // adjacent buttons do not touch; existing larger margins are kept.
                if (button.getParent() instanceof LinearLayout
                        && ((LinearLayout) button.getParent()).getOrientation() == LinearLayout.VERTICAL) {
                    margin.topMargin = Math.max(margin.topMargin, d(context,5));
                    margin.bottomMargin = Math.max(margin.bottomMargin, d(context,5));
                }
                button.setLayoutParams(margin);
            }
            return;
        } else if (view instanceof ImageButton) {
            view.setBackground(control(context, false));
            return;
        } else if (view instanceof Spinner) {
            view.setBackground(panel(context, 0xff18191d, 7)); view.setMinimumHeight(d(context,44));
            return;
        } else if (view instanceof GridView) {
            GridView grid = (GridView) view;
            grid.setHorizontalSpacing(d(context,12)); grid.setVerticalSpacing(d(context,18));
            grid.setClipToPadding(false); grid.setSelector(control(context, false));
            return;
        } else if (view instanceof TextView) {
            // Converts the current pixel size back to scaled units to choose a band: 24 or more
            // becomes 27, 18 to under 24 becomes 20, 14 to under 18 becomes 14 in INK, and
            // anything smaller becomes 12 in MUTED; a 16-unit label therefore ends at 14.
            TextView text = (TextView) view; float sp = text.getTextSize()
                    / context.getResources().getDisplayMetrics().scaledDensity;
            text.setIncludeFontPadding(false);
            if (sp >= 24) {
                text.setTextColor(INK); text.setTextSize(27);
                text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else if (sp >= 18) {
                text.setTextColor(INK); text.setTextSize(20);
                text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else { text.setTextColor(sp >= 14 ? INK : MUTED); text.setTextSize(sp >= 14 ? 14 : 12); }
            // The extra spacing is added to each line, with a multiplier of 1 leaving the font's
            // own line height unchanged.
            text.setLineSpacing(d(context,2), 1.0f);
            return;
        }
        // Reached only by views that matched none of the type branches above, such as layouts and
        // plain views.
        Drawable background = view.getBackground();
        // The activity content frame and every ScrollView get the page background, whatever they
        // had before.
        if (view instanceof ScrollView || view == root.findViewById(android.R.id.content)) {
            view.setBackgroundColor(BG);
        } else if (view instanceof ViewGroup && background != null && !(view instanceof FrameLayout)) {
            // Clickable groups are treated as rows and get the secondary control surface plus row
            // padding.
            if (view.hasOnClickListeners()) {
                view.setBackground(control(context, false)); view.setPadding(d(context,14), d(context,12), d(context,14), d(context,12));
            }
            else if (background instanceof ColorDrawable) {
                int color = ((ColorDrawable) background).getColor();
                if (Color.alpha(color) > 220) {
                    int luminance = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
                    if (luminance < 110) view.setBackgroundColor(luminance < 22 ? BG : SURFACE);
                }
            } else if (background instanceof GradientDrawable) view.setBackground(panel(context, SURFACE, 10));
        }
        // Runs in addition to the background handling above: LinearLayouts carrying this tag
        // become clipped cards with padded text children.
        if (view instanceof LinearLayout && view.getTag(0x0b7a0123) != null) {
            LinearLayout card = (LinearLayout) view; card.setPadding(0,0,0,d(context,8));
            card.setBackground(panel(context,0xff15161a,7)); card.setClipToOutline(true);
            for (int index = 0; index < card.getChildCount(); index++) {
                View child = card.getChildAt(index);
                if (child instanceof TextView) child.setPadding(d(context,8),d(context,6),d(context,8),0);
            }
        }
    }

    /**
     * True only for a LinearLayout whose parent is the grid reached through the cinema panel, and
     * only while StudioShell.f(owner,"page") equals "Cinema"; any exception counts as false.
     */
    private boolean cinemaCard(View view) {
        try {
            return owner != null && "Cinema".equals(StudioShell.f(owner,"page"))
                    && view instanceof LinearLayout && view.getParent() instanceof GridView
                    && view.getParent() == StudioShell.f(StudioShell.f(owner,"cinemaPanel"),"grid");
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Java precedence groups this as LinearLayout and (description ends with the suffix, or it is
     * a cinema card), so a cinema grid cell qualifies even without a description.
     */
    private boolean posterCard(View view) {
        CharSequence description = view.getContentDescription();
        return view instanceof LinearLayout && (description != null
                && description.toString().endsWith(". Select for details; long press for favourites.") || cinemaCard(view));
    }

    /**
     * Pre-order search returning the view itself if it is an ImageView, otherwise the first
     * ImageView among its descendants, or null.
     */
    private ImageView firstImage(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) { ImageView image = firstImage(group.getChildAt(index)); if (image != null) return image; }
        }
        return null;
    }

    /**
     * Rebuilds a poster card around its width: clears the card's own box, sets each image
     * container to a 2:3 height and gives titles a fixed two-line block; errors are ignored.
     */
    private void refinePoster(LinearLayout card) {
        try {
            int width;
            // A grid cell uses the grid's column width; any other card uses its own measured
            // width.
            if (card.getParent() instanceof GridView) width = ((GridView) card.getParent()).getColumnWidth();
            else width = card.getWidth();
            // Falls back to the measured width when the column width is not yet usable, and
            // returns if neither reaches d(48), which leaves the card for a later paint.
            if (width < d(context,48)) width = card.getWidth();
            if (width < d(context,48)) return;
            // The last width used is stored on the card, so repeated paints skip unchanged cards
            // and a width change such as a rotation re-runs the sizing.
            if (Integer.valueOf(width).equals(card.getTag(0x7f0f7ae4))) return;
            card.setTag(0x7f0f7ae4, Integer.valueOf(width));
            boolean cinemaCard = cinemaCard(card);
            card.setPadding(0,0,0,0); card.setMinimumHeight(0); card.setBackgroundColor(Color.TRANSPARENT);
            // On TV the card gets a focus-state foreground; its drawables are rebuilt whenever the
            // width changes.
            if (tv(context)) {
                StateListDrawable state = new StateListDrawable();
                state.addState(new int[] { android.R.attr.state_focused }, panel(context,0,7));
                d(context,2); state.addState(new int[] { }, panel(context,0,7));
                card.setForeground(state);
            }
            // Cinema cards wrap their content, so the height comes from the poster and title set
            // below rather than from a fixed cell height.
            if (cinemaCard) {
                ViewGroup.LayoutParams layout=card.getLayoutParams();
                layout.height=LinearLayout.LayoutParams.WRAP_CONTENT; card.setLayoutParams(layout);
            }
            // Tracks whether a title has been styled yet; on cinema cards only the first text
            // child stays visible.
            boolean titled = false;
            for (int index = 0; index < card.getChildCount(); index++) {
                View child = card.getChildAt(index);
                ImageView image = firstImage(child);
                if (image != null) {
                    image.setBackground(panel(context,0xff18191d,6)); image.setClipToOutline(true);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ViewGroup.LayoutParams container = child.getLayoutParams();
                    // 2:3 poster height: a 200-pixel-wide card gets a 300-pixel image container.
                    container.height = Math.round(width * 1.5f);
                    // Weight is cleared because a weighted LinearLayout child could otherwise be
                    // stretched or shrunk past the computed height.
                    if (container instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) container).weight = 0;
                    child.setLayoutParams(container);
                    if (image != child) {
                        // Keep the image filling its resized 2:3 container.
                        ViewGroup.LayoutParams imageLayout = image.getLayoutParams();
                        imageLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        image.setLayoutParams(imageLayout);
                    }
                    // Both the container and the image are clipped to the rounded panel, so a
                    // nested image has rounded corners too.
                    child.setBackground(panel(context,0xff18191d,6)); child.setClipToOutline(true);
                } else if (child instanceof TextView) {
                    TextView label = (TextView) child;
                    if (cinemaCard && titled) { label.setVisibility(View.GONE); continue; }
                    // Removes a four-digit year in brackets, so "Heat (1995)" becomes "Heat"; once
                    // removed the pattern no longer matches, so later passes leave the text the
                    // same.
                    label.setText(label.getText().toString().replaceAll(" \\(\\d{4}\\)","")); label.setTextSize(tv(context)?15:14);
                    label.setTextColor(0xffccced3); label.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
                    label.setPadding(d(context,tv(context)?4:0),d(context,7),d(context,2),0); label.setMaxLines(2); label.setMinLines(2);
                    // The fixed d(48) title block matches the per-row title height that cinemaFlow
                    // adds when it sizes the grid.
                    ViewGroup.LayoutParams layout = label.getLayoutParams(); layout.height = d(context,48); label.setLayoutParams(layout);
                    titled = true;
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Unregisters from the current adapter, tolerating an adapter that rejects the call, and
     * forgets the catalogue; clearing dataChanged drops any pending page reset.
     */
    private void stopWatchingCatalogue() {
        if (watchedAdapter != null) {
            try { watchedAdapter.unregisterDataSetObserver(pageObserver); } catch (Throwable ignored) { }
        }
        watchedAdapter=null; watchedCatalogue=null; dataChanged=false;
    }

    /**
     * Keeps pageObserver registered on the adapter of the cinema panel's grid and records the page
     * that is showing when a new panel appears.
     */
    private void watchCatalogue() {
        try {
            // Only the activity's own decor theme watches, so dialog themes sharing the same owner
            // do not register extra observers.
            if (owner == null || root != owner.getWindow().getDecorView()) return;
            Object catalogue = StudioShell.f(owner, "cinemaPanel");
            if (catalogue == null) { stopWatchingCatalogue(); return; }
            ListAdapter adapter = ((GridView) StudioShell.f(catalogue, "grid")).getAdapter();
            // A replaced panel starts fresh: its current page becomes displayedPage, so the first
            // data change does not count as a page switch.
            if (catalogue != watchedCatalogue) {
                stopWatchingCatalogue(); watchedCatalogue=catalogue;
                displayedPage=((Integer) StudioShell.f(catalogue,"page")).intValue();
            }
            // An adapter swap moves the observer to the new adapter; a null adapter is simply left
            // unobserved.
            if (adapter != watchedAdapter) {
                if (watchedAdapter != null) watchedAdapter.unregisterDataSetObserver(pageObserver);
                watchedAdapter=adapter; if (adapter != null) adapter.registerDataSetObserver(pageObserver);
            }
            // A change that was skipped earlier, for example while busy, is retried on each paint.
            if (dataChanged) schedulePageReset();
        } catch (Throwable ignored) { }
    }

    /**
     * Posts the reset to the root's message queue so it runs after the current layout or adapter
     * callback completes; a reset already queued absorbs repeated calls.
     */
    private void schedulePageReset() {
        if (resetPosted) return;
        resetPosted = true;
        root.post(new Runnable() { @Override public void run() { resetPosted = false; resetPageIfReady(); } });
    }

    /**
     * Scrolls the catalogue back to the top only when its page number has actually changed, so
     * data updates within the same page keep the scroll position.
     */
    private void resetPageIfReady() {
        try {
            final Object catalogue = watchedCatalogue;
            if (!dataChanged || catalogue == null || !root.isAttachedToWindow()) return;
            // While busy, dataChanged stays set, and the check is repeated at the next paint or
            // change notification.
            if (Boolean.TRUE.equals(StudioShell.f(catalogue,"busy"))) return;
            dataChanged = false;
            int page = ((Integer) StudioShell.f(catalogue,"page")).intValue();
            // Example: displayedPage 2 with the catalogue still on page 2 returns here; after
            // moving to page 3, displayedPage becomes 3 and the scrolling below runs once.
            if (page == displayedPage) return;
            displayedPage = page;
            final GridView grid = (GridView) StudioShell.f(catalogue,"grid");
            final View pageRoot = (View) StudioShell.f(catalogue,"root");

            // Puts the first row at the top, just below the grid's top padding.
            grid.setSelectionFromTop(0,grid.getPaddingTop());
            View ancestor = grid;
            // Scrolls every ScrollView or NestedScrollView between the grid and the page root to
            // the top; if pageRoot is not an ancestor, the loop climbs to the top of the view
            // hierarchy.
            while (ancestor != null) {
                if (ancestor instanceof ScrollView || ancestor.getClass().getName().contains("NestedScrollView"))
                    ancestor.scrollTo(0,0);
                if (ancestor == pageRoot) break;
                ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
            }
            // Repeats the same reset on the grid's queue; it is skipped if the catalogue was
            // replaced or the grid was detached in the meantime.
            grid.post(new Runnable() { @Override public void run() {
                if (catalogue != watchedCatalogue || !grid.isAttachedToWindow()) return;
                grid.setSelectionFromTop(0,grid.getPaddingTop());
                View walk = grid;
                while (walk != null) {
                    if (walk instanceof ScrollView || walk.getClass().getName().contains("NestedScrollView")) walk.scrollTo(0,0);
                    if (walk == pageRoot) break;
                    walk = walk.getParent() instanceof View ? (View) walk.getParent() : null;
                }
                // On TV, focus moves to the first visible cell so remote navigation starts at the
                // top of the new page.
                if (tv(context) && grid.getChildCount() > 0) grid.getChildAt(0).requestFocus();
            } });
        } catch (Throwable ignored) { }
    }

    /**
     * One-time compact layout for the catalogue's search and filter area, applied only to a grid
     * whose class name contains "ReferenceGrid"; TV devices go to tvBrowse.
     */
    private void browse() {
        try {
            if (owner == null) return;
            Object panel = StudioShell.f(owner, "cinemaPanel");
            if (panel == null) return;
            View panelRoot = (View) StudioShell.f(panel, "root");
            GridView grid = (GridView) StudioShell.f(panel, "grid");
            // Tag 0x7f0f7ae3 on the panel root marks the work as done, both here and in tvBrowse.
            if (!grid.getClass().getName().contains("ReferenceGrid")
                    || panelRoot.getTag(0x7f0f7ae3) != null) return;
            if (tv(context)) { tvBrowse(panel, panelRoot, grid); return; }
            // The tag is set before any restyling, so a failure partway through is not retried on
            // later paints.
            panelRoot.setTag(0x7f0f7ae3, Boolean.TRUE);
            // Expects the search field's parent to be a LinearLayout row whose parent is the stats
            // LinearLayout; a different structure throws and the catch ends the method.
            EditText search = (EditText) StudioShell.f(panel, "search");
            LinearLayout searchRow = (LinearLayout) search.getParent();
            LinearLayout stats = (LinearLayout) searchRow.getParent();
            stats.setBackgroundColor(Color.TRANSPARENT);
            stats.setPadding(0,0,0,0); searchRow.setPadding(0,0,0,0);
            ViewGroup.LayoutParams searchLayout = searchRow.getLayoutParams();
            searchLayout.height = d(context,48); searchRow.setLayoutParams(searchLayout);

            LinearLayout.LayoutParams fieldLayout = new LinearLayout.LayoutParams(0, d(context,48), 1.0f);
            search.setLayoutParams(fieldLayout);
            search.setSingleLine(true); search.setTextSize(14);
            for (int index = 0; index < searchRow.getChildCount(); index++) {
                if (searchRow.getChildAt(index) instanceof Button) {
                    Button button = (Button) searchRow.getChildAt(index);
                    // Any row button labelled exactly "Clear" becomes a bare × of width d(44);
                    // every other button becomes the primary "Find" button of width d(52).
                    boolean clear = button.getText().toString().equals("Clear");
                    button.setText(clear ? "×" : "Find");
                    button.setContentDescription(clear ? "Clear search" : "Find titles");
                    button.setTextSize(clear ? 20 : 13); button.setBackground(clear ? panel(context,0,0) : control(context,true));
                    button.setPadding(0,0,0,0); button.setMinWidth(0); button.setMinimumWidth(0);
                    button.setMinHeight(0); button.setMinimumHeight(d(context,48));
                    LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(
                            d(context,clear ? 44 : 52), d(context,48));
                    actionLayout.leftMargin = d(context,clear ? 2 : 4); button.setLayoutParams(actionLayout);
                }
            }

            // Restyle the remaining filter rows as compact dropdowns.
            for (int index = 0; index < stats.getChildCount(); index++) {
                View child = stats.getChildAt(index);
                if (child == searchRow) continue;
                child.setPadding(0,0,0,0);
                if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams bar = (LinearLayout.LayoutParams) child.getLayoutParams();
                    bar.setMargins(0,d(context,8),0,0); bar.height = d(context,44); child.setLayoutParams(bar);
                }
                if (child instanceof ViewGroup) {
                    ViewGroup bar = (ViewGroup) child;
                    for (int buttonIndex = 0; buttonIndex < bar.getChildCount(); buttonIndex++) {
                        View item = bar.getChildAt(buttonIndex);
                        if (!(item instanceof Button)) continue;
                        Button dropdown = (Button) item;
                        dropdown.setBackground(panel(context,0xff18191d,7));
                        dropdown.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        dropdown.setPadding(d(context,14),0,d(context,14),0);
                        dropdown.setTextSize(13);
                        dropdown.setCompoundDrawablesWithIntrinsicBounds(null,null,new StudioShell.Glyph(context,"chevron",MUTED),null);
                        ViewGroup.LayoutParams layout = dropdown.getLayoutParams();
                        layout.height = d(context,44);
                        if (layout instanceof ViewGroup.MarginLayoutParams)
                            ((ViewGroup.MarginLayoutParams) layout).setMargins(0,0,0,0);
                        dropdown.setLayoutParams(layout);
                    }
                }
            }

            // Spacing here replaces what style and cinema set earlier in the same paint.
            grid.setPadding(0,0,0,0); grid.setHorizontalSpacing(d(context,12));
            grid.setVerticalSpacing(d(context,16));

            TextView heading = (TextView) StudioShell.f(panel,"heading");
            heading.setPadding(0,d(context,2),0,d(context,14));
            Button previous = (Button) StudioShell.f(panel,"previous");
            Button next = (Button) StudioShell.f(panel,"next");
            // Arrow labels are set here and again in catalogueBottom; both use the same text.
            previous.setText("‹ Previous");
            next.setText("Next ›");
            for (Button navigation : new Button[] { previous, next }) {
                navigation.setBackground(panel(context,Color.TRANSPARENT,0));
                navigation.setTextSize(13);
                navigation.setPadding(d(context,8),0,d(context,8),0);
            }
            TextView page = (TextView) StudioShell.f(panel,"pageLabel");
            page.setBackgroundColor(Color.TRANSPARENT); page.setTextColor(MUTED); page.setTextSize(12);
        } catch (Throwable ignored) { }
    }

    /**
     * Mobile Cinema page only. The restructuring runs once per panel root; the grid height is
     * recomputed on each paint so every poster row fits without the grid scrolling internally.
     */
    private void cinemaFlow() {
        try {
            // Wrap the Cinema page's children in a single ScrollView and size the grid to its content.
            if (tv(context) || owner == null
                    || !"Cinema".equals(StudioShell.f(owner,"page"))) return;
            Object panel = StudioShell.f(owner, "cinemaPanel");
            if (panel == null) return;
            // The panel root must be a LinearLayout, and the grid is looked up through the panel;
            // a wrong type throws into the catch.
            LinearLayout panelRoot = (LinearLayout) StudioShell.f(panel, "root");
            GridView grid = (GridView) StudioShell.f(panel, "grid");
            // The tag stores the new content layout and marks the restructure as done for this
            // panel root.
            if (panelRoot.getTag(0x7f0f7ae6) == null) {
                LinearLayout content = new LinearLayout(context);
                content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.TOP);
                content.setPadding(0,0,0,d(context,8));
                ArrayList<View> children = new ArrayList<>();
                // Children are copied before removeAllViews, because the loop below re-parents
                // them and a view can have only one parent.
                for (int index = 0; index < panelRoot.getChildCount(); index++) children.add(panelRoot.getChildAt(index));
                panelRoot.removeAllViews();
                for (View child : children) {
                    ViewGroup.LayoutParams raw = child.getLayoutParams();
                    LinearLayout.LayoutParams layout = raw instanceof LinearLayout.LayoutParams
                            ? (LinearLayout.LayoutParams) raw : new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Weights are cleared and zero or match heights become wrap, because inside an
                    // unbounded ScrollView a weight or match height would not size the child.
                    layout.weight = 0;
                    if (child == grid || layout.height == 0 || layout.height == LinearLayout.LayoutParams.MATCH_PARENT)
                        layout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    content.addView(child, layout);
                }
                ScrollView scroll = new ScrollView(context);
                scroll.setFillViewport(false); scroll.setClipToPadding(false);
                scroll.setVerticalScrollBarEnabled(false); scroll.addView(content,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                // The new ScrollView takes all remaining height of the panel root through weight 1
                // and height 0.
                panelRoot.addView(scroll, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

                // Climbs from the grid to the panel root; each ScrollView on the way stops filling
                // its viewport and lets its content wrap, so scrolling comes from the outer
                // ScrollView created above.
                View walk = grid;
                while (walk != panelRoot && walk.getParent() instanceof View) {
                    walk = (View) walk.getParent();
                    if (walk instanceof ScrollView) {
                        ((ScrollView) walk).setFillViewport(false);
                        ViewGroup route = (ViewGroup) walk;
                        if (route.getChildCount() > 0) {
                            View routeContent = route.getChildAt(0);
                            ViewGroup.LayoutParams layout = routeContent.getLayoutParams();
                            if (layout.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                                layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                routeContent.setLayoutParams(layout);
                            }
                            routeContent.setMinimumHeight(0);
                        }
                        // ScrollViews other than the new one also wrap and lose their weight, so
                        // only one of them gets a bounded height.
                        if (walk != scroll) {
                            ViewGroup.LayoutParams layout = walk.getLayoutParams();
                            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            if (layout instanceof LinearLayout.LayoutParams)
                                ((LinearLayout.LayoutParams) layout).weight = 0;
                            walk.setLayoutParams(layout);
                        }
                    }
                }
                // The paging controls are the parent of the next button; if they are not already
                // in the scrolling content, they are appended to it at d(56), so they scroll with
                // the grid.
                View controls = (View) ((Button) StudioShell.f(panel, "next")).getParent();
                if (controls.getParent() != content) {
                    ((ViewGroup) controls.getParent()).removeView(controls);
                    content.addView(controls, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, d(context,56)));
                }
                panelRoot.setTag(0x7f0f7ae6, content);
                // Internal scrolling is turned off because the grid is given the full height of
                // all its rows below.
                grid.setNestedScrollingEnabled(false); grid.setVerticalScrollBarEnabled(false);
                grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
            // Before layout the column count can be below 1; the fallback is screenWidthDp / 120
            // clamped to 2 or 3, so 400 gives 3 and 280 gives 2.
            int columns = grid.getNumColumns();
            if (columns < 1) columns = Math.max(2, Math.min(3,
                    context.getResources().getConfiguration().screenWidthDp / 120));
            // Cell width comes from the column width, then the first child's width, then the
            // grid's inner width split into columns: a 1000-pixel grid with 3 columns and 36-pixel
            // spacing gives (1000 − 72) / 3 = 309.
            int cell = grid.getColumnWidth();
            if (cell < d(context,48) && grid.getChildCount() > 0) cell = grid.getChildAt(0).getWidth();
            if (cell < d(context,48) && grid.getWidth() > 0)
                cell = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()
                        - (columns - 1) * grid.getHorizontalSpacing()) / columns;
            // Before the grid has any usable width, nothing is resized and a later paint tries
            // again.
            if (cell < d(context,48)) return;
            // A missing adapter counts as zero items, which gives zero rows and a target equal to
            // the vertical padding.
            int items = grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
            // Ceiling division, so 7 items in 3 columns give 3 rows. Each row is a 2:3 poster plus
            // d(48) of title. With 300px cells, 3 rows and 48px spacing, the target is 3 × (450 +
            // d(48)) + 2 × 48, plus padding.
            int rows = (items + columns - 1) / columns;
            int poster = Math.round(cell * 1.5f) + d(context,48); // poster + fixed title block
            int target = rows * poster + Math.max(0,rows - 1) * grid.getVerticalSpacing()
                    + grid.getPaddingTop() + grid.getPaddingBottom();
            ViewGroup.LayoutParams layout = grid.getLayoutParams();
            // Layout parameters are written only when the height or weight differs, because each
            // write requests a new layout pass, and that pass calls back into paint.
            if (layout.height != target || (layout instanceof LinearLayout.LayoutParams
                    && ((LinearLayout.LayoutParams) layout).weight != 0)) {
                layout.height = target;
                if (layout instanceof LinearLayout.LayoutParams)
                    ((LinearLayout.LayoutParams) layout).weight = 0;
                grid.setLayoutParams(layout);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Updates the status line on every paint and styles the paging bar once per controls view.
     */
    private void catalogueBottom() {
        try {
            if (owner == null) return;
            Object panel = StudioShell.f(owner, "cinemaPanel");
            if (panel == null) return;
            TextView status = (TextView) StudioShell.f(panel, "status");
            String statusText = status.getText().toString().trim();
            String statusLower = statusText.toLowerCase(Locale.ROOT);
            // Ready means the status names a count such as "240 movies" and contains none of the
            // failure words; "Could not load 0 titles" is therefore not ready.
            boolean ready = statusText.matches("(?s).*\\b\\d+ (titles|movies|series)\\b.*")
                    && !statusLower.contains("could not") && !statusLower.contains("failed")
                    && !statusLower.contains("error");
            boolean busy = Boolean.TRUE.equals(StudioShell.f(panel,"busy"));
            // The status is shown while loading or after a failure and hidden once a count is
            // ready and not busy; empty text is always hidden.
            int statusVisibility = !statusText.isEmpty() && (!ready || busy) ? View.VISIBLE : View.GONE;
            // Visibility is written only on change, to avoid a layout request on every paint.
            if (status.getVisibility() != statusVisibility) status.setVisibility(statusVisibility);
            Button previous = (Button) StudioShell.f(panel, "previous");
            Button next = (Button) StudioShell.f(panel, "next");
            ViewGroup controls = (ViewGroup) next.getParent();
            // Tag 0x7f0f7ae5 makes the styling below one-time per controls view.
            if (controls.getTag(0x7f0f7ae5) != null) return;
            controls.setTag(0x7f0f7ae5, Boolean.TRUE);
            controls.setPadding(d(context,8),d(context,6),d(context,8),d(context,6));
            controls.setBackground(panel(context,0xff141518,10));
            ViewGroup.LayoutParams controlLayout = controls.getLayoutParams();
            // The bar is d(52) tall on TV and d(56) elsewhere, with weight cleared so a parent
            // LinearLayout cannot stretch it.
            controlLayout.height = d(context,tv(context) ? 52 : 56);
            if (controlLayout instanceof LinearLayout.LayoutParams)
                ((LinearLayout.LayoutParams) controlLayout).weight = 0;
            if (controlLayout instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) controlLayout;
                margin.topMargin = d(context,8); margin.bottomMargin = d(context,4);
            }
            controls.setLayoutParams(controlLayout);
            if (controls instanceof LinearLayout)
                ((LinearLayout) controls).setGravity(Gravity.CENTER_VERTICAL);
            // Both buttons get fixed sizes: d(116) by d(40) on TV and d(104) by d(44) elsewhere;
            // the page label then takes the remaining width through weight 1.
            for (Button control : new Button[] { previous, next }) {
                control.setText(control == previous ? "‹ Previous" : "Next ›");
                control.setContentDescription(control == previous ? "Previous page" : "Next page");
                control.setTextSize(13);
                control.setGravity(Gravity.CENTER); control.setMinHeight(0); control.setMinimumHeight(0);
                control.setPadding(d(context,8),0,d(context,8),0);
                control.setBackground(control(context,false));
                if (controls instanceof LinearLayout) control.setLayoutParams(
                        new LinearLayout.LayoutParams(d(context,tv(context) ? 116 : 104),
                                d(context,tv(context) ? 40 : 44)));
            }
            TextView page = (TextView) StudioShell.f(panel,"pageLabel");
            page.setTextSize(12); page.setTextColor(MUTED); page.setGravity(Gravity.CENTER);
            page.setBackgroundColor(Color.TRANSPARENT); page.setPadding(d(context,6),0,d(context,6),0);
            if (controls instanceof LinearLayout) page.setLayoutParams(
                    new LinearLayout.LayoutParams(0,d(context,tv(context) ? 40 : 44),1));
        } catch (Throwable ignored) { }
    }

    /**
     * TV version of browse: puts the search field, its buttons and the first filter row on one
     * d(44) line above the grid; exceptions reach browse's catch.
     */
    private void tvBrowse(Object panel, View panelRoot, GridView grid)
            throws Exception {
        // Marks the panel before any changes, so a failure partway through is not retried.
        panelRoot.setTag(0x7f0f7ae3,Boolean.TRUE);
        panelRoot.setPadding(0,0,0,0);
        panelRoot.setBackgroundColor(BG);
        TextView heading = (TextView) StudioShell.f(panel,"heading");
        heading.setTextSize(24); heading.setPadding(0,0,0,d(context,12));
        EditText search = (EditText) StudioShell.f(panel,"search");
        LinearLayout searchRow = (LinearLayout) search.getParent();
        LinearLayout stats = (LinearLayout) searchRow.getParent();
        stats.setPadding(0,0,0,d(context,4)); stats.setBackgroundColor(Color.TRANSPARENT);
        searchRow.setPadding(0,0,0,0);
        // -1 is MATCH_PARENT, so the search row spans the full width.
        searchRow.setLayoutParams(new LinearLayout.LayoutParams(-1,d(context,44)));
        LinearLayout.LayoutParams fieldLayout = new LinearLayout.LayoutParams(
                0,d(context,44),1);
        search.setLayoutParams(fieldLayout);
        search.setTextSize(14); search.setPadding(d(context,14),0,d(context,14),0);
        search.setMinimumHeight(d(context,44));
        for (int index = 0; index < searchRow.getChildCount(); index++) {
            if (searchRow.getChildAt(index) instanceof Button) {
                Button button = (Button) searchRow.getChildAt(index);
                // A button labelled exactly "Find" gets width d(68) and the primary surface; any
                // other button gets width d(60) and the secondary surface.
                boolean find = button.getText().toString().equals("Find");
                LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                        d(context,find?68:60),d(context,44));
                buttonLayout.leftMargin = d(context,8);
                button.setLayoutParams(buttonLayout);
                button.setTextSize(13); button.setMinWidth(0); button.setMinimumWidth(0);
                button.setMinHeight(0); button.setMinimumHeight(0);
                button.setBackground(control(context,find));
                button.setPadding(d(context,6),0,d(context,6),0);
            }
        }
        // Move the filter row beside the search field.
        if (stats.getChildCount() > 1) {
            // The second child of stats is moved into the search row with a fixed width of d(170);
            // its buttons fill that width and show a chevron, like the dropdowns on mobile.
            View tvRow = stats.getChildAt(1);
            stats.removeView(tvRow);
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
                    d(context,170),d(context,44));
            rowLayout.leftMargin = d(context,8);
            searchRow.addView(tvRow,rowLayout);
            tvRow.setPadding(0,0,0,0);
            if (tvRow instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) tvRow;
                for (int index = 0; index < row.getChildCount(); index++) {
                    if (row.getChildAt(index) instanceof Button) {
                        Button button = (Button) row.getChildAt(index);
                        button.setTextSize(13); button.setMinHeight(0);
                        button.setMinimumHeight(0); button.setPadding(d(context,12),0,d(context,10),0);
                        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        button.setCompoundDrawablesWithIntrinsicBounds(null,null,
                                new StudioShell.Glyph(context,"chevron",MUTED),null);
                        button.setLayoutParams(new LinearLayout.LayoutParams(-1,d(context,44)));
                        button.setBackground(control(context,false));
                    }
                }
            }
        }
        // Vertical padding leaves room at the top and bottom of the grid for the focus outlines
        // that styleTv and refinePoster add.
        grid.setPadding(0,d(context,8),0,d(context,8));
        grid.setHorizontalSpacing(d(context,14));
        grid.setVerticalSpacing(d(context,18));
    }

    /**
     * TV styling by type, then focus foregrounds. CompoundButton is a Button, so checkboxes and
     * switches get button styling here, and EditText is tested before Button.
     */
    private void styleTv(View view) {
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            field.setTextColor(INK); field.setHintTextColor(MUTED);
            view.setBackground(control(context,false));
        } else if (view instanceof Button) {
            Button button = (Button) view;
            String label = button.getText().toString().toLowerCase(Locale.ROOT);
            button.setTextColor(new ColorStateList(
                    new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] { } },
                    new int[] { 0xff807789, INK })); button.setBackgroundTintList(null);
            // On TV only labels starting with "play" or "watch", or exactly "connect", count as
            // primary; "save", "go" and "add playlist" stay secondary here.
            button.setBackground(control(context,label.startsWith("play")
                    || label.startsWith("watch") || label.equals("connect")));
        } else if (view instanceof TextView) ((TextView) view).setTextColor(INK);
        else if (view instanceof LinearLayout && view.getBackground() != null) {
            // Opaque dark colours (alpha above 220, channel average below 110) all become BG on
            // TV, with no SURFACE step, and gradients become SURFACE panels.
            Drawable background = view.getBackground();
            if (background instanceof ColorDrawable) {
                int color = ((ColorDrawable) background).getColor();
                if (Color.alpha(color) > 220) {
                    int luminance = (Color.red(color)+Color.green(color)+Color.blue(color))/3;
                    if (luminance < 110) view.setBackgroundColor(BG);
                }
            } else if (background instanceof GradientDrawable)
                view.setBackground(panel(context,SURFACE,8));
        }
        // Non-clickable groups that are not poster cards lose any foreground, which removes
        // leftover focus overlays from containers.
        if (view instanceof ViewGroup && !(view instanceof Button) && !view.hasOnClickListeners()
                && !posterCard(view)) view.setForeground(null);
        // Focusable buttons, fields and clickable views that have no foreground get a focus-only
        // outline; an existing foreground is kept.
        if ((view instanceof Button || view instanceof EditText || view.hasOnClickListeners())
                && view.isFocusable() && view.getForeground() == null) {
            StateListDrawable state = new StateListDrawable();
            GradientDrawable focus = panel(context,0,7); d(context,3);
            state.addState(new int[] { android.R.attr.state_focused }, focus);
            state.addState(new int[] { }, panel(context,0,0)); view.setForeground(state);
        }
    }

    /**
     * Mobile Football page only: inserts a title header at the top of the page's scroll content.
     */
    private void sports() {
        try {
            if (tv(context) || owner == null
                    || !"Football".equals(StudioShell.f(owner,"page"))) return;
            ScrollView scroll = (ScrollView) StudioShell.f(owner,"pageScroll");
            if (scroll == null || scroll.getChildCount() == 0
                    || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
            LinearLayout content = (LinearLayout) scroll.getChildAt(0);
            // The header's tag doubles as the done marker; its "studio-" prefix also makes walk
            // skip it.
            if (content.findViewWithTag("studio-sports-title") != null) return;
            LinearLayout header = new LinearLayout(context);
            header.setTag("studio-sports-title"); header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(d(context,4),d(context,12),d(context,4),d(context,16));
            header.addView(StudioShell.text(context,"Sports",27,INK));
            TextView subtitle = StudioShell.text(context,"Football & Formula 1",12,MUTED);
            LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(-1,-2);
            subtitleLayout.topMargin = d(context,6); header.addView(subtitle,subtitleLayout);
            // Index 0 puts the header above all existing content.
            content.addView(header,0);
        } catch (Throwable ignored) { }
    }

    /**
     * One-time mobile restyle of the cinema panel: padding, heading, grid spacing and a
     * fixed-height paging bar below the scrolling area.
     */
    private void cinema() {
        try {
            if (tv(context) || owner == null) return;
            Object panel = StudioShell.f(owner, "cinemaPanel");
            if (panel == null) return;
            View panelRoot = (View) StudioShell.f(panel, "root");
            // Tag 0x7f0f7ae2 keeps this to once per panel root.
            if (panelRoot.getTag(0x7f0f7ae2) != null) return;
            panelRoot.setTag(0x7f0f7ae2,Boolean.TRUE);
            panelRoot.setPadding(d(context,16),d(context,10),d(context,16),d(context,4));
            panelRoot.setBackgroundColor(BG);
            TextView heading = (TextView) StudioShell.f(panel, "heading");
            heading.setTextSize(27); heading.setTextColor(INK);
            heading.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));

            GridView grid = (GridView) StudioShell.f(panel, "grid");
            grid.setHorizontalSpacing(d(context,12));
            grid.setVerticalSpacing(d(context,16));
            // Paging buttons become d(44) tall with no vertical margins, when their layout
            // parameters support margins.
            Button previous = (Button) StudioShell.f(panel, "previous");
            Button next = (Button) StudioShell.f(panel, "next");
            View controls = (View) next.getParent();
            for (Button button : new Button[] { previous, next }) {
                ViewGroup.LayoutParams buttonLayout = button.getLayoutParams();
                if (buttonLayout instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) buttonLayout;
                    margin.height = d(context,44);
                    margin.topMargin = 0; margin.bottomMargin = 0;
                    button.setLayoutParams(margin);
                }
            }
            // Move the page controls out of the scrolling area so they stay visible
            // below it, and let that scrolling area take the remaining height.
            if (panelRoot instanceof LinearLayout && controls.getParent() instanceof LinearLayout
                    && controls.getParent() != panelRoot) {
                ViewGroup parent = (ViewGroup) controls.getParent();
                View scroll = parent;
                while (scroll.getParent() instanceof View && scroll != panelRoot
                        && !(scroll instanceof ScrollView))
                    scroll = (View) scroll.getParent();
                // Controls move only when their nearest ScrollView ancestor is a direct child of
                // the panel root; otherwise they stay in place.
                if (scroll instanceof ScrollView && scroll.getParent() == panelRoot) {
                    parent.removeView(controls);
                    ((LinearLayout) panelRoot).addView(controls,new LinearLayout.LayoutParams(
                            -1,d(context,64)));
                    scroll.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1.0f));
                }
            }
            // The d(64) height is applied wherever the controls end up.
            ViewGroup.LayoutParams controlLayout = controls.getLayoutParams();
            controlLayout.height = d(context,64); controls.setLayoutParams(controlLayout);
            controls.setPadding(0,d(context,6),0,d(context,6));
            // An optional region tagged "cinema-compact-region" gets d(8) margins above and below;
            // its layout parameters must support margins.
            View compact = panelRoot.findViewWithTag("cinema-compact-region");
            if (compact != null) {
                ViewGroup.MarginLayoutParams compactLayout = (ViewGroup.MarginLayoutParams)
                        compact.getLayoutParams();
                compactLayout.topMargin = d(context,8); compactLayout.bottomMargin = d(context,8);
                compact.setLayoutParams(compactLayout);
            }
        } catch (Throwable ignored) { }
    }
}
