/*
 * Builds list rows from the ride list held by the Rides singleton, showing each ride's name beside
 * a shared arrow image. Each row is inflated once and then recycled through a ViewHolder kept in
 * the view's tag. The arrow bitmap is decoded when the first row is inflated and kept in a static
 * field, so every adapter instance reuses it.
 */
package com.alronia.challenge.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronia.challenge.R;
import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;

public class ListRidesAdapter extends ArrayAdapter<Ride> {
	private Context context;
	/**
	 * Static, so it outlives any one adapter and is decoded at most once per process.
	 */
	private static Bitmap list_item_arrow = null;
	public ListRidesAdapter(Context context, int resourceId) {
		super(context, resourceId, Rides.getInstance().getRidesList());
		this.context = context;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Ride ride = getItem(position);
		View rowView = convertView;
		ViewHolder holder = null;
		
	    LayoutInflater mInflater =
	        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (rowView == null) {
            // Inflating with a null parent leaves the root element's layout attributes unapplied.
            rowView = mInflater.inflate(R.layout.list_item_ride, null);
            if (list_item_arrow == null) {//Set these only once!
            	list_item_arrow = BaseFragment.decodeSampledBitmapFromResource(context.getResources(), R.drawable.list_item_arrow, -1, -1);
            }

            
            // The holder caches the child lookups, so a recycled row needs no findViewById calls.
            holder = new ViewHolder();
            holder.txtLabel = (TextView)rowView.findViewById(R.id.list_item_ride_label);
            holder.arrow = (ImageView) rowView.findViewById(R.id.list_item_arrow);
            holder.arrow.setImageBitmap(ListRidesAdapter.list_item_arrow);
            rowView.setTag(holder);
        } else {
            // A recycled row already has its holder and arrow image, so only the label needs
            // setting.
            holder = (ViewHolder) rowView.getTag();
        }
		holder.txtLabel.setText(ride.getName());
		return rowView;
	}	

	
	private class ViewHolder {
        TextView txtLabel;
        ImageView arrow;
    }
}
