/*
 * Long-press listener that asks the owner to confirm removing its title, returning true so the
 * long press counts as handled.
 */
package tv.ralnenix.client;

import android.view.View;

final class ContinueRemoveHold implements View.OnLongClickListener {
    private final MainActivity owner; private final OnDemand.Title title;
    ContinueRemoveHold(MainActivity owner, OnDemand.Title title) { this.owner = owner; this.title = title; }
    @Override public boolean onLongClick(View view) { owner.confirmContinueRemoval(title); return true; }
}
