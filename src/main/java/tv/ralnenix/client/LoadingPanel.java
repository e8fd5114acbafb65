/*
 * Builds a centred loading screen: a branded card with a title, an animated sweep bar, optional
 * Live/Movies/Series stage chips, a status line, help text and a Cancel button. Callers report
 * progress through phase. It rewrites the status only when the text differs, and highlights the
 * chip whose index LoadingStage.from derives from that text. MotionLine runs its animation only
 * while attached, window-visible and shown, creating the animator on demand and dropping it
 * otherwise. The static show helper puts a panel inside a full-screen Dialog whose cancel listener
 * runs the given callback, then moves focus to the panel's Cancel button.
 */
package tv.ralnenix.client;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.ralnenix.client.premium.SharpStyle;
import tv.ralnenix.premium.PageTheme;

final class LoadingPanel extends LinearLayout {
    final MotionLine motion;
    final TextView status;
    final Button cancel;
    /**
     * Always three slots, one per label built in the constructor; they stay null when showStages
     * is false, and phase skips nulls.
     */
    final TextView[] stages = new TextView[3];
    /**
     * Holds the title string; inside the constructor a local TextView also named heading shadows
     * this field.
     */
    final String heading;

    LoadingPanel(Context context, String title, String stage, String help,
                 boolean showStages, Runnable onCancel) {
        super(context);
        heading = title;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(TvUi.BG);
        // The same 20dp padding is used for the outer layout and the inner card.
        int pad = TvUi.dp(context, 20);
        setPadding(pad, pad, pad, pad);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(TvUi.panel(TvUi.SURFACE, TvUi.dp(context, 20)));

        LinearLayout brand = new LinearLayout(context);
        brand.setOrientation(VERTICAL);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        // The brand is drawn larger on television (42) than elsewhere (36).
        TvUi.brand(brand, TvUi.television(context) ? 42 : 36);
        panel.addView(brand, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        TextView heading = TvUi.text(context, title,
                TvUi.television(context) ? 26 : 24, TvUi.TEXT);
        heading.setGravity(Gravity.CENTER);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LayoutParams headingParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        headingParams.topMargin = TvUi.dp(context, 22);
        panel.addView(heading, headingParams);

        motion = new MotionLine(context);
        LayoutParams motionParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                TvUi.dp(context, 3));
        motionParams.topMargin = TvUi.dp(context, 20);
        motionParams.bottomMargin = TvUi.dp(context, 20);
        panel.addView(motion, motionParams);

        // Chips must exist before the phase call at the end of the constructor so the initial
        // highlight reaches them.
        if (showStages) {
            LinearLayout steps = new LinearLayout(context);
            String[] labels = {"Live", "Movies", "Series"};
            for (int i = 0; i < labels.length; i++) {
                stages[i] = TvUi.text(context, labels[i], 13, TvUi.MUTED);
                stages[i].setGravity(Gravity.CENTER);
                stages[i].setPadding(0, TvUi.dp(context, 10), 0, TvUi.dp(context, 10));
                // Zero width with weight 1 splits the row into three equal columns.
                LayoutParams step = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                step.setMargins(TvUi.dp(context, 3), 0, TvUi.dp(context, 3), 0);
                steps.addView(stages[i], step);
            }
            panel.addView(steps);
        }

        status = TvUi.text(context, "", 15, TvUi.TEXT);
        status.setGravity(Gravity.CENTER);
        // A polite live region lets accessibility services announce status changes without
        // interrupting current speech.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The minimum height keeps the card from jumping when status text changes length or wraps.
        status.setMinHeight(TvUi.dp(context, 62));
        panel.addView(status, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        TextView note = TvUi.text(context, help, 13, TvUi.MUTED);
        note.setGravity(Gravity.CENTER);
        panel.addView(note);

        cancel = TvUi.button(context, "Cancel", onCancel);
        LayoutParams cancelParams = new LayoutParams(TvUi.dp(context, 200),
                TvUi.dp(context, 48));
        cancelParams.topMargin = TvUi.dp(context, 22);
        panel.addView(cancel, cancelParams);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // Runs after status and chips exist; it sets both the initial status text and the initial
        // highlight.
        phase(stage);
        SharpStyle.loadingViews(this, status,
                cancel, motion, title);
        Modern167.tree(this);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Caps the width at 520dp and forces it exactly: at density 2 the cap is 1040px, so a
        // 1920px spec measures at 1040, while an 800px spec stays 800.
        int maxWidth = TvUi.dp(getContext(), 520);
        int width = Math.min(MeasureSpec.getSize(widthSpec), maxWidth);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                heightSpec);
    }

