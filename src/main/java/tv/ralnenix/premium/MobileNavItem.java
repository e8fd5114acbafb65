/*
 * Builds one tappable bottom-navigation cell: an icon capsule over a single-line label, with the
 * whole cell clickable, focusable and announced as a button. The capsule background follows the
 * cell's focus, press and selection through duplicated parent state, while setSelected swaps glyph
 * and label between a light and a grey ink.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A single phone navigation destination: a glyph above a short label. */
final class MobileNavItem extends LinearLayout {

    private final ImageView icon;
    private final TextView label;
    private final String glyph;
    private int renderedInk;

    MobileNavItem(final Context context, final String labelText, final String glyphName) {
        super(context);
        glyph = glyphName;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The whole cell is the target.
        setClickable(true);
        setFocusable(true);
        setMinimumHeight(StudioShell.d(context, 48.0F));
        setContentDescription(labelText);
        setBackgroundColor(Color.TRANSPARENT);

        icon = new ImageView(context);
        icon.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setPadding(0, 0, 0, 0);
        // The content description is on the cell; a duplicate parent state makes the
        // capsule follow the cell's focus, press and selection state.
        icon.setDuplicateParentStateEnabled(true);

        final StateListDrawable pill = new StateListDrawable();
        final GradientDrawable focused = StudioShell.box(context, 0xFF464C56, 15);
        focused.setStroke(StudioShell.d(context, 1.0F), 0xFFF5F5F7);
        // StateListDrawable uses the first matching entry, so focused wins over pressed and
        // selected, and the empty state set at the end catches every other state as transparent.
        pill.addState(new int[] { android.R.attr.state_focused }, focused);
        pill.addState(new int[] { android.R.attr.state_pressed }, StudioShell.box(context, 0xFF30343C, 15));
        pill.addState(new int[] { android.R.attr.state_selected }, StudioShell.box(context, 0xFF30343C, 15));
        pill.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        icon.setBackground(pill);
        addView(icon, new LinearLayout.LayoutParams(StudioShell.d(context, 48.0F), StudioShell.d(context, 30.0F)));

        label = StudioShell.text(context, labelText, 13, 0xFF979797);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // Both children are hidden from accessibility so the cell's content description is read
        // once, not repeated by the label.
        label.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = StudioShell.d(context, 4.0F);
        addView(label, textParams);

        // renderedInk starts at 0, which equals neither ink, so this first call always draws the
        // grey glyph and label colour.
        setSelected(false);
    }

    @Override
    public void setSelected(final boolean active) {
        super.setSelected(active);
        // Returns without work while the child views are unassigned, so a call made before the
        // constructor body finishes does nothing.
        if (icon == null)
            return;
        final int ink = active ? 0xFFF5F5F5 : 0xFF979797;
        // The glyph drawable is rebuilt only when the colour changes, so repeating the same
        // selection state costs nothing.
        if (renderedInk != ink) {
            renderedInk = ink;
            icon.setImageDrawable(new StudioShell.Glyph(getContext(), glyph, ink));
            label.setTextColor(ink);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting the Button class and the selected flag lets accessibility services announce
        // the cell as a button and whether it is the current destination.
        info.setClassName("android.widget.Button");
        info.setSelected(isSelected());
    }
}
