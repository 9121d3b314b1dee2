/*
 * Runs MyService_ against a fake accelerometer and a 500 ms alarm sound, and checks that strong
 * readings play the alarm at the saved volume no more than once every 200 ms. Every MediaPlayer
 * shadow created is collected in alarms, and playing polls that list until the expected player has
 * started.
 */
package co.com.syriTro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyService_Test {
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * This list can be read safely while another thread adds to it, since playing polls it with
	 * sleeps.
	 */
	private final List<ShadowMediaPlayer> alarms = new CopyOnWriteArrayList<>();
	private ShadowSensorManager sensors;

	private void move(float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, 0, z}).build());
	}

	/**
	 * Waits up to 500 × 10 ms = 5 s for the count-th player to exist and reach STARTED. It then
	 * asserts that exactly count players were made and returns the last of them.
	 */
	private ShadowMediaPlayer playing(int count) throws InterruptedException {
		for (int i = 0; i < 500 && (alarms.size() < count
				|| alarms.get(count - 1).getState() != ShadowMediaPlayer.State.STARTED); i++) {
			Thread.sleep(10);
		}
		assertEquals(count, alarms.size());
		return alarms.get(count - 1);
	}

	@Test
	public void strongMovementPlaysAlarmAtSavedVolumeAtMostEvery200Ms() throws Exception {
		// Registers the alarm resource with a 500 ms duration and no preparation delay, so players
		// can prepare at once and finish after 500 ms of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://co.com.syriTro/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> alarms.add(shadow));
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		MyService_ service = Robolectric.buildService(MyService_.class).create().startCommand(0, 1).get();
		assertNotNull(service.getPackageManager().resolveService(new Intent(service, MyService_.class), 0));
		assertTrue(sensors.hasListener(service, accelerometer));

		Thread.sleep(200); // System.currentTimeMillis runs in real time: the first 200 ms are quiet
		move(13.9f); // 193.21 / 96.17 is 2 or more
		move(13.9f); // within 200 ms of the last alarm
		// With no saved volume the alarm plays at 0.2.
		assertEquals(0.2f, playing(1).getLeftVolume(), 1e-6);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		// After its 500 ms have passed, the first player has been released.
		assertEquals(ShadowMediaPlayer.State.END, alarms.get(0).getState());

		// Saving "50" makes the next alarm play at 0.5.
		service.getSharedPreferences("volumen", Context.MODE_PRIVATE).edit().putString("valor", "50").commit();
		Thread.sleep(200);
		move(13.5f); // 182.25 / 96.17 is under 2
		Thread.sleep(200);
		// The weaker reading played nothing even after 200 ms, so only the first alarm exists.
		assertEquals(1, alarms.size());
		move(13.9f);
		assertEquals(0.5f, playing(2).getLeftVolume(), 1e-6);
	}
}
