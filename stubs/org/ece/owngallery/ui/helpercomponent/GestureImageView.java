// Stand-in for the gallery helpers org.ece.owngallery, which the package registries do not serve. Not the real
// library: only the members this app calls, written from its callers.
package org.ece.owngallery.ui.helpercomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The image view of a full-screen vault picture page, inflated from a layout; the app uses it as a plain ImageView. */
public class GestureImageView extends ImageView {

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
