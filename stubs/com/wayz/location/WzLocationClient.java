// Stand-in for the Wayz location SDK, which no registry serves: one fix from the device's
// LocationManager (GPS, else network), its address from android.location.Geocoder.
package com.wayz.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

public class WzLocationClient {
    private final Context context;
    private final WzLocationClientOption option;

    public WzLocationClient(Context context, WzLocationClientOption option) {
        this.context = context;
        this.option = option;
    }

    public void startLocation(WzLocationListener listener) {
        if (!MapsInitializer.privacyAgreed) {
            listener.onLocationError(new WzException("privacy policy not agreed"));
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix == null) {
            fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (fix == null) {
            listener.onLocationError(new WzException("no location fix"));
            return;
        }
        WzLocation location = new WzLocation();
        if (option.needPosition) {
            location.latitude = fix.getLatitude();
            location.longitude = fix.getLongitude();
        }
        if (option.needAddress) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    location.city = address.getLocality();
                    location.address = address.getAddressLine(0);
                    location.addressDescription = address.getFeatureName();
                }
            } catch (IOException e) {
                listener.onLocationError(new WzException("geocoder failed: " + e.getMessage()));
                return;
            }
        }
        listener.onLocationReceived(location);
    }
}
