/*
 * Holds a flow rate kept internally in l/h and converts it to and from one of twelve display units
 * chosen by unitIndex. unitKoef() gives the multiplier from l/h, unitDm() the number of decimals
 * and unitStr() the label, and valueStr() combines them through doubleToStr(). fromStr() turns
 * user input in the current unit back into l/h, and the lambda methods express value as a
 * percentage of requestedValue. The string constants are keys and defaults for stored settings;
 * the default unit "5" is the l/h index.
 */
package cz.peltetix.android.PFM5001;

import android.content.Context;

// pomocna trida pro prevod prutoku a jejich jednotek
public class Flow {
    public static final double MINFLOW = 0;
    public static final double MAXFLOW = 10000000;
    /**
     * Lies below MINFLOW, so valueStr() shows it as OUTOFRANGE.
     */
    public static final double NOFLOW = -1000;
    public static final String OUTOFRANGE = "-----";

    public static final String REQUESTED_FLOW = "requested_flow";
    public static final String REQUESTED_FLOW_2 = "requested_flow_2";

    public static final String FLOW_UNIT = "flow_unit";

    public static final String REQUESTED_FLOW_DEFAULT = "0";
    public static final String FLOW_UNIT_DEFAULT = "5";


    public int unitIndex; // index jednotky prutoku
    public double value; // prutok v l/h
    public double requestedValue; // pozadovany prutok v l/h

    Context context;

    // konstruktor
    Flow(Context context)
    {
        // Implicitni hodnoty
        unitIndex=5; // l/h
        value=0;
        requestedValue=0;
        this.context = context;
    }


    /**
     * Decimal places for doubleToStr; e.g. l/s gives 3, formatted with "%5.3f".
     */
    byte unitDm() {
        byte dm;

        switch (unitIndex) {
            // m3
            case 0:  dm=1; break; // m3/s
            case 1:  dm=1; break; // m3/min
            case 2:  dm=1; break; // m3/h
            // l
            case 3:  dm=3; break; // l/s
            case 4:  dm=0; break; // l/min
            case 5:  dm=0; break; // l/h
            // us gal
            case 6:  dm=3; break; // gal/s
            case 7:  dm=2; break; // gal/m
            case 8:  dm=1; break; // gal/h
            // uk gal
            case 9:  dm=3; break; // gal/s
            case 10: dm=2; break; // gal/m
            case 11: dm=1; break; // gal/h
            default: dm=1; break; // default
        }
        return dm;
    }


    String unitStr() {
        String unitStr;

        switch (unitIndex)	{
                // m3
                case 0:  unitStr="m3/s";break;
                case 1:  unitStr="m3/min";break;
                case 2:  unitStr="m3/h";break;
                // l
                case 3:  unitStr="l/s";break;
                case 4:  unitStr="l/min";break;
                case 5:  unitStr="l/h";break;
                // us gal
                case 6:  unitStr="usgal/s";break;
                case 7:  unitStr="usgal/m";break;
                case 8:  unitStr="usgal/h";break;
                // uk gal
                case 9:  unitStr="ukgal/s";break;
                case 10: unitStr="ukgal/m";break;
                case 11: unitStr="ukgal/h";break;
                default: unitStr="---";break;
                }
        return unitStr;
    }

    /**
     * Multiply a value in l/h by this; e.g. 3600 l/h times 0.000277… gives 1.0 l/s, and times
     * 0.001 gives 3.6 m3/h.
     */
    double unitKoef() // koeficient prevodu z l/h na jednotku
    {
        double koef;

        switch(unitIndex)	{
            // m3
            case 0: koef= 2.7777778655035945e-07; break; // m3/s
            case 1: koef= 1.6666666851961054e-05; break; // m3/min
            case 2: koef= 0.0010000000474974513; break; // m3/h
            // l
            case 3: koef= 0.00027777778450399637; break; // l/s
            case 4: koef= 0.01666666753590107; break; // l/min
            case 5: koef= 1.0; break; // l/h
            // us gal
            case 6: koef= 7.338112482102588e-05; break; // usgal/s
            case 7: koef= 0.004402867518365383; break; // usgal/m
            case 8: koef= 0.2641720473766327; break; // usgal/h
            // uk gal
            case 9: koef= 6.110256799729541e-05; break; // ukgal/s
            case 10: koef= 0.003666154108941555; break; // ukgal/m
            case 11: koef= 0.219969242811203; break; // ukgal/h
            default: koef= 1.0; break; // default l/h
        }
        return koef;
    }

    /**
     * String.format uses the default locale, so the decimal separator follows the device; any dm
     * outside 0..4 returns OUTOFRANGE. For example, 3.6 with dm 1 gives "3.6".
     */
    String doubleToStr(double value, byte dm) { // prevede double na text
        String str="";
        switch(dm)
        {
            case 0: str = String.format("%1.0f", value); break;
            case 1: str = String.format("%3.1f", value); break;
            case 2: str = String.format("%4.2f", value); break;
            case 3: str = String.format("%5.3f", value); break;
            case 4: str = String.format("%6.4f", value); break;
            default: str=OUTOFRANGE; break;
        }
        return str;
    }

    String valueStr() {
        // The range check is done in l/h before conversion, so the upper limit is 10,000,000 l/h
        // whatever unit is shown.
        if (value < MINFLOW || value > MAXFLOW) return OUTOFRANGE;
        return doubleToStr(value*unitKoef(), unitDm());
    }

    String valueStr(double r) {
        if (r < MINFLOW || r > MAXFLOW) return OUTOFRANGE;
        return doubleToStr(r*unitKoef(), unitDm());
    }

    String lambdaValueStr() {
        if (value < MINFLOW || value > MAXFLOW) return OUTOFRANGE;
        if (requestedValue <= 0) return "Error";
        // E.g. value 450 and requestedValue 500 give "90.0"; a requested flow of zero or less
        // returns "Error" instead of dividing.
        return doubleToStr(((value/requestedValue)*100), (byte)1);
    }

    double lambdaValue() {
        return  ((requestedValue <= 0)?0:((value/requestedValue)*100));
    }

    /**
     * Double.valueOf throws NumberFormatException on text that is not a number. The input is read
     * in the current unit and divided back to l/h, so "2" in m3/h stores about 2000 in value, not
     * in requestedValue.
     */
    double fromStr(String requestedFlow) { // double se i uloží do value
        Double dbl = Double.valueOf(requestedFlow);
        value=dbl/unitKoef();
        return value;
    }

    // maximum
    double max() {
        // The fixed l/h limit expressed in the current unit, e.g. about 10000 in m3/h.
        return (MAXFLOW*unitKoef());
    }

    String captionStr(String title) {

        title+=" [";
        title+=unitStr();
        title+="]";

        return title;
    }

    String captionStr() {
        // Reads the label from resources, so context must be non-null.
        String title= context.getString(R.string.flow)+" [";
        title+=unitStr();
        title+="]";
        return title;
    }

}
