/*
 * Serializable type declaring no fields beyond its serialVersionUID. StickerPackageDetail does not
 * extend it.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class StickerPackage implements Serializable {

    private static final long serialVersionUID = 1L;
}
