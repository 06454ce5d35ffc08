// Stand-in for the Baidu map SDK's GeoCoder: reverse geocoding handed on to android.location.Geocoder.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding handed on to android.location.Geocoder, run off the main thread and answered on it.
 */
public class GeoCoder {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        if (point == null || SDKInitializer.getContext() == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReverseGeoCodeResult result = lookUp(point);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnGetGeoCoderResultListener current = listener;
                        if (current != null) {
                            current.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Only the listener is dropped, so a lookup already running finishes and its answer is then
     * discarded; Baidu's destroy releases the search object itself.
     */
    public void destroy() {
        listener = null;
    }

    private static ReverseGeoCodeResult lookUp(LatLng point) {
        Address address = null;
        try {
            // The point goes to the platform Geocoder as it stands, with no coordinate conversion,
            // unlike Baidu's service, which reads points in its own BD09 coordinates.
            List<Address> found = new Geocoder(SDKInitializer.getContext(), Locale.getDefault())
                    .getFromLocation(point.latitude, point.longitude, 1);
            if (found != null && !found.isEmpty()) {
                address = found.get(0);
            }
        } catch (IOException e) {
            // No geocoder service: no address.
        }
        if (address == null) {
            return new ReverseGeoCodeResult(point, null, null);
        }
        ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
        detail.province = address.getAdminArea();
        detail.city = address.getLocality();
        detail.district = address.getSubLocality();
        detail.street = address.getThoroughfare();
        detail.streetNumber = address.getSubThoroughfare();
        return new ReverseGeoCodeResult(point, address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null,
                detail);
    }
}
