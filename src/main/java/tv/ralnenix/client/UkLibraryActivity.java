/*
 * Runs AccountSettings234.init, then starts MainActivity with CLEAR_TOP and SINGLE_TOP so an
 * existing instance is brought to the front, and finishes itself.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class UkLibraryActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        AccountSettings234.init(this);
        Intent intent = new Intent(); intent.setClassName(this, "tv.ralnenix.client.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(intent); finish();
    }
    /**
     * PinLock234.guard decides whether resumeAfterPin234 runs; in this class that method does
     * nothing.
     */
    @Override protected void onResume() { super.onResume(); if (PinLock234.guard(this)) resumeAfterPin234(); }
    public void resumeAfterPin234() {}
}
