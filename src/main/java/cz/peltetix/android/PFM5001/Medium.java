/*
 * Selects a fluid by unitIndex (0 water, 1 and 2 the two glycols named in resources) and computes
 * temperature- and concentration-dependent correction coefficients for it. The Context given to
 * the constructor supplies the localized fluid names. koef adds a temperature polynomial to a
 * second polynomial scaled by concentration. koefABQM interpolates linearly in concentration
 * between quadratics tabulated for fixed concentrations. Both methods return 1.0 for water, for an
 * unknown index, or when the temperature is at or below -20.
 */
package cz.peltetix.android.PFM5001;

import android.content.Context;
import android.content.res.Resources;

public class Medium{
    Medium(Context context){
        this.context = context;
    }
    /**
     * The default string "0" matches the index of MEDIUM_WATER.
     */
    public static final String MEDIUM_DEFAULT = "0";
    public static final String MEDIUM = "medium";
    public static final int MEDIUM_WATER = 0;
    public static final int MEDIUM_ETHYLENGLYKOL = 1;
    public static final int MEDIUM_PRPYLENGLYKOL = 2;
    public int unitIndex = 0;
    Context context;
    /**
     * Concentration is appended only for the glycols (index above 0) and only when it is non-null,
     * giving "name (value%)"; %% prints a literal percent sign.
     */
    String str(Concentration concentration){
        String result =  unitStr();
        if(unitIndex>0){
         if(concentration!=null){
             result = String.format("%s (%s%%)", result, concentration.valueStr());
         }
        }
        return result;
    }
    String str(){
        return unitStr();
    }
    /**
     * An index outside 0–2 yields an empty name.
     */
    String unitStr(){
        Resources.getSystem();
        switch(unitIndex){
            case 0:
                return context.getString(R.string.water);
            case 1:
                return context.getString(R.string.ethylenglykol);
            case 2:
                return context.getString(R.string.propylenglykol);
            default:
                return "";
        }
    }
    //---------   function for kA determination
    public static final double ethylA[] = new double[]{
            +0.932125577580314, -0.00526589473684211, 2.18263841421736e-5};
    public static final double ethylB[] = new double[]{
            0.0186821254703544,-0.000344580178040747, 3.26588217214939e-6, -1.0328507114119e-8};
    public static final double propylA[] = new double[]{
            1.07614540466392, -0.00428600823045267, 2.27572016460905e-5, -5.21262002743481e-8};
    public static final double propylB[] = new double[]{
            0.00749032020380169, 7.32251616696053e-6, -2.13561434450323e-6, 1.68669410150891e-8};

    /**
     * Result is A(t) + B(t)·c. For ethylene glycol at t=0 and c=30 this gives 0.93213 +
     * 0.018682·30 ≈ 1.4926.
     */
    double koef(Temperature temperature, Concentration concentration){
        double t = temperature.value;
        // This check runs before concentration is read, so concentration may be null here; at
        // warmer temperatures the glycol branches dereference it.
        if(t<=-20){
            return 1.0;
        } else{
            switch(unitIndex){
                case 1: // ethylenglykol
                    return ((ethylA[2]*t + ethylA[1])*t + ethylA[0])
                            + (((ethylB[3]*t + ethylB[2])*t + ethylB[1])*t + ethylB[0])*concentration.value;
                case 2: // propylenglykol
                    return (((propylA[3]*t + propylA[2])*t + propylA[1])*t + propylA[0])
                            + (((propylB[3]*t + propylB[2])*t + propylB[1])*t + propylB[0])*concentration.value;
                default: // water
                    return 1.0;
            }
        }
    }

    //---------   function for kABQM determination
    public static final double eth25[] = new double[] {
             0.9496672992404,       0.000256233455015672,   2.90460349548142e-6};
    public static final double eth30[] = new double[] {
             0.947900794837824,     0.0000693874839531935,  4.3555816861325e-6};
    public static final double eth40[] = new double[] {
             0.932071671663147,     0.000248767669096634,   1.81386573590285e-6};
    public static final double eth50[] = new double[] {
             0.918005390749565     , 0.000449495150088797    , 6.51464457169052e-9};
    public static final double eth60[] = new double[] {
             0.908001112280333     , 0.00044990014491068     , 2.17266639728165e-9};
    public static final double eth65[] = new double[] {
              0.897189782547398    , 0.000465932845267457    , 1.20893455678106e-6};
    public static final double eth100[] = new double[] {
            0.865828448331388, 0.00026621357897384, 7.28570953426342e-6, 3.51413439451479e-7, -6.45826407197653e-9, 2.65618403885396e-11};

    /**
     * Picks the two tabulated curves that bracket the concentration and blends them by its
     * fraction of the gap between them. At t=0 and c=45, k=0.5 gives (0.932072 + 0.918005)/2 ≈
     * 0.92504.
     */
    double koefABQM(Temperature temperature, Concentration concentration){
        double t = temperature.value;
        if(t<=-20){
            return 1.0;
        } else{
            switch(unitIndex){
                case 1: // ethylenglykol
                // Propylene glycol falls through and shares the ethylene tables here, unlike in
                // koef.
                case 2:
                    if(concentration.value<=25){
                        return ((eth25[2]*t + eth25[1])*t + eth25[0]);
                    }else
                    if(concentration.value<30){
                        // Each branch's k runs from 0 to 1 across its interval, so adjacent
                        // branches agree at shared nodes: c=30 gives eth30 from both sides.
                        double k =  (concentration.value - 25)/5;
                        return ((eth25[2]*t + eth25[1])*t + eth25[0])*(1-k)
                                + ((eth30[2]*t + eth30[1])*t + eth30[0])*k;
                    }else
                    if(concentration.value<40){
                        double k =  (concentration.value - 30)/10;
                        return ((eth30[2]*t + eth30[1])*t + eth30[0])*(1-k)
                                + ((eth40[2]*t + eth40[1])*t + eth40[0])*k;
                    }else
                    if(concentration.value<50){
                        double k =  (concentration.value - 40)/10;
                        return ((eth40[2]*t + eth40[1])*t + eth40[0])*(1-k)
                                + ((eth50[2]*t + eth50[1])*t + eth50[0])*k;
                    }else
                    if(concentration.value<60){
                        double k =  (concentration.value - 50)/10;
                        return ((eth50[2]*t + eth50[1])*t + eth50[0])*(1-k)
                                + ((eth60[2]*t + eth60[1])*t + eth60[0])*k;
                    }else
                    if(concentration.value<65){
                        double k =  (concentration.value - 60)/5;
                        return ((eth60[2]*t + eth60[1])*t + eth60[0])*(1-k)
                                + ((eth65[2]*t + eth65[1])*t + eth65[0])*k;
                    }else{
                        // 35 is the span from 65 to 100; concentrations above 100 give k > 1 and
                        // extrapolate past eth100.
                        double k =  (concentration.value - 65)/35;
                        return ((eth65[2]*t + eth65[1])*t + eth65[0])*(1-k)
                                + (((((eth100[5]*t + eth100[4])*t + eth100[3])*t + eth100[2])*t + eth100[1])*t + eth100[0])*k;
                    }
                default: // water, default
                    return 1.0;
            }
        }
    }
}
