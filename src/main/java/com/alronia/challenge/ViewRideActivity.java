/*
 * Shows one ride photo stored in the app assets and lets the user copy it into the public Pictures
 * directory. onCreate reads the ride ID and asset path from the intent, titles the action bar with
 * the ride name, decodes the image at 80% of the screen size and wires the save button. Any
 * exception during that setup shows a toast and closes the screen. The save handler relies on the
 * fileName and ride fields set in onCreate.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.ui.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ViewRideActivity extends Activity {
	/**
	 * Intent extra key for the asset path of the photo; the ride ID arrives in the "RideId" extra.
	 */
	public static final String FILENAME_ID = "FileName";
	
	private String fileName;
	private Ride ride;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_ride);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// set background
		RelativeLayout layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);
		Bitmap bitmapBackground = BaseFragment.getBackgroundImage(this);
        if (bitmapBackground != null)
        {
        	Drawable drawable = new BitmapDrawable(getResources(), bitmapBackground);
        	layoutRoot.setBackgroundDrawable(drawable);
        }
		
		try {
			
			long rideId = this.getIntent().getLongExtra("RideId", -1);
			fileName =  this.getIntent().getStringExtra(FILENAME_ID);
			ride = Rides.getInstance().getRide(rideId);
			//Update Action Bar title
			BaseFragment.SetActionBarTitleEx(this, ride.getName(), "  (Photo)");
			
			// Calculate the size of the image based on the screen size
			ImageView imageView = (ImageView)findViewById(R.id.rideImage);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The target size is 80% of the screen divided by density, e.g. 1080 px at density 3
			// gives 288.
			int width = (int) ((0.8 * metrics.widthPixels) / metrics.density);
			int height = (int) ((0.8 * metrics.heightPixels) / metrics.density);
	
			Bitmap bitmap = BaseFragment.decodeSampledBitmapFromAssets(getAssets(), fileName, width, height);
			imageView.setImageBitmap(bitmap);
			
			Button btnSaveImage = (Button)findViewById(R.id.button_save_image);
			btnSaveImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						//Build output filename
						String newName = fileName.substring(fileName.lastIndexOf("/") + 1);
						newName = String.format("%s_%s", ride.getName(), newName).replace(" ", "");
						
						//Open file for writing
						File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						File outputFile = File.createTempFile(newName, ".jpg", storageDir);
						
						InputStream in = null;
				        FileOutputStream out = null;
				        try {
				            in = getAssets().open(fileName);
				            out = new FileOutputStream(outputFile);
	
				            byte[] buffer = new byte[1024];
				            int read;
				            // Copies the asset in 1 KB chunks until read returns -1 at end of
				            // stream.
				            while ((read = in.read(buffer)) > 0) {
				                out.write(buffer, 0, read);
				            }
				            
				            // Asks the media scanner to index the new file so gallery apps can
				            // list it.
				            Intent mediaScanIntent = new Intent(
				            	    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				            Uri contentUri = Uri.fromFile(outputFile);
				            mediaScanIntent.setData(contentUri);
				            sendBroadcast(mediaScanIntent);
				            
				            Toast.makeText(ViewRideActivity.this, getString(R.string.successfully_saved_photo_gallary), Toast.LENGTH_LONG).show();
				        } finally {
				            // The streams are closed even when copying fails; an exception from
				            // copying or closing reaches the outer catch and shows the failure
				            // toast.
				            if (out != null) {
				                out.close();
				            }
				            
				            if (in != null) {
				            	in.close();
				            }
				        }
					} catch (Exception e) {
						Toast.makeText(ViewRideActivity.this, getString(R.string.image_failed_to_save), Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (Exception e) {
			// Any exception during setup shows this toast and closes the screen, so the save
			// button is wired only when setup got that far.
			Toast.makeText(this, getString(R.string.image_failed_to_retrieve), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// decide on selected menu item
		if (item.getItemId() == android.R.id.home) {
			finish();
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
}
