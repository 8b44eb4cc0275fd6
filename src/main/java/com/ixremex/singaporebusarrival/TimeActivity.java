/*
 * Shows the arrival times for one stop, as handed over by MainActivity in intent extras, and lets
 * the user share the app or refresh the times. onCreate rebuilds the list from numdatos and the
 * data i extras, then sets the title from the stop name and code. Refresh runs TimeFetchTask,
 * which fetches the stop again and fills the same adapter through posts to the main thread.
 */
package com.ixremex.singaporebusarrival;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixremex.singaporebusarrival.timeline.TimelineAdapter;
import com.ixremex.singaporebusarrival.timeline.TimelineItem;
import com.ixremex.singaporebusarrival.util.BusApi;
import com.ixremex.singaporebusarrival.util.Connectivity;
import com.startapp.consentdialog.ConsentDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeActivity extends Activity {

	private ListView listView;
	private TimelineAdapter adapter;
	private String stopCode;
	private String stopName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time);
		
		// Ads
		if (ConsentDialogFragment.isUserDecisionSaved(this)) {
			if(MainActivity.adsEnabled) {
				findViewById(R.id.startAppBanner).setVisibility(View.VISIBLE);
			}
		}
		
		Bundle b = this.getIntent().getExtras();

		// numdatos is the count written by MainActivity; each data i extra holds one TimelineItem,
		// so a count of 0 leaves the list empty.
		int numdatos = b.getInt("numdatos");

		this.stopCode = b.getString("numParada");
		this.stopName = b.getString("nombre");

		this.adapter = new TimelineAdapter(this, R.layout.row_item);

		TimelineItem item;
		if (numdatos > 0) {
			for (int i = 0; i < numdatos; i++) {
				item = (TimelineItem) b.getSerializable("data" + i);

				adapter.add(item);
			}
		}

		this.listView = (ListView) findViewById(R.id.list);

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		this.setTitleText();

		Button btnShare = (Button) findViewById(R.id.button2);
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");

				sharingIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.app_name)+":\nhttps://play.google.com/store/apps/details?id=com.ixremex.singaporebusarrival");
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));

			}

		});

		Button btnRefresh = (Button) findViewById(R.id.button1);

		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new TimeFetchTask(TimeActivity.this).execute(stopCode);
			}

		});

	}

	public class TimeFetchTask extends AsyncTask<String, Void, Void>
		implements BusApi.ArrivalCallback {
		private ProgressDialog progress;
		private TimeActivity activity;
		private Handler uiHandler;
		private String stopCode ;

		public TimeFetchTask(TimeActivity activity) {
			this.progress = ProgressDialog.show(activity, "", activity
				.getResources().getString(R.string.loading));
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(String... stopCode) {
			// Built from the main looper so that posts from onResult run on the UI thread,
			// whatever thread delivers the result.
			uiHandler = new Handler(Looper.getMainLooper());

			if(!Connectivity.isConnected(activity)) {
				Connectivity.setConnected(activity, false);
				progress.cancel();
				return null;
			}

			this.stopCode = stopCode[0];

			BusApi.ArrivalFetcher fetcher = new BusApi.ArrivalFetcher(this.stopCode, this);

			fetcher.run();

			return null;
		}

		@Override
		public void onResult(JSONObject... params) {
			try {
				JSONObject result = params[0];

				// Posts run in order on the main thread, so this clear always comes before the
				// adds queued after it.
				uiHandler.post(new Runnable() {
						@Override
						public void run() {
							adapter.clear();
						}});


				JSONArray jArr = result.getJSONArray("buses");

				for (int i = 0; i < jArr.length(); i++) {
					// Final so that each posted runnable keeps its own bus entry.
					final JSONObject jObj = jArr.getJSONObject(i);

					uiHandler.post(new Runnable() {

							@Override
							public void run() {
								// optString gives an empty string for a missing key, so an
								// incomplete entry is still shown, whereas the first load in
								// MainActivity throws on one.
								adapter.add(new TimelineItem(jObj.optString("destino"),
									jObj.optString("linea"), jObj.optString("tiempo")));
								adapter.notifyDataSetChanged();
							}

						});

				}

				// The dialog is cancelled once the posts are queued, possibly before they have
				// run.
				this.progress.cancel();
			} catch (Exception e) {
				Log.e("BusArrival", "Exception:", e);
				progress.cancel();

				activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast t = Toast.makeText(activity,
								R.string.nopasanautobuses,
								Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});

			}
		}
	}

	/**
	 * The stop label is the stop string resource followed directly by the code, with no separator
	 * added.
	 */
	private void setTitleText() {
		((TextView) this.findViewById(R.id.textView2)).setText(this.stopName);

		((TextView) this.findViewById(R.id.textView1))
			.setText(getString(R.string.stop) + this.stopCode);

	}

}
