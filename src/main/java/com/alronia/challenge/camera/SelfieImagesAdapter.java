/*
 * Feeds a list view with one cell per ride, showing the ride's saved selfie when one exists and
 * otherwise a faded per-ride logo from the assets. Logos are decoded once and cached in a static
 * map shared by every adapter, while selfies are decoded again on each bind. forceRefresh makes
 * the list rebind its cells.
 */
package com.alronia.challenge.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronia.challenge.R;
import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.ui.BaseFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SelfieImagesAdapter extends BaseAdapter {

    /**
     * Keyed by ride id. A failed decode is not stored, so it is retried on the next bind.
     */
    static private HashMap<Long, Bitmap> noSelfieBitmaps = new HashMap<Long, Bitmap>();

    private Context context;
    private final LayoutInflater inflater;
    private ArrayList<Ride> rides;

    public SelfieImagesAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        rides = Rides.getInstance().getRidesList();
    }

    @Override
    public int getCount() {
        return rides.size();
    }

    @Override
    public Object getItem(int i) {
        return rides.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (i < 0 || i >= rides.size() || context == null)
            return null;

        View v = view;
        if (v == null) {
            v = inflater.inflate(R.layout.selfie_item, viewGroup, false);
            // The child views are kept as tags on the cell, so recycled cells skip the lookup.
            v.setTag(R.id.selfieImage, v.findViewById(R.id.selfieImage));
            v.setTag(R.id.selfieText, v.findViewById(R.id.selfieText));
        }
        ResizableImageView img = (ResizableImageView) v.getTag(R.id.selfieImage);
        TextView txt = (TextView) v.getTag(R.id.selfieText);

        DisplayMetrics dm = v.getResources().getDisplayMetrics();
        // The target size is half the screen in density-independent units; a 1080 px wide screen
        // at density 3 gives 180.
        int reqWidth=(int)(dm.widthPixels / (2 * dm.density));
        int reqHeight=(int)((dm.heightPixels) / (2 * dm.density));

        Ride ride = rides.get(i);
        if (CameraHelper.hasPictureForRide(context, ride)) {
            try {
                String path = CameraHelper.getFileName(context, ride);
                Bitmap bmp = BaseFragment.decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
                // Recycled cells may come from the logo branch, so padding, alpha and scale type
                // are reset here.
                img.setAutoPadding(false);
                img.setAlpha(255);
                img.setImageBitmap(bmp);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bitmap bmp;
            if (noSelfieBitmaps.containsKey(ride.getId())) {
                bmp = noSelfieBitmaps.get(ride.getId());
            } else {
                try {
                    // Ride 7 loads the asset 7/selfielogo.png.
                    bmp = BaseFragment.decodeSampledBitmapFromAssets(context.getAssets(), String.format("%d/selfielogo.png", ride.getId()), reqWidth, reqHeight);

                    noSelfieBitmaps.put(ride.getId(), bmp);
                } catch (IOException e) {
                    bmp = null;
                }
            }
            // An image alpha of 102 out of 255 draws the logo at 40% opacity.
            img.setAlpha(102);
            img.setImageBitmap(bmp);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setAutoPadding(true);
        }
        txt.setText(ride.getName());

        return v;
    }

    public void forceRefresh()   {
        notifyDataSetChanged();
    }
}
