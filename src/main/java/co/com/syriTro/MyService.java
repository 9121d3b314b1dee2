/*
 * A started service that reads the accelerometer at game rate, turns each reading into its
 * magnitude in units of standard gravity, and broadcasts it under BROADCAST_ACTION. The listener
 * is registered in onStart and removed in onDestroy. Every reading calls updateGUI, which drops
 * calls that come within 100 ms of the last send and posts the send to a Handler created with the
 * service. All broadcasts go through one Intent object built in onCreate, and each send overwrites
 * its extras with the latest reading.
 */
package co.com.syriTro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MyService extends Service implements SensorEventListener {
	/**
	 * Action of the Intent built in onCreate; MainActivity's receiver filters on this constant.
	 */
	public static final String BROADCAST_ACTION = "co.com.syriTro.updateUI";
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private SoundPool soundPool;
	private int soundID;
	/**
	 * Set by the SoundPool load listener; play does nothing until it is true.
	 */
	boolean loaded = false;
	float mph;
	int velocidad;
	Vector<Double> datos;

	/**
	 * Variable para actualizar el Activity
	 */
	Intent intent;
	/**
	 * Handler
	 */				
	Handler handler = new Handler();

	/**
	 * Builds the single Intent that every broadcast reuses.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(tag, "Service created...");

		/**
		 * Instanciar variable para actualizar el Activity
		 */
		intent = new Intent(BROADCAST_ACTION);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.i(tag, "Service started...");
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Each start command registers this service for accelerometer readings at game rate.
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		
		// Starting point for the elapsed time that updateVelocity measures.
		lastUpdate = new Date(System.currentTimeMillis());
	}
	/**
	 * Runs updateGUI every 500 ms on a timer thread named velocityUpdate, starting at once;
	 * because updateGUI posts to the Handler, the send still happens on the Handler's thread.
	 */
	public void lanzarTimer(){
    	// Declare the timer 
    	Timer t = new Timer("velocityUpdate");  
    	// Set the schedule function and rate 
     	t.scheduleAtFixedRate( 
    	     new TimerTask(){
    			@Override public void run() { 
    				// Called each time when 500 milliseconds(.5 second) (the period parameter) 
    				updateGUI(); 
    			}
    			 
    		},  
    			 0, 
    			 500);
    }

	public IBinder onBind(Intent intent) {
		// Returns no binder, so clients can bind but get no interface to call.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.guardarDatos(datos);

		// Stops the readings registered in onStart.
		mSensorManager.unregisterListener(this);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	
	String tag = "TestService";

	private static final float NS2S = 1.0f / 1000000000.0f;
	private float timestamp;
	public void onSensorChanged_(final int sensorType, final float[] values){
		
		double x = values[0];
		double y = values[1];
		double z = values[2];
		
		// Raw magnitude in m/s², not divided by gravity as it is in onSensorChanged.
		currentAcceleration = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
		updateVelocity();
		
	}
	
	public void onSensorChanged__(SensorEvent event) {
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];

		currentAcceleration = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)
				+ Math.pow(z, 2));
	}

	public void onSensorChanged(SensorEvent event) {
		axisX = event.values[0];
		axisY = event.values[1];
		axisZ = event.values[2];
		aceleration = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ
				* axisZ);

		// Dividing by STANDARD_GRAVITY (9.80665) gives G: a device at rest reading (0, 0, 9.81)
		// yields about 1.0003.
		aceleration = aceleration / SensorManager.STANDARD_GRAVITY;
		// Every reading asks for a broadcast, and updateGUI drops the ones that come too soon.
		updateGUI();
	}

	public void vibrar() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(2000);
	}

	public void inicializarSonido() {
		// Load the sound
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						loaded = true;
					}
				});
		soundID = soundPool.load(this, R.raw.alarm, 1);
	}

	public void play() {
		// Get the volume that the player has set.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ratio of the music stream's current volume to its maximum; 5 of 15 gives about 0.33.
		float volume = actualVolume / maxVolume;
		// Play the sound with the correct volume
		if (loaded) {
			soundPool.play(soundID, volume, volume, 1, 0, 1f);
			Log.e("Test", "Played sound");
		}
	}

	public void sonido() {
		SharedPreferences sharedPreferences = getSharedPreferences("volumen",
				Context.MODE_PRIVATE);
		// The stored percentage defaults to "70" here, so that default plays at 0.7 on both
		// channels.
		double proporcion = Integer.parseInt(sharedPreferences.getString("valor", "70"));

		MediaPlayer mp = MediaPlayer.create(this, R.raw.alarm);
		mp.setLooping(false);

		// volume as a fraction of the stored percentage
		float volumen = (float) (proporcion / 100);
		mp.setVolume(volumen, volumen);

		mp.start();
	}

	Date lastUpdate;
	private long mLastBroadcastTime = 0;
	float appliedAcceleration = 0;

	// Velocity = Acceleration * time
	float currentAcceleration = 0;
	private void updateVelocity() {
		Date now = new Date(System.currentTimeMillis());
		long deltaTime = now.getTime() - lastUpdate.getTime();
		lastUpdate.setTime(now.getTime());
		// Multiplies the elapsed seconds by the acceleration kept from the previous call, then
		// keeps the current one for the next call; 2 m/s² kept with 500 ms elapsed gives 1.0.
		float deltaVelocity = appliedAcceleration * (deltaTime / 1000f);
		appliedAcceleration = currentAcceleration;
		velocity = deltaVelocity;
	}
	float velocity = 0;
	
	private final float[] deltaRotationVector = new float[4];
	double velocidad2;
	float axisX = 0;
	float axisY = 0;
	float axisZ = 0;
	float aceleration = 0;

	private void updateGUI() {
		// elapsedRealtime is monotonic and the last send starts at 0, so the first call always
		// sends; after a send at 1000 ms, a call at 1050 is dropped and one at 1100 sends.
		if (SystemClock.elapsedRealtime() - mLastBroadcastTime < 100) {
			return;
		}
		mLastBroadcastTime = SystemClock.elapsedRealtime();
		// The Runnable reads aceleration when it runs, not when it is posted, so the broadcast
		// carries the latest reading.
		handler.post(new Runnable() {
	    public void run() {
			// "velocidad" carries the display text from Util.Redondear with argument 2;
			// "aceleration" carries the float that MainActivity tracks as its maximum.
			intent.putExtra("velocidad", ""+Util.Redondear(""+aceleration,2));
			intent.putExtra("aceleration", aceleration);
			sendBroadcast(intent);
	    }
	  });
		
	}
}
