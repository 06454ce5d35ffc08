/*
 * Pairs an int filterType with a value of any type. Readers must check the value's runtime type
 * before casting it, and serializing fails with NotSerializableException if that value is not
 * Serializable.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class FilterProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private int filterType;
    private Object value;

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
