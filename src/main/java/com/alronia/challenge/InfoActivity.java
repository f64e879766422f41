/*
 * Info screen that decodes a small background and a full-width header image sized to the display,
 * sets the info text and finishes when the get-started button is tapped.
 */
package com.alronia.challenge;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alronia.challenge.camera.AutoHeightImageView;
import com.alronia.challenge.ui.BaseFragment;

public class InfoActivity extends FragmentActivity {
	
	private LinearLayout layout;
    private TextView btnGetStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		BaseFragment.SetActionBarTitle(this, getResources().getString(R.string.app_title));
		
		btnGetStarted = (TextView) findViewById(R.id.btnGetStarted);
		btnGetStarted.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns to whichever screen launched this one.
				finish();
			}
		});
		
		layout = (LinearLayout)findViewById(R.id.infoLayout);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The requested decode size is 30% of the screen divided by density; a 1080x1920 screen at
		// density 3.0 gives 324/3 = 108 by 576/3 = 192, which keeps the background bitmap small.
		int width = (int) (metrics.widthPixels*0.3 / metrics.density);
		int height = (int) (metrics.heightPixels*0.3 / metrics.density);
		Bitmap bitmapBackground = BaseFragment.decodeSampledBitmapFromResource(getResources(), R.drawable.background, width, height);
			
		Drawable drawable = new BitmapDrawable(getResources(), bitmapBackground);
		layout.setBackgroundDrawable(drawable);
		
				
		// The header fills the screen width with height width / 2.26, so 1080 pixels wide gives a
		// height of 477 after truncation.
		width = getResources().getDisplayMetrics().widthPixels;
		height = (int) (width/2.26);
		Bitmap bitmap = BaseFragment.decodeSampledBitmapFromResource(getResources(), R.drawable.logoheader, width, height);
		AutoHeightImageView imageView = (AutoHeightImageView) findViewById(R.id.bigSixImage);
		imageView.setImageBitmap(bitmap);
		// The view's maximum height is capped at the same computed height.
		imageView.setMaxImageHeightPixels(height);
		
		((TextView)findViewById(R.id.txtInfo)).setText(R.string.info_screen_text);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Send a screen view.
		MyApplication.SendTrackerScreen(getString(R.string.menu_info));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
