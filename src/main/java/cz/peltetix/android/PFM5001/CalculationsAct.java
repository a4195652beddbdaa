/*
 * Screen for two valve calculations: the presetting needed to reach a requested flow, and the
 * pressure loss at a requested flow. The presetting calculation is a chain of child activities
 * linked through onActivityResult: requested flow (102), then measured initial flow (104), then
 * measured disposal pressure (103), then calculatePresettingResults. Pressure loss uses request
 * code 202 and then calulatePressureLossResults. Settings are read from the default
 * SharedPreferences in onCreate, and the valve choice is written back in onPause.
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
import android.widget.TextView;

public class CalculationsAct extends Activity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * the next step. Codes 102 and 202 both open SetRequestedFlowAct, and only the code tells
	 * which calculation continues.
	 */
	public static final int MESSAGE_GO_SELECT_VALVE = 100;
	private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW = 102;
	private static final int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE = 103;
	private static final int MESSAGE_GO_MEASURE_INITIAL_FLOW = 104;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW2 = 202;

	TextView textViewValve,textViewPresetting,textViewResults;
	Button buttonCalculatePresetting,buttonProjectChangePresetting;

	/**
	 * The single valve model used by both calculations. The presetting search changes valve.n, so
	 * savedN keeps the presetting the user had.
	 */
	Valve valve = null;
	Pressure pressure = null;
	Pressure disposalPressure = null;
	double savedN = 0;
	Flow flow = null;
	Flow requestedFlow = null;
	Flow initialFlow = null;
	Temperature temperature = null;
	Medium medium = null;
	Concentration concentration = null;
	int calculationType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(this.toString(), "CalculationsAct - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculations);

		textViewValve = (TextView)findViewById(R.id.textValve);
		textViewPresetting = (TextView)findViewById(R.id.textPresetting);
		textViewResults = (TextView)findViewById(R.id.textResults);
		buttonCalculatePresetting = (Button)findViewById(R.id.buttonCalculatePresetting);
		buttonProjectChangePresetting = (Button)findViewById(R.id.buttonProjectChangePresetting);

		valve = new Valve(this);
		pressure = new Pressure(this);
		disposalPressure = new Pressure(this);
		flow = new Flow(this);
		requestedFlow = new Flow(this);
		initialFlow = new Flow(this);
		temperature = new Temperature(this);
		medium = new Medium(this);
		concentration = new Concentration(this);
		loadConfig();
		refreshTexts();
		refreshButtons();
	}

	@Override
	public void onPause(){
		super.onPause();
		Log.d(this.toString(), "on pause");
		saveConfig();
	}

	/**
	 * Valve manufacturer, file and n are set before loadValve. connectionType and group are
	 * applied after the load. Each unit or value setting is stored as a string and parsed inside
	 * its own try, so a missing or non-numeric entry leaves that field at the value its
	 * constructor gave it.
	 */
	public void loadConfig(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences == null) return;
		valve.manufacturerStr = preferences.getString("manufacturer","Danfoss");
		valve.valveFileStr = preferences.getString("valve","MSV-F  DN 15.xml");
		valve.n = preferences.getFloat("presetting",5);
		valve.loadValve();
		valve.connectionType = preferences.getInt("connection_type",12);
		valve.group = preferences.getString("group","MSV-BD");
		valve.isDirectKv = false;
		valve.calculateKv();
		//Nastaveni
		try {String x = preferences.getString("pressure_unit","pressure_unit"); pressure.unitIndex = Integer.valueOf(x);} 	catch(Exception e){}
		try {String x = preferences.getString("flow_unit", "5"); flow.unitIndex = Integer.valueOf(x);} 					catch(Exception e){}
		try {String x = preferences.getString("temperature_unit","0"); temperature.unitIndex = Integer.valueOf(x);} 			catch(Exception e){}
		try {String x = preferences.getString("medium","0"); medium.unitIndex = Integer.valueOf(x);} 						catch(Exception e){}
		try {String x = preferences.getString("concentration","25"); concentration.value = Float.valueOf(x);} 				catch(Exception e){}
		try {String x = preferences.getString("temperature","20"); temperature.value = Float.valueOf(x);} 					catch(Exception e){}
		try {String x = preferences.getString("requested_flow","0"); requestedFlow.value = Float.valueOf(x);} 				catch(Exception e){}
		try {int x = preferences.getInt("connection_type",12); valve.connectionType = x;} 									catch(Exception e){}
	}

	/**
	 * Only the valve selection and presetting are written; units, temperature and requested flow
	 * are only read in loadConfig.
	 */
	public void saveConfig(){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (editor == null) return;
		editor.putString("manufacturer",valve.manufacturerStr);
		editor.putString("valve",valve.valveFileStr);
		editor.putFloat("presetting",(float)valve.n);
		editor.putInt("connection_type", valve.connectionType);
		editor.putString("group",valve.group);
		editor.commit();
	}

	/**
	 * Every case acts only on RESULT_OK with non-null data, so cancelling any child activity ends
	 * the calculation chain at that point.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String manufacturer="";
		String valve_file_str="";
		int connection_type = 12;
		double presetting;

		switch (requestCode){
		// The new valve is applied only when both the manufacturer and the file name are
		// non-empty.
		case MESSAGE_GO_SELECT_VALVE:		if (resultCode == RESULT_OK && data != null) {
				manufacturer = data.getStringExtra("manufacturer");
				valve_file_str = data.getStringExtra("valve_file_str");
				connection_type = data.getIntExtra("connection_type",12);
				if (!"".equals(manufacturer) && !"".equals(valve_file_str)) {
					valve.manufacturerStr = manufacturer;
					valve.valveFileStr = valve_file_str;
					valve.loadValve();
					valve.connectionType = connection_type;
					refreshTexts();
					refreshButtons();
				}
			}
			break;
		// The requested flow from the user starts the measurement steps. The initial flow is
		// measured next, and its result then triggers the pressure measurement.
		case MESSAGE_GO_CHANGE_REQUEST_FLOW:			if (resultCode == RESULT_OK && data != null) {
				requestedFlow.value = data.getDoubleExtra("flow",requestedFlow.value);
				measureInitialFlow();
			}
			break;
		case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE:			if (resultCode == RESULT_OK && data != null) {
				disposalPressure.value = data.getDoubleExtra("pressure",0.0);
				calculatePresettingResults();
			}
			break;
		case MESSAGE_GO_MEASURE_INITIAL_FLOW:			if (resultCode == RESULT_OK && data != null) {
				initialFlow.value = data.getDoubleExtra("flow",0.0);
				measureDisposalPressure();
			}
			break;
		// A manually chosen presetting clears isDirectKv, so kv is later derived from n again.
		case MESSAGE_GO_CHANGE_PRESETTING:			if (resultCode == RESULT_OK && data != null) {
				presetting = data.getDoubleExtra("presetting",valve.n);
				valve.n = presetting;
				valve.isDirectKv = false;
				refreshTexts();
			}
			break;
		case MESSAGE_GO_CHANGE_REQUEST_FLOW2: if (resultCode == RESULT_OK && data != null){
			requestedFlow.value = data.getDoubleExtra("flow",requestedFlow.value);
			calulatePressureLossResults();
		}
			break;
		default: break;
		}
	}

	/**
	 * A negative result from calculatePressureLoss is treated as a calculation error instead of
	 * being shown as a value.
	 */
	private void calulatePressureLossResults() {
		pressure.value = valve.calculatePressureLoss(requestedFlow.value, medium, temperature, concentration);
		if (pressure.value >= 0){
			Message(pressure.captionStr(getString(R.string.pressure_loss))+": "+pressure.valueStr());
		} else {
			Message(getString(R.string.error));
		}
	}

	double na2(double r){
		return (r*r);
	}

	double asqrt(double r){
		if (r < 0) return (0); else return (Math.sqrt(r));
	}

	/**
	 * Returns sqrt(c² − d²), or -1 when c < d; for example, c = 5 and d = 3 gives 4. Callers test
	 * for -1.0 to detect that the difference would be negative.
	 */
	double SERMINUS(double c,double d)
	{
		if (c < d) return (-1);
		return (asqrt(na2(c) - na2(d)));
	}

	//Vypocet nastaveni z kv
	boolean vypocetNzKv(double mkv)
	{
		// Fails when the target kv is above kv at nMax or below kv at nMin. Otherwise it bisects
		// on n: the step starts at 100 and halves each pass for 20 passes, down to about 0.0002. A
		// step is kept only when nd stays within nMax and kv there does not exceed mkv, so nd
		// climbs to the highest presetting whose kv is at most mkv. valve.n is left at the last
		// value tried, which is within the final step of that result.
		double nd,ndi;
		valve.n = valve.nMax; valve.calculateKv(); if (valve.kv < mkv) return (false);
		valve.n = valve.nMin; valve.calculateKv(); if (valve.kv > mkv) return (false);
		nd = 0; ndi = 200;
		for(int i=0;i<20;i++) {
			ndi /= 2.0; nd += ndi;
			if ((nd > valve.nMax)) {nd -= ndi; continue;}
			if (nd < valve.nMin) continue;
			valve.n = nd; valve.calculateKv();
			if (valve.kv > mkv) {nd -= ndi; continue;}
		}
		return (true);
	}

	void Message(String s){
		textViewResults.setText(s);
	}

	/**
	 * Opens MeasureAct in pressure mode. Its result returns under code 103 and leads directly to
	 * calculatePresettingResults.
	 */
	public void measureDisposalPressure() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		bundle.putString("caption",getString(R.string.disposal_pressure));
		bundle.putString("caption2",getString(R.string.calculations));
		bundle.putString("measure","pressure");
		bundle.putString("button_text",getString(R.string.save));
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve_file",valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent,MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE);
	}

	/**
	 * Resistances are flow divided by sqrt(10 × pressure), and the local kv holds 1 / valve.kv.
	 * Example: pressure 10 gives sqrt(100) = 10. An initial flow of 2 gives a total resistance of
	 * 5; with a valve resistance of 3, the rest of the circuit is sqrt(25 − 9) = 4. A requested
	 * flow of 1.25 gives a total of 8, so the valve needs sqrt(64 − 16) ≈ 6.93, which is a kv of
	 * about 0.144, and that kv is searched for.
	 */
	private void calculatePresettingResults() {
		double kv,sermx,seri,serr;

		valve.calculateKv();
		kv = 1.0/valve.kv;
		sermx = asqrt(disposalPressure.value*10) / initialFlow.value;
		seri = SERMINUS(sermx, kv);
		if (seri == -1.0)
		{
			Message(getString(R.string.presetting_is_out_of_range));
			restoreN();
			return;
		}
		serr = asqrt(disposalPressure.value*10) / requestedFlow.value;
		serr = SERMINUS(serr, seri);
		if (serr == -1.0)
		{
			Message(getString(R.string.presetting_is_out_of_range));
			restoreN();
			return;
		}
		if (!vypocetNzKv(1.0/serr))
		{
			Message(getString(R.string.presetting_is_out_of_range));
			// The failed search left the valve at an end or trial presetting, so the valve is
			// reloaded before the saved n is restored.
			valve.loadValve();
			restoreN();
			return;
		}
		// The found presetting is formatted before restoreN, so the message shows the result while
		// the valve returns to the user's presetting. The on-screen presetting text is not
		// refreshed.
		Message(getString(R.string.presetting)+": " + valve.presettingStr(false)); restoreN();
		return;
	}

	/**
	 * Must run before the calculation chain starts, because calculatePresettingResults restores
	 * from this value on every exit.
	 */
	void saveN(){
		savedN = valve.n;
	}

	void restoreN(){
		valve.n = savedN;
	}

	public void measureInitialFlow() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		bundle.putString("caption",getString(R.string.initial_flow));
		bundle.putString("caption2",getString(R.string.calculations));
		bundle.putString("measure","flow");
		bundle.putString("button_text",getString(R.string.save));
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve_file",valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent,MESSAGE_GO_MEASURE_INITIAL_FLOW);
	}

	/**
	 * The request code given here decides what follows the flow entry: 102 continues to the
	 * initial-flow measurement and 202 to the pressure-loss result.
	 */
	public void changeRequestFlow(int message) {
		Bundle bundle;
		bundle = new Bundle();
		Intent intent = new Intent(this, SetRequestedFlowAct.class);
		bundle.putDouble("flow",requestedFlow.value);
		bundle.putInt("flow_Index", flow.unitIndex);
		intent.putExtras(bundle);
		startActivityForResult(intent,message);
	}

	public void refreshTexts() {
		textViewValve.setText(valve.descriptionStr());
		textViewPresetting.setText(valve.presettingStr(false));
	}

	/**
	 * Both presetting buttons follow whether the selected valve has a presetting, so this must be
	 * called again after any valve change.
	 */
	public void refreshButtons() {
		buttonCalculatePresetting.setEnabled(valve.hasPresetting());
		buttonProjectChangePresetting.setEnabled(valve.hasPresetting());
	}

