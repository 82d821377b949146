// Stand-in for the gallery helpers org.ece.owngallery, which the package registries do not serve. Not the real
// library: only the members this app calls, written from its callers.
package org.ece.owngallery.ui.helpercomponent;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view for a picture file, decoded no larger than needed to fill the display. */
public class GalleryImageView extends ImageView {

    public GalleryImageView(Context context) {
        super(context);
    }

    public GalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Decodes the file at path, sampled down towards the display size, and shows it (nothing if it cannot be decoded). */
    public void loadImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int width = Math.max(1, ApplicationOwnGallery.displaySize.x);
        int height = Math.max(1, ApplicationOwnGallery.displaySize.y);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
