package cz.peltetix.android.PFM5001;

import android.content.Intent;

/**
 * Takes flow (l/h) and shows it in the unit flow_Index names; returns flow in l/h.
 */
public class SetRequestedFlowAct extends ValueEntryAct {
	Flow flow;

	@Override
	void setup(Intent intent) {
		flow = new Flow(this);
		flow.unitIndex = intent.getIntExtra("flow_Index", flow.unitIndex);
		flow.value = intent.getDoubleExtra("flow", 0);
		textCaption.setText(flow.captionStr(getString(R.string.requested_flow)));
		editValue.setText(flow.valueStr());
	}

	@Override
	boolean accept(String text, Intent result) {
		double value = flow.fromStr(text.trim().replace(',', '.'));
		result.putExtra("flow", value);
		return value >= Flow.MINFLOW && value <= Flow.MAXFLOW;
	}
}
