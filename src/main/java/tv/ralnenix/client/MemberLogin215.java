/*
 * Restyles an activity's existing login form in place, reaching its views through private fields
 * read by reflection. apply() first checks the expected shape: two text inputs, a connect button
 * that has a click listener, and a field block inside a LinearLayout. If any view above the field
 * block is interactive, it stops. Otherwise it swaps the views above the block for a new heading,
 * then styles the labels, inputs, remember checkbox and action buttons. It also adds a show/hide
 * password button and sets the focus order. A shell is recorded in a weak map only when every step
 * finishes, so a later call on that shell returns at once, while a thrown exception just logs a
 * warning.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class MemberLogin215 {
    /**
     * Shells already restyled by apply. Weak keys let a discarded view tree be collected, and only
     * membership is checked.
     */
    private static final WeakHashMap<View, Boolean> installed = new WeakHashMap<>();
    /**
     * Next id handed out when generateViewId can't be reached; it goes up by one on each fallback
     * so those ids don't repeat.
     */
    private static int fallbackId = 0xb15000;

    private static int id() {
        // The method is looked up by name so that any failure, including its absence, drops to the
        // counter.
        try { return ((Integer) View.class.getMethod("generateViewId").invoke(null)).intValue(); }
        catch (Exception ignored) { return fallbackId++; }
    }

    private static int dp(Context c, int value) {
        return NativeFinish215.dp(c, value);
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException, which apply catches.
     */
    private static Object field(Activity a, String name) throws Exception {
        Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private static TextView text(Context c, String value, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Bold comes from choosing the medium family name, with the style flag left at NORMAL.
        t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0f, 1.15f);
        return t;
    }

    private static LinearLayout.LayoutParams row(Context c, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, top);
        lp.bottomMargin = dp(c, bottom);
        return lp;
    }

    private static TextView wordmark(Context c, boolean tv) {
        TextView mark = text(c, "RIVALTV", tv ? 38 : 27, 0xfff5f5f7, true);
        SpannableString value = new SpannableString("RIVALTV");
        // Indices 5 to 7 cover the last two letters, "TV", of the seven-letter word, giving them a
        // second colour.
        value.setSpan(new ForegroundColorSpan(0xffb9b3d6), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mark.setText(value);
        mark.setContentDescription("RivalTV");
        NativeFinish215.optional(mark, "setLetterSpacing", float.class, Float.valueOf(0.06f));
        return mark;
    }

    /**
     * A StateListDrawable uses the first entry that matches, so disabled wins over focused (a
     * disabled, focused field gets the disabled box), and the empty state set, added last, catches
     * every other case.
     */
    private static StateListDrawable input(Context c) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{-android.R.attr.state_enabled},
                NativeFinish215.box(c, 0xff17191f, 0, 8));
        s.addState(new int[]{android.R.attr.state_focused},
                NativeFinish215.box(c, 0xff242730, 0xfff5f5f7, 8));
        s.addState(new int[]{},
                NativeFinish215.box(c, 0xff1b1e25, 0, 8));
        return s;
    }

    /**
     * Depth-first in child order, which matters because apply treats the first input found as the
     * username and the second as the password.
     */
    private static void collect(View root, ArrayList<EditText> out) {
        if (root instanceof EditText) out.add((EditText) root);
        else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * True if this view or any descendant is an EditText, a Button or clickable, so apply can
     * refuse to throw away a control it doesn't handle.
     */
    private static boolean interactive(View root) {
        if (root instanceof EditText || root instanceof Button || root.isClickable()) return true;
        if (!(root instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (interactive(group.getChildAt(i))) return true;
        }
        return false;
    }

    private static void styleInput(EditText input, String name, boolean tv) {
        Context c = input.getContext();
        NativeFinish215.optional(input, "setBackgroundTintList", ColorStateList.class, null);
        input.setBackground(input(c));
        input.setTextSize(tv ? 18 : 16);
        input.setTextColor(0xfff5f5f7);
        input.setHintTextColor(0xffb7bbc5);
        // Any name other than "Username" gets the password hint.
        input.setHint("Username".equals(name) ? "Your username" : "Your password");
        input.setContentDescription(name);
        TransformationMethod method = input.getTransformationMethod();
        input.setSingleLine(true);
        // Single-line mode replaces the transformation, so a masking one is put back.
        if (method instanceof PasswordTransformationMethod) input.setTransformationMethod(method);
        input.setPadding(dp(c, 16), dp(c, 15), dp(c, 16), dp(c, 15));
        input.setMinimumHeight(dp(c, 56));
        ViewGroup.LayoutParams lp = input.getLayoutParams();
        // Height goes back to wrap content so the padding and the 56dp minimum decide it; the
        // params are set again so the change takes effect.
        if (lp != null) { lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; input.setLayoutParams(lp); }
        // The same params object also takes an 8dp top and 18dp bottom margin.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
            margins.topMargin = dp(c, 8);
            margins.bottomMargin = dp(c, 18);
            input.setLayoutParams(margins);
        }
    }

    /**
     * Tag that marks the toggle so it can be found again in the fields container.
     */
    private static final String TOGGLE = "rivaltv215-password-toggle";

    private static void addPasswordToggle(final LinearLayout fields, final EditText password,
                                          Button connect, CheckBox remember) {
        // A run that threw after adding the toggle leaves the shell unrecorded, so this check
        // keeps a retry from adding a second toggle.
        if (fields.findViewWithTag(TOGGLE) != null) return;
        final Button toggle = new Button(fields.getContext());
        toggle.setTag(TOGGLE);
        toggle.setId(id());
        toggle.setText("Show password");
        NativeFinish215.button(toggle);
        toggle.setTextSize(13);
        toggle.setContentDescription("Show password");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(fields.getContext(), 48));
        lp.gravity = Gravity.RIGHT;
        lp.bottomMargin = dp(fields.getContext(), 4);
        fields.addView(toggle, lp);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View clicked) {
                if (!password.isEnabled()) return;
                // The selection is saved before the swap and put back after it; negative values,
                // meaning no selection, are not restored.
                int start = password.getSelectionStart();
                int end = password.getSelectionEnd();
                // Any non-null transformation counts as hidden. The first click clears it, shows
                // the text and relabels the button "Hide password".
                boolean hidden = password.getTransformationMethod() != null;
                password.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
                if (start >= 0 && end >= 0) password.setSelection(start, end);
                toggle.setText(hidden ? "Hide password" : "Show password");
                toggle.setContentDescription(toggle.getText());
            }
        });
        // Focus order runs password, toggle, remember checkbox (if found), then connect. The
        // checkbox gets an id when it has none so it can be a focus target.
        password.setNextFocusDownId(toggle.getId());
        if (remember != null) {
            if (remember.getId() == View.NO_ID) remember.setId(id());
            toggle.setNextFocusDownId(remember.getId());
            remember.setNextFocusDownId(connect.getId());
        } else {
            toggle.setNextFocusDownId(connect.getId());
        }
    }

    public static void apply(Activity activity) {
        try {
            LinearLayout shell = (LinearLayout) field(activity, "loginFormShell");
            LinearLayout fields = (LinearLayout) field(activity, "loginFields");
            Button connect = (Button) field(activity, "loginConnect");
            // Missing fields, or a shell already restyled, end the call with nothing changed.
            if (shell == null || fields == null || connect == null || installed.containsKey(shell)) return;

            ArrayList<EditText> inputs = new ArrayList<>();
            collect(fields, inputs);
            // Any other shape, such as three inputs or a connect button with no listener, leaves
            // the layout untouched.
            if (inputs.size() != 2 || !connect.hasOnClickListeners()
                    || !(fields.getParent() instanceof LinearLayout)) return;
            boolean tv = NativeFinish215.tv(activity);
            LinearLayout form = (LinearLayout) fields.getParent();
            // Counts the views above the fields. Removing index 0 that many times clears them:
            // with the fields at index 2, two removals move the fields to index 0, and the heading
            // is then inserted above them.
            int hosted = form.indexOfChild(fields);
            // Never rebuild around an unknown interactive control.
            for (int i = 0; i < hosted; i++) if (interactive(form.getChildAt(i))) return;
            for (int i = 0; i < hosted; i++) form.removeViewAt(0);

            LinearLayout heading = new LinearLayout(activity);
            heading.setOrientation(LinearLayout.VERTICAL);
            heading.setPadding(0, 0, 0, dp(activity, 28));
            // On TV the wordmark goes into the side hero panel instead.
            if (!tv) heading.addView(wordmark(activity, false), row(activity, 0, 36));
            heading.addView(text(activity, "Welcome back.", tv ? 32 : 29, 0xfff5f5f7, true), row(activity, 0, 12));
            heading.addView(text(activity, "Sign in with your RivalTV member account.", tv ? 16 : 15, 0xffb7bbc5, false), row(activity, 0, 0));
            form.addView(heading, 0, row(activity, 0, 0));

            form.setPadding(dp(activity, tv ? 28 : 12), dp(activity, tv ? 28 : 24),
                    dp(activity, tv ? 28 : 12), dp(activity, 28));
            form.setGravity(Gravity.CENTER_VERTICAL);
            form.setBackground(NativeFinish215.box(activity, tv ? 0xff12151b : 0xff0b0c0f, 0, 16));
            shell.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xff15131e,0xff0b0c0f,0xff0b1016}));

            // On TV, a first child of the shell that is a LinearLayout other than the form is
            // treated as a hero panel, but only when the shell has more than one child. It is
            // refilled only if it holds nothing interactive.
            if (tv && shell.getChildCount() > 1 && shell.getChildAt(0) instanceof LinearLayout
                    && shell.getChildAt(0) != form) {
                LinearLayout hero = (LinearLayout) shell.getChildAt(0);
                if (!interactive(hero)) {
                    hero.removeAllViews();
                    hero.setOrientation(LinearLayout.VERTICAL);
                    hero.setGravity(Gravity.CENTER_VERTICAL);
                    hero.setPadding(dp(activity, 12), 0, dp(activity, 40), 0);
                    hero.addView(wordmark(activity, true), row(activity, 0, 42));
                    hero.addView(text(activity, "Your next\nfavourite.", 42, 0xfff5f5f7, true), row(activity, 0, 22));
                    hero.addView(text(activity, "Live TV, movies and series.", 18, 0xffb7bbc5, false), row(activity, 0, 0));
                }
            }

            // EditText and Button are both TextView subclasses, so they are excluded and only
            // plain text children of the fields container are restyled as labels.
            for (int i = 0; i < fields.getChildCount(); i++) {
                View child = fields.getChildAt(i);
                if (child instanceof TextView && !(child instanceof EditText) && !(child instanceof Button)) {
                    TextView label = (TextView) child;
                    label.setTextSize(14);
                    label.setTextColor(0xffb7bbc5);
                    label.setIncludeFontPadding(false);
                }
            }
            styleInput(inputs.get(0), "Username", tv);
            styleInput(inputs.get(1), "Password", tv);
            inputs.get(0).setNextFocusDownId(inputs.get(1).getId());

            CheckBox remember = null;
            // Only direct children of the form are searched, and a checkbox matches only by its
            // exact text; if several match, the last one becomes remember.
            for (int i = 0; i < form.getChildCount(); i++) {
                if (form.getChildAt(i) instanceof CheckBox) {
                    CheckBox candidate = (CheckBox) form.getChildAt(i);
                    if ("Remember this account".equals(String.valueOf(candidate.getText()))) {
                        candidate.setText("Keep me signed in");
                        candidate.setTextColor(0xffb7bbc5);
                        candidate.setTextSize(14);
                        candidate.setMinHeight(dp(activity, 48));
                        remember = candidate;
                    }
                }
            }
            // connect needs an id before addPasswordToggle can point focus at it.
            if (connect.getId() == View.NO_ID) connect.setId(id());
            addPasswordToggle(fields, inputs.get(1), connect, remember);
            // A disabled button keeps its current text.
            if (connect.isEnabled()) connect.setText("Sign in");
            NativeFinish215.button(connect);
            // Both the TextView minimum and the View minimum are set because they are separate
            // limits.
            connect.setMinHeight(dp(activity, 56));
            connect.setMinimumHeight(dp(activity, 56));

            // The action row is stacked vertically with every child at full width and an 8dp gap
            // above each child except connect.
            if (connect.getParent() instanceof LinearLayout) {
                LinearLayout actions = (LinearLayout) connect.getParent();
                actions.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < actions.getChildCount(); i++) {
                    View child = actions.getChildAt(i);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    p.topMargin = dp(activity, child == connect ? 0 : 8);
                    child.setLayoutParams(p);
                    if (child instanceof Button && child != connect) {
                        Button secondary = (Button) child;
                        NativeFinish215.button(secondary);
                        secondary.setTextSize(14);
                        secondary.setTextColor(0xffb7bbc5);
                        secondary.setMinHeight(dp(activity, 48));
                        secondary.setMinimumHeight(dp(activity, 48));
                    }
                }
            }
            ViewGroup.LayoutParams lp = connect.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // A weight of zero keeps connect's width set by MATCH_PARENT rather than by shared
                // leftover space.
                if (lp instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) lp).weight = 0;
                connect.setLayoutParams(lp);
            }

            TextView status = (TextView) field(activity, "loginFormStatus");
            if (status != null) {
                status.setTextSize(14);
                status.setTextColor(0xffffb4ab);
                status.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
            }
            Dialog login = (Dialog) field(activity, "loginScreen");
            // The keyboard stays hidden when the dialog opens, and the window resizes when the
            // keyboard does appear.
            if (login != null && login.getWindow() != null)
                login.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Reached only when every earlier step succeeded.
            installed.put(shell, Boolean.TRUE);
        } catch (Exception ignored) {
            // Covers any failure in the steps above, such as a wrong field name or a field of an
            // unexpected type; changes made before the failure stay in place.
            Log.w("RivalTV", "Member sign-in layout not applied");
        }
    }
}
