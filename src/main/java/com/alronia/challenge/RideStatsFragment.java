/*
 * Shows the user's check-in totals from the CheckInStatus singleton in three RideInfoWidgets: ride
 * count, distance in km and inversions. refreshStats runs on attach and on every resumeAlways.
 * setReverse changes which widget receives which figure at the next refresh.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.ui.BaseFragment;
import com.alronia.challenge.ui.RideInfoWidget;

public class RideStatsFragment extends BaseFragment
{
	private RideInfoWidget rideInfoCount;
	private RideInfoWidget rideInfoDistance;
	private RideInfoWidget rideInfoInversions;
	/**
	 * When true, distance goes to the first widget, inversions to the second and the count to the
	 * third.
	 */
	private boolean reverse = false;

	public void setReverse(boolean reverse)
	{
		this.reverse = reverse;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_ridestats, container, false);
		
		this.rideInfoCount = (RideInfoWidget)rootView.findViewById(R.id.rideInfoCount);
		this.rideInfoDistance = (RideInfoWidget)rootView.findViewById(R.id.rideInfoDistance);
		this.rideInfoInversions = (RideInfoWidget)rootView.findViewById(R.id.rideInfoInversions);
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// onAttach runs before onCreateView, so on the first attach the widgets are still null and
		// refreshStats returns early without showing anything.
		this.refreshStats();
	}
	
	@Override
	public void resumeAlways()
	{
		super.resumeAlways();
		
		this.refreshStats();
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
	

	private void refreshStats()
	{
		// Returns without changes until all three widgets are found in an inflated view.
		if ((this.rideInfoCount == null) || (this.rideInfoDistance == null) || (this.rideInfoInversions == null))
		{
			return;
		}
				
		RideInfoWidget firstWidget, secondWidget, thirdWidget;
		
		firstWidget = this.rideInfoCount;
		secondWidget = this.rideInfoDistance;
		thirdWidget = this.rideInfoInversions;
		
		if (this.reverse)
		{
			firstWidget = this.rideInfoDistance;
			secondWidget = this.rideInfoInversions;
			thirdWidget = this.rideInfoCount;
		}
		
		CheckInStatus status = CheckInStatus.getInstance();
		
		long rideCount = status.getRideCount();
		String label = this.getString(R.string.check_ins);
		firstWidget.updateText(String.format("%d", rideCount), "", label, R.drawable.rides);

		double distanceInKm = status.getRideDistance() / 1000.0;
		String distanceText = String.format("%.1f", distanceInKm);
		// Drops a zero decimal, so 12.0 km shows as "12" while 12.5 stays "12.5"; the formatted
		// number has only one dot, so the replace touches only that suffix.
		if (distanceText.endsWith(".0"))
			distanceText = distanceText.replace(".0", "");
		secondWidget.updateText(distanceText, this.getString(R.string.units_km_short), this.getString(R.string.distance), R.drawable.distance_length);

		long rideInversions = status.getInversionsCount();
		label = this.getString(R.string.loops);
		thirdWidget.updateText(String.format("%d", rideInversions), "", label, R.drawable.loops);
	}

}
