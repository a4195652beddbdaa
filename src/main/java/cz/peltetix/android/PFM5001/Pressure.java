/*
 * Holds a pressure in pascals and converts it to one of eleven display units chosen by unitIndex.
 * unitKoef gives the pascal-to-unit factor and unitDm the decimal places. valueStr multiplies by
 * the factor and formats the result, but returns OUTOFRANGE outside MINPRESS..MAXPRESS. Parsing
 * divides by the factor, so value stays in pascals.
 */
package cz.peltetix.android.PFM5001;

import android.content.Context;

public class Pressure{
	Context context;

	Pressure(Context context){
		this.context = context;
	}
	public static final String PRESSURE_UNIT = "pressure_unit";
	public static final String PRESSURE_UNIT_DEFAULT = "2";
	/**
	 * Lies below MINPRESS, so valueStr shows it as OUTOFRANGE.
	 */
	public static final double NOPRESS = -1e9;
	/**
	 * Displayable range is -200 kPa to 2.2 MPa.
	 */
	public static final double MINPRESS = -20e4;
	public static final double MAXPRESS = 22e5;

	public static final String OUTOFRANGE = "-----";
	public int unitIndex = 0; // Pascal
	public double value = 0.0;

	String unitStr(){
		switch(unitIndex){
			case 0:
				return "Pa";
			case 1:
				return "hPa";
			case 2:
				return "kPa";
			case 3:
				return "MPa";
			case 4:
				return "mbar";
			case 5:
				return "bar";
			case 6:
				return "psi";
			case 7:
				return "at";
			case 8:
				return "mWs";
			case 9:
				return "mmWs";
			case 10:
				return "mmHg";
		}
		return "---";
	}

	/**
	 * Written as float literals and widened to double. For kPa, 101325 Pa × 0.001 ≈ 101.3 at one
	 * decimal place. An unknown index gives factor 1 and unit text "---".
	 */
	double unitKoef(){
		switch(unitIndex){
			case 0:
				return 1.0f;
			case 1:
				return 0.01f;
			case 2:
				return 0.001f;
			case 3:
				return 0.000001f;
			case 4:
				return 0.01f;
			case 5:
				return 0.00001f;
			case 6:
				return 0.000145f;
			case 7:
				return 0.0000102f;
			case 8:
				return 0.000102f;
			case 9:
				return 0.102f;
			case 10:
				return 0.0075010f;
		}
		return 1.0f;
	}

	byte unitDm(){
		switch(unitIndex){
			case 0:
				return 0;
			case 1:
				return 0;
			case 2:
				return 1;
			case 3:
				return 4;
			case 4:
				return 0;
			case 5:
				return 3;
			case 6:
				return 2;
			case 7:
				return 3;
			case 8:
				return 2;
			case 9:
				return 0;
			case 10:
				return 0;
		}
		return 1;
	}

	/**
	 * Only 0–4 decimal places are formatted; any other count yields OUTOFRANGE.
	 */
	String doubleToStr(double r,
	                   byte decimalPlaces){
		switch(decimalPlaces){
			case 0:
				return String.format("%1.0f", r);
			case 1:
				return String.format("%3.1f", r);
			case 2:
				return String.format("%4.2f", r);
			case 3:
				return String.format("%5.3f", r);
			case 4:
				return String.format("%6.4f", r);
		}
		return OUTOFRANGE;
	}

	String valueStr(){
		if((value<MINPRESS)||(value>MAXPRESS)){
			return OUTOFRANGE;
		}
		return doubleToStr(value*unitKoef(), unitDm());
	}

	String valueStr(double _value){
		if((_value<MINPRESS)||(_value>MAXPRESS)){
			return OUTOFRANGE;
		}
		return doubleToStr(_value*unitKoef(), unitDm());
	}

	/**
	 * Stores as well as returns the pascal value: "1.5" in bar (0.00001) gives about 150000.
	 * Double.valueOf throws on text it cannot parse.
	 */
	double valueFromStr(String string){
		return value = Double.valueOf(string)/unitKoef();
	}

	/**
	 * Upper limit expressed in the current display unit.
	 */
	double valueMax(){
		return MAXPRESS*unitKoef();
	}

	public String captionStr(String caption){
		caption += " [";
		caption += unitStr();
		caption += "]";
		return caption;
	}

	public String captionStr(){
		String caption = context.getString(R.string.pressure);
		caption += " [";
		caption += unitStr();
		caption += "]";
		return caption;
	}

	double fromStr(String string){
		value = Double.valueOf(string)/unitKoef();
		return value;
	}
}
