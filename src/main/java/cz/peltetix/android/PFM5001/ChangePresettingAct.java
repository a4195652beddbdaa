/*
 * Edits a valve presetting through the ValueEntryAct hooks: setup reads the allowed range and
 * current value from the intent and shows the range, and accept stores the parsed number.
 */
package cz.peltetix.android.PFM5001;

import android.content.Intent;

/**
 * Takes a presetting within min_presetting..max_presetting of the valve named by manufacturer and
 * valve; returns presetting.
 */
public class ChangePresettingAct extends ValueEntryAct {
	double min, max;

	@Override
	void setup(Intent intent) {
		// Both bounds default to 0 when the extras are absent, so only 0 would then pass the
		// inclusive check in accept.
		min = intent.getDoubleExtra("min_presetting", 0);
		max = intent.getDoubleExtra("max_presetting", 0);
		textCaption.setText(intent.getStringExtra("manufacturer") + " " + intent.getStringExtra("valve"));
		textCaption2.setText(String.format("%s (%3.1f - %3.1f)", getString(R.string.presetting), min, max));
		// Without a presetting extra the field starts at the minimum.
		editValue.setText(String.format("%3.1f", intent.getDoubleExtra("presetting", min)));
	}

	@Override
	boolean accept(String text, Intent result) {
		double value = number(text);
		result.putExtra("presetting", value);
		return value >= min && value <= max;
	}
}
