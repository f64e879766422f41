/*
 * Lists the years that have stats history, followed by one more row for all-time totals, using the
 * ride list item layout. getAvailableYears builds the backing list by appending the sentinel -1 to
 * the years from StatsHistory. getView shows -1 as the all-time string with extra top padding and
 * shows any other value as the year number. Rows and the arrow bitmap are recycled in the same way
 * as in the ride list.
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
import com.alronia.challenge.common.StatsHistory;

import java.util.ArrayList;

public class ListStatsAdapter extends ArrayAdapter<Long> {
	
	private Context context;
	private static Bitmap list_item_arrow = null;
	public ListStatsAdapter(Context context, int resourceId) {
		// getAvailableYears is static, so it can supply the list before the superclass constructor
		// runs.
		super(context, resourceId, getAvailableYears());
		this.context = context;
	}

	
	/**
	 * Get list of available years for history
	 * @return years
	 */
	public static ArrayList<Long> getAvailableYears(){
		ArrayList<Long> res = StatsHistory.getInstance().getAvailableYears();
		// Appending last puts the all-time row after all the years, and -1 cannot be a real year,
		// so getView can pick it out.
		res.add(Long.valueOf(-1L));//Add total display
		return res;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Long year = getItem(position);
		View rowView = convertView;
		ViewHolder holder = null;
		
	    LayoutInflater mInflater =
	        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (rowView == null) {
            rowView = mInflater.inflate(R.layout.list_item_ride, null);
            if (list_item_arrow == null) {//Set these only once!
            	list_item_arrow = BaseFragment.decodeSampledBitmapFromResource(context.getResources(), R.drawable.list_item_arrow, -1, -1);
            }

            
            holder = new ViewHolder();
            holder.txtLabel = (TextView)rowView.findViewById(R.id.list_item_ride_label);
            holder.arrow = (ImageView) rowView.findViewById(R.id.list_item_arrow);
            // The arrow is set only when the row is first inflated; recycled rows keep it.
            holder.arrow.setImageBitmap(ListStatsAdapter.list_item_arrow);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
		// Padding is set in both branches because a recycled row may come from the other kind of
		// row; for example, the all-time row's 35-pixel top padding would otherwise stay on a year
		// row.
		if (year.longValue() == -1L){
			holder.txtLabel.setText(context.getString(R.string.stats_all_time));
			rowView.setPadding(0, 35, 0, 0);
		}
		else {
			holder.txtLabel.setText(year.toString());
			rowView.setPadding(0, 0, 0, 0);
		}
		return rowView;
	}	

	
	private class ViewHolder {
        TextView txtLabel;
        ImageView arrow;
    }
}
