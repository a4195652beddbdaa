/*
 * Launcher screen that turns button taps into other activities, each started for a result under
 * its own request code from 10 to 16. Before opening projects or records, it checks for external
 * storage write permission. If the permission is missing, it asks for it with a continuation code,
 * and onRequestPermissionsResult opens the screen once every permission is granted. onCreate finds
 * the views, reads preferences, sets the visibility of the proportional and router controls, and
 * shows the package version name. Returning from settings reads preferences and sets visibility
 * again.
 */
package cz.peltetix.android.PFM5001;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MainAct extends Activity{

	public static final int MESSAGE_STATE_CHANGE=1;
	public static final int MESSAGE_READ=2;
	public static final int MESSAGE_WRITE=3;
	public static final int MESSAGE_DEVICE_NAME=4;
	public static final int MESSAGE_TOAST=5;

	/**
	 * Request codes given to startActivityForResult; onActivityResult acts only on
	 * MESSAGE_GO_SETTINGS.
	 */
	public static final int MESSAGE_GO_MEASURE=10;
	public static final int MESSAGE_GO_PROJECTS=11;
	public static final int MESSAGE_GO_RECORDS=12;
	public static final int MESSAGE_GO_SETTINGS=13;
	public static final int MESSAGE_GO_MEASURE_PROPORTIONAL = 14;
	public static final int MESSAGE_GO_CALCULATIONS = 15;
	private static final int MESSAGE_GO_SIGNAL_ON_ROUTERS = 16;

	public static final String DEVICE_NAME="devname";
	public static final String TOAST="toast";

	private static final int REQUEST_CONNECT_DEVICE=1;
	private static final int REQUEST_ENABLE_BT=2;

	public static Fix12 fix12A;

	Intent serverIntent=null;

	private BluetoothAdapter mBluetoothAdapter=null;

	private Button buttonMeasureProportional;
	private ImageView imageViewProportional;
	private Button buttonSignalOnRouters;
	private ImageView imageViewSignal;

	private TextView textVersion;

	/**
	 * Because this is a final true constant, updateUI always takes its visible branch.
	 */
	final boolean IS_MULTI_SOURCE_SENSOR = true;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Title removal has to be requested before setContentView; Android throws if a window
		// feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// initUI has to run before updateUI and the version text below, since both use the view
		// fields it assigns.
		initUI();

		loadConfig();

		updateUI();

		PackageManager pm=getPackageManager();
		PackageInfo pi;
		try{
			// If the package lookup throws, the version label keeps whatever text the layout gave
			// it.
			pi=pm.getPackageInfo(getPackageName(), 0);
			textVersion.setText(R.string.version);
			textVersion.append(" ");
			textVersion.append(pi.versionName);

		}
		catch(PackageManager.NameNotFoundException e){
		}


	}

	/**
	 * Returns true only when write permission is already held. Otherwise it asks for write and
	 * read together under requestCode and returns false, so the caller stops and the grant
	 * callback carries the action on.
	 */
	boolean checkWritePermission(int requestCode){
		int permissionCheck=ActivityCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permissionCheck == PackageManager.PERMISSION_GRANTED){
			return true;
		}
		else{
			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
														   Manifest.permission.READ_EXTERNAL_STORAGE},
											  requestCode);
			return false;
		}
	}

	private final int REQUEST_CODE_ASK_PERMISSIONS_READ_WRITE=123;

	/**
	 * Acts only when every requested permission was granted; a refusal does nothing. Codes other
	 * than the two continuation codes go to the superclass.
	 */
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){

		if(verifyPermission(grantResults)){
			switch(permsRequestCode){
				case CONTINUE_WITH_PROJECTS:
					startProjectsActivity();
					break;

				case CONTINUE_WITH_RECORDS:
					startRecordsActivity();
					break;
					
				default:
					super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * True when no entry is denied, so an empty results array also yields true.
	 */
	boolean verifyPermission(int[] grantResults){
		for(int index=0; index < grantResults.length; index++){
			if(grantResults[index] != PackageManager.PERMISSION_GRANTED){
				return false;
			}
		}
		return true;
	}

	/**
	 * Continuation codes for permission requests, kept apart from the 10–16 activity request
	 * codes.
	 */
	public static final int CONTINUE_WITH_PROJECTS=1001;
	public static final int CONTINUE_WITH_RECORDS=1002;

	void startProjectsActivity(){
		Intent intent;
		intent=new Intent(this, ProjectsAct.class);
		startActivityForResult(intent, MESSAGE_GO_PROJECTS);
	}

	void startRecordsActivity(){
		Intent intent;
		intent=new Intent(this, RecordsAct.class);
		startActivityForResult(intent, MESSAGE_GO_RECORDS);
	}

	void initUI(){
		buttonMeasureProportional=(Button)findViewById(R.id.buttonMeasureProportional);
		imageViewProportional=(ImageView)findViewById(R.id.imageViewProportional);

		buttonSignalOnRouters=(Button)findViewById(R.id.buttonSignalOnRouters);
		imageViewSignal=(ImageView)findViewById(R.id.imageViewSignal);

		textVersion=(TextView)findViewById(R.id.textVersion);
	}

	/**
	 * GONE removes the proportional and router controls from layout entirely, rather than only
	 * hiding them.
	 */
	void updateUI(){
		if(IS_MULTI_SOURCE_SENSOR){
			buttonMeasureProportional.setVisibility(View.VISIBLE);
			imageViewProportional.setVisibility(View.VISIBLE);

			buttonSignalOnRouters.setVisibility(View.VISIBLE);
			imageViewSignal.setVisibility(View.VISIBLE);
		}
		else{
			buttonMeasureProportional.setVisibility(View.GONE);
			imageViewProportional.setVisibility(View.GONE);

			buttonSignalOnRouters.setVisibility(View.GONE);
			imageViewSignal.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
	}


	@Override
	public synchronized void onResume(){
		super.onResume();
	}

	/**
	 * resultCode and data are ignored, so returning from settings always reloads preferences,
	 * however that screen ended.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			case MESSAGE_GO_SETTINGS:
				loadConfig();
				updateUI();
				break;
		}
	}

	/**
	 * Opens projects at once only if permission is already held; otherwise
	 * onRequestPermissionsResult opens it after the grant.
	 */
	public void cmProjects(View view){
		if(!checkWritePermission(CONTINUE_WITH_PROJECTS)){
			return;
		}
		startProjectsActivity();
	}

	public void cmRecords(View view){
		if(!checkWritePermission(CONTINUE_WITH_RECORDS)){
			return;
		}
		startRecordsActivity();
	}

	public void cmMeasure(View view){
		Intent intent;
		intent=new Intent(this, MeasureAct.class);
		startActivityForResult(intent, MESSAGE_GO_MEASURE);
	}

	public void cmMeasureProportional(View view){
		Intent intent;
		intent=new Intent(this, MeasureProportionalAct.class);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_PROPORTIONAL);
	}

	public void cmCalculations(View view){
		Intent intent;
		intent=new Intent(this, CalculationsAct.class);
		startActivityForResult(intent, MESSAGE_GO_CALCULATIONS);
	}

	public void cmSettings(View view){
		Intent intent;
		intent=new Intent(this, PreferenceAct.class);
		startActivityForResult(intent, MESSAGE_GO_SETTINGS);
	}

	public void cmSignalOnRouters(View view){
		Intent intent;
		intent=new Intent(this, SignalOnRoutersAct.class);
		startActivityForResult(intent, MESSAGE_GO_SIGNAL_ON_ROUTERS);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	public void loadConfig(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
}
