/*
 * Serializable class with no fields of its own, so instances carry no state.
 */
package com.belvinor.live.top.dto.app;

import java.io.Serializable;

public class ShutInterval implements Serializable {

    private static final long serialVersionUID = 1L;
}
