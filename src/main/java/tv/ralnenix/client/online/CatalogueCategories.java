/*
 * Shows the current catalogue category for one media type as a single rounded button and lets the
 * user change it. A tap opens a single-choice dialog over MovieBrowseData.categories(media), whose
 * first entry and Popular entry are relabelled as the two all-titles views. A long press opens a
 * browse options menu. Every category change goes through selectCategory, which stores the index,
 * refreshes the label and notifies the Listener; sorting only moves the caller's order Spinner.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import tv.ralnenix.premium.PageTheme;

public final class CatalogueCategories extends LinearLayout {
    /**
     * select receives the chosen category index; provider is called when the user asks for the
     * provider library.
     */
    public interface Listener { void select(int position); void provider(); }

    private final Activity host;
    private final String media;
    private final Listener listener;
    private final Spinner order;
    private final Button selector;
    private int selected;
    public CatalogueCategories(Activity host, String media, int selected, Spinner order, Listener listener) {
        super(host);
        this.host = host;
        this.media = media;
        this.listener = listener;
        this.order = order;
        this.selected = selected;
        setOrientation(VERTICAL);
        selector = new Button(host);
        selector.setAllCaps(false);
        selector.setTextColor(0xFFFFFFFF);
        selector.setTextSize(14);
        selector.setMinWidth(0);
        selector.setMinimumWidth(0);
        selector.setPadding(12, 0, 12, 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF1A191E);
        shape.setCornerRadius(dp(16));
        selector.setBackground(shape);
        selector.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { categories(); } });
        selector.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { options(); return true; } });
        addView(selector, new LinearLayout.LayoutParams(-1, ReferenceBrowseLayout.controlHeight(host)));
        refresh();
    }

    /**
     * Converts dp to pixels; at density 2.0, dp(16) is 32.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void refresh() {
        // Index 0 and the popular category both read All titles, and any other index shows its
        // category name.
        selector.setText(MovieBrowseData.popular(media, selected) || selected == 0 ? "All titles" : MovieBrowseData.categories(media)[selected]);
        selector.setContentDescription("Category: " + selector.getText() + ". Current order " + (MovieBrowseData.ranked(media, selected) ? "popular" : "newest") + ". Long press for sorting and provider library.");
    }
    /**
     * The index is not range-checked here, and refresh() may read the categories array with it, so
     * it must be valid for that array.
     */
    public void selectCategory(int position) { selected = position; refresh(); listener.select(position); }
    private void categories() {
        // Cloned so the relabelling below changes only the dialog's labels.
        String[] labels = MovieBrowseData.categories(media).clone();
        labels[0] = "All titles · newest";
        labels[MovieBrowseData.category(media, "Popular")] = "All titles · popular";
        tv.ralnenix.premium.PageTheme.show(new AlertDialog.Builder(host)
                .setTitle("tv".equals(media) ? "Series categories" : "Movie categories")
                .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
                    // The dialog is dismissed before the selection is applied.
                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); selectCategory(which); }
                })
                .setNegativeButton("Cancel", null));
    }
    private void options() {
        tv.ralnenix.premium.PageTheme.show(new AlertDialog.Builder(host)
                .setTitle("Browse options")
                .setItems(new String[]{"Sort titles", "Favourites", "My provider library", "Catalogue settings"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The four menu positions map in order to sorting, the Favourites
                        // category, the provider library and catalogue settings.
                        if (which == 0) tv.ralnenix.premium.PageTheme.show(new AlertDialog.Builder(host).setTitle("Sort loaded titles")
                                .setSingleChoiceItems(new String[]{"Default order", "Title A–Z", "Newest on this page", "Top rated on this page"},
                                        order.getSelectedItemPosition(), new DialogInterface.OnClickListener() {
                                    // Here selected is the sort index from this dialog, shadowing
                                    // the category field; it only moves the order Spinner.
                                    public void onClick(DialogInterface d, int selected) { order.setSelection(selected); d.dismiss(); }
                                }).setNegativeButton("Cancel", null));
                        else if (which == 1) selectCategory(MovieBrowseData.category(media, "Favourites"));
                        else if (which == 2) listener.provider();
                        else MoviesCatalogue.catalogueSettings(host);
                    }
                }));
    }
}
