/*
 * Applies the saved buffer_profile preference to a policy; a missing value gives 0, which selects
 * the default timings.
 */
package tv.ralnenix.premium;

import android.content.Context;

public final class RecoveryProfile213 {
    public static void configure(Context context, RecoveryPolicy policy) {
        policy.profile(context.getSharedPreferences("feature_settings193", Context.MODE_PRIVATE)
                .getInt("buffer_profile", 0));
    }
}