    /**
     * value must be non-null, since both contentEquals and LoadingStage.from dereference it.
     */
    void phase(String value) {
        // Skipping identical text avoids a needless setText on repeated identical updates.
        if (!value.contentEquals(status.getText()))
            status.setText(value);
        // For example "Loading movies" gives 1 and lights Movies; text with no keyword gives -1,
        // and every chip stays muted.
        int current = LoadingStage.from(value);
        for (int i = 0; i < stages.length; i++) {
            if (stages[i] == null)
                continue;
            boolean active = i == current;
            stages[i].setTextColor(active ? TvUi.TEXT : TvUi.MUTED);
            stages[i].setBackground(TvUi.panel(active ? 0xFF292D35 : 0xFF232326,
                    TvUi.dp(getContext(), 12)));
            // Screen readers hear the label plus ", current stage" only on the active chip.
            stages[i].setContentDescription(stages[i].getText() + (active ? ", current stage" : ""));
        }
        // Styling is reapplied after every status update, not only at construction.
        SharpStyle.phaseText(status);
    }

    static final class MotionLine extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator animator;
        private float offset;

        MotionLine(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Visible means attached, window visible and shown through every ancestor. Repeated calls
         * while visible do nothing because the animator already exists.
         */
        private void update() {
            boolean visible = isAttachedToWindow()
                    && getWindowVisibility() == View.VISIBLE
                    && isShown();
            if (visible && animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f);
                // One sweep takes 2.2 seconds and repeats forever at constant speed.
                animator.setDuration(2_200);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(animation -> {
                    // offset runs from 0 to 1 and drives the segment position in onDraw.
                    offset = (Float) animation.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            } else if (!visible && animator != null) {
                animator.cancel();
                // Dropping listeners and the reference lets a later update build a fresh animator.
                animator.removeAllUpdateListeners();
                animator = null;
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            update();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the animator directly, not through update, so teardown does not depend on the
            // visibility checks.
            if (animator != null) {
                animator.cancel();
                animator.removeAllUpdateListeners();
                animator = null;
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onVisibilityChanged(View changed, int visibility) {
            super.onVisibilityChanged(changed, visibility);
            update();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            update();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(0xFF2D323F);
            // A corner radius equal to the height gives the track and segment fully rounded ends.
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(),
                    getHeight(), getHeight(), paint);
            paint.setColor(0xFF464C56);
            // With width 1000 the segment is 260. Offset 0 gives start -260, fully off the left
            // edge; offset 0.5 gives 0.5*1260-260 = 370, drawing 370 to 630; offset 1 gives start
            // 1000, fully off the right.
            float segment = getWidth() * 0.26f;
            float start = offset * (getWidth() + segment) - segment;
            canvas.drawRoundRect(start, 0, start + segment, getHeight(),
                    getHeight(), getHeight(), paint);
        }
    }

    /**
     * panel must not already have a parent, since FrameLayout.addView would throw.
     */
    static Dialog show(Activity owner, LoadingPanel panel, Runnable cancel) {
        Dialog dialog = new Dialog(owner,
                tv.ralnenix.client.R.style.RalnenixTheme);
        FrameLayout root = new FrameLayout(owner);
        root.setBackgroundColor(TvUi.BG);
        NativeConnectionStyle.compact(panel);
        root.addView(panel, NativeConnectionStyle.layout(owner));
        dialog.setContentView(root);
        // Touches outside do nothing; other cancels, such as Back, still reach the cancel
        // listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(ignored -> cancel.run());
        PageTheme.show(dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A transparent window background leaves only the root's BG fill visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TvUi.fullscreenWindow(dialog.getWindow());
        // Focusing Cancel lets the first key press act on it; the caller owns dismissing the
        // returned dialog.
        panel.cancel.requestFocus();
        return dialog;
    }

}
