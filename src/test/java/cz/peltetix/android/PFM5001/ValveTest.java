/*
 * Checks Valve's Kv lookup, presetting range, flow and pressure-loss maths, and Temperature's unit
 * conversion, against valve files named by manufacturer and file name. Flows follow q =
 * Kv·√(10·Δp), scaled by the medium's factor for glycol. A pressure-independent valve instead
 * holds its set flow within its differential-pressure range.
 */
package cz.peltetix.android.PFM5001;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ValveTest {
	Context context = RuntimeEnvironment.getApplication();
	Medium water = new Medium(context);
	Temperature temperature = new Temperature(context);
	Concentration concentration = new Concentration(context);

	/**
	 * Valve needs manufacturerStr, valveFileStr and n set before loadValve, and the test fails at
	 * once if loading returns false.
	 */
	Valve valve(String manufacturer, String file, double n) {
		Valve valve = new Valve(context);
		valve.manufacturerStr = manufacturer;
		valve.valveFileStr = file;
		valve.n = n;
		assertTrue(valve.loadValve());
		return valve;
	}

	@Test
	public void kvFollowsTheTableAndPresettingStaysInRange() {
		Valve valve = valve("Danfoss", "MSV-F  DN 15.xml", 5.5);
		assertEquals(1.625, valve.kv, 1e-9);
		valve.n = 0;
		// calculateKv still gives a value for n outside 1..10 (0.25 at 0, 3.10 at 12). Only checkN
		// pulls n back, 12 to 10 and -1 to 1.
		valve.calculateKv();
		assertEquals(0.25, valve.kv, 1e-9);
		valve.n = 12;
		valve.calculateKv();
		assertEquals(3.10, valve.kv, 1e-9);
		valve.checkN();
		assertEquals(10, valve.n, 0);
		valve.n = -1;
		valve.checkN();
		assertEquals(1, valve.n, 0);
		assertTrue(valve.hasPresetting() && valve.hasCalculationPresetting());
		assertFalse(valve("Danfoss", "MSV-S DN 15.xml", 0).hasPresetting());
	}

	@Test
	public void theConnectionTypePicksItsTable() {
		Valve valve = new Valve(context);
		valve.manufacturerStr = "Danfoss";
		valve.valveFileStr = "MSV-BD DN 20.xml";
		valve.n = 4;
		valve.loadValve();
		// At presetting 4, connection type 13 gives Kv 2.60, while an unlisted type such as 99
		// gives 2.40.
		valve.connectionType = 13;
		valve.calculateKv();
		assertEquals(2.60, valve.kv, 1e-9);
		assertEquals("MSV-BD", valve.group);
		valve.connectionType = 99;
		valve.calculateKv();
		assertEquals(2.40, valve.kv, 1e-9);
	}

	@Test
	public void flowAndPressureLossAgreeWithDirectKvAndMedium() {
		Valve valve = valve("Oventrop", "Hydrocontrol R DN 15.xml", 5);
		// Kv 2.4 at 25000 gives 2.4·√250000 = 2.4·500 = 1200, and calculatePressureLoss turns 1200
		// back into 25000.
		assertEquals(2.4 * Math.sqrt(10 * 25000), valve.calculateFlow(25000, water, temperature, concentration), 1e-9);
		assertEquals(25000, valve.calculatePressureLoss(2.4 * Math.sqrt(10 * 25000), water, temperature, concentration), 1e-6);
		valve.isDirectKv = true;
		valve.directKv = 4;
		// With isDirectKv set, calculateKv takes directKv 4, so the flow becomes 4·500 = 2000 and
		// the presetting text shows the Kv.
		valve.calculateKv();
		assertEquals(4 * Math.sqrt(10 * 25000), valve.calculateFlow(25000, water, temperature, concentration), 1e-9);
		assertEquals("Kv 4.00", valve.presettingStr(false));

		Medium glycol = new Medium(context);
		glycol.unitIndex = Medium.MEDIUM_PRPYLENGLYKOL;
		double q = valve.calculateFlow(25000, glycol, temperature, concentration);
		// For propylene glycol, the flow is the water flow times glycol.koef, and the pressure
		// loss must invert it exactly.
		assertEquals(4 * Math.sqrt(10 * 25000) * glycol.koef(temperature, concentration), q, 1e-9);
		assertEquals(25000, valve.calculatePressureLoss(q, glycol, temperature, concentration), 1e-6);
	}

	@Test
	public void aPressureIndependentValveHoldsItsSetFlowInItsRange() {
		Valve valve = valve("Danfoss", "AB-QM DN 15.xml", 50);
		Medium glycol = new Medium(context);
		glycol.unitIndex = Medium.MEDIUM_ETHYLENGLYKOL;
		assertEquals(225, valve.qSet, 1e-9);
		assertEquals(225, valve.calculateFlow(100000, water, temperature, concentration), 1e-9);
		assertEquals(225 * glycol.koefABQM(temperature, concentration), valve.calculateFlow(100000, glycol, temperature, concentration), 1e-9);
		// Below the 16000 lower bound, the set flow falls with the square root: 225·√(4000/16000)
		// = 225·0.5 = 112.5. Inside the range, 100000 keeps 225 with no message.
		assertEquals(225 * Math.sqrt(4000.0 / 16000), valve.calculateFlow(4000, water, temperature, concentration), 1e-9);
		assertFalse(valve.flowHasMessage(100000));
		assertEquals(R.string.dp_below_range, valve.flowMessage(4000));
		assertTrue(valve.flowHasMessage(500000));
		assertEquals(R.string.dp_above_range, valve.flowMessage(500000));
		// For this valve, pressure loss has no defined value, and a negative result stands for
		// that.
		assertTrue(valve.calculatePressureLoss(225, water, temperature, concentration) < 0);
		assertFalse(valve.hasCalculationPresetting());
		// These text fields are set by hand here, so the check covers only how presettingStr(true)
		// lays them out.
		valve.nominalFlowStr = "450";
		valve.qSetStr = "225";
		valve.dpStr = "16.0";
		valve.dpmStr = "400.0";
		assertEquals("50.0 (Qnom 450, Qset 225, dp 16.0 - 400.0)", valve.presettingStr(true));
	}

	@Test
	public void temperatureShowsInEachUnit() {
		temperature.value = 20;
		assertEquals("20.0", temperature.valueStr());
		temperature.unitIndex = 1;
		// Unit 1 turns 20 into 20·9/5 + 32 = 68, and fromUnit(68) gives (68 − 32)·5/9 = 20 back.
		// Unit 2 shows 20 + 273.15 rounded to 293.2.
		assertEquals("68.0", temperature.valueStr());
		assertEquals(20, temperature.fromUnit(68), 1e-9);
		temperature.unitIndex = 2;
		assertEquals("293.2", temperature.valueStr());
		assertEquals("Temperature [K]", temperature.captionStr());
	}
}
