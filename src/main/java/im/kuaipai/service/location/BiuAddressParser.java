/*
 * Turns a latitude and longitude into a BiuLocation carrying the address text and its parts, using
 * a Baidu GeoCoder reverse-geocode request. Each instance owns its own GeoCoder and registers
 * itself as that coder's result listener in the constructor. Callers set a listener, call
 * parseLatLng, and get the answer later through onGetReverseGeoCodeResult. A failed lookup shows a
 * toast and never reaches the listener. destroy releases the coder.
 */
package im.kuaipai.service.location;

import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import im.kuaipai.app.KuaipaiApp;

public class BiuAddressParser implements OnGetGeoCoderResultListener {

    private onGetGeoResultListener mListener;
    private GeoCoder mSearch;

    public BiuAddressParser() {

        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

    }

    /**
     * Builds a new parser on every call rather than returning a shared one, so each caller must
     * call destroy on its own instance.
     */
    public static BiuAddressParser getInstance() {
        return new BiuAddressParser();
    }

    public void setListener(onGetGeoResultListener listener) {
        mListener = listener;
    }

    /**
     * Clears the result listener before releasing the coder; mSearch still points at the destroyed
     * coder afterwards, so parseLatLng should not be called after this.
     */
    public void destroy() {
        mSearch.setOnGetGeoCodeResultListener(null);
        mSearch.destroy();
    }

    public void parseLatLng(double latValue, double lonValue) {

        // The request is asynchronous and nothing is returned here; any exception while building
        // or sending it is printed and swallowed, and the listener then hears nothing.
        try {

            ReverseGeoCodeOption rgcOption = new ReverseGeoCodeOption();
            // Coordinates are passed at full double precision.
            rgcOption.location(new LatLng(latValue, lonValue));
            mSearch.reverseGeoCode(rgcOption);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // A null or failed result only shows a toast and returns, so the listener cannot tell a
        // failure apart from an answer that never came.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(KuaipaiApp.instance(), "no address can be parse", Toast.LENGTH_SHORT).show();
            return;
        }

        ReverseGeoCodeResult.AddressComponent detail = result.getAddressDetail();

        Log.e("BiuAddressParser", "result is: " + detail.province + detail.city + detail.district
                + detail.street + detail.streetNumber + " posi: " + result.getLocation().latitude + " " + result.getLocation().longitude);

        // The BiuLocation uses the position the service returned, then receives the full address
        // string and each address component.
        BiuLocation mLocation = new BiuLocation(result.getLocation(), BiuLocation.LocationType.LALONG_LOCATION_TYPE);
        mLocation.setAddrStr(result.getAddress());

        mLocation.setProvinceName(detail.province);
        mLocation.setCityName(detail.city);
        mLocation.setDistrictName(detail.district);
        mLocation.setStreetName(detail.street);
        mLocation.setStreetCode(detail.streetNumber);

        // With no listener set, the parsed location is simply dropped.
        if (mListener != null) {

            mListener.onHasGetGeoResult(mLocation);
        }
    }

    public interface onGetGeoResultListener {
        public void onHasGetGeoResult(BiuLocation mRes);
    }

}
