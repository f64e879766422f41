package com.alronia.challenge;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alronia.challenge.ui.BaseFragment;
import com.alronia.challenge.ui.ListStatsAdapter;

/**
 * The stats page: one row per year with check-ins, then all time, opening StatsActivity.
 */
public class StatsFragment extends BaseFragment {

	private ListView listView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.title = getString(R.string.stats_title);

		listView = new ListView(getActivity());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), StatsActivity.class);
				intent.putExtra(StatsActivity.EXTRA_YEAR, ((Long) listView.getItemAtPosition(position)).longValue());
				startActivity(intent);
			}
		});
		return listView;
	}

	@Override
	public void resumeAlways() {
		super.resumeAlways();

		// The years are read when the adapter is made, so a new one picks up a reloaded history.
		if (listView != null)
			listView.setAdapter(new ListStatsAdapter(getActivity(), R.layout.list_item_ride));
	}
}
