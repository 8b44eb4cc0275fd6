/*
 * Keeps the user's list of bus stops in a list view, saves it to shared preferences and to a
 * backup file, and opens arrival times for a tapped stop. onCreate loads stops from prefs, sorts
 * them by the stored order key and wires the buttons and list. onPause writes the list back under
 * indexed keys, so the adapter holds the live copy and prefs lag behind until the next pause.
 * Tapping a stop stamps its date and runs FetchArrivalsTask, which turns the bus JSON into intent
 * extras for TimeActivity. The backup tasks read and write the same four fields per stop that
 * prefs use.
 */
package com.ixremex.singaporebusarrival;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixremex.singaporebusarrival.arrivals.ArrivalAdapter;
import com.ixremex.singaporebusarrival.arrivals.ArrivalItem;
import com.ixremex.singaporebusarrival.timeline.TimelineItem;
import com.ixremex.singaporebusarrival.util.BusApi;
import com.ixremex.singaporebusarrival.util.Connectivity;
import com.ixremex.singaporebusarrival.util.PermissionRequester;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.consentdialog.ConsentDialogFragment;
import com.startapp.consentdialog.ConsentDialogListener;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ConsentDialogListener {

	/**
	 * Stops are stored as numparadas plus, for each index i, the keys parada i, textoParada i,
	 * prioridadParada i and date i; ordena_por holds the sort key.
	 */
	private SharedPreferences prefs;
	/**
	 * One editor is shared by onPause, the menu and BackupLoadTask; its edits take effect only on
	 * commit.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Filled by FetchArrivalsTask.onResult from the latest response, then copied into intent
	 * extras.
	 */
	private List<TimelineItem> arrivals;
	/**
	 * Package-visible because AddStopDialog reads it from the host activity.
	 */
	ArrivalAdapter stopAdapter;
	private ListView stopList;

	// Whether StartApp ads are shown
	public static boolean adsEnabled=true;


	/**
	 * Reload stops from stored preferences
	 */
	private void loadStops() {
		ArrayList<ArrivalItem> stops = new ArrayList<ArrivalItem>();
		Date date;
		// Only indexes below numparadas are read, so keys left behind by a longer list from an
		// earlier save are ignored. Missing fields default to code "0", an empty name, priority 50
		// and the current time.
		int numStops = prefs.getInt("numparadas", 0);

		String stopNumber, text;
		int priority;

		if (numStops != 0) {
			for (int i = 0; i < numStops; i++) {

				stopNumber = prefs.getString("parada" + i, "0");
				text = prefs.getString("textoParada" + i, "");
				priority = prefs.getInt("prioridadParada" + i, 50);
				date = new Date(prefs.getLong("date" + i, Calendar
						.getInstance().getTimeInMillis()));
				stops.add(new ArrivalItem(text, stopNumber, priority, date));
			}
		}

		for (ArrivalItem p : stops) {
			// Stops are appended to whatever the adapter already holds, so a caller restoring a
			// list clears it first, as BackupLoadTask does.
			stopAdapter.add(p);
		}
		stopAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorting by stop number; values that are not numbers count as 0
	 */
	private void sortByNumber() {

		// Sorts ascending by numeric code; Collections.sort is stable, so codes that tie, such as
		// two non-numeric ones, keep their order.
		ArrayList<ArrivalItem> items = stopAdapter.getItems();

		Collections.sort(items, new Comparator<ArrivalItem>() {
				@Override
				public int compare(ArrivalItem lhs, ArrivalItem rhs) {
					int a, b;
					a = 0;
					b = 0;
					// Each side that fails to parse sorts as 0: "12" against "A1" gives 12 > 0.
					try {
						a = Integer.valueOf(lhs.stopCode);
					} catch (Exception e) {

					}
					try {
						b = Integer.valueOf(rhs.stopCode);
					} catch (Exception e) {

					}
					if (a < b) {
						return -1;
					} else if (a > b) {
						return 1;
					} else {
						return 0;
					}

				}
			});

		stopAdapter.replaceItems(items);
	}

	/**
	 * Sorting by last use, most recent first
	 */
	private void sortByRecent() {

		ArrayList<ArrivalItem> items = stopAdapter.getItems();

		Collections.sort(items, new Comparator<ArrivalItem>() {
				@Override
				public int compare(ArrivalItem lhs, ArrivalItem rhs) {
					// Date.compareTo yields -1, 0 or 1, so negating it cannot overflow and puts
					// the later date first.
					return lhs.date.compareTo(rhs.date) * -1;
				}
			});

		stopAdapter.replaceItems(items);
	}

	/**
	 * Load settings and sort stops by some preference
	 */
	public void applySortOrder() {
		// Load settings: order type

		String order = "";

		if (this.prefs != null)
			order = this.prefs.getString("ordena_por", "prioridad");

		// A missing ordena_por value defaults to prioridad, and with no prefs yet priority is used
		// too. An unknown value leaves the order unchanged but still notifies.
		if (this.prefs == null || order.equalsIgnoreCase("prioridad")) {
			sortByPriority();
		} else {
			if (order.equalsIgnoreCase("alfa")) {
				sortByName();
			} else if (order.equalsIgnoreCase("number")) {
				sortByNumber();
			} else if (order.equalsIgnoreCase("reciente")) {
				sortByRecent();
			}
		}
		// The sort helpers only replace items, so this notify is what redraws the list.
		stopAdapter.notifyDataSetChanged();
	}

	/**
	 * Alphabetical sorting
	 */
	public void sortByName() {
		ArrayList<ArrivalItem> items = stopAdapter.getItems();
		Collections.sort(items, new Comparator<ArrivalItem>() {
				@Override
				public int compare(ArrivalItem lhs, ArrivalItem rhs) {
					// String.compareTo is case-sensitive, so "Zoo" sorts before "airport".
					return lhs.name.compareTo(rhs.name);
				}
			});

		stopAdapter.replaceItems(items);
	}

	/**
	 * Priority-based sorting
	 */
	public void sortByPriority() {
		ArrayList<ArrivalItem> items = stopAdapter.getItems();
		Collections.sort(items, new Comparator<ArrivalItem>() {
				@Override
				public int compare(ArrivalItem lhs, ArrivalItem rhs) {
					int a, b;

					a = lhs.priority;
					b = rhs.priority;

					// The reversed tests put higher priority first, so 80 comes before
					// 50.
					if (a < b) {
						return 1;
					} else if (a > b) {
						return -1;
					} else {
						return 0;
					}

				}
			});

		stopAdapter.replaceItems(items);
	}


	// Ads

	@Override
	public void onConsentDialogDismissed()
	{
		//called when the consent dialog is closed.
		if (ConsentDialogFragment.isUserDecisionSaved(this)) {
			// The banner appears only once a consent choice has been saved; a dismissal without
			// one leaves it hidden.
			findViewById(R.id.startAppBanner).setVisibility(View.VISIBLE);
		}
	}
	// Ads

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Ads
		if (adsEnabled) {
			// Both branches initialise the SDK the same way; they differ only in showing the
			// banner now or first asking for consent, after which onConsentDialogDismissed reveals
			// it.
			if (ConsentDialogFragment.isUserDecisionSaved(this)) {
				StartAppSDK.init(this,getString(R.string.dev_id), getString(R.string.app_id),false);

				// disable Splash ad and auto interstitial
				StartAppAd.disableSplash();
				StartAppAd.disableAutoInterstitial();


				findViewById(R.id.startAppBanner).setVisibility(View.VISIBLE);

			} else {
				// show consent dialog
				StartAppSDK.init(this,getString(R.string.dev_id), getString(R.string.app_id),false);

				// disable Splash ad and auto interstitial
				StartAppAd.disableSplash();
				StartAppAd.disableAutoInterstitial();
				ConsentDialogFragment.show(this);
			}

		}

		// Request permissions
		PermissionRequester.requestPermissions(this);

		// Set app title
		this.setTitle(getString(R.string.app_name));

		stopList = (ListView) this.findViewById(R.id.list);

		stopAdapter = new ArrivalAdapter(this, R.layout.row_item);

		stopList.setAdapter(stopAdapter);

		// Preferences
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);

		// prefs must be set before loadStops and applySortOrder, which both read it.
		prefsEditor = prefs.edit();

		// Load from preferences
		loadStops();

		// Apply ordering
		applySortOrder();

		// Add button
		Button btnAdd = (Button) this.findViewById(R.id.button1);
		btnAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog replaces this adapter in onCreateDialog with the one it reads
					// from this activity, so both paths end up using stopAdapter.
					AddStopDialog addStop = new AddStopDialog(
						getApplicationContext(), stopAdapter);

					addStop.show(getSupportFragmentManager(), "app");
				}
			});

		// Share button
		Button btnShare = (Button) this.findViewById(R.id.button2);

		btnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");

					sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+":\nhttps://play.google.com/store/apps/details?id=com.ixremex.singaporebusarrival");
					startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));

				}
			});


		stopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					/* Obtiene el horario de la parada */
					/* Inicia otra actividad para mostrar los resultados */

					stopAdapter.getItem(position).date = Calendar
						.getInstance().getTime();

					// The date was stamped just before this so that the reciente order moves this
					// stop to the top when applySortOrder runs below. The task is built here on
					// the UI thread, where its constructor shows the progress dialog.
					ArrivalItem p = stopAdapter.getItem(position);

					// p.stopCode arrives in doInBackground as params[0].
					new FetchArrivalsTask(p, MainActivity.this).execute(p.stopCode);

					// Reordenar la lista por si se cambio la fecha, nombre, etc.
					applySortOrder();
				}

			});


		stopList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) {
					// position is the stop's index in the adapter's current sorted order.
					StopOptionsDialog options = new StopOptionsDialog(position,
						stopAdapter);

					options.show(getSupportFragmentManager(), "app");

					return true;
				}

			});

		( new Thread ( new BusApi.BusStopLoader() )).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onPause() {
		// Every listed stop is written under its current index, so the saved order is the
		// displayed order; commit writes synchronously before the pause completes.
		int numStops = stopAdapter.getCount();

		ArrivalItem p;
		for (int i = 0; i < numStops; i++) {
			p = stopAdapter.getItem(i);

			prefsEditor.putString("parada" + i, p.stopCode);
			prefsEditor.putString("textoParada" + i, p.name);
			prefsEditor.putInt("prioridadParada" + i, p.priority);
			prefsEditor.putLong("date" + i, p.date.getTime());

		}
		prefsEditor.putInt("numparadas", numStops);
		prefsEditor.commit();

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
			case R.id.ordenar_por_orden_alfabetico:
				// Each sort choice is committed at once so that applySortOrder below reads the new
				// key.
				prefsEditor.putString("ordena_por", "alfa").commit();
				break;
			case R.id.ordenar_por_orden_prioridad:
				prefsEditor.putString("ordena_por", "prioridad").commit();
				break;
			case R.id.ordenar_por_orden_reciente:
				prefsEditor.putString("ordena_por", "reciente").commit();
				break;
			case R.id.ordenar_por_orden_numero:
				prefsEditor.putString("ordena_por", "number").commit();
				break;

			case R.id.cargar_paradas:
				// The backup tasks run asynchronously, so the sort applied below acts on the list
				// as it stood before the load finishes.
				new BackupLoadTask(this).execute();
				break;
			case R.id.guardar_paradas:
				new BackupSaveTask(this).execute();
				break;

		}

		// Runs for every menu item, including ones that do not change the order.
		applySortOrder();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * For fetching the arrival time for a stop. The arrival times will be passed
	 * Bundled to the TimeActivity
	 *
	 */
	public class FetchArrivalsTask extends AsyncTask<String, Void, Void>
		implements BusApi.ArrivalCallback {

		/**
		 * Set in doInBackground from params[0] and used in onResult for the numParada extra.
		 */
		private String stopCode;
		private MainActivity activity;
		private ProgressDialog progress;

		private ArrivalItem stop;

		public FetchArrivalsTask(ArrivalItem item, MainActivity activity) {
			// The dialog is shown on construction, so the task must be created on the UI thread,
			// as the list click does.
			this.progress = ProgressDialog.show(activity, "", activity
				.getResources().getString(R.string.loading));

			this.activity = activity;

			this.stop = item;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progress.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			// Without a connection the task stops before any request, so onResult never runs and
			// no activity starts.
			if(!Connectivity.isConnected(activity)) {
				Connectivity.setConnected(activity, false);
				progress.cancel();
				return null;
			}

			this.stopCode = params[0];

			// run() is called directly, so the fetch happens inside this background call.
			BusApi.ArrivalFetcher fetcher = new BusApi.ArrivalFetcher(this.stopCode, this);
			fetcher.run();

			return null;
		}

		@Override
		public void onResult(JSONObject... params) {
			try {
				JSONObject result = params[0];

				arrivals = new ArrayList<TimelineItem>();

				// getJSONArray and getString throw when a key is missing, which lands in the catch
				// and shows the no-buses toast instead of opening TimeActivity.
				JSONArray jArr = result.getJSONArray("buses");

				JSONObject jObj;
				int len = jArr.length();

				for (int i = 0; i < len; i++) {
					jObj = jArr.getJSONObject(i);

					arrivals.add(new TimelineItem(jObj.getString("destino"),
						jObj.getString("linea"), jObj.getString("tiempo")));
				}

				Intent timeList = new Intent(MainActivity.this,
					TimeActivity.class);

				// TimeActivity reads numdatos to know how many data i extras to fetch, and reads
				// each TimelineItem back with getSerializable. An empty buses array gives numdatos
				// 0 and an empty arrival list.
				timeList.putExtra("numdatos", arrivals.size());
				timeList.putExtra("numParada", this.stopCode);
				timeList.putExtra("nombre", this.stop.name);

				// Agregar los datos adicionales
				if (arrivals.size() > 0) {
					for (int i = 0; i < arrivals.size(); i++) {
						timeList.putExtra("data" + i, arrivals
							.get(i));
					}
				}

				progress.cancel();

				startActivity(timeList);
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
	 * For loading stops from a file in the SD Card
	 */
	public class BackupLoadTask extends AsyncTask<String, Void, Void> {

		private MainActivity activity;
		private ProgressDialog progress;

		public BackupLoadTask(MainActivity activity) {
			this.progress = ProgressDialog.show(activity, "", activity
				.getResources().getString(R.string.cargando_copiadeseguridad));

			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progress.cancel();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(String... params) {
			Scanner in = null;
			try {
				// The file sits at the root of external storage; if it is missing the Scanner
				// throws and the error toast is shown.
				File backup = new File(
					Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/singaporebus.backup");

				in = new Scanner(backup);

				// The first line is the stop count, stored as numparadas before the rest is read.
				int numStops = Integer.valueOf(in.nextLine());

				int stopIndex = 0;
				prefsEditor.putInt("numparadas", numStops);

				String line;
				// Lines after the count come in groups of four: code, name, priority, date. With
				// eight lines, i 0 to 3 fill stop 0 and i 4 to 7 fill stop 1, because stopIndex
				// moves on only after each date line.
				for (int i = 0; in.hasNextLine(); i++) {
					line = in.nextLine();
					if (i % 4 == 0) // parada
						prefsEditor.putString("parada" + stopIndex, line);
					else if (i % 4 == 1) // textoParada
						prefsEditor.putString("textoParada" + stopIndex, line);
					else if (i % 4 == 2) // prioridad
						prefsEditor.putInt("prioridadParada" + stopIndex,
							Integer.valueOf(line));
					else if (i % 4 == 3) {
						prefsEditor.putLong("date" + stopIndex, Long.valueOf(
							line).longValue());
						stopIndex++;
					}
				}

				// Prefs now hold the restored list in place of the saved one. A priority or date
				// that is not a number throws before this commit is reached.
				prefsEditor.commit();

				// Both toasts and the reload are posted to the UI thread because this method runs
				// on a worker thread.
				activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast t = Toast
								.makeText(
								activity,
								R.string.cargando_copiadeseguridad,
								Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});

				MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// loadStops touches the adapter, so it runs on the UI thread. Restored
							// stops replace those listed, as they replaced those in prefs.
							stopAdapter.clear();
							loadStops();
						}
					});
			}
			catch (Exception e) {
				Log.e("BusArrival", "CargarBackup:", e);

				activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast t = Toast.makeText(activity,
								R.string.error_al_cargar,
								Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});

			}
			finally {
				if (in != null)
					in.close();
			}

			progress.cancel();

			return null;
		}
	}

	/**
	 * For saving the currently listed stops to the SD card
	 */
	public class BackupSaveTask extends AsyncTask<String, Void, Void> {

		private MainActivity activity;
		private ProgressDialog progress;

		public BackupSaveTask(MainActivity activity) {
			this.progress = ProgressDialog.show(activity, "", activity
				.getResources().getString(R.string.guardando_copiadeseguridad));

			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progress.cancel();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Guardar a la SD una copia de seguridad de las paradas
				File backup = new File(
					Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/singaporebus.backup");

				// Writes the layout that BackupLoadTask reads: the count on the first line, then
				// code, name, priority and epoch milliseconds for each stop, one per line. Two
				// stops give nine lines.
				FileWriter out = new FileWriter(backup);

				// Read the stops as listed now; prefs hold them only as of the last pause
				int numStops = stopAdapter.getCount();
				ArrivalItem p;
				String stopNumber;
				int priority;
				String text;
				long date;

				out.append(numStops + "\n");

				if (numStops != 0) {
					for (int i = 0; i < numStops; i++) {
						p = stopAdapter.getItem(i);
						stopNumber = p.stopCode;
						text = p.name;
						priority = p.priority;
						date = p.date.getTime();

						out.append(stopNumber + "\n");
						out.append(text + "\n");
						out.append(priority + "\n");
						out.append(date + "\n");
					}
				}

				out.flush();
				out.close();

				activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast t = Toast.makeText(
								activity,
								R.string.guardando_copiadeseguridad,
								Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();

						}
					});

			} catch (Exception e) {
				Log.e("BusArrival", "GuardarBackup:", e);

				activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast t = Toast.makeText(activity,
								R.string.error_al_guardar,
								Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});

			}
			return null;
		}

	}

}
