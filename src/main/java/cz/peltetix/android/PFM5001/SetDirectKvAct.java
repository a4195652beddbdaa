package cz.peltetix.android.PFM5001;

import android.content.Intent;

/**
 * Takes and returns kv, the valve's Kv entered directly.
 */
public class SetDirectKvAct extends ValueEntryAct {
	@Override
	void setup(Intent intent) {
		textCaption.setText(R.string.direct_kv);
		editValue.setText(String.format("%4.2f", intent.getDoubleExtra("kv", 1)));
	}

	@Override
	boolean accept(String text, Intent result) {
		double kv = number(text);
		result.putExtra("kv", kv);
		return kv > 0;
	}
}
