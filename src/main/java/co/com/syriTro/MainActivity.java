/*
 * The screen of a gravity meter: a toggle starts or stops MyService, and the service's broadcasts
 * update a reading in G and the highest value seen since the last reset. While the service runs,
 * the activity holds both a binding to it and a registered broadcast receiver, and releases them
 * when it stops the service, exits or is destroyed. The button's text, icon and checked state are
 * re-derived from ActivityManager's list of running services in onCreate, onResume and after each
 * toggle, not from the click itself. A dialog stores an alarm volume under "valor" in the
 * "volumen" preferences, and the back key asks before ending the process.
 */
package co.com.syriTro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {
	/**
	 * Time of the last accepted toggle click in epoch milliseconds; the initial 0 lets the first
	 * click through, since any current time is far more than 4000 ms later.
	 */
	public long tiempoUltimoClick = 0;
	TextView lblMsgMaxForce;
	TextView txtVelocidad;
	TextView txtVelocidad2;
	ToggleButton boton;
	Dialog dialogoConfig;
	ProgressDialog progressDialog;

	/**
	 * Highest acceleration in G received since the meter was last reset; 0 means no reading yet,
	 * so the next broadcast replaces it whatever its value.
	 */
	float maximo = 0;
	ImageView iv;
	/**
	 * Last answer of isMyServiceRunning, refreshed before each decision rather than tracked
	 * through the service callbacks.
	 */
	boolean elServicioSeEstaEjecutando;

	/**
	 * Configurando adView
	 */
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// addView looks up its container with findViewById, so it must run after setContentView.
		addView();
		lblMsgMaxForce = (TextView) findViewById(R.id.lblMsgMaxForce);

		txtVelocidad = (TextView) findViewById(R.id.txtVelocidad);
		txtVelocidad2 = (TextView) findViewById(R.id.txtVelocidad2);
		txtVelocidad.setText("1.00");
		txtVelocidad2.setText("G");
		DecimalFormat df = new DecimalFormat("#.##");
		// With pattern #.## the value 1.0 formats as "1", which parses back to 1.0, so the label
		// starts as "Maxima Force G: 1.0 G".
		lblMsgMaxForce.setText("Maxima Force G: " + Double.valueOf(df.format(1.0)) + " G");
		
		About();
		boton = (ToggleButton) findViewById(R.id.togglebutton);
		// A service left running by an earlier instance is detected here, so the button opens in
		// its Stop state.
		elServicioSeEstaEjecutando = isMyServiceRunning();
		if (elServicioSeEstaEjecutando) {
			boton.setText("Stop Gravity Meter");
			boton.setChecked(true);
			// Listens to and binds the running service as ejecutar does, so that stop and salir can
			// undo both.
			Intent i = new Intent();
			i.setClassName("co.com.syriTro", "co.com.syriTro.MyService");
			bindService(i, mServerConn, Context.BIND_AUTO_CREATE);
			registerReceiver(broadcastReceiver, new IntentFilter(
					MyService.BROADCAST_ACTION));
		} else {
			boton.setText("Start Gravity Meter");
			boton.setChecked(false);
			maximo = 0;
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		lblMsgMaxForce = (TextView) findViewById(R.id.lblMsgMaxForce);
		// The digital font is read from the assets folder on every resume and applied only to the
		// main reading.
		Typeface myFont = Typeface.createFromAsset(getBaseContext().getAssets(),
				"DS-DIGIT.TTF");

		txtVelocidad.setTypeface(myFont);

		TextView tv = (TextView) findViewById(R.id.texto);
		tv.setText(Html.fromHtml("<u>1G = 9.8 m/s</u><sup>2</sup>"));

		// Rechecks the service because it may have stopped while the screen was away; when it is
		// gone, the reading and the maximum fall back to 1.00 G and 0.
		elServicioSeEstaEjecutando = isMyServiceRunning();
		if (elServicioSeEstaEjecutando) {
			boton.setText("Stop Gravity Meter");
			boton.setChecked(true);
			boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
		} else {
			boton.setText("Start Gravity Meter");
			boton.setChecked(false);
			boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start, 0, 0, 0);
			maximo = 0;
			txtVelocidad.setText("1.00");
			txtVelocidad2.setText("G");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The service goes on running; the next instance listens to and binds it again in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver and the binding are only set up while the service runs, in onCreate or
		// ejecutar, so they are only released under the same check.
		if (isMyServiceRunning()) {
			unregisterReceiver(broadcastReceiver);
			unbindService(mServerConn);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {

		// Vibrates for two seconds whenever the first axis value is nonzero; a reading of exactly
		// 0 does nothing.
		if (event.values[0] != 0) {
			vibrar();
		}

	}

	public void onClick(View v) {
		// Any click routed here opens the alarm configuration dialog.
		mostrarDialogoConfig();
	}

	public void addView() {
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		((LinearLayout) findViewById(R.id.lypropaganda)).addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	public void vibrar() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A single vibration of 2000 ms.
		vibrator.vibrate(2000);
	}

	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (MyService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A click runs ejecutar only if more than 4000 ms have passed since the last accepted one. For
	 * example, a click accepted at 10000 means 13000 is ignored and 14500 is accepted. The
	 * absolute value keeps a backward clock change from blocking clicks. An ignored click flips the
	 * button back.
	 */
	public void onToggleClicked(View view) {
		long tiempo = new Date().getTime();
		long resta = tiempo - tiempoUltimoClick;

		resta = resta < 0 ? resta * -1 : resta;

		if (resta > 4000) {// in milliseconds
			tiempoUltimoClick = tiempo;
			// Re-reads the button before ejecutar, which uses its checked state to choose between
			// start and stop.
			boton = (ToggleButton) findViewById(R.id.togglebutton);
			ejecutar();
		} else {
			boton.setChecked(!boton.isChecked());
		}

	}

	public void mostrarDialogoConfig() {
		// The dialog is built once and reused; only the listeners and the spinner are set up again
		// on each call.
		if (dialogoConfig == null) {
			// creating dialog box
			dialogoConfig = new Dialog(this);

			// Window features must be requested before setContentView, so this order is required.
			dialogoConfig.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			dialogoConfig.setContentView(R.layout.dialog_config);
			dialogoConfig.setTitle("Config Movement Alarm");

		}

		/** Button configurar */
		Button configurar = (Button) dialogoConfig
				.findViewById(R.id.btnAceptar);
		// Saves the spinner's selected text under "valor" in the private "volumen" preferences,
		// the same key that MyService and MyService_ read as a volume percentage.
		configurar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Spinner s = (Spinner) dialogoConfig.findViewById(R.id.spVendedores);
				SharedPreferences sharedPreferences = getSharedPreferences(
						"volumen", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("valor", s.getSelectedItem().toString());
				editor.commit();
				dialogoConfig.cancel();
			}
		});

		Button cerrar = (Button) dialogoConfig.findViewById(R.id.btnCancelara);
		cerrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogoConfig.cancel();
			}
		});

		Spinner spVendedores = (Spinner) dialogoConfig
				.findViewById(R.id.spVendedores);

		SharedPreferences sharedPreferences = getSharedPreferences("volumen",
				Context.MODE_PRIVATE);
		// The stored text must parse as an integer; with nothing saved it is "70".
		int intervalo = Integer.parseInt(sharedPreferences.getString("valor",
				"70"));
		// Integer division maps a stored value to a spinner index: "70" gives 7 and index 6, "30"
		// gives 3 and index 2, and "75" also lands on index 6.
		intervalo = intervalo / 10;

		spVendedores.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_spinner_dropdown_item,
				this.getResources().getStringArray(R.array.minutes)));
		spVendedores.setSelection(intervalo - 1);

		// Back and outside touches do not close it, so only the two buttons do.
		dialogoConfig.setCancelable(false);
		dialogoConfig.show();
		dialogoConfig.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.config);

	}

	public void About() {
		String Vers = "1.0";
		// The version label keeps "1.0" if the package lookup throws.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			Vers = pInfo.versionName;
		} catch (Exception e) {

		}
		TextView version = (TextView) findViewById(R.id.txtAbout);
		version.setText("Version: " + Vers);
	}

	private void updateUI(Intent intent) {
		// The service sends the reading already as text in "velocidad", and it is shown as is.
		String content = intent.getStringExtra("velocidad");
		txtVelocidad = (TextView) findViewById(R.id.txtVelocidad);
		txtVelocidad.setText(content);

		// A missing "aceleration" extra counts as 0.
		float aceleracion = intent.getFloatExtra("aceleration", 0);

		// The first reading always becomes the maximum, and after that only larger ones replace
		// it, so readings 1.02, 0.98 and 1.5 leave maximo at 1.02, 1.02, then 1.5.
		if (maximo == 0) {
			maximo = aceleracion;
		} else {
			if (aceleracion > maximo) {
				maximo = aceleracion;
			}
		}

		// Dot as decimal separator so that Double.valueOf can parse the text
		DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		// The round trip through the formatter keeps at most two decimals: 1.456 formats as "1.46"
		// and is shown as 1.46.
		lblMsgMaxForce.setText("Maxima Force G: " + Double.valueOf(df.format(maximo)) + " G");
	}

	/**
	 * Registered in ejecutar when the service starts, or in onCreate when it already runs, and
	 * unregistered when it stops or this activity is destroyed.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}

	};
	
	/**
	 * Empty callbacks; the binding only pairs with unbindService in ejecutar, salir and onDestroy.
	 */
	protected ServiceConnection mServerConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public void ejecutar() {
		boton = (ToggleButton) findViewById(R.id.togglebutton);
		// Starts only when the button is now checked and no service runs; every other case,
		// including a checked button with the service already running, takes the stop branch.
		if (boton.isChecked() && !isMyServiceRunning()) {
			// Publishes the application context in Main.contexto before the service starts.
			Main.contexto = getApplicationContext();
			Intent i = new Intent();
			i.setClassName("co.com.syriTro",
					"co.com.syriTro.MyService");
			// BIND_AUTO_CREATE creates the service if needed, and startService then delivers the
			// start command on which MyService registers its sensor listener.
			bindService(i, mServerConn, Context.BIND_AUTO_CREATE);
			startService(i);

			registerReceiver(broadcastReceiver, new IntentFilter(
					MyService.BROADCAST_ACTION));
			// The button follows the service state read back after the call, not the click.
			elServicioSeEstaEjecutando = isMyServiceRunning();
			if (elServicioSeEstaEjecutando) {
				boton.setText("Stop Gravity Meter");
				boton.setChecked(true);
				boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0,0, 0);
			} else {
				boton.setText("Start Gravity Meter");
				boton.setChecked(false);
				boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start, 0,0, 0);
				txtVelocidad.setText("1.00");
				txtVelocidad2.setText("G");
				maximo = 0;
			}
		} else {
			Intent i = new Intent();
			i.setClassName("co.com.syriTro",
					"co.com.syriTro.MyService");
			// The receiver is removed before the service is stopped, so no later broadcast reaches
			// updateUI.
			unregisterReceiver(broadcastReceiver);
			stopService(i);
			unbindService(mServerConn);
			elServicioSeEstaEjecutando = isMyServiceRunning();
			if (elServicioSeEstaEjecutando) {
				boton.setText("Stop Gravity Meter");
				boton.setChecked(true);
				boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0,0, 0);
			} else {
				boton.setText("Start Gravity Meter");
				boton.setChecked(false);
				boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start, 0,0, 0);
				txtVelocidad.setText("1.00");
				txtVelocidad2.setText("G");
				maximo = 0;
			}
		}
	}

	public boolean isProviderEnabled(String provider) {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// A missing LocationManager counts as the provider being off.
		if (locationManager != null) {
			return locationManager.isProviderEnabled(provider);
		} else {
			return false;
		}
	}

	public void CheckGPS() {
		// With GPS on, the toggle action runs at once; otherwise the user is only offered the
		// location settings screen.
		if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			ejecutar();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"To measure the speed necessary turn on the GPS. \nPlease turn on GPS")
					.setCancelable(false).setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int which) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
									dialog.dismiss();
								}
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Asks for confirmation before closing the application on the back key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Returning true consumes the back key, so the activity closes only through salir, after
		// the user answers Yes.
		case KeyEvent.KEYCODE_BACK:

			 final AlertDialog.Builder builder = new
			 AlertDialog.Builder(this);
			 builder.setCancelable(false)
			 .setPositiveButton("Yes", new
			 DialogInterface.OnClickListener() {
			 public void onClick(final DialogInterface dialog, int id) {
				 dialog.cancel();
				 salir();
			 }
			 })
			 .setNegativeButton("No", new DialogInterface.OnClickListener()
			 {
			 public void onClick(final DialogInterface dialog, int id) {
			 dialog.cancel();
			 }
			 });
			 AlertDialog alert = builder.create();
			 alert.setMessage("Close Application?");
			 alert.show();
			 return true;
		}

		// Every other key keeps its default handling.
		return super.onKeyDown(keyCode, event);
	}

	public void salir() {
		Intent i = new Intent();
		i.setClassName("co.com.syriTro", "co.com.syriTro.MyService");
		// Stops and unbinds the service only when it runs; finish is followed by System.exit(0),
		// which ends the whole process.
		elServicioSeEstaEjecutando = isMyServiceRunning();
		if (elServicioSeEstaEjecutando) {
			stopService(i);
			unbindService(mServerConn);
		}
		finish();
		System.exit(0);
	}
}
