/*
 * Drives the calculations screen, opened from the main screen, through the SensorStandIn and
 * checks its presetting and pressure-loss results. presettingFor requests a flow and takes two
 * pressure readings. It then reads the presetting the screen printed and works out, in a test-side
 * Valve, the flow that presetting would give in the same circuit. The pressure-loss tests compare
 * the printed loss with (flow/kv)²/10.
 */
package cz.peltetix.android.PFM5001;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalculationsActTest {
	SensorStandIn sensor;
	CalculationsAct calculations;

	@Before
	public void open() {
		Host.media();
		sensor = SensorStandIn.pair();
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.click(main, R.id.buttonCalculations);
		calculations = Host.started(main, CalculationsAct.class);
	}

	/**
	 * Enters the flow on the screen the calculation opened and hands the result back before the
	 * next step starts.
	 */
	void request(String flow) {
		SetRequestedFlowAct set = Host.started(calculations, SetRequestedFlowAct.class);
		set.editValue.setText(flow);
		Host.click(set, R.id.buttonOk);
		Host.back(calculations, set);
	}

	/**
	 * The pressure is set before the screen connects, so the reading that enables OK already
	 * carries it.
	 */
	void measure(double pressure) {
		sensor.pressure[0] = pressure;
		MeasureAct measure = Host.started(calculations, MeasureAct.class);
		Host.connect(measure);
		Host.until(() -> measure.findViewById(R.id.buttonOk).isEnabled());
		Host.click(measure, R.id.buttonOk);
		Host.back(calculations, measure);
	}

	/** Calculates the presetting for the flow and gives the flow the valve then lets through. */
	double presettingFor(String requested, Valve valve) {
		Host.click(calculations, R.id.buttonCalculatePresetting);
		request(requested);
		// The math below treats the first reading as the pressure across the valve and the second
		// as the pressure over the whole circuit, so the order of the two calls matters.
		measure(10000);
		measure(40000);
		String result = Host.text(calculations, R.id.textResults);
		String prefix = calculations.getString(R.string.presetting) + ": ";
		assertTrue(result, result.startsWith(prefix));

		// loadValve gives kv at n 5, the Valve default; with kv 1 the first flow is √100000 ≈
		// 316.2 l/h and circuit is 400000/100000 − 1 = 3.
		valve.loadValve();
		double initialFlow = valve.kv * Math.sqrt(10 * 10000);
		double circuit = 10 * 40000 / (initialFlow * initialFlow) - 1 / (valve.kv * valve.kv);
		// The comma is swapped for a point so a presetting printed with a decimal comma still
		// parses.
		valve.n = Double.valueOf(result.substring(prefix.length()).replace(',', '.'));
		valve.calculateKv();
		// Same total pressure with the new kv: kv 2 would give √(400000/(3 + 0.25)) ≈ 350.8 l/h.
		return Math.sqrt(10 * 40000 / (circuit + 1 / (valve.kv * valve.kv)));
	}

	@Test
	public void presettingGivesTheRequestedFlow() {
		assertEquals(300, presettingFor("300", new Valve(calculations)), 6);
	}

	@Test
	public void presettingNearTheBottomOfARangeStartingAboveZero() {
		calculations.cmSelectValve(null);
		Host.selectValve(calculations, R.id.spinnerManufacturer, "Oventrop");
		Valve valve = new Valve(calculations);
		valve.manufacturerStr = "Oventrop";
		valve.valveFileStr = "Hydrocontrol R DN 15.xml";
		// The tolerance of 4 l/h is about 2 % of the requested 197.
		assertEquals(197, presettingFor("197", valve), 4);
	}

	@Test
	public void aFlowTheValveCannotReachIsOutOfRange() {
		Host.click(calculations, R.id.buttonCalculatePresetting);
		request("2000");
		measure(10000);
		measure(40000);
		assertEquals(calculations.getString(R.string.presetting_is_out_of_range), Host.text(calculations, R.id.textResults));
	}

	@Test
	public void pressureLossFollowsTheValve() {
		Host.click(calculations, R.id.buttonCalculatePressureLoss);
		request("300");
		Valve valve = new Valve(calculations);
		valve.loadValve();
		// The expected text is rebuilt from the loaded Valve's kv and rounded to whole Pa by
		// %1.0f.
		assertEquals(String.format("Pressure loss [Pa]: %1.0f", Math.pow(300 / valve.kv, 2) / 10), Host.text(calculations, R.id.textResults));
	}

	@Test
	public void pressureLossFollowsTheConnectionTypeAndPresetting() {
		// cmSelectValve is called with a null view, and each call opens the valve list once: first
		// for the group, then for the connection type.
		calculations.cmSelectValve(null);
		Host.selectValve(calculations, R.id.spinnerGroup, "MSV-BD");
		calculations.cmSelectValve(null);
		Host.selectValve(calculations, R.id.spinnerConnectionType, 13);
		Host.click(calculations, R.id.buttonProjectChangePresetting);
		ChangePresettingAct presetting = Host.started(calculations, ChangePresettingAct.class);
		presetting.editValue.setText("3");
		Host.click(presetting, R.id.buttonOk);
		Host.back(calculations, presetting);
		Host.click(calculations, R.id.buttonCalculatePressureLoss);
		request("600");
		// 1.95 takes the place of kv in the same formula, so the test pins the kv that type 13 at
		// presetting 3 gives.
		assertEquals(String.format("Pressure loss [Pa]: %1.0f", Math.pow(600 / 1.95, 2) / 10), Host.text(calculations, R.id.textResults));
	}
}
