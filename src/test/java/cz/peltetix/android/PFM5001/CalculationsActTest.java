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

	void request(String flow) {
		SetRequestedFlowAct set = Host.started(calculations, SetRequestedFlowAct.class);
		set.editValue.setText(flow);
		Host.click(set, R.id.buttonOk);
		Host.back(calculations, set);
	}

	void measure(double pressure) {
		sensor.pressure[0] = pressure;
		MeasureAct measure = Host.started(calculations, MeasureAct.class);
		Host.connect(measure);
		Host.until(() -> measure.findViewById(R.id.buttonOk).isEnabled());
		Host.click(measure, R.id.buttonOk);
		Host.back(calculations, measure);
	}

	@Test
	public void presettingGivesTheRequestedFlow() {
		Host.click(calculations, R.id.buttonCalculatePresetting);
		request("300");
		measure(10000);
		measure(40000);
		String result = Host.text(calculations, R.id.textResults);
		String prefix = calculations.getString(R.string.presetting) + ": ";
		assertTrue(result, result.startsWith(prefix));

		Valve valve = new Valve(calculations);
		valve.loadValve();
		double initialFlow = valve.kv * Math.sqrt(10 * 10000);
		double circuit = 10 * 40000 / (initialFlow * initialFlow) - 1 / (valve.kv * valve.kv);
		valve.n = Double.valueOf(result.substring(prefix.length()).replace(',', '.'));
		valve.calculateKv();
		double flow = Math.sqrt(10 * 40000 / (circuit + 1 / (valve.kv * valve.kv)));
		assertEquals(300, flow, 6);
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
		assertEquals(String.format("Pressure loss [Pa]: %1.0f", Math.pow(300 / valve.kv, 2) / 10), Host.text(calculations, R.id.textResults));
	}
}
