/*
 * Holds a glycol concentration in percent, 25 by default, and formats it as a whole percent, e.g.
 * 37.6 as "38".
 */
package cz.peltetix.android.PFM5001;

import android.content.Context;

/**
 * Glycol concentration in percent.
 */
public class Concentration {
	public double value = 25;
	Context context;

	Concentration(Context context) {
		this.context = context;
	}

	String valueStr() {
		return String.format("%1.0f", value);
	}
}
