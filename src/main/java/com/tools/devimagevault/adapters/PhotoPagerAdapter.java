/*
 * Serves one full-width page per AlertItem to a ViewPager, creating a GalleryImageView when a page
 * is requested and loading that item's file path into it. The list is kept by reference, so
 * entries the caller removes drop out after notifyDataSetChanged.
 */
package com.tools.devimagevault.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import com.tools.devimagevault.models.AlertItem;
import org.ece.owngallery.ui.helpercomponent.GalleryImageView;

public class PhotoPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<AlertItem> items;

    public PhotoPagerAdapter(Context context, ArrayList<AlertItem> items){
        this.context=context;
        this.items=items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GalleryImageView imageView = new GalleryImageView(context);
        container.addView(imageView);
        imageView.loadImage(items.get(position).getFilePath());
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((GalleryImageView) object);
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    /**
     * Reporting every page as gone makes the pager rebuild all pages on a data change, so a
     * deleted item's image does not stay on screen.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
