/*
 * Shows check-in totals for one year, or for all years when the Year extra is missing or -1,
 * together with a grid of ride thumbnails. onCreate reads the year and sums the counts from the
 * StatsHistory singleton. It looks each ride up in the Rides singleton to add up distance and
 * inversions, fills three RideInfoWidget views and the header texts, then passes the IDs of rides
 * checked in at least once to createThumbImages. createThumbImages lays six fixed rides out in
 * rows of three, crops each asset thumbnail to a circle through getCroppedBitmap and fades rides
 * that are not in that set.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.common.StatsHistory;
import com.alronia.challenge.ui.BaseFragment;
import com.alronia.challenge.ui.RideInfoWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class StatsActivity extends Activity {
	public static final String EXTRA_YEAR = "Year";
	
	/**
	 * Year taken from the intent; -1 selects the all-time view, and the action bar title and both
	 * header texts check for it.
	 */
	private long year;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// set background
		LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		Bitmap bitmapBackground = BaseFragment.getBackgroundImage(this);
        if (bitmapBackground != null)
        {
        	Drawable drawable = new BitmapDrawable(getResources(), bitmapBackground);
        	layoutRoot.setBackgroundDrawable(drawable);
        }
        
        // init
        this.year = getIntent().getLongExtra(EXTRA_YEAR, -1);
        
        // The year is formatted first and swapped for the all-time label when it is -1, so the
        // title suffix is either the year number or that label in parentheses.
        String actionBarText = String.format("%d", this.year);
        if (this.year == -1)
        	actionBarText = getString(R.string.stats_all_time);
        BaseFragment.SetActionBarTitleEx(this, getString(R.string.stats_title), "  (" + actionBarText + ")");
        
        long rideCount = 0;
        double rideDistanceInMeters = 0;
        long rideInversions = 0;
        StatsHistory stats = StatsHistory.getInstance();
        ArrayList<Long> availableYears = stats.getAvailableYears();
        Rides rides = Rides.getInstance();
        // Ride IDs with a positive count in any selected year; as a set it lists a ride counted in
        // several years only once, which yields numberOfUniqueRides and the ridden set for the
        // thumbnails.
        HashSet<Long> totalRides = new HashSet<Long>();
        for (Long currentYear : availableYears) {
        	// Example for the all-time view: a ride with 2 check-ins in one year and 1 in another
        	// adds 3 to rideCount, 3 times its distance and inversions to the totals, and one
        	// entry to totalRides.
        	if (this.year == -1 || this.year == currentYear.longValue()) {
	        	HashMap<String, Long> yearStats = stats.getYear(currentYear);
	        	for (Long cnt : yearStats.values()) {
	        		// Counts every entry, including IDs that Rides cannot resolve; those add
	        		// nothing to distance or inversions below.
	        		rideCount += cnt;
	        	}
	        	
	        	for (String rideId : yearStats.keySet()) {
	        		long cnt = yearStats.get(rideId);
	        		Ride ride = rides.getRide(rideId);
	        		if (ride != null) {
	        			if (cnt > 0)
	        				totalRides.add(ride.getId());
	        			// Per-ride totals are multiplied by the check-in count, and distance
	        			// accumulates in meters.
	        			rideDistanceInMeters += ride.getTotalDistance() * cnt;
	        			rideInversions += ride.getTotalInversions() * cnt;
	        		}
	        	}
        	}
        }
        long numberOfUniqueRides = totalRides.size();
       
        // update layout
    	RideInfoWidget rideInfoCount = (RideInfoWidget) this.findViewById(R.id.rideInfoCount);
    	String label = getString(R.string.check_ins);
    	rideInfoCount.updateText(String.format("%d", rideCount), "", label, R.drawable.rides);
    	
    	RideInfoWidget rideInfoDistance = (RideInfoWidget) this.findViewById(R.id.rideInfoDistance);
    	// Example: 12000 m formats as "12.0" and is trimmed to "12"; 12345 m gives "12.3", which
    	// is kept.
    	double distanceInKm = rideDistanceInMeters/1000;
    	String distanceText = String.format("%.1f", distanceInKm);
    	if (distanceText.endsWith(".0"))
    		distanceText = distanceText.replace(".0", "");
    	rideInfoDistance.updateText(distanceText, getString(R.string.units_km_short), getString(R.string.distance), R.drawable.distance_length);
    	
    	RideInfoWidget rideInfoInversions = (RideInfoWidget) this.findViewById(R.id.rideInfoInversions);
    	label = getString(R.string.loops);
    	rideInfoInversions.updateText(String.format("%d", rideInversions), "", label, R.drawable.loops);
    	
    	// update info
    	TextView txtStatsTitle = (TextView) findViewById(R.id.stats_title);
    	TextView txtStatsDescription = (TextView) findViewById(R.id.stats_description);
    	if (this.year == -1) {
    		txtStatsTitle.setText(getString(R.string.stats_header_all_time));
    		// The header format receives the unique ride count; the year variant below also
    		// receives the year.
    		txtStatsDescription.setText(String.format(getString(R.string.stats_subheader_all_time), numberOfUniqueRides));
    	} else {
    		txtStatsTitle.setText(String.format(getString(R.string.stats_header_year), this.year));
    		txtStatsDescription.setText(String.format(getString(R.string.stats_subheader_year), numberOfUniqueRides, this.year));
    	}
    	
    	createThumbImages(totalRides);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// decide on selected menu item
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		} else
			result = super.onOptionsItemSelected(item);

		return result;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	/**
	 * Rebuilds the thumbnail grid from scratch, clearing the container first so repeated calls
	 * don't stack extra rows.
	 */
	private void createThumbImages(HashSet<Long> ridden) {
		LinearLayout tableLayout = (LinearLayout) findViewById(R.id.linearLayoutRides);
		tableLayout.removeAllViews();
		
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    double width = metrics.widthPixels;
	    int numberOfColumns = 3;
	    // Worked sizes for a 1080 px wide screen: singleGap 27, gap 216, width becomes 1026, total
	    // 810 (810 % 3 adds 0), so each column has an outer width of 342 and an image of 270.
	    double singleGap = width * 0.025;
	    double gap = 8 * singleGap;
	    width -= 2 * singleGap;
	    double total = width - gap;
	    total += total % numberOfColumns;
	    double outsideWidth = width / numberOfColumns;
	    int insideWidth = (int) (total / numberOfColumns);
	    
	    LinearLayout row = null;
	    int widthSoFar = 0;
	    
		int col = 0;
		// Fixed display order; each ID pairs by index with the file name below, so both arrays
		// must keep the same length and order, and the asset path becomes "<ride
		// id>/thumb/<name>".
		long[] rideIdInOrder = new long[]{9, 3, 4, 5, 8, 7 };
		String[] thumbName = new String[]{"Big Loop 01.jpg", "Colossos (1).jpg", "Desert Race (1)-1.jpg", "1.jpg", "KRAKE (1).jpg", "Limit (1).jpg"};
		Rides rides = Rides.getInstance();
		for (int i = 0; i < rideIdInOrder.length; ++i) {
			long rideId = rideIdInOrder[i];
			Ride ride = rides.getRide(rideId);
			
			String thumbPath = String.format("%d/thumb", ride.getId());
			String thumbFilename = thumbPath + "/" + thumbName[i];
			
			View item = getLayoutInflater().inflate(R.layout.stat_ride_item, null);
			ImageView imageView = (ImageView) item.findViewById(R.id.rideImage);
			LinearLayout imageFrame = (LinearLayout) item.findViewById(R.id.rideFrame);
			try {
				// The decode size requested is the image width divided by the screen density.
				double sWidth = ((double) insideWidth) / metrics.density;
				Bitmap thumb = BaseFragment.decodeSampledBitmapFromAssets(this.getAssets(), thumbFilename, (int) sWidth, (int) sWidth);
				Bitmap cropped = getCroppedBitmap(thumb);
				imageView.setImageBitmap(cropped);
				
				// Rides in the ridden set are drawn almost opaque and the rest faded, on an alpha
				// scale of 0 to 255.
				if(ridden.contains(rideId)) {
					imageView.setAlpha(240);
				} else {
					imageView.setAlpha(100);
				}
				
				// A new horizontal row starts before the first item and again after every third.
				if(row == null) {
					LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					row = new LinearLayout(this);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setLayoutParams(rowParams);
					tableLayout.addView(row);
				}
				
				col++;
				// Cell width is the distance from the running total to the ideal right edge
				// col*outsideWidth, so truncation does not pile up across a row; the first and
				// last cells also get a singleGap margin on their outer side.
				int wd = (int)(col * outsideWidth - widthSoFar);
				widthSoFar = widthSoFar + wd;
				LinearLayout.LayoutParams frameLayout = new LinearLayout.LayoutParams(wd, wd);
				if (col == 1)
					frameLayout.setMargins((int)(singleGap), 0, 0, 0);
				else if (col == numberOfColumns)
					frameLayout.setMargins(0, 0, (int)(singleGap), 0);
				imageFrame.setLayoutParams(frameLayout);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(insideWidth, insideWidth));
				row.addView(item);	
				
				// After three items the row is closed, so the six rides form two rows.
				if(col >= numberOfColumns) {
					row = null;
					col = 0;
					widthSoFar = 0;
				}
			} catch (IOException e) {
				imageView.setImageDrawable(null);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Returns a copy of bmp where everything outside a centred circle is transparent: a filled
	 * circle is drawn on a cleared ARGB canvas, then the bitmap is drawn with SRC_IN, which keeps
	 * bitmap pixels only where the circle has coverage, so the circle's colour never shows. The
	 * radius comes from the width alone, so a bitmap taller than wide loses its top and bottom.
	 */
	private static Bitmap getCroppedBitmap(Bitmap bmp) {
	    Bitmap output = Bitmap.createBitmap(bmp.getWidth(),
	            bmp.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

	    paint.setAntiAlias(true);
	    paint.setFilterBitmap(true);
	    paint.setDither(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(Color.parseColor("#BAB399"));
	    canvas.drawCircle(bmp.getWidth() / 2 + 0.7f,
	            bmp.getHeight() / 2 + 0.7f, bmp.getWidth() / 2 + 0.1f, paint);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bmp, rect, rect, paint);
	    return output;
	}
}
