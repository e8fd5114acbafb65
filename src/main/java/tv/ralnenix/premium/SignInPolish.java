/*
 * Restyles an existing sign-in form in a dark theme by reading the activity's declared fields
 * through reflection and adjusting the views found there. apply walks the form's view tree to hide
 * or rewrite known text and to style buttons, checkboxes, labels and the three inputs. It then
 * adds an error view under each input, a show/hide password toggle and, on television devices, an
 * explicit D-pad focus chain. The status line's text drives the error views through SignInRules,
 * and mask re-hides the password when the field is cleared or when enabled is called with false. A
 * tag on the form stops a repeat apply from styling it twice.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SignInPolish {
    private static final int WHITE = 0xfff5f5f5;
    private static final int MUTED = 0xffaaaaaa;
    private static final int PRIMARY = 0xffeeeeee;
    private static final int ERROR = 0xffffb4b0;
    private static final int ACCENT = 0xffdddddd;
    /**
     * View tag key set on the form only after a full styling pass, so a pass that throws leaves no
     * mark and a later call tries again.
     */
    private static final int KEY = R.id.studio_signin_style_applied_tag;
    /**
     * Plain tag that lets mask find the toggle button again through findViewWithTag.
     */
    private static final String SHOW = "studio-signin-show-password";
    /**
     * Plain tag on the inserted subtitle, checked so that a second insertion is skipped.
     */
    private static final String SUB = "studio-signin-subtitle";

    public static void apply(Activity activity) {
        // Called before any reflection or styling work, so it runs even when the rest of apply
        // bails out or throws.
        DispatchSync.prefill(activity);
        try {
            // Each read throws if the field is not declared on the activity's own class, and the
            // catch at the end turns that into a logged warning.
            LinearLayout form = (LinearLayout) read(activity, "loginFormShell");
            LinearLayout fields = (LinearLayout) read(activity, "loginFields");
            Button connect = (Button) read(activity, "loginConnect");
            TextView status = (TextView) read(activity, "loginFormStatus");
            if (form == null || fields == null || connect == null)
                return;
            ArrayList<EditText> inputs = inputs(fields);
            // Exactly three direct EditText children are required, because index 0, 1 and 2 are
            // later treated as server, username and password, and the error array has three slots.
            if (inputs.size() != 3 || form.getTag(KEY) != null)
                return;
            Context c = activity;
            boolean tv = tv(c);
            // User font scale, passed to SignInRules.fieldHeight so that inputs grow with larger
            // text.
            float scale = c.getResources().getConfiguration().fontScale;
            List<View> views = new ArrayList<>();
            // The list is a snapshot taken before any change, so views inserted later in this
            // method are not visited by the loop below.
            collect(form, views);
            form.setBackgroundColor(0xff0d0d0d);
            Object screen = read(activity, "loginScreen");
            if (screen instanceof Dialog) {
                Window window = ((Dialog) screen).getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(0xff0d0d0d));
                    window.setStatusBarColor(0xff0d0d0d);
                    window.setNavigationBarColor(0xff0d0d0d);
                }
            }
            if (form.getParent() instanceof FrameLayout)
                ((FrameLayout) form.getParent()).setBackgroundColor(0xff0d0d0d);
            TextView title = null;
            Button back = null;
            CheckBox remember = null;
            boolean subtitle = false;
            // Hidden texts use continue, so they skip all further styling in this pass.
            for (View v : views) {
                if (v instanceof ImageView) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        lp.width = dp(activity, tv ? 68 : 56);
                        lp.height = dp(activity, tv ? 68 : 56);
                        v.setLayoutParams(lp);
                    }
                    ((ImageView) v).setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The margin goes on the image's parent, which spaces the whole logo block
                    // rather than the image inside it.
                    if (v.getParent() instanceof View) margins((View) v.getParent(), 0, tv ? 12 : 16);
                }
                if (v instanceof ScrollView) {
                    ((ScrollView) v).setClipToPadding(false);
                    ((ScrollView) v).setVerticalScrollBarEnabled(false);
                }
                if (v instanceof TextView && !(v instanceof EditText)) {
                    TextView t = (TextView) v;
                    String text = t.getText().toString();
                    if (text.equals("RivalTV") || text.equals("Sign in to connect your playlist") || text.equals("Your viewing starts here")) {
                        t.setVisibility(View.GONE);
                        continue;
                    }
                    if (text.equals("Add playlist") || text.equals("Connect your library")) {
                        title = t;
                        t.setText("Connect your account");
                        type(t, tv ? 25 : 26, WHITE, true);
                        t.setGravity(Gravity.START);
                        margins(t, 0, 8);
                    }
                    if (text.startsWith("Sign in with the account supplied by")) {
                        subtitle = true;
                        t.setText("Enter the details supplied by your provider.");
                        type(t, 14, MUTED, false);
                        margins(t, 0, tv ? 12 : 16);
                    }
                    // CheckBox and Button both extend TextView, so they are styled here after the
                    // text checks above.
                    if (v instanceof CheckBox) {
                        CheckBox check = (CheckBox) v;
                        type(check, 14, MUTED, false);
                        // The empty state set matches every state not matched earlier, so checked
                        // boxes use the accent and all others use grey.
                        check.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{ACCENT, 0xff7d7d7d}));
                        check.setBackground(surface(activity, false, false));
                        check.setMinHeight(dp(activity, 44));
                        check.setPadding(dp(activity, 4), 0, dp(activity, 8), 0);
                        ensureViewId(check);
                        if ("Remember this account".equals(text))
                            remember = check;
                    } else if (v instanceof Button) {
                        Button b = (Button) v;
                        action(b, b == connect);
                        if ("Back to library".equals(text))
                            back = b;
                    }
                }
            }
            // A subtitle is inserted only when no existing text was rewritten as one and none was
            // inserted by an earlier call; it goes directly after the title.
            if (title != null && !subtitle && title.getParent() instanceof LinearLayout) {
                LinearLayout parent = (LinearLayout) title.getParent();
                if (parent.findViewWithTag(SUB) == null) {
                    TextView intro = new TextView(activity);
                    intro.setTag(SUB);
                    intro.setText("Enter the details supplied by your provider.");
                    type(intro, 14, MUTED, false);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                    p.bottomMargin = dp(activity, tv ? 12 : 18);
                    parent.addView(intro, parent.indexOfChild(title) + 1, p);
                }
            }
            if (fields.getParent() instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) fields.getParent();
                row.setPadding(dp(activity, tv ? 24 : 4), dp(activity, tv ? 12 : 8), dp(activity, tv ? 24 : 4), dp(activity, tv ? 12 : 8));
                if (tv) row.setBackground(shape(activity, 0xf2181818, 0xff353535, 1));
                else row.setBackgroundColor(Color.TRANSPARENT);
            }
            fields.setPadding(0, 0, 0, 0);
            // Plain labels among the fields get smaller medium type, and the first child gets no
            // top margin so the block starts flush.
            for (int i = 0; i < fields.getChildCount(); i++) {
                View v = fields.getChildAt(i);
                if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button) && !(v instanceof CheckBox)) {
                    type((TextView) v, 13, MUTED, true);
                    margins(v, i == 0 ? 0 : tv ? 8 : 12, tv ? 4 : 6);
                }
            }
            TextView[] errors = new TextView[3];
            for (int i = 0; i < inputs.size(); i++) {
                EditText input = inputs.get(i);
                input.setBackgroundTintList(null);
                input.setBackground(surface(activity, false, true));
                input.setTextColor(WHITE);
                input.setHintTextColor(0xff8d8d8d);
                input.setTextSize(16);
                input.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                // Both setters are called with the same value, because TextView and View each
                // track their own minimum height.
                input.setMinHeight(dp(activity, SignInRules.fieldHeight(tv, scale)));
                input.setMinimumHeight(dp(activity, SignInRules.fieldHeight(tv, scale)));
                input.setPadding(dp(activity, 14), dp(activity, 8), dp(activity, 14), dp(activity, 8));
                ViewGroup.LayoutParams lp = input.getLayoutParams();
                // Wrap content lets the minimum height set above decide the field height, while
                // still letting it grow for larger text.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                input.setLayoutParams(lp);
                margins(input, 0, 0);
                ensureViewId(input);
                if (i == 0) input.setHint("https://your-provider.com");
                // The action bits are cleared before NEXT is set, because & binds tighter than |;
                // the first two fields move on to the next field, and the password field keeps its
                // own action.
                if (i < 2) input.setImeOptions(input.getImeOptions() & ~EditorInfo.IME_MASK_ACTION | EditorInfo.IME_ACTION_NEXT);
                Drawable[] d = input.getCompoundDrawables();
                // Slot 0 is the left drawable; it is mutated before tinting so the tint does not
                // spread to other users of the same drawable, and bounds are set because
                // setCompoundDrawables uses the bounds as given.
                if (d[0] != null) {
                    d[0] = d[0].mutate();
                    d[0].setTint(MUTED);
                    d[0].setBounds(0, 0, dp(activity, 18), dp(activity, 18));
                    input.setCompoundDrawables(d[0], d[1], d[2], d[3]);
                    input.setCompoundDrawablePadding(dp(activity, 10));
                }
                TextView error = new TextView(activity);
                type(error, 12, ERROR, false);
                error.setPadding(dp(activity, 4), dp(activity, 6), 0, 0);
                error.setVisibility(View.GONE);
                error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                error.setTag("studio-signin-error-" + i);
                errors[i] = error;
                // The position is looked up again each time, because earlier insertions shift the
                // child indexes; each error view sits directly under its input.
                fields.addView(error, fields.indexOfChild(input) + 1, new LinearLayout.LayoutParams(-1, -2));
                EditText field = input;
                // Copy of the loop counter, which the anonymous watcher needs to capture.
                int index = i;
                field.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        // Any edit hides that field's error; emptying the password field also
                        // re-masks it and resets the toggle.
                        errors[index].setVisibility(View.GONE);
                        if (index == 2 && s.length() == 0) SignInPolish.mask(fields, input);
                    }
                });
            }
            EditText password = inputs.get(2);
            Button show = new Button(activity);
            show.setTag(SHOW);
            // Save is turned off so that the toggle's selected state is not restored on its own by
            // view state saving.
            show.setSaveEnabled(false);
            show.setText("Show password");
            show.setContentDescription("Show password");
            action(show, false);
            show.setTextColor(ACCENT);
            show.setTextSize(13);
            show.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, dp(activity, 40));
            sp.gravity = Gravity.END;
            sp.topMargin = dp(activity, 4);
            // Placed after the password's error view, so the order is input, error, toggle.
            fields.addView(show, fields.indexOfChild(errors[2]) + 1, sp);
            show.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The selection is read before the transformation changes, and after the swap
                    // it is restored, clamped to the current length; for example, a cursor at 5 in
                    // a 3-character field goes back to 3.
                    int start = password.getSelectionStart(), end = password.getSelectionEnd();
                    // The selected state tracks visibility: selected means the password is shown
                    // in plain text.
                    boolean next = !show.isSelected();
                    password.setTransformationMethod(next ? null : PasswordTransformationMethod.getInstance());
                    show.setSelected(next);
                    String label = next ? "Hide password" : "Show password";
                    show.setText(label);
                    show.setContentDescription(label);
                    if (start >= 0 && end >= 0)
                        password.setSelection(Math.min(start, password.length()), Math.min(end, password.length()));
                }
            });
            if (status != null) {
                type(status, 13, ERROR, false);
                status.setMinHeight(0);
                status.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
                TextView message = status;
                LinearLayout shell = form;
                message.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        // Every status change clears all field errors first, so at most one is
                        // visible at a time.
                        for (TextView x : errors) x.setVisibility(View.GONE);
                        // Field errors are shown only while connect is enabled and the form is
                        // visible.
                        if (!connect.isEnabled() || shell.getVisibility() != View.VISIBLE) return;
                        // Maps the status message to a field index 0 to 2, or -1 for none; for
                        // example, a message starting "[form-user]" shows the username hint.
                        int field = SignInRules.fieldError(s.toString());
                        if (field >= 0) {
                            errors[field].setText(SignInRules.fieldHint(field));
                            errors[field].setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            action(connect, true);
            connect.setText("Connect");
            ViewGroup.LayoutParams cp = connect.getLayoutParams();
            if (cp != null) {
                cp.height = dp(activity, tv ? 46 : 52);
                connect.setLayoutParams(cp);
            }
            margins(connect, tv ? 8 : 12, 0);
            if (remember != null) {
                margins(remember, tv ? 4 : 8, 0);
                if (tv) remember.setMinHeight(dp(activity, 40));
            }
            if (tv) {
                // Chain explicit D-pad focus through the form controls in order
                ArrayList<View> order = new ArrayList<>();
                order.addAll(inputs);
                order.add(show);
                // Only visible checkboxes that are direct children of the fields layout are added
                // here; remember is added after them if it lives elsewhere.
                for (int i = 0; i < fields.getChildCount(); i++) {
                    View v = fields.getChildAt(i);
                    if (v instanceof CheckBox && v.getVisibility() == View.VISIBLE) order.add(v);
                }
                if (remember != null && remember.getVisibility() == View.VISIBLE && !order.contains(remember)) order.add(remember);
                order.add(connect);
                if (back != null && back.getVisibility() == View.VISIBLE) order.add(back);
                // Each control's up points to the one before it, and its down and forward point to
                // the one after it; the first has no up and the last has no down, so focus stops
                // at the ends.
                for (int i = 0; i < order.size(); i++) {
                    View v = order.get(i);
                    ensureViewId(v);
                    if (i > 0) v.setNextFocusUpId(order.get(i - 1).getId());
                    if (i < order.size() - 1) {
                        // The next view needs an id before its id can be used as a focus target.
                        ensureViewId(order.get(i + 1));
                        v.setNextFocusDownId(order.get(i + 1).getId());
                        v.setNextFocusForwardId(order.get(i + 1).getId());
                    }
                }
            }
            // The plain tag is set only if empty, so a tag another component already set is kept.
            if (form.getTag() == null) form.setTag("studio-signin-polish");
            form.setTag(KEY, Boolean.TRUE);
        } catch (Exception e) {
            Log.w("RivalTV", "Unable to apply sign-in presentation", e);
        }
    }

    /**
     * Only a disable call does anything: it re-masks the password and resets the toggle, and any
     * failure is swallowed.
     */
    public static void enabled(Activity activity, boolean on) {
        if (on) return;
        try {
            LinearLayout fields = (LinearLayout) read(activity, "loginFields");
            if (fields == null) return;
            ArrayList<EditText> inputs = inputs(fields);
            if (inputs.size() == 3) mask(fields, inputs.get(2));
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets both the field and the toggle to the hidden state, so the label always matches what
     * the field shows.
     */
    private static void mask(LinearLayout fields, EditText password) {
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        View v = fields.findViewWithTag(SHOW);
        if (v instanceof Button) {
            Button b = (Button) v;
            b.setSelected(false);
            b.setText("Show password");
            b.setContentDescription("Show password");
        }
    }

    /**
     * Gives a button the shared surface and a text colour that is grey when disabled, and
     * otherwise dark on the primary fill or light on the others. The state animator is removed,
     * and the button gets an id for focus chaining.
     */
    private static void action(Button b, boolean primary) {
        Context c = b.getContext();
        b.setBackgroundTintList(null);
        b.setBackground(surface(c, primary, false));
        ColorStateList text = new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xff909090, primary ? 0xff111111 : WHITE});
        b.setTextColor(text);
        b.setAllCaps(false);
        b.setStateListAnimator(null);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextSize(15);
        b.setMinHeight(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        b.setPadding(dp(c, 14), dp(c, 4), dp(c, 14), dp(c, 4));
        b.setFocusable(true);
        ensureViewId(b);
    }

    /**
     * StateListDrawable uses the first state that matches, in the order added, so disabled wins
     * over focused, focused over pressed, pressed over selected, and the empty set is the
     * fallback. Non-input, non-primary surfaces have a transparent fill and no stroke.
     */
    private static StateListDrawable surface(Context c, boolean primary, boolean input) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{-android.R.attr.state_enabled}, shape(c, 0xff292929, 0, 0));
        d.addState(new int[]{android.R.attr.state_focused},
                primary ? primaryFocus(c) : shape(c, 0xff222222, 0xffffffff, 2));
        d.addState(new int[]{android.R.attr.state_pressed}, shape(c, primary ? 0xffcccccc : 0xff2b2b2b, 0xffbfbfbf, 1));
        d.addState(new int[]{android.R.attr.state_selected}, shape(c, 0xff252525, 0xff888888, 1));
        d.addState(new int[0], shape(c, primary ? PRIMARY : input ? 0xff181818 : 0,
                input ? 0xff393939 : 0, input ? 1 : 0));
        return d;
    }

    /**
     * Three layers form a focus ring: a white outer fill, a dark fill inset by 2 dp, and a white
     * fill inset by 4 dp. This leaves a white edge, a dark gap and a white centre.
     */
    private static Drawable primaryFocus(Context c) {
        LayerDrawable d = new LayerDrawable(new Drawable[]{shape(c, 0xffffffff, 0, 0), shape(c, 0xff0d0d0d, 0, 0), shape(c, 0xffffffff, 0, 0)});
        d.setLayerInset(1, dp(c, 2), dp(c, 2), dp(c, 2), dp(c, 2));
        d.setLayerInset(2, dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
        return d;
    }

    /**
     * The stroke is drawn only for a positive width given in dp; with zero width the fill colour
     * alone is used.
     */
    private static GradientDrawable shape(Context c, int fill, int stroke, int width) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 10));
        if (width > 0) {
            d.setStroke(dp(c, width), stroke);
        }
        return d;
    }

    private static void ensureViewId(View v) {
        // Generated ids do not clash with ids from resources, so next-focus references resolve to
        // the intended view.
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
    }

    private static void type(TextView t, int sp, int color, boolean bold) {
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    }

    private static void margins(View v, int top, int bottom) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Views whose layout params carry no margins are left unchanged.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            m.topMargin = dp(v.getContext(), top);
            m.bottomMargin = dp(v.getContext(), bottom);
            v.setLayoutParams(m);
        }
    }

    // Reads a declared (possibly private) field of the given object by name.
    private static Object read(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean tv(Context c) {
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static int dp(Context c, int v) {
        // Converts dp to pixels with rounding; for example, at density 1.5, 18 dp becomes 27 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Only direct children are collected, in layout order, so nested inputs are not counted.
     */
    private static ArrayList<EditText> inputs(LinearLayout fields) {
        ArrayList<EditText> result = new ArrayList<>();
        for (int i = 0; i < fields.getChildCount(); i++)
            if (fields.getChildAt(i) instanceof EditText)
                result.add((EditText) fields.getChildAt(i));
        return result;
    }

    /**
     * Depth-first pre-order walk that includes the starting view itself.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
