/*
 * Shows the detail screen for one ride, which is chosen by the "RideId" long extra and looked up
 * through the Rides singleton. onCreate fills the screen in this order: an optional shared
 * background, the action-bar title, a logo from the asset "<id>/logo.png", three info widgets, the
 * summary text, and finally createThumbImages. createThumbImages lays out the images under
 * "<id>/thumb" in rows of square frames. Tapping a thumbnail starts ViewRideActivity with the ride
 * id and the file of the same name under "<id>/full". The ride field set in onCreate is read again
 * by the click listeners and by onStart for screen tracking.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.alronia.challenge.camera.AutoHeightImageView;
import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.ui.BaseFragment;
import com.alronia.challenge.ui.RideInfoWidget;

import java.io.IOException;

public class RideActivity extends Activity {
private Ride ride;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ride);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.layout_root);
		
		// When no background bitmap is returned, the root layout keeps the background it was
		// inflated with.
		Bitmap bitmapBackground = BaseFragment.getBackgroundImage(this);
		if (bitmapBackground != null)
		{
			@SuppressWarnings("deprecation")
			Drawable drawable = new BitmapDrawable(this.getResources(), bitmapBackground);
			layoutRoot.setBackgroundDrawable(drawable);
		}
		
		// Falls back to -1 when the intent carries no "RideId" extra.
		long rideId = getIntent().getLongExtra("RideId", -1);

		ride = Rides.getInstance().getRide(rideId);

		BaseFragment.SetActionBarTitleEx(this, ride.getName(), "  (" + this.getString(R.string.rides_title) + ")");

		AutoHeightImageView rideLogo = (AutoHeightImageView)findViewById(R.id.ride_logo);
		
		try
		{
			int targetImageHeightDPI = 115;
			
			rideLogo.setMaxImageHeightDPI(targetImageHeightDPI);
			
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			
			// Decode targets are divided by density: a 1080 px wide screen at density 3.0 gives
			// targetWidth 360, and the height converts 115 with DPIToPixels and then divides by
			// density.
			int targetWidth = (int)(dm.widthPixels / dm.density);
			int targetHeight = (int)(BaseFragment.DPIToPixels(this.getResources(), targetImageHeightDPI) / dm.density);
			
			Bitmap logoBitmap = BaseFragment.decodeSampledBitmapFromAssets(this.getAssets(), String.format("%d/logo.png", ride.getId()), targetWidth, targetHeight);
		
			// A logo that decodes to null or throws IOException in the catch below is hidden with
			// GONE, so it takes no space in the layout.
			if (logoBitmap != null)
			{				
				rideLogo.setImageBitmap(logoBitmap);
			}
			else
			{
				rideLogo.setVisibility(LinearLayout.GONE);				
			}
		}
		catch (IOException e)
		{
			rideLogo.setImageBitmap(null);
			rideLogo.setVisibility(LinearLayout.GONE);
		}
		
		RideInfoWidget rideInfoGForce = (RideInfoWidget)findViewById(R.id.rideInfoGForce);
		rideInfoGForce.updateText(String.format("%.1f", ride.getForce()), this.getString(R.string.units_g_force_short), this.getString(R.string.g_force), R.drawable.g_force);

		RideInfoWidget rideInfoDistance = (RideInfoWidget)findViewById(R.id.rideInfoDistance);
		// Total distance is divided by 1000 and shown to one decimal with the short km unit, so
		// 2500 becomes "2.5".
		double distanceInKm = (double)ride.getTotalDistance() / 1000;
		rideInfoDistance.updateText(String.format("%.1f", distanceInKm), this.getString(R.string.units_km_short), this.getString(R.string.length), R.drawable.length);

		RideInfoWidget rideInfoInversions = (RideInfoWidget)findViewById(R.id.rideInfoInversions);
		long rideInversions = ride.getTotalInversions();
		String label = this.getString(R.string.loops);
		// Inversions are a whole count shown with an empty unit string.
		rideInfoInversions.updateText(String.format("%d", rideInversions), "", label, R.drawable.loops);
		
		
		TextView txtDescription = (TextView)findViewById(R.id.ride_description);
		txtDescription.setText(ride.getSummary());

		// Runs last, after ride is set, because it builds every asset path from the ride id.
		this.createThumbImages();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	            // The up arrow enabled in onCreate arrives as android.R.id.home and returns to the
	            // parent activity.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }

	    return super.onOptionsItemSelected(item);		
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
	 * Fills linearLayoutRides with rows of square thumbnail frames whose columns are at most about
	 * 400 px and fill the screen width, with 1% margins. Traced for a 1080 px screen: 3 columns, a
	 * table width of 1058.4, 352.8 per column and 324 px images. The frames round to 352, 353 and
	 * 353 px, so the row totals 1058.
	 */
	private void createThumbImages()
	{
		double maxImageSize = 400.0;  // px
		LinearLayout tableLayout = (LinearLayout) findViewById(R.id.linearLayoutRides);
		// Clears earlier children so a second call does not duplicate rows.
		tableLayout.removeAllViews();
		LinearLayout activeRow = null; 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		double availableWidth = displayMetrics.widthPixels;
		
		// First column estimate, used only to reserve 1% of the width on each side of each column
		// plus the table edges: for 1080 px this is ceil(2.7) = 3, reserving 21.6 + 6 * 10.8 =
		// 86.4 px.
		int minimumNumberOfColumnsNeeded = (int)Math.ceil(availableWidth / maxImageSize);
		double percentOfAvailableWidth = 0.01 * availableWidth;
		double percentTotalWidth = 2 * percentOfAvailableWidth + 2 * minimumNumberOfColumnsNeeded * percentOfAvailableWidth;
		
		availableWidth = availableWidth - (2 * percentOfAvailableWidth);  // Table width
		double innerWidth = availableWidth - percentTotalWidth;
		
		// The column count is recomputed from the inner width: 972 / 400 rounds up to 3 in the
		// example.
		int numberOfColumnsNeeded = (int)Math.ceil((innerWidth) / maxImageSize);
		// Adds the remainder of innerWidth divided by the column count; with 972 and 3 it is 0, so
		// innerWidth stays 972.
		double availableWidthModulo = innerWidth % numberOfColumnsNeeded;
		innerWidth = innerWidth + availableWidthModulo;
		
		// Per-column share of the table width, 1058.4 / 3 = 352.8 in the example; frameWidth
		// accumulates multiples of it.
		double tableWidth = availableWidth / numberOfColumnsNeeded;
		
		int imageWidth = (int)(innerWidth / numberOfColumnsNeeded);
		int currentWidth = 0;
		int frameWidth;
		int i = 0;
				
		try 
		{
			String assetPrefixThumb = String.format("%d/thumb", ride.getId());
			String assetPrefixFull = String.format("%d/full", ride.getId());
			
			// If listing this folder throws, the empty catch at the end leaves the already cleared
			// layout empty; the list order decides the grid order.
			String[] thumbs = this.getAssets().list(assetPrefixThumb);
			
			for (String thumb: thumbs)
			{ 
				final String assetFileThumb = assetPrefixThumb + "/" + thumb;
				final String assetFileFull = assetPrefixFull + "/" +  thumb;
				
				View item = this.getLayoutInflater().inflate(R.layout.ride_item, null);

				ImageView imageView = (ImageView)item.findViewById(R.id.rideImage);
				LinearLayout imageFrame = (LinearLayout)item.findViewById(R.id.rideFrame);
				
				try
				{
					double rideImageSize = imageWidth;
					
					// The decode size is the pixel width divided by density, so 324 px at density
					// 3.0 requests 108.
					rideImageSize = rideImageSize / displayMetrics.density;
					
					Bitmap bitmap = BaseFragment.decodeSampledBitmapFromAssets(this.getAssets(), assetFileThumb, (int)rideImageSize, (int)rideImageSize);
					
					imageView.setImageBitmap(bitmap);
				}
				catch (IOException e)
				{
					imageView.setImageDrawable(null);
					// A thumbnail that fails to decode is skipped before a column is counted, so
					// it leaves no gap in the row.
					continue;
				}
				
				//  Create the row if we haven't already			
				if (activeRow == null)
				{
					LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					activeRow = new LinearLayout(this); 
					activeRow.setOrientation(LinearLayout.HORIZONTAL); 
					activeRow.setLayoutParams(rowParams);
					
					tableLayout.addView(activeRow);
				}
				
				//  Increase number of occupied columns
				i++;
				
				//  Scale the frame width
				frameWidth = (int)(i * tableWidth - currentWidth);  // Calculating actual sizes of frame in layout by rounding to integer and getting correct spacing.  Since frameWidth is consumed in every calc.  Also scales frameWidth even on initial frame
				currentWidth += frameWidth;  // Record actual total width
				
				LinearLayout.LayoutParams newLP = new LinearLayout.LayoutParams(frameWidth, frameWidth);
				// Only the first column gets the left 1% margin and only the last column the right
				// one, so a short final row gets no right margin.
				if (i == 1)
					newLP.setMargins((int)percentOfAvailableWidth, 0, 0, 0);
				else if (i == numberOfColumnsNeeded)
					newLP.setMargins(0, 0, (int)percentOfAvailableWidth, 0);				
				imageFrame.setLayoutParams(newLP);
				// The image keeps a fixed imageWidth square while its frame varies by a pixel
				// between columns.
				imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageWidth));
				activeRow.addView(item);

				//  Reset screen indicators
				if (i >= numberOfColumnsNeeded)
				{
					// Clearing activeRow makes the next thumbnail start a new row, and
					// currentWidth must reset with i so rounding restarts at the row's left edge.
					activeRow = null;
					i = 0;
					currentWidth = 0;
				}
				
				// Each listener captures this thumbnail's own final full-size path, so every image
				// opens its own file.
				final RideActivity currentActivity = this;
				
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						Intent intent = new Intent(currentActivity, ViewRideActivity.class);
						intent.putExtra("RideId", ride.getId());
						intent.putExtra("FileName", assetFileFull);
						
						currentActivity.startActivityForResult(intent, 0);				
					}				
				});
			}
		}
		
		catch (IOException e) 
		{
			
		}
		
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Tracks the screen only when a ride is loaded, naming it as the rides title, a slash,
		// then the ride name.
		if (ride != null)
		{
			String rideTitle = this.getString(R.string.rides_title);			
			MyApplication.SendTrackerScreen(String.format("%s/%s", rideTitle, ride.getName()));
		}
	}


	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
