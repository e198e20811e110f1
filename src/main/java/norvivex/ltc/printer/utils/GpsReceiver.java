/*
 * Broadcast receiver that calls its callback whenever the system announces a change to location
 * providers.
 */
package norvivex.ltc.printer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class GpsReceiver extends BroadcastReceiver {

    public interface LocationCallback {
        void onLocationSettingChanged();
    }

    private final LocationCallback locationCallback;

    public GpsReceiver(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored. The callback does not get the context or intent, so it must
        // read the new setting itself.
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            locationCallback.onLocationSettingChanged();
        }
    }
}
