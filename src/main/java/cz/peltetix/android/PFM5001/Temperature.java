package cz.peltetix.android.PFM5001;

import android.content.Context;

/**
 * Temperature kept in °C and converted to the selected unit (0 °C, 1 °F, 2 K) only for display and
 * input.
 */
public class Temperature {
	public double value = 20;
	public int unitIndex = 0;
	/**
	 * True while the value comes from the sensor, false when it was set by hand.
	 */
	public boolean isMeasured = false;
	Context context;

	Temperature(Context context) {
		this.context = context;
	}

	String unitStr() {
		switch (unitIndex) {
			case 1: return "°F";
			case 2: return "K";
			default: return "°C";
		}
	}

	double toUnit(double celsius) {
		switch (unitIndex) {
			case 1: return celsius * 1.8 + 32;
			case 2: return celsius + 273.15;
			default: return celsius;
		}
	}

	double fromUnit(double v) {
		switch (unitIndex) {
			case 1: return (v - 32) / 1.8;
			case 2: return v - 273.15;
			default: return v;
		}
	}

	String valueStr() {
		return String.format("%3.1f", toUnit(value));
	}

	String captionStr(String caption) {
		return caption + " [" + unitStr() + "]";
	}

	String captionStr() {
		return captionStr(context.getString(R.string.temperature));
	}

	/**
	 * Tells a temperature read from the sensor from one set by hand.
	 */
	String captionStrMeasure() {
		return captionStr(context.getString(R.string.temperature) + " ("
				+ context.getString(isMeasured ? R.string.measured : R.string.set) + ")");
	}
}
