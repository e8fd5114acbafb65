/*
 * Media3 DataSource.Factory that captures its inputs once at construction and then builds a new
 * SafeDataSource on every createDataSource call.
 */
package tv.ralnenix.client;

import android.content.Context;

import androidx.media3.datasource.DataSource;

public final class PlayerActivity$$ExternalSyntheticLambda7 implements DataSource.Factory {
    public final Context f$0;
    public final MediaAccess f$1;
    private final Xtream.Connection provider154;
    private final String rootUri154;

    public PlayerActivity$$ExternalSyntheticLambda7(PlayerActivity activity, MediaAccess mediaAccess) {
        // Only the application context is kept, so the factory holds no reference to the activity
        // itself.
        this.f$0 = activity.getApplicationContext();
        this.f$1 = mediaAccess;
        this.provider154 = activity.provider154();
        this.rootUri154 = activity.uri154();
    }

    @Override // androidx.media3.datasource.DataSource.Factory
    public final DataSource createDataSource() {
        Xtream.Connection provider = this.provider154;
        // The boolean argument is true exactly when a provider was captured at construction.
        return new SafeDataSource(this.f$0, this.f$1, provider != null, provider, this.rootUri154);
    }
}
