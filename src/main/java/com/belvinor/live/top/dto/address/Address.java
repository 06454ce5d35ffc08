/*
 * Serializable bean holding lat, lng and city with no validation. The doubles start at 0.0 and
 * city at null until set, and the fixed serialVersionUID stops Java serialization from deriving
 * one.
 */
package com.belvinor.live.top.dto.address;

import java.io.Serializable;

public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    private double lat;
    private double lng;
    private String city;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
