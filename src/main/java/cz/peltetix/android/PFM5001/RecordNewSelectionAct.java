/*
 * Lets the user choose what a new record will capture: the valve, its presetting, and which
 * quantities are recorded. Pressure is always forced on, while flow and temperature are optional.
 * onCreate builds the valve and quantity helpers, restores the last choices from the default
 * shared preferences, fills the texts and computes the options bit mask. Valve and presetting
 * changes go through child screens started for result; onActivityResult updates the shared valve
 * object and redraws. Continue saves everything to preferences and opens the options screen; when
 * that screen returns OK, this one also returns OK and closes.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class RecordNewSelectionAct extends Activity {

    /**
     * Preference keys shared by loadConfig and saveConfig; the valve file and connection type use
     * the inline literal keys "valve" and "connection_type" instead.
     */
    private static final String MANUFACTURER = "manufacturer";
    private static final String PRESETTING = "presetting";
    private static final String TEMPERATURE_UNIT = "temperature_unit";
    private static final String MEDIUM2 = "medium";
    private static final String CONCENTRATION2 = "concentration";
    private static final String TEMPERATURE2 = "temperature";
    private static final String RECORD_OPTIONS = "record_options";
    private static final String CHECK_FLOW = "check_flow";
    private static final String CHECK_PRESSURE = "check_pressure";
    private static final String CHECK_TEMPERATURE = "check_temperature";
    private static final String REQUESTED_FLOW = "requested_flow";
    private static final String FLOW_UNIT = "flow_unit";
    private static final String PRESSURE_UNIT = "pressure_unit";


    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * which child screen answered.
     */
    private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
    public static final int MESSAGE_GO_SELECT_VALVE = 100;
    private static final int  MESSAGE_GO_CONTINUE = 102;
    TextView textViewValve;
    TextView textViewPresetting;
    CheckBox checkBoxFlow;
    CheckBox checkBoxPressure;
    CheckBox checkBoxTemperature;
    Button buttonContinue;
    Button buttonProjectChangePresetting;


    /**
     * The single valve selection that loadConfig, onActivityResult, saveConfig and the cm methods
     * all read and write.
     */
    Valve valve = null;
    Pressure pressure = null;
    Pressure disposalPressure = null;
    Flow flow = null;
    Flow requestedFlow = null;
    Flow initialFlow = null;
    Temperature temperature = null;
    Medium medium = null;
    Concentration concentration = null;
    int calculationType = 0;
    /**
     * Record options bit mask built by cmChangeState: 1 is always set, 2 adds temperature and 4
     * adds flow; saveConfig stores it under RECORD_OPTIONS.
     */
    int options = 0;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(this.toString(), "CalculationsAct - onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.records_new_selection);

        textViewValve = (TextView) findViewById(R.id.textValve);
        textViewPresetting = (TextView) findViewById(R.id.textPresetting);
        checkBoxFlow = (CheckBox) findViewById(R.id.checkBoxFlow);
        checkBoxPressure = (CheckBox) findViewById(R.id.checkBoxPressure);
        checkBoxTemperature = (CheckBox) findViewById(R.id.checkBoxTemperature);
        buttonContinue = (Button) findViewById(R.id.buttonContinue);
        buttonProjectChangePresetting = (Button) findViewById(R.id.buttonProjectChangePresetting);

        // The helpers must exist before loadConfig, which writes into valve.
        valve = new Valve(this);
        pressure = new Pressure(this);
        disposalPressure = new Pressure(this);
        flow = new Flow(this);
        requestedFlow = new Flow(this);
        initialFlow = new Flow(this);
        temperature = new Temperature(this);
        medium = new Medium(this);
        concentration = new Concentration(this);

        // Order matters: loadConfig sets the check boxes and the valve, refreshTexts and
        // refreshButtons display them, and cmChangeState reads the boxes, so options matches the
        // restored state.
        loadConfig();
        refreshTexts();
        refreshButtons();
        cmChangeState(getCurrentFocus());


    }

    /**
     * Missing keys fall back to built-in defaults: a default manufacturer and valve file,
     * connection type 12 and presetting 1.0. n is assigned after loadValve, so the stored
     * presetting is what stays on the valve object.
     */
    public void loadConfig() {
        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref == null) return;
        valve.manufacturerStr =  sharedPref.getString(MANUFACTURER, "Danfoss");
        valve.valveFileStr = sharedPref.getString("valve", "MSV-F  DN 15.xml");
        valve.connectionType =  sharedPref.getInt("connection_type", 12);
        valve.loadValve();
        valve.n =  sharedPref.getFloat(PRESETTING, 1.0F);
        valve.isDirectKv = false;
        try{
            // Each check box is restored in its own try block, so a failure on one still lets the
            // others be restored.
            checkBoxFlow.setChecked(sharedPref.getBoolean(CHECK_FLOW, false));
        } catch (Exception e) {}

        // Pressure is always recorded
        try{
            checkBoxPressure.setChecked(true);
        } catch (Exception e) {}

        try{
            checkBoxTemperature.setChecked(sharedPref.getBoolean(CHECK_TEMPERATURE, false));
        } catch (Exception e) {}



   }

    /**
     * Stores the current valve, presetting, check box states and options mask. valve.n is a double
     * stored as a float, so it reads back with float precision next time. commit writes
     * synchronously before returning.
     */
    public void saveConfig() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (editor == null) return;

        editor.putString(MANUFACTURER, valve.manufacturerStr);
        editor.putString("valve", valve.valveFileStr);
        editor.putInt("connection_type", valve.connectionType);
        editor.putFloat(PRESETTING, (float) valve.n);
        editor.putBoolean(CHECK_FLOW, checkBoxFlow.isChecked());
        editor.putBoolean(CHECK_PRESSURE, checkBoxPressure.isChecked());
        editor.putBoolean(CHECK_TEMPERATURE, checkBoxTemperature.isChecked());

        editor.putInt(RECORD_OPTIONS, options);

        editor.commit();
    }




    /**
     * Each case acts only on RESULT_OK for its request code; a cancelled child screen leaves every
     * field as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean refresh = false;
        switch (requestCode) {
            case MESSAGE_GO_SELECT_VALVE: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String manufacturer = data.getStringExtra("manufacturer");
                        String valveFile = data.getStringExtra("valve_file_str");
                        // Connection type falls back to 12 when the child screen omits it.
                        int connectionType = data.getIntExtra("connection_type", 12);
                        // An absent or empty manufacturer or valve file leaves the case with
                        // refresh still false, so the previous valve stays selected.
                        if ((manufacturer == null) || manufacturer.isEmpty() || (valveFile == null) || valveFile.isEmpty()) break;
                        valve.manufacturerStr = manufacturer;
                        valve.valveFileStr =  valveFile;
                        valve.connectionType = connectionType;
                        valve.loadValve();
                        refresh = true;
                    }
                }
                break;
            }
            case MESSAGE_GO_CHANGE_PRESETTING:{
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The current presetting is the default, so a result without the extra
                        // keeps valve.n unchanged.
                        double presetting = data.getDoubleExtra(PRESETTING, valve.n);
                        valve.n = presetting;
                        valve.isDirectKv = false;
                        // Only the texts are refreshed here; the valve itself did not change, so
                        // the presetting button's visibility still holds.
                        refreshTexts();

                    }
                }

                break;
            }
            case MESSAGE_GO_CONTINUE:{
                if (resultCode == RESULT_OK) {
                    // Passes success on to whoever started this screen and closes it, so finishing
                    // the options screen also closes this one.
                    setResult(RESULT_OK);
                    finish();

                }
                break;

            }

        }
        // refresh is set only by a valid valve selection, which can change both the description
        // and whether the valve has a presetting.
        if (refresh) {
            refreshTexts();
            refreshButtons();
        }
    }
    public void refreshTexts(){
        textViewValve.setText(valve.descriptionStr());
        textViewPresetting.setText(valve.presettingStr(false));
    }

    public void refreshButtons() {
        // INVISIBLE keeps the button's space in the layout, so the screen does not shift when the
        // valve changes.
        buttonProjectChangePresetting.setVisibility(valve.hasPresetting() ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public void onStart() {
        Log.d(this.toString(), "CalculationsAct - onStart");
        super.onStart();
    }

    @Override
    public synchronized void onResume() {
        Log.d(this.toString(), "CalculationsAct - onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d(this.toString(), "CalculationsAct - onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.d(this.toString(), "CalculationsAct - onStop");
        super.onStop();
        // Persisting here keeps the selections whenever the screen leaves view, for example when a
        // child screen covers it.
        saveConfig();

    }

    // Builds the record options bit mask: base, plus temperature and flow
    public void cmChangeState(View view) {
        // Recomputed from scratch on each call, so unchecking a box clears its bit; flow checked
        // and temperature unchecked gives 1 + 4 = 5, and both checked gives 7.
        options = 1;
        if (checkBoxTemperature.isChecked()) {
            options += 2;
        }
        if (checkBoxFlow.isChecked()) {
            options += 4;
        }


  }

    /**
     * Sends the current valve so the selection screen starts from it; the answer arrives as
     * MESSAGE_GO_SELECT_VALVE, with the keys that onActivityResult reads.
     */
    public void cmSelectValve(View view) {

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SelectValveAct.class);
        bundle.putString("manufacturer", valve.manufacturerStr);
        bundle.putString("valve_name", valve.valveName());
        bundle.putString("valve_file_str", valve.valveFileStr);
        bundle.putInt("connection_type", valve.connectionType);
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);
    }

    /**
     * Passes the current presetting and its allowed range nMin to nMax; the chosen value comes
     * back under the "presetting" key.
     */
    public void cmChangePresetting(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangePresettingAct.class);
        bundle.putDouble("presetting", valve.n);
        bundle.putDouble("min_presetting", valve.nMin);
        bundle.putDouble("max_presetting", valve.nMax);
        bundle.putString("manufacturer", valve.manufacturerStr);
        bundle.putString("valve", valve.valveName());
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);

    }

    public void cmContinue(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, RecordsNewOptionsAct.class);
        intent.putExtras(bundle);
        // Saved before starting the options screen, so the preferences hold the current choices
        // and options mask at that point.
        saveConfig();
        startActivityForResult(intent, MESSAGE_GO_CONTINUE);

    }




}
