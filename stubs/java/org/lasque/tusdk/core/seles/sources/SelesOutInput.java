// Stand-in for TuSDK's SelesOutInput: a filter that turns an image into a filtered one.
package org.lasque.tusdk.core.seles.sources;

import android.graphics.Bitmap;

public interface SelesOutInput {

    Bitmap imageByFilteringImage(Bitmap image);
}
