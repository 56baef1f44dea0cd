/*
 * Loads every saved stop from the database once in onCreate and shows a label per stop. On a tap
 * it asks whether to delete that stop; Yes removes it from the database, the list and the adapter
 * together, so the rows shown stay in step with myStopsList.
 */
package com.galdatra.bus.tracker.live.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galdatra.bus.tracker.live.free.db.DBHelper;
import com.galdatra.bus.tracker.live.free.db.MyStop;

import java.util.List;

/**
 * Lists the saved stops; choosing one offers to delete it from My Stops.
 */
public class MyStopListView extends Activity {

	/**
	 * Index-aligned with the adapter rows, because a tapped row's position indexes this list when
	 * deleting.
	 */
	List<MyStop> myStopsList;
	ArrayAdapter<String> adapterMyStops;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_stop_list);

		myStopsList = DBHelper.getDbHelper(getApplicationContext()).getMyStopsFromDb();
		adapterMyStops = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (MyStop stop : myStopsList) {
			// The label is route, first letter of the direction, then stop name: route 47,
			// Outbound, Broadway Outbound gives 47 O Broadway Outbound. An empty direction throws
			// here.
			adapterMyStops.add(stop.getRouteDesignator() + " " + stop.getDirection().charAt(0)
					+ " " + stop.getStopName());
		}
		ListView listView = (ListView) findViewById(R.id.myStopList);
		listView.setAdapter(adapterMyStops);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final String label = adapterMyStops.getItem(position);
				AlertDialog alert = new AlertDialog.Builder(MyStopListView.this)
						.setMessage("Do you want to delete " + label + " from My Stops?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// remove(position) takes the stop out of the list and hands it to
								// the delete, which goes by its stop id.
								DBHelper.getDbHelper(getApplicationContext()).deleteMyStop(
										myStopsList.remove(position));
								// Removes the first adapter row equal to the label.
								adapterMyStops.remove(label);
							}
						}).create();
				alert.setTitle("Delete My Stops");
				alert.setIcon(R.drawable.ic_launcher);
				alert.show();
			}
		});
	}
}
