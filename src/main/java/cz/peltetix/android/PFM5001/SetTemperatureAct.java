package cz.peltetix.android.PFM5001;

import android.content.Intent;

/**
 * Shows and takes the temperature in the unit temperature_Index names; returns temperature in °C.
 */
public class SetTemperatureAct extends ValueEntryAct {
	Temperature temperature;

	@Override
	void setup(Intent intent) {
		temperature = new Temperature(this);
		temperature.unitIndex = intent.getIntExtra("temperature_Index", 0);
		temperature.value = intent.getDoubleExtra("temperature", temperature.value);
		textCaption.setText(temperature.captionStr());
		editValue.setText(temperature.valueStr());
	}

	@Override
	boolean accept(String text, Intent result) {
		result.putExtra("temperature", temperature.fromUnit(number(text)));
		return true;
	}
}
