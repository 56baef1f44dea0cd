/*
 * Shows all agencies as a multiple-choice list. onCreate wires the save button, then fills the
 * list at once from SaveState, or first fetches the TA feed and fills it in the reply. Save walks
 * the checked rows and maps each position back to SaveState's agency list. It writes those
 * agencies to the database and to SaveState, raises tasChanged, then closes the screen.
 */
package com.galdatra.bus.tracker.live.free;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galdatra.bus.tracker.live.free.db.DBHelper;
import com.galdatra.bus.tracker.live.free.handlers.TAHandler;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every transit agency (TA), the stored ones ticked. Save stores the ticked ones in place of
 * the stored ones and has the main screen reload its routes.
 */
public class TaViewActivity extends Activity {

	ListView taListView;
	SaveState saveState;
	RequestQueue queue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ta_view);
		saveState = (SaveState) getApplication();
		queue = Volley.newRequestQueue(this);
		taListView = (ListView) findViewById(R.id.taList);

		findViewById(R.id.saveTas).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Ta> tas = new ArrayList<Ta>();
				// Positions with no entry read as false. Until the list is loaded getCount is
				// zero, so saving then stores an empty selection and clears the table.
				SparseBooleanArray checked = taListView.getCheckedItemPositions();
				for (int i = 0; i < taListView.getCount(); i++) {
					if (checked.get(i)) {
						// Row i is agency i, because loadTaList builds the rows from this same
						// list in the same order.
						tas.add(saveState.getTaList().get(i));
					}
				}
				DBHelper.getDbHelper(getApplicationContext()).saveTaToDb(tas);
				saveState.setSelectedTas(tas);
				saveState.tasChanged = true;
				finish();
			}
		});

		// At first start the main screen opens this one before it asks for the TA list.
		if (saveState.getTaList() != null) {
			loadTaList();
		} else {
			final TAHandler taHandler = new TAHandler();
			StringRequest stringRequest = new StringRequest(Request.Method.GET,
					taHandler.getURL(), new Response.Listener<String>() {
						@Override
						public void onResponse(String resStr) {
							// A null result from getAllTa leaves the rows empty and the shared
							// list null, so the next visit fetches again; a failed request does
							// the same without any message.
							saveState.setTaList(taHandler.getAllTa(resStr));
							if (saveState.getTaList() != null)
								loadTaList();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			queue.add(stringRequest);
		}
	}

	@Override
	protected void onDestroy() {
		queue.stop();
		super.onDestroy();
	}

	private void loadTaList() {
		List<Ta> taList = saveState.getTaList();
		List<String> titles = new ArrayList<String>();
		for (Ta ta : taList) {
			titles.add(ta.getTitle() + " (" + ta.getRegionTitle() + ")");
		}
		taListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, titles));
		TAHandler taHandler = new TAHandler();
		for (int i = 0; i < taList.size(); i++) {
			// A row is checked when the agency's tag is found among the stored agencies.
			taListView.setItemChecked(i, taHandler.getTa(taList.get(i).getTag(),
					saveState.getSelectedTas()) != null);
		}
	}
}
