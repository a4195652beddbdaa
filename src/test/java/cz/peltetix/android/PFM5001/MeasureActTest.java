/*
 * Runs the measuring screen against the SensorStandIn paired in pair and checks readings, flow,
 * valve and medium choices, zero setting, routers and the Info message. Expected flows come from a
 * test-side Valve, Medium, Temperature and Concentration, each changed in step with the menu entry
 * it mirrors. The screen's figure and the test's recomputation must then agree to the whole l/h.
 */
package cz.peltetix.android.PFM5001;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasureActTest {
	SensorStandIn sensor;
	MeasureAct measure;

	@Before
	public void pair() {
		Host.media();
		sensor = SensorStandIn.pair();
		// The screen shows pressure divided by 1000 with one decimal, so 12000 appears as "12.0";
		// the second sensor's 5000 shows after Change sensor.
		sensor.pressure[0] = 12000;
		sensor.temperature[0] = 55.0;
		sensor.pressure[1] = 5000;
	}

	void open() {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.click(main, R.id.buttonMeasure);
		measure = Host.started(main, MeasureAct.class);
		Host.connect(measure);
	}

	void shows(int id, String text) {
		// Readings arrive over time, so this waits for the text; fields asserted right after it
		// are expected to be filled by then.
		Host.until(() -> Host.text(measure, id).equals(text));
	}

	/** Flow the default valve (MSV-F DN 15 at presetting 5, water) gives at a pressure. */
	String flow(double pressure) {
		Valve valve = new Valve(measure);
		valve.loadValve();
		// The fresh Temperature holds its default of 20 °C, the value the screen keeps when the
		// sensor gives no temperature.
		return String.format("%1.0f", valve.calculateFlow(pressure, new Medium(measure), new Temperature(measure), new Concentration(measure)));
	}

	@Test
	public void showsEachSensorsReadingAndItsFlow() {
		open();
		shows(R.id.textPressure, "12.0");
		assertEquals("55.0", Host.text(measure, R.id.textTemperature));
		assertEquals(flow(12000), Host.text(measure, R.id.textFlow));
		sensor.pressure[0] = 30000;
		shows(R.id.textPressure, "30.0");
		assertEquals(flow(30000), Host.text(measure, R.id.textFlow));

		Host.click(measure, R.id.buttonChangeSensor);
		shows(R.id.textPressure, "5.0");
		assertEquals(flow(5000), Host.text(measure, R.id.textFlow));
		// After Change sensor the status names the second sensor, whose 5000 Pa now drives the
		// flow.
		assertTrue(Host.text(measure, R.id.textStatus).contains(SensorStandIn.NAME + " 2"));
	}

	@Test
	public void connectingAgainWhileConnectedGoesOnMeasuring() {
		open();
		shows(R.id.textPressure, "12.0");
		Host.click(measure, R.id.buttonConnect);
		Host.connect(measure);
		sensor.pressure[0] = 16000;
		shows(R.id.textPressure, "16.0");
	}

	@Test
	public void connectingAgainWhileTheFirstAttemptHangsConnects() {
		// The first connect attempt is held, so the second press of Connect has to get through on
		// its own.
		sensor.holdNextConnect();
		open();
		Host.click(measure, R.id.buttonConnect);
		Host.connect(measure);
		shows(R.id.textPressure, "12.0");
	}

	@Test
	public void aSensorWithoutTemperatureKeepsTheSetOne() {
		sensor.temperature[0] = null;
		open();
		shows(R.id.textPressure, "12.0");
		assertEquals("20.0", Host.text(measure, R.id.textTemperature));
		// With isMeasured false, captionStrMeasure adds "(set)" before the unit.
		assertEquals(measure.getString(R.string.temperature) + " (set) [°C]", Host.text(measure, R.id.textTemperatureCaption));
	}

	<T extends android.app.Activity> T menu(int item, Class<T> screen) {
		shadowOf(measure).clickMenuItem(item);
		return Host.started(measure, screen);
	}

	/**
	 * The result isn't handed back here, so a test can check that a refused entry left the screen
	 * open.
	 */
	void enter(ValueEntryAct screen, String value) {
		screen.editValue.setText(value);
		Host.click(screen, R.id.buttonOk);
	}

	@Test
	public void valvePresettingMediumKvAndTemperatureChangeTheFlow() {
		sensor.temperature[0] = null;
		open();
		shows(R.id.textPressure, "12.0");
		Valve model = new Valve(measure);
		Medium medium = new Medium(measure);
		Temperature temperature = new Temperature(measure);
		Concentration concentration = new Concentration(measure);

		SelectValveAct select = menu(R.id.itemSelectValve, SelectValveAct.class);
		((Spinner) select.findViewById(R.id.spinnerManufacturer)).setSelection(select.manufacturers.indexOf("Oventrop"));
		shadowOf(Looper.getMainLooper()).idle();
		Host.click(select, R.id.buttonOk);
		Host.back(measure, select);
		assertEquals("Oventrop Hydrocontrol R DN 15", Host.text(measure, R.id.textValve));
		model.manufacturerStr = "Oventrop";
		model.valveFileStr = "Hydrocontrol R DN 15.xml";
		model.n = 5;
		model.loadValve();
		shows(R.id.textFlow, String.format("%1.0f", model.calculateFlow(12000, medium, temperature, concentration)));

		ChangePresettingAct presetting = menu(R.id.itemChangePresetting, ChangePresettingAct.class);
		enter(presetting, "12");
		// 12 is refused: cmOk shows a message and does not finish, so the same screen takes the
		// next entry.
		assertTrue(!presetting.isFinishing());
		enter(presetting, "3");
		Host.back(measure, presetting);
		model.n = 3;
		// Changing n alone leaves kv as it was; calculateKv brings it to presetting 3.
		model.calculateKv();
		shows(R.id.textFlow, String.format("%1.0f", model.calculateFlow(12000, medium, temperature, concentration)));

		SelectMediumAct glycol = menu(R.id.itemSelectMedium, SelectMediumAct.class);
		glycol.spinnerMedium.setSelection(Medium.MEDIUM_ETHYLENGLYKOL);
		glycol.editConcentration.setText("30");
		Host.click(glycol, R.id.buttonOk);
		Host.back(measure, glycol);
		// The model copies the choice made on the screen: ethylene glycol at 30 %.
		medium.unitIndex = Medium.MEDIUM_ETHYLENGLYKOL;
		concentration.value = 30;
		shows(R.id.textFlow, String.format("%1.0f", model.calculateFlow(12000, medium, temperature, concentration)));

		SetTemperatureAct set = menu(R.id.itemSetTemperature, SetTemperatureAct.class);
		enter(set, "60");
		Host.back(measure, set);
		temperature.value = 60;
		shows(R.id.textFlow, String.format("%1.0f", model.calculateFlow(12000, medium, temperature, concentration)));

		SetDirectKvAct kv = menu(R.id.itemSetDirectKv, SetDirectKvAct.class);
		enter(kv, "2.5");
		Host.back(measure, kv);
		model.isDirectKv = true;
		model.directKv = 2.5;
		// With isDirectKv, calculateKv sets kv to 2.5 whatever n is, and presettingStr prints it
		// with %4.2f as "Kv 2.50".
		model.calculateKv();
		shows(R.id.textFlow, String.format("%1.0f", model.calculateFlow(12000, medium, temperature, concentration)));
		assertEquals("Kv 2.50", Host.text(measure, R.id.textPresetting));
	}

	@Test
	public void proportionalMeasurementLeavesTheSetTemperature() {
		sensor.temperature[0] = null;
		open();
		shows(R.id.textPressure, "12.0");
		SetTemperatureAct set = menu(R.id.itemSetTemperature, SetTemperatureAct.class);
		enter(set, "60");
		Host.back(measure, set);
		Host.click(measure, R.id.buttonProportional);
		MeasureProportionalAct proportional = Host.started(measure, MeasureProportionalAct.class);
		ArrayList<View> buttons = new ArrayList<>();
		// The proportional screen's temperature button is found by its caption text; views that
		// are not Buttons are dropped before the first one is clicked.
		proportional.getWindow().getDecorView().findViewsWithText(buttons, proportional.getString(R.string.temperature), View.FIND_VIEWS_WITH_TEXT);
		buttons.removeIf(view -> !(view instanceof Button));
		assertTrue(buttons.get(0).performClick());
		SetTemperatureAct own = Host.started(proportional, SetTemperatureAct.class);
		enter(own, "40");
		Host.back(proportional, own);
		Host.click(proportional, R.id.buttonOk);
		Host.back(measure, proportional);
		// The 40 °C entered on the proportional screen leaves the measuring screen's 60 °C as it
		// was.
		assertEquals("60.0", Host.text(measure, R.id.textTemperature));
	}

	@Test
	public void zeroSettingTakesThePresentReadingAsZero() {
		open();
		shows(R.id.textPressure, "12.0");
		shadowOf(measure).clickMenuItem(R.id.itemSensorZeroSetting);
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.answer(AlertDialog.BUTTON_POSITIVE);
		// Waits until a dialog other than the first is shown before reading sensor.zero.
		Host.until(() -> ShadowDialog.getLatestDialog() != first);
		assertEquals(12000, sensor.zero[0], 0);
		Host.answer(AlertDialog.BUTTON_POSITIVE);
		shows(R.id.textPressure, "0.0");
		sensor.pressure[0] = 13500;
		// 13500 − 12000 = 1500 Pa, shown as "1.5".
		shows(R.id.textPressure, "1.5");
	}

	@Test
	public void routersFromSettingsAreWrittenAndMeasuringGoesOn() {
		// Two router addresses of twelve hex digits each, in place before the screen opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("count_of_routers", "2")
				.putString("address_of_router_1", "0A1B2C3D4E5F")
				.putString("address_of_router_2", "112233445566").commit();
		open();
		shows(R.id.textPressure, "12.0");
		Host.click(measure, R.id.buttonUseRouters);
		Host.until(() -> sensor.routersSet);
		assertEquals("0A1B2C3D4E5F", sensor.router(1));
		assertEquals("112233445566", sensor.router(2));
		sensor.pressure[0] = 20000;
		shows(R.id.textPressure, "20.0");
	}

	@Test
	public void aRouterAddressThatIsNotHexLeavesRoutersOff() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("count_of_routers", "1")
				.putString("address_of_router_1", "0A1B2C3D4E5G").commit();
		open();
		shows(R.id.textPressure, "12.0");
		// G is not a hex digit, so the Use routers button is not shown at all.
		assertFalse(measure.findViewById(R.id.buttonUseRouters).isShown());
	}

	@Test
	public void infoTellsWhenThePressureIsBelowTheValvesRange() {
		// AB-QM at presetting 50 is set through the preferences; the test expects 4000 Pa to lie
		// below its dp, where flowMessage gives dp_below_range.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("valve", "AB-QM DN 15.xml").putFloat("presetting", 50).commit();
		sensor.pressure[0] = 4000;
		open();
		Host.until(() -> measure.findViewById(R.id.buttonInfo).isShown());
		Host.click(measure, R.id.buttonInfo);
		assertEquals(measure.getString(R.string.dp_below_range),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void infoOfTheSecondSensorTellsOfItsOwnValve() {
		// The second sensor's valve and presetting are read from the keys ending in 2, not from
		// the first sensor's keys.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("valve2", "AB-QM DN 15.xml").putFloat("presetting2", 50).commit();
		sensor.pressure[1] = 4000;
		open();
		Host.click(measure, R.id.buttonChangeSensor);
		Host.until(() -> measure.findViewById(R.id.buttonInfo).isShown());
		Host.click(measure, R.id.buttonInfo);
		assertEquals(measure.getString(R.string.dp_below_range),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
