/*
 * Adds an Online button to a navigation bar; clicking it starts OnlineActivity. The tag check
 * makes repeated attach calls add the button only once, and a null bar is ignored.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class CatalogueEntry {
    public static void attach(final Activity activity, LinearLayout navigation) {
        if (navigation == null || navigation.findViewWithTag("rival-online-entry") != null) return;
        Button button = new Button(activity);
        button.setTag("rival-online-entry");
        button.setText("Online");
        button.setContentDescription("Browse online movies and series");
        button.setTextColor(Color.rgb(220, 207, 255));
        button.setTextSize(12f);
        button.setPadding(4, 4, 4, 4);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(40, 31, 57));
        shape.setCornerRadius(12f);
        button.setBackgroundDrawable(shape);
        // In a vertical bar the button fills the width. In a horizontal one it gets zero width and
        // weight 1, sharing space with other weighted items. It is 48 dp tall either way.
        boolean vertical = navigation.getOrientation() == LinearLayout.VERTICAL;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                vertical ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                (int) (48 * activity.getResources().getDisplayMetrics().density), vertical ? 0f : 1f);
        params.setMargins(3, 3, 3, 3);
        navigation.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {
            // Each click starts a new OnlineActivity from this activity.
            public void onClick(View view) { activity.startActivity(new Intent(activity, OnlineActivity.class)); }
        });
    }
}
