/*
 * Drives MainActivity under Robolectric and checks what its screen shows and does. The toggle
 * starts, binds and stops MyService, accelerometer events update the G reading and its peak, back
 * asks before closing, the config dialog saves a volume, and CheckGPS either sends the user to
 * settings or starts the meter. The nested Device shadow makes startService and stopService really
 * build and destroy a MyService and list it as running, so the activity works against a live
 * service. JUnit makes a new instance for each test, so each test gets a fresh activity from the
 * field initializer. The helpers idle the main looper after acting, so posted work runs before the
 * asserts.
 */
package co.com.syriTro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

/**
 * Registering Device here routes the activity's startService and stopService calls through it in
 * every test of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Device.class)
public class MainActivityTest {
	/**
	 * What the device does with a started service: it is created, started and listed as running
	 * until it is stopped, when it is destroyed.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class Device extends ShadowContextImpl {
		/**
		 * Set by startService and read by stopService. It is static, so it still refers to the
		 * running service after screen.recreate() replaces the activity.
		 */
		static ServiceController<MyService> service;

		@Implementation
		protected ComponentName startService(Intent intent) {
			// Creates the service and runs onStartCommand with flags 0 and start id 1 before super
			// is called, so the intent is still recorded for getNextStartedService.
			service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
			running(true);
			return super.startService(intent);
		}

		@Implementation
		protected boolean stopService(Intent intent) {
			// Destroys the instance built by the last startService and then empties the running
			// list.
			service.destroy();
			running(false);
			return super.stopService(intent);
		}

		/**
		 * Replaces the whole running-service list with one MyService entry or with none, so any
		 * other listed service is dropped too.
		 */
		static void running(boolean running) {
			Application app = RuntimeEnvironment.getApplication();
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = new ComponentName(app, MyService.class);
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
					.setServices(running ? List.of(info) : List.of());
		}
	}

	/**
	 * Records started, stopped, bound and unbound services and registered receivers for the
	 * asserts.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Tests that feed readings call addSensor with this sensor first, so it is known to the sensor
	 * manager.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * setupActivity takes the activity through create, start, resume and visible before each test
	 * runs.
	 */
	private MainActivity activity = Robolectric.setupActivity(MainActivity.class);

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idling after the click runs whatever the click posted to the main thread before a test
	 * checks the result.
	 */
	private void tap() {
		activity.findViewById(R.id.togglebutton).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Checks text, checked state and left drawable together. true is the running state with "Stop"
	 * and the stop drawable, and false is the idle state with "Start" and the start drawable.
	 */
	private void assertToggle(boolean stop) {
		ToggleButton boton = activity.findViewById(R.id.togglebutton);
		assertEquals(stop ? "Stop Gravity Meter" : "Start Gravity Meter", boton.getText().toString());
		assertEquals(stop, boton.isChecked());
		assertEquals(stop ? R.drawable.stop : R.drawable.start,
				shadowOf(boton.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
	}

	private SensorEvent event(float x, float y, float z) {
		return SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build();
	}

	/**
	 * Delivers one event to every registered listener, then idles so that screen updates posted
	 * from it are applied.
	 */
	private void accelerate(float x, float y, float z) {
		sensors().sendSensorEventToListeners(event(x, y, z));
		shadowOf(getMainLooper()).idle();
	}

	private void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * The launch intent must resolve to MainActivity. At rest the reading is 1.00 G in the
	 * DS-DIGIT.TTF font, and the first child of the ad area is an AdView.
	 */
	@Test
	public void mainScreenOpensAtRestWithStartToggle() {
		assertEquals(MainActivity.class.getName(), activity.getPackageManager()
				.getLaunchIntentForPackage("co.com.syriTro").getComponent().getClassName());
		assertEquals("1.00", text(R.id.txtVelocidad));
		assertEquals("G", text(R.id.txtVelocidad2));
		assertEquals("Maxima Force G: 1.0 G", text(R.id.lblMsgMaxForce));
		assertEquals("1G = 9.8 m/s2", text(R.id.texto));
		assertEquals("Version: 1.0", text(R.id.txtAbout));
		TextView reading = activity.findViewById(R.id.txtVelocidad);
		assertEquals("DS-DIGIT.TTF", ((ShadowLegacyTypeface) Shadow.extract(reading.getTypeface()))
				.getFontDescription().getFamilyName());
		assertTrue(((ViewGroup) activity.findViewById(R.id.lypropaganda)).getChildAt(0) instanceof AdView);
		assertToggle(false);
	}

	/**
	 * Recreates the activity while the service started by the first tap keeps running. The new
	 * activity must show the running toggle, take live readings and stop the service on the next
	 * tap.
	 */
	@Test
	public void screenRecreatedWhileMyServiceRunsShowsAndStopsIt() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		sensors().addSensor(accelerometer);
		tap();
		activity = screen.recreate().get();
		assertToggle(true);
		// Lets 100 ms pass first, since readings reach the screen at most once every 100 ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		accelerate(0, 0, 19.6f);
		assertEquals("2.00", text(R.id.txtVelocidad));
		tap();
		assertNotNull(app.getNextStoppedService());
		assertToggle(false);
	}

	@Test
	public void tapStartsBindsAndListensToMyService() {
		tap();
		Intent started = app.getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		assertNotNull(activity.getPackageManager().resolveService(started, 0));
		assertEquals(1, app.getBoundServiceConnections().size());
		assertTrue(app.hasReceiverForIntent(new Intent(MyService.BROADCAST_ACTION)));
		assertToggle(true);
	}

	/**
	 * 9.81 along z shows 1.00. After 100 ms, 19.6 shows 2.00. A 9.81 reading straight after is
	 * held back, so 2.00 stays. After another 100 ms, 9.81 shows 1.00 again, while the peak label
	 * keeps 2.0 G.
	 */
	@Test
	public void readingsShowLiveGAndRisingPeakAtMostEvery100Ms() {
		sensors().addSensor(accelerometer);
		tap();
		accelerate(0, 0, 9.81f);
		assertEquals("1.00", text(R.id.txtVelocidad));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		accelerate(0, 0, 19.6f);
		assertEquals("2.00", text(R.id.txtVelocidad));
		accelerate(0, 0, 9.81f);
		assertEquals("2.00", text(R.id.txtVelocidad));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		accelerate(0, 0, 9.81f);
		assertEquals("1.00", text(R.id.txtVelocidad));
		assertEquals("Maxima Force G: 2.0 G", text(R.id.lblMsgMaxForce));
	}

	/**
	 * Stopping must unregister the broadcast receiver, stop and unbind MyService, remove every
	 * sensor listener, and reset the reading to 1.00 G.
	 */
	@Test
	public void secondTapStopsMyServiceAndResetsScreen() {
		sensors().addSensor(accelerometer);
		tap();
		accelerate(0, 0, 19.6f);
		// Moves the last-click time back past the 4000 ms window, so the second tap is not
		// ignored.
		activity.tiempoUltimoClick -= 4001;
		tap();
		assertFalse(app.hasReceiverForIntent(new Intent(MyService.BROADCAST_ACTION)));
		assertEquals(MyService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(1, app.getUnboundServiceConnections().size());
		assertTrue(sensors().getListeners().isEmpty());
		assertEquals("1.00", text(R.id.txtVelocidad));
		assertEquals("G", text(R.id.txtVelocidad2));
		assertToggle(false);
	}

	/**
	 * A second tap right after the first changes nothing: no service is stopped and the toggle
	 * stays in the running state. Once the last click is 4001 ms old, a tap stops the service.
	 */
	@Test
	public void tapWithin4000MsOfTheLastIsIgnored() {
		tap();
		tap();
		assertNull(app.getNextStoppedService());
		assertToggle(true);
		activity.tiempoUltimoClick -= 4001;
		tap();
		assertNotNull(app.getNextStoppedService());
	}

	/**
	 * onKeyDown returns true and shows the prompt. The negative button only dismisses it. The
	 * positive button runs salir, which stops and unbinds the service and finishes the activity
	 * before it reaches System.exit.
	 */
	@Test
	public void backAsksBeforeClosingAndYesStopsMyService() {
		tap();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close Application?", shadowOf(prompt).getMessage().toString());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prompt.isShowing());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// salir ends with System.exit(0): a security manager refuses it so that the test run goes on.
		System.setSecurityManager(new SecurityManager() {
			// An empty check lets every other permission through, including the
			// setSecurityManager(null) call in the finally block below.
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The refused exit comes out of the looper's idle as the SecurityException thrown in
			// checkExit.
			assertThrows(SecurityException.class, () -> shadowOf(getMainLooper()).idle());
		} finally {
			System.setSecurityManager(null);
		}
		// These hold only if salir stopped the service, unbound it and called finish before its
		// exit call threw.
		assertTrue(activity.isFinishing());
		assertNotNull(app.getNextStoppedService());
		assertEquals(1, app.getUnboundServiceConnections().size());
	}

	/**
	 * Cancel leaves the "volumen" preferences without a "valor" key. Accept stores the chosen
	 * item, and index 4 is "50". The spinner reads 70 again on reopening after a cancelled choice,
	 * and reads 50 after an accepted one.
	 */
	@Test
	public void configDialogSavesChosenVolumeOnlyOnAccept() {
		activity.findViewById(R.id.btnConfig).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Config Movement Alarm", shadowOf(dialog).getTitle().toString());
		Spinner volumen = dialog.findViewById(R.id.spVendedores);
		assertEquals("70", volumen.getSelectedItem());
		volumen.setSelection(4);
		dialog.findViewById(R.id.btnCancelara).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.getSharedPreferences("volumen", Context.MODE_PRIVATE).contains("valor"));

		activity.findViewById(R.id.btnConfig).performClick();
		assertEquals("70", volumen.getSelectedItem());
		volumen.setSelection(4);
		dialog.findViewById(R.id.btnAceptar).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("50", activity.getSharedPreferences("volumen", Context.MODE_PRIVATE).getString("valor", null));
		activity.findViewById(R.id.btnConfig).performClick();
		assertEquals("50", volumen.getSelectedItem());
	}

	/**
	 * With GPS off, CheckGPS shows a prompt. Its negative button only dismisses it, and its
	 * positive button opens the location source settings without starting a service. With GPS on
	 * and the toggle checked, CheckGPS starts the service and the toggle shows the running state.
	 */
	@Test
	public void checkGpsStartsTheMeterOnlyWithGpsOn() {
		LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity.CheckGPS();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("To measure the speed necessary turn on the GPS."));
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prompt.isShowing());
		activity.CheckGPS();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(app.peekNextStartedService());

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// As a tap on the toggle leaves it before the meter starts.
		((ToggleButton) activity.findViewById(R.id.togglebutton)).setChecked(true);
		activity.CheckGPS();
		assertNotNull(app.peekNextStartedService());
		assertToggle(true);
	}

	/**
	 * An event whose first value is 0 does not vibrate, even with 9.8 on another axis. A first
	 * value of 0.5 starts a 2000 ms vibration.
	 */
	@Test
	public void sensorEventVibratesOnlyWhenItsFirstValueIsNotZero() {
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		activity.onSensorChanged(event(0, 9.8f, 0));
		assertFalse(vibrator.isVibrating());
		activity.onSensorChanged(event(0.5f, 0, 0));
		assertTrue(vibrator.isVibrating());
		assertEquals(2000, vibrator.getMilliseconds());
	}
}
