/*
 * Holds the data for one branch and its valve. calculateKV and vypocetRVN read kv through a shared
 * Valve and store its reciprocal as rv. valveName turns the stored valve file name into display
 * text, and Clear restores the default values.
 */
package cz.peltetix.android.PFM5001;

public class Branch4000 {
    public double kv = 1.0;   // kvs, which valve has currently
    public double rv = 1.0;
    public String name = "";
    public String manufacturer = "Danfoss";
    public String valveFile = "MSV-F  DN 15.xml";
    public double requestFlow = 0.0;
    public double closedPressure = 0.0;
    public double initialPresetting = 5.0;
    public double initialFlow = 0.0;
    public double presetting = 5.0;
    public double flow = 0.0;
    public String lastChange = "";
    public int state = 0;

    //poslední připojený typ konektoru
    public int connectionType = 0;

    Branch4000() {
        Clear();
    }

    public static final String BRANCH_NAME = "branch_name";

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int connectionType() {
        return connectionType;
    }

    /**
     * Writes n into the given valve and reloads it, so the caller's valve keeps this presetting
     * afterwards. A kv of zero or less is replaced by 1.0, so that 1.0 / kv in vypocetRVN never
     * divides by zero.
     */
    void calculateKV(Valve valve, double n) {
        valve.n = n;
        valve.loadValve();
        kv = valve.kv;
        if (kv <= 0.0) kv = 1.0;
    }

    /**
     * When waiting to close and not waiting for bypass, rv is set to a near-zero constant without
     * touching the valve. Otherwise rv is the reciprocal of kv at the current presetting; for
     * example, kv 2.5 gives rv 0.4.
     */
    void vypocetRVN(Valve valve, boolean waitingClose, boolean waitingBypass) {
        if (waitingClose && !waitingBypass) {
            rv = 0.00001;
        } else {
            calculateKV(valve, presetting);
            rv = 1.0 / kv;
        }
    }

    /**
     * Example: "X DN15_20.xml" becomes "X DN15/20.xml", then "X DN 15/20.xml" and finally "X DN
     * 15/20". The default "MSV-F  DN 15.xml" already has the space and only loses ".xml".
     */
    String valveName() {
        String s = valveFile;
        s = s.replace("#", "\"");   //Neco inch
        s = s.replace("_", "/");  		//10/15
        s = addSpaceDN(s);
        return s.replace(".xml", "");
    }

    /**
     * A space is inserted only where " DN" is directly followed by a digit from 1 to 5; other
     * digits are left unchanged.
     */
    String addSpaceDN(String s) {    // Neco DN 1
        s = s.replace(" DN1", " DN 1");
        s = s.replace(" DN2", " DN 2");
        s = s.replace(" DN3", " DN 3");
        s = s.replace(" DN4", " DN 4");
        return s.replace(" DN5", " DN 5");
    }

    /**
     * Resets every descriptive field to its default, including connectionType 12. kv and rv are
     * not reset and keep their last computed values.
     */
    void Clear() {
        name = "";
        manufacturer = "Danfoss";
        valveFile = "MSV-F  DN 15.xml";
        requestFlow = 0.0;
        closedPressure = 0.0;
        initialPresetting = 5.0;
        initialFlow = 0.0;
        presetting = 5.0;
        flow = 0.0;
        lastChange = "";
        state = 0;
        connectionType = 12;
    }
}
