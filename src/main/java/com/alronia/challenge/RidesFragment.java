package com.alronia.challenge;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alronia.challenge.common.Ride;
import com.alronia.challenge.ui.BaseFragment;
import com.alronia.challenge.ui.ListRidesAdapter;

/**
 * The rides page: one row per ride, opening RideActivity.
 */
public class RidesFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.title = getString(R.string.rides_title);

		final ListView listView = new ListView(getActivity());
		listView.setAdapter(new ListRidesAdapter(getActivity(), R.layout.list_item_ride));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Ride ride = (Ride) listView.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), RideActivity.class);
				intent.putExtra("RideId", ride.getId());
				startActivity(intent);
			}
		});
		return listView;
	}
}
