/*
 * Shows a grid of rides through SelfieImagesAdapter. Tapping a ride opens its saved selfie in
 * ViewSelfieActivity, or TakeSelfieActivity if it has none, passing "RideId". Results from those
 * activities chain the two together: a retake from the viewer opens the camera, and a finished
 * capture can open the viewer. Both encode the ride id in the result code as RESULT_RETAKE plus
 * the id. resumeAlways rebuilds the grid so that new or changed pictures show.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alronia.challenge.camera.CameraHelper;
import com.alronia.challenge.camera.SelfieImagesAdapter;
import com.alronia.challenge.common.Ride;
import com.alronia.challenge.ui.BaseFragment;

public class SelfiesFragment extends BaseFragment
{
	/**
	 * Request code for the camera started from a grid tap; onActivityResult matches it to open the
	 * viewer afterwards.
	 */
	public int REQUEST_NEW_TAKE_SELFIE = 39834;
	
	private SelfieImagesAdapter adapter = null;
	private GridView gridView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// title is inherited from BaseFragment and set here from the selfies string resource.
		this.title = this.getString(R.string.selfies_title);
		
		View rootView = inflater.inflate(R.layout.fragment_selfies, container, false);
		
		Bitmap bitmapBackground = BaseFragment.getBackgroundImage(this.getActivity());
		
		if (bitmapBackground != null)
		{
			@SuppressWarnings("deprecation")
			Drawable drawable = new BitmapDrawable(this.getResources(), bitmapBackground);
			rootView.setBackgroundDrawable(drawable);
		}
		
		gridView = (GridView)rootView.findViewById(R.id.gridViewSelfies);
		adapter = new SelfieImagesAdapter(this.getActivity());
        gridView.setAdapter(this.adapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The grid's items are Ride objects, and this cast relies on that.
                Ride ride = (Ride)gridView.getItemAtPosition(position);
                
            	if (ride != null)
            	{
            		// Which activity opens depends on whether CameraHelper finds a picture stored
            		// for this ride.
            		if (CameraHelper.hasPictureForRide(SelfiesFragment.this.getActivity(), ride))
            		{
            			Intent intent = new Intent(SelfiesFragment.this.getActivity(), ViewSelfieActivity.class);
            			intent.putExtra("RideId", ride.getId());
            			
            			SelfiesFragment.this.startActivityForResult(intent, ViewSelfieActivity.REQUEST_VIEW_SELFIE);
             		}
            		else
            		{
                       	Intent intent = new Intent(SelfiesFragment.this.getActivity(), TakeSelfieActivity.class);
                       	intent.putExtra("RideId", ride.getId());
                       	
                       	SelfiesFragment.this.startActivityForResult(intent, REQUEST_NEW_TAKE_SELFIE);                			
            		}                                    		
            	}
             }
         });
		
		return rootView;
	}
        
	@Override
	public void resumeAlways()
	{
		super.resumeAlways();
		
		if (this.adapter != null)
		{
			// Refreshes the adapter's data, then invalidates the grid and re-attaches the adapter
			// so every visible cell is redrawn.
			this.adapter.forceRefresh();
		}

		if (this.gridView != null)
		{
			this.gridView.invalidateViews();
			this.gridView.setAdapter(this.adapter);
		}		
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
				
		//  User has asked to retake the picture from the picture view; the ride id is encoded in the result code
		if ((requestCode == ViewSelfieActivity.REQUEST_VIEW_SELFIE) && (resultCode >= ViewSelfieActivity.RESULT_RETAKE))
		{
			// Decodes the ride id from the result code, so a result of RESULT_RETAKE + 7 gives
			// ride 7.
			long rideId = resultCode - ViewSelfieActivity.RESULT_RETAKE;
			
           	Intent intent = new Intent(this.getActivity(), TakeSelfieActivity.class);
           	intent.putExtra("RideId", rideId);
           	
           	// Started with request code 0, so its result matches neither branch here and no
           	// further screen opens.
           	this.startActivityForResult(intent, 0);
		}
		
		//  User decided to view the picture after taking it
		else if ((requestCode == REQUEST_NEW_TAKE_SELFIE) && (resultCode >= ViewSelfieActivity.RESULT_RETAKE))
		{
			long rideId = resultCode - ViewSelfieActivity.RESULT_RETAKE;
			
           	Intent intent = new Intent(this.getActivity(), ViewSelfieActivity.class);
           	intent.putExtra("RideId", rideId);
           	
           	// Using REQUEST_VIEW_SELFIE means a retake from this viewer comes back through the
           	// first branch.
           	this.startActivityForResult(intent, ViewSelfieActivity.REQUEST_VIEW_SELFIE);                			
		}	
	}
}
