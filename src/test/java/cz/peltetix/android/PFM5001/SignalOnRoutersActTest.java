/*
 * Checks the signal screen over a route of two routers set in preferences. One test checks the
 * signal shown for each hop and the converter battery. The other checks that zeroing stores the
 * pressure the sensor read at that moment.
 */
package cz.peltetix.android.PFM5001;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignalOnRoutersActTest {
	SensorStandIn sensor;
	SignalOnRoutersAct signal;

	@Before
	public void open() {
		Host.media();
		// The router count and addresses are written before MainAct starts, so SignalOnRoutersAct
		// reads them when it opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("count_of_routers", "2")
				.putString("address_of_router_1", "0A1B2C3D4E5F")
				.putString("address_of_router_2", "112233445566").commit();
		sensor = SensorStandIn.pair();
		sensor.pressure[0] = 9000;
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.click(main, R.id.buttonSignalOnRouters);
		signal = Host.started(main, SignalOnRoutersAct.class);
		Host.connect(signal);
	}

	void shows(int text, int bar, int level) {
		// Waits until the label reads the level with a percent sign, then requires the progress
		// bar to show the same number.
		Host.until(() -> Host.text(signal, text).equals(level + "%"));
		assertEquals(level, ((ProgressBar) signal.findViewById(bar)).getProgress());
	}

	@Test
	public void eachHopShowsItsSignalAndTheBatteryShows() {
		sensor.signal[0] = 70;
		sensor.signal[1] = 60;
		sensor.signal[2] = 50;
		// signal[3] is left unset; the value that must reach the sensor row is signal[4].
		sensor.signal[4] = 40;
		Host.click(signal, R.id.buttonUseRouters);
		Host.until(() -> sensor.routersSet);
		shows(R.id.textViewMe, R.id.progressMe, 70);
		shows(R.id.textRouter1, R.id.progressRouter1, 60);
		shows(R.id.textRouter2, R.id.progressRouter2, 50);
		shows(R.id.textSensor, R.id.progressSensor, 40);
		shows(R.id.textViewConverterBattery, R.id.progressConverterBattery, 80);
		// With only two routers configured, the third router's label stays empty.
		assertEquals("", Host.text(signal, R.id.textRouter3));
	}

	@Test
	public void zeroSettingEndsWhenTheSensorAnswers() {
		Host.click(signal, R.id.buttonZero);
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.answer(AlertDialog.BUTTON_POSITIVE);
		// A new dialog replacing the confirmed one marks the end of zeroing. The stored zero must
		// then equal the 9000 the sensor was reading.
		Host.until(() -> ShadowDialog.getLatestDialog() != first);
		assertEquals(9000, sensor.zero[0], 0);
	}
}
