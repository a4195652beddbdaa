/*
 * Checks the proportional measuring screen. Each half shows its own sensor's flow and that flow as
 * a share of its own requested flow. Routers turned on for the second sensor while a write for the
 * first is under way still reach the SensorStandIn whole.
 */
package cz.peltetix.android.PFM5001;

import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasureProportionalActTest {
	@Test
	public void eachHalfShowsItsSensorsFlowAgainstItsRequest() {
		Host.media();
		SensorStandIn sensor = SensorStandIn.pair();
		sensor.pressure[0] = 12000;
		sensor.pressure[1] = 30000;
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.click(main, R.id.buttonMeasureProportional);
		MeasureProportionalAct screen = Host.started(main, MeasureProportionalAct.class);
		Host.connect(screen);
		request(screen, R.id.itemSetRequestedFlow, "600");
		request(screen, R.id.itemSetRequestedFlow2, "1000");

		Valve valve = new Valve(screen);
		valve.loadValve();
		// Flow is kv·√(10·p) for the default valve; the share is flow/request·100, so flow/6
		// against 600 l/h, and 300 l/h would show 50.0%.
		double flow1 = valve.kv * Math.sqrt(10 * 12000);
		double flow2 = valve.kv * Math.sqrt(10 * 30000);
		Host.until(() -> Host.text(screen, R.id.textFlowProc).equals(String.format("%1.1f%%", flow1 / 6))
				&& Host.text(screen, R.id.textFlowProc2).equals(String.format("%1.1f%%", flow2 / 10)));
		assertEquals(String.format("%1.0f", flow1), Host.text(screen, R.id.textFlow));
		assertEquals(String.format("%1.0f", flow2), Host.text(screen, R.id.textFlow2));
		// The progress bars take the percentage cut down to an int.
		assertEquals((int) (flow1 / 6), ((ProgressBar) screen.findViewById(R.id.progressBarFlow)).getProgress());
		assertEquals((int) (flow2 / 10), ((ProgressBar) screen.findViewById(R.id.progressBarFlow2)).getProgress());
	}

	@Test
	public void routersTurnedOnForTheSecondSensorDuringTheWriteAreWrittenWhole() {
		Host.media();
		SensorStandIn sensor = SensorStandIn.pair();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("count_of_routers", "1").putString("address_of_router_1", "0A1B2C3D4E5F").commit();
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.click(main, R.id.buttonMeasureProportional);
		MeasureProportionalAct screen = Host.started(main, MeasureProportionalAct.class);
		Host.connect(screen);
		Host.click(screen, R.id.buttonUseRouters);
		// Waits until writeMemSource is above zero, so the second button is pressed while the
		// first write runs.
		Host.until(() -> screen.writeMemSource > 0);
		Host.click(screen, R.id.buttonUseRouters2);
		Host.until(() -> sensor.routersSet);
		assertEquals("0A1B2C3D4E5F", sensor.router(1));
	}

	/**
	 * Picks the menu item, enters the flow and hands the result back to the screen.
	 */
	static void request(MeasureProportionalAct screen, int item, String flow) {
		shadowOf(screen).clickMenuItem(item);
		SetRequestedFlowAct set = Host.started(screen, SetRequestedFlowAct.class);
		set.editValue.setText(flow);
		Host.click(set, R.id.buttonOk);
		Host.back(screen, set);
	}
}
