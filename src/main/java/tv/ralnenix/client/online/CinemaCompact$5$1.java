/*
 * Handles a pick in the cinema region dialog: it closes the dialog, clicks the region button at
 * the chosen row's index, then refreshes the region label from the panel's current value.
 */
package tv.ralnenix.client.online;

import android.content.DialogInterface;
import android.widget.Button;

class CinemaCompact$5$1 implements DialogInterface.OnClickListener {
    final CinemaCompact$5 owner;
    private final Button[] regions;
    private final Object panel;

    CinemaCompact$5$1(CinemaCompact$5 owner, Button[] regions, Object panel) {
        this.owner = owner;
        this.regions = regions;
        this.panel = panel;
    }

    @Override
    public void onClick(DialogInterface dialog, int chosen) {
        dialog.dismiss();
        CinemaCompact.click(regions[chosen]);
        CinemaCompact.refresh(panel);
    }
}
