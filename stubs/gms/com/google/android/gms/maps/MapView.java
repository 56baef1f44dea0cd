// Stand-in for Google Maps' MapView (a renderer, not served here): an empty view that hands
// its GoogleMap stand-in to the callback at once.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	public MapView(Context context) {
		super(context);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(new GoogleMap());
	}
}
