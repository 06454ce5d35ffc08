/*
 * Serializable type that declares no fields, only its serialVersionUID.
 */
package com.belvinor.live.top.dto.resource;

import java.io.Serializable;

public class CombineEnv implements Serializable {

    private static final long serialVersionUID = 1L;
}
