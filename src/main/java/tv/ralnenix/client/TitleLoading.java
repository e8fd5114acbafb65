/*
 * Shows a title's loading screen while its details are fetched. It builds one row holding the
 * title artwork and a text column with the name, a Series or Movie label, a spinner with status
 * text and a back button, then appends that row to the caller's box. The row lies horizontally on
 * screens at least 600dp wide and vertically otherwise. The caller supplies the artwork loader
 * that fills the image and the Runnable the button runs. Once the row is attached, StatePolish
 * styles it and focus moves to the button.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class TitleLoading {
  /**
   * Converts dp to pixels by display density and rounds; at density 2.0, 144dp becomes 288px.
   */
  private static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
  public static void render(final LinearLayout box, ArtworkLoader artwork, OnDemand.Title title, final Runnable back) {
    // A null title adds nothing, so the box is left unchanged.
    if (title == null) return;
    final Context c = box.getContext();
    LinearLayout row = new LinearLayout(c);
    // The 600dp threshold is converted to pixels before comparing, so the layout choice is
    // density-independent; at density 2.0 the screen must be at least 1200px wide.
    boolean wide = c.getResources().getDisplayMetrics().widthPixels >= dp(c, 600);
    row.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    row.setPadding(dp(c, 12), dp(c, 16), dp(c, 12), dp(c, 16));
    ImageView logo = new ImageView(c);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The placeholder is applied before bind receives the view and title.logo.
    ArtworkEngine.placeholder(logo);
    row.addView(logo, new LinearLayout.LayoutParams(dp(c, 144), dp(c, 216)));
    artwork.bind(logo, title.logo);
    LinearLayout text = new LinearLayout(c);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(c, 20), 0, dp(c, 12), 0);
    TextView name = new TextView(c);
    name.setText(title.name);
    name.setTextColor(0xFFF2F3F7);
    name.setTextSize(24);
    name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    name.setMaxLines(3);
    text.addView(name);
    TextView genre = new TextView(c);
    genre.setText(title.series ? "Series" : "Movie");
    genre.setTextColor(0xFFB6B2C3);
    genre.setTextSize(14);
    genre.setPadding(0, dp(c, 10), 0, dp(c, 18));
    text.addView(genre);
    ProgressBar progress = new ProgressBar(c);
    LinearLayout loading = new LinearLayout(c);
    loading.setGravity(Gravity.CENTER_VERTICAL);
    loading.addView(progress, new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24)));
    TextView status = new TextView(c);
    status.setText("Loading details…");
    status.setTextSize(15);
    status.setTextColor(0xFFC4C6CF);
    status.setPadding(dp(c, 12), 0, 0, 0);
    loading.addView(status);
    text.addView(loading);
    Button cancel = new Button(c);
    cancel.setText("Back to titles");
    cancel.setTextColor(0xFFF2F3F7);
    cancel.setTextSize(14);
    GradientDrawable normal = new GradientDrawable();
    normal.setColor(0xFF1D2026);
    normal.setCornerRadius(dp(c, 10));
    normal.setStroke(dp(c, 1), 0xFF464C56);
    StateListDrawable states = new StateListDrawable();
    GradientDrawable focused = new GradientDrawable();
    focused.setColor(0xFF30343C);
    focused.setCornerRadius(dp(c, 10));
    focused.setStroke(dp(c, 2), 0xFFE8DBF2);
    // The focused state must be added before the empty state set, because StateListDrawable uses
    // the first matching entry and an empty set matches every state; reversed, the focused outline
    // would never appear.
    states.addState(new int[]{android.R.attr.state_focused}, focused);
    states.addState(new int[]{}, normal);
    cancel.setBackground(states);
    // back is only invoked at click time, so a null back fails then rather than during render.
    cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { back.run(); } });
    LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(dp(c, 160), dp(c, 48));
    button.topMargin = dp(c, 24);
    text.addView(cancel, button);
    // On wide screens, zero width with weight 1 lets the text fill whatever width the 144dp logo
    // leaves; on narrow screens the text spans the full width beneath the image.
    row.addView(text, wide ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    box.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    StatePolish.apply(row);
    // Focus is requested after the row is attached so D-pad input starts on the back button.
    cancel.requestFocus();
  }
}
