/*
 * Edits one pressure through the ValueEntryAct hooks: setup shows the incoming Pa value in the
 * chosen unit, and accept converts the typed text back to Pa and reports whether it lies within
 * the Pressure limits.
 */
package cz.peltetix.android.PFM5001;

import android.content.Intent;

/**
 * Takes pressure (Pa) in the unit pressure_index names; returns pressure in Pa.
 */
public class ChangeInputPressureAct extends ValueEntryAct {
	Pressure pressure;

	@Override
	void setup(Intent intent) {
		pressure = new Pressure(this);
		pressure.unitIndex = intent.getIntExtra("pressure_index", pressure.unitIndex);
		pressure.value = intent.getDoubleExtra("pressure", 0);
		textCaption.setText(pressure.captionStr(getString(R.string.input_pressure)));
		editValue.setText(pressure.valueStr());
	}

	@Override
	boolean accept(String text, Intent result) {
		// Commas become dots so that a decimal comma such as 1,5 is read as 1.5 before fromStr
		// converts it from the shown unit.
		double value = pressure.fromStr(text.trim().replace(',', '.'));
		result.putExtra("pressure", value);
		return value >= Pressure.MINPRESS && value <= Pressure.MAXPRESS;
	}
}
