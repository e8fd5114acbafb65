/*
 * Dialog click listener that passes its captured title and scope to the owner's
 * removeContinueTitle, whichever button index arrives.
 */
package tv.ralnenix.client;

import android.content.DialogInterface;

final class ContinueRemoveConfirm implements DialogInterface.OnClickListener {
    private final MainActivity owner; private final OnDemand.Title title; private final String scope;
    ContinueRemoveConfirm(MainActivity owner, OnDemand.Title title, String scope) {
        this.owner = owner; this.title = title; this.scope = scope;
    }
    @Override public void onClick(DialogInterface dialog, int which) { owner.removeContinueTitle(title, scope); }
}
