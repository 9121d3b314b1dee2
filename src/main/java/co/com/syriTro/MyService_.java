/*
 * Sounds an alarm when the accelerometer reports a strong jolt. Each start command registers for
 * accelerometer readings at game rate and rebuilds a SoundPool. Each reading's squared magnitude
 * is compared with twice the squared standard gravity. When it reaches that level and 200 ms have
 * passed since the last alarm, a new thread plays the alarm through a fresh MediaPlayer at the
 * volume stored under "valor" in the "volumen" preferences. onDestroy removes the listener and
 * releases the pool.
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
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

public class MyService_ extends Service implements SensorEventListener {
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private SoundPool soundPool;
	private int soundID;
	/**
	 * Set by the SoundPool load listener; play does nothing until it is true.
	 */
	boolean loaded = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(tag, "Service created...");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.i(tag, "Service started...");
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		// The SoundPool is rebuilt on each start command, and the previous one released.
		if (soundPool != null) {
			soundPool.release();
		}
		inicializarSonido();
		lastUpdate = System.currentTimeMillis();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mSensorManager.unregisterListener(this);
		soundPool.release();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	String tag = "TestService";
	/**
	 * Wall-clock milliseconds of the last alarm, or of the last start command; alarms within 200
	 * ms of it are dropped.
	 */
	private long lastUpdate;

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		long time = System.currentTimeMillis();

		// squared magnitude divided by the squared standard gravity
		float gForce = (x * x + y * y + z * z)
				/ (SensorManager.STANDARD_GRAVITY * SensorManager.STANDARD_GRAVITY);

		// Compared without a square root, the threshold 2 means a magnitude of about 1.41 G; a
		// reading of (0, 0, 14) gives 196 / 96.17 ≈ 2.04 and sounds.
		if (gForce >= 2) {
			// Only strong readings are throttled: an alarm at 5000 ms blocks one at 5150 but
			// allows one at 5250.
			if (time - lastUpdate < 200) {// in milliseconds
				return;
			}

			lastUpdate = time;

			// A new thread per alarm lets the sensor callback return without waiting for the
			// MediaPlayer to be created.
			new Thread() {
				public void run() {
					setPriority(Thread.MAX_PRIORITY);
					sonido();
				}
			}.start();

		}
	}

	public void vibrar() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(2000);
	}

	public void inicializarSonido() {
		// Load the sound
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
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
		// Defaults to "20" here, a volume of 0.2, where MyService uses "70".
		double proporcion = Integer.parseInt(sharedPreferences.getString("valor", "20"));

		MediaPlayer mp = MediaPlayer.create(this, R.raw.alarm);
		mp.setLooping(false);

		// volume as a fraction of the stored percentage
		float volumen = (float) (proporcion / 100);
		mp.setVolume(volumen, volumen);
		// Each alarm builds its own MediaPlayer, and it is released when playback completes.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

}
