/*
 * Serializable type that declares no fields, only its serialVersionUID.
 */
package com.belvinor.live.top.dto.video;

import java.io.Serializable;

public class Video implements Serializable {

    private static final long serialVersionUID = 1L;
}
