// Stand-in for the Baidu location SDK's LocationClientOption: how LocationClient asks the device for fixes.
package com.baidu.location;

public class LocationClientOption {

    boolean openGps;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /**
     * Fixes come in the device's own coordinates; there is no other system to convert to.
     */
    public void setCoorType(String coorType) {
    }

    /**
     * This stand-in gives no address with a fix; its callers geocode an empty address themselves.
     */
    public void setIsNeedAddress(boolean needAddress) {
    }

    /**
     * Milliseconds between fixes; below 1000 the client gives a single fix per request.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }
}
