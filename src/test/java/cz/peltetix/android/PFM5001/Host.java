package cz.peltetix.android.PFM5001;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sensor.SensorStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Android and the user do around the app in the tests: media, starting screens the app asks
 * for, handing their results back, and letting time pass while the sensor stand-in answers.
 */
class Host {
	static void media() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** Runs the app's looper, moving its clock on, until the condition holds. */
	static void until(BooleanSupplier condition) {
		for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Starts the screen the activity asked for last, as Android would. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
		ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	static Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** Hands a finished screen's result back to the screen that started it. */
	static void back(Activity to, Activity finished) {
		ShadowActivity shadow = shadowOf(finished);
		assertTrue(finished.isFinishing());
		controllers.remove(finished).pause().stop().destroy();
		shadowOf(to).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the stand-in in the device list the screen opened, and waits for the connection. */
	static void connect(Activity screen) {
		until(() -> shadowOf(screen).peekNextStartedActivity() != null && SensorStandIn.waitsForApp());
		DeviceListActivity list = started(screen, DeviceListActivity.class);
		ListView devices = (ListView) list.findViewById(R.id.list);
		until(() -> devices.getCount() > 0);
		shadowOf(devices).performItemClick(0);
		back(screen, list);
	}

	/** Picks one manufacturer, group or connection type in the valve list the screen opened. */
	static void selectValve(Activity screen, int spinner, Object item) {
		SelectValveAct select = started(screen, SelectValveAct.class);
		((Spinner) select.findViewById(spinner)).setSelection(spinner == R.id.spinnerManufacturer ? select.manufacturers.indexOf(item)
				: spinner == R.id.spinnerGroup ? select.groups.indexOf(item) : select.connectionTypes.indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
		click(select, R.id.buttonOk);
		back(screen, select);
	}

	/** The user allows storage when Projects or Records ask. */
	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Presses a button of the dialog shown last. */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each test has its own files folder, while FileProvider keeps the first one it saw for the
	 * whole process: forget it.
	 */
	static void freshFileProvider() throws ReflectiveOperationException {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