//////////////////////////
// diagnostic methods
//////////////////////////

	@Override
	public void onStart() {
		Log.d(this.toString(), "CalculationsAct - onStart");
		super.onStart();
	}

	@Override public synchronized void onResume() {
		Log.d(this.toString(), "CalculationsAct - onResume");
		super.onResume();
	}

	@Override public void onDestroy() {
		Log.d(this.toString(), "CalculationsAct - onDestroy");
		super.onDestroy();
	}

	@Override public void onStop() {
		Log.d(this.toString(), "CalculationsAct - onStop");
		super.onStop();
	}

//////////////////////
// menu events
////////////////////

	public void cmSelectValve(View v) {
		// The valve selection returns under MESSAGE_GO_SELECT_VALVE, where an empty manufacturer
		// or file name leaves the current valve unchanged.
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SelectValveAct.class);
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_name", valve.valveName());
		bundle.putString("valve_file_str",valve.valveFileStr);
		bundle.putInt("connection_type", valve.connectionType);
		intent.putExtras(bundle);
		startActivityForResult(intent,MESSAGE_GO_SELECT_VALVE);
	}	

	public void cmChangePresetting(View v) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ChangePresettingAct.class);
		bundle.putDouble("presetting",valve.n);
		bundle.putDouble("min_presetting",valve.nMin);
		bundle.putDouble("max_presetting",valve.nMax);
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve",valve.valveName());
		intent.putExtras(bundle);
		startActivityForResult(intent,MESSAGE_GO_CHANGE_PRESETTING);
	}

	/**
	 * Starts the presetting chain. The current n is saved first, because the search inside
	 * calculatePresettingResults overwrites it.
	 */
	public void cmCalculatePresetting(View v) {
		if (!valve.hasCalculationPresetting()){
			Message(getString(R.string.valve_has_not_calculation_presetting));
			return;
		}
		saveN();
		changeRequestFlow(MESSAGE_GO_CHANGE_REQUEST_FLOW);
	}

	/**
	 * Unlike the presetting chain, this path saves no presetting, because calculatePressureLoss is
	 * called without changing valve.n here.
	 */
	public void cmCalculatePressureLoss(View v) {
		if (!valve.hasCalculationPressureLoss()){
			Message(getString(R.string.valve_has_not_calculation_presetting));
			return;
		}
		changeRequestFlow(MESSAGE_GO_CHANGE_REQUEST_FLOW2);
	}

}
