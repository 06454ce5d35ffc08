/*
 * Wraps a position from one of three sources (a Baidu BDLocation, an Android Location or a map
 * LatLng) behind common latitude and longitude getters, alongside a mutable address record that
 * callers fill in. Coordinates are read from the wrapped object on every getter call, with the
 * source chosen by the LocationType given at construction. Address fields live in a nested holder
 * object, and hasAddress becomes true only after setStatus marks the address as present.
 */
package im.kuaipai.service.location;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;

public class BiuLocation {

    /**
     * Lies outside every valid latitude and longitude, so a caller can tell "no coordinate" from a
     * real one; an instance built with the no-arg constructor returns it from both getters.
     */
    private static final double DEF_VALUE = -1000;

    private LocationType mLocationType;

    /**
     * Holds the last value read; it is overwritten on each getter call while a wrapped object
     * exists.
     */
    private double mLatitude = DEF_VALUE;
    private double mLongitude = DEF_VALUE;

    /**
     * The runtime class must match mLocationType, because the getters cast to BDLocation, Location
     * or LatLng according to that type.
     */
    private Object mLocation;

    public static enum LocationStatus {
        INVALID,
        HAS_LOCATION,
        HAS_LOCATION_ADDRESS
    }

    public static enum LocationType {
        BAIDU_LOCATION_TYPE,
        SYSTEM_LOCATION_TYPE,
        LALONG_LOCATION_TYPE
    }

    /**
     * Stays null until setStatus is called, and hasAddress treats null the same as any status
     * other than HAS_LOCATION_ADDRESS.
     */
    private LocationStatus status;

    /**
     * Plain field holder, so an empty address costs only this one object; fields the caller never
     * sets stay null.
     */
    static class BiuAddress {
        public String countryName, countryCode, provinceName, provinceCode, cityName, cityCode,
                districtName, districtCode, streetName, streetCode, featureName;
    }

    /**
     * Used as the "no result" value: with no wrapped object, both getters return DEF_VALUE.
     */
    public BiuLocation() {

    }

    public BiuLocation(Object loc, LocationType type) {
        mLocation = loc;
        mLocationType = type;
    }

    /**
     * Re-reads the wrapped object each call; if the type is null or unmatched, no branch runs and
     * the cached value (initially -1000) is returned.
     */
    public double getLatitude() {
        if(mLocation != null) {
            if(mLocationType == LocationType.BAIDU_LOCATION_TYPE) {
                mLatitude = ((BDLocation) mLocation).getLatitude();
            } else if(mLocationType == LocationType.SYSTEM_LOCATION_TYPE) {
                mLatitude = ((Location) mLocation).getLatitude();
            } else if(mLocationType == LocationType.LALONG_LOCATION_TYPE) {
                mLatitude = ((LatLng) mLocation).latitude;
            }
        }
        return mLatitude;
    }

    /**
     * Same dispatch as getLatitude, but caches into a separate field.
     */
    public double getLongitude() {
        if(mLocation != null) {
            if(mLocationType == LocationType.BAIDU_LOCATION_TYPE) {
                mLongitude = ((BDLocation) mLocation).getLongitude();
            } else if(mLocationType == LocationType.SYSTEM_LOCATION_TYPE) {
                mLongitude = ((Location) mLocation).getLongitude();
            } else if(mLocationType == LocationType.LALONG_LOCATION_TYPE) {
                mLongitude = ((LatLng) mLocation).longitude;
            }
        }
        return mLongitude;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }

    public String getAddrStr() {
        return addrStr;
    }

    /**
     * The manager's handler sets HAS_LOCATION_ADDRESS just before delivery when an address lookup
     * succeeded.
     */
    public void setStatus(LocationStatus st) {
        status = st;
    }

    private String addrStr;

    private BiuAddress mBiuAddress = new BiuAddress();

    public String getCountryName() {
        return mBiuAddress.countryName;
    }

    public void setCountryName(String mCountryName) {
        mBiuAddress.countryName = mCountryName;
    }

    public String getCountryCode() {
        return mBiuAddress.countryCode;
    }

    public void setCountryCode(String mCountryCode) {
        mBiuAddress.countryCode = mCountryCode;
    }

    public String getProvinceName() {
        return mBiuAddress.provinceName;
    }

    public void setProvinceName(String mProvinceName) {
        mBiuAddress.provinceName = mProvinceName;
    }

    public String getProvinceCode() {
        return mBiuAddress.provinceCode;
    }

    public void setProvinceCode(String mProvinceCode) {
        mBiuAddress.provinceCode = mProvinceCode;
    }

    public String getCityName() {
        return mBiuAddress.cityName;
    }

    public void setCityName(String mCityName) {
        mBiuAddress.cityName = mCityName;
    }

    public String getCityCode() {
        return mBiuAddress.cityCode;
    }

    public void setCityCode(String mCityCode) {
        mBiuAddress.cityCode = mCityCode;
    }

    public String getDistrictName() {
        return mBiuAddress.districtName;
    }

    public void setDistrictName(String mDistrictName) {
        mBiuAddress.districtName = mDistrictName;
    }

    public String getDistrictCode() {
        return mBiuAddress.districtCode;
    }

    public void setDistrictCode(String mDistrictCode) {
        mBiuAddress.districtCode = mDistrictCode;
    }

    public String getStreetName() {
        return mBiuAddress.streetName;
    }

    public void setStreetName(String mStreetName) {
        mBiuAddress.streetName = mStreetName;
    }

    public String getStreetCode() {
        return mBiuAddress.streetCode;
    }

    public void setStreetCode(String mStreetCode) {
        mBiuAddress.streetCode = mStreetCode;
    }

    public String getFeatureName() {
        return mBiuAddress.featureName;
    }

    public void setFeatureName(String mFeatureName) {
        mBiuAddress.featureName = mFeatureName;
    }

    /**
     * Only the status is checked, not whether any address field is actually filled.
     */
    public boolean hasAddress() {
        return status == LocationStatus.HAS_LOCATION_ADDRESS;
    }

}
