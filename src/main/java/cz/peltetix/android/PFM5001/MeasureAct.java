/*
 * Runs a measuring screen that talks over Bluetooth to a measuring device, shows flow, pressure
 * and temperature computed by Radio4000, and keeps valve and medium settings in shared
 * preferences. A repeating main-thread timer calls sendCommand, which sends one Fix12 command
 * chosen by the state field: read all values, zero the sensor, write one chunk of the router
 * table, or activate the routers. Bluetooth4000 posts replies to mHandler. Acknowledgements (0x0C)
 * go to readReply12, which advances the state machine, and data frames (0x81) go to readReply129,
 * which decodes and displays them. Sub-activities return edited settings through onActivityResult.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MeasureAct extends Activity {
	private TextView textViewFlow;
	private TextView textViewFlowCapt;
	private TextView textViewPressure;
	private TextView textViewPressureCapt;
	private TextView textViewTemperature;
	private TextView textViewTemperatureCapt;
	private TextView textViewValve;
	private TextView textViewValveCapt;
	private TextView textViewPresetting;
	private TextView textViewPresettingCapt;
	private TextView textViewMedium;
	private TextView textViewMediumCapt;
	private TextView textViewCaption;
	private TextView textViewCaption2;
	private Button buttonOk;
	private Button buttonInfo;
	private Button buttonChangeSensor;
	private ToggleButton buttonUseRouters;

	// Member object for the bluetooth4000 services
	Bluetooth4000 bluetooth4000 = null;
	// local Bluetooth adapter
	private BluetoothAdapter bluetoothAdapter = null;

    /**
     * The state values select what each timer tick sends; state starts at 0, so a fresh activity
     * measures. Router setup runs STATE_WRITE_MEM then STATE_SET_ROUTERS, and zero setting runs
     * STATE_ZERO. Each returns to STATE_MEASURE once its acknowledgement arrives in readReply12.
     */
    private static final int STATE_MEASURE = 0;  // measuring
    private static final int STATE_ZERO = 1;  // sensor zero setting
    private static final int STATE_WRITE_MEM = 2;  // writing router addresses
    private static final int STATE_SET_ROUTERS = 3;  // set/reset routers state

    Radio4000 radio4000 = null;

	/**
	 * Read on every timer tick and written by cmUseRouters, the zero-setting dialog and
	 * readReply12; all of these run on the main thread's looper.
	 */
	private int state;
    private String connectedDeviceName= null;
    /**
     * Set when the CM_SET_ROUTERS acknowledgement arrives. After that, toggling routers only
     * changes useRouters, and the table is not written again while this activity lives.
     */
    private boolean writtenRouters = false;
    /**
     * Write cursor for the router table. writeMemAddr is the device address of the next chunk,
     * writeMemSource the offset into bufferRouters, and writeMemLen the bytes still to write.
     * readReply12 advances all three by EXTRA_MEM_SIZE per acknowledged chunk.
     */
    public int writeMemAddr = 0;
    public int writeMemSource = 0;
    public int writeMemLen = 0;
    public int sekundy = 100;
    private MediaPlayer mMediaPlayer;
    private boolean isSelectValveEnabled = true;
    private boolean isChangePresettingEnabled = true;
    private boolean isSelectMediumEnabled = true;
    private boolean isSetDirectKvEnabled = true;
    private boolean isSetTemperatureEnabled = true;
    private boolean isSound = true;
    // next codes for multisource detection
    final boolean IS_MULTI_SOURCE_SENSOR = true;
    private int indexSensor = 0;  // 0 = sensor 1, 1 = sensor 2

    public Ubyte ubyte = new Ubyte();
   	/**
   	 * Built in setupFirst and given the Bluetooth4000 service in setupBluetooth; every command
   	 * frame, and the buffer128 payload used for memory writes, goes through it.
   	 */
   	Fix12 fix12 = null;

    /**
     * Holds three 6-byte router addresses.
     */
    byte[] bufferRouters = new byte[LENGTH_ROUTERS];
    /**
     * useRouters is toggled by cmUseRouters. countRouters comes from preferences and is forced to
     * 0 when the saved addresses fail to decode. activeRouters combines the two.
     */
    private boolean useRouters = false;
    private int countRouters = 0;
    String addrOfRouter1;
    String addrOfRouter2;
    String addrOfRouter3;
    /**
     * Counts commands sent since the last reply of any kind. mHandler resets it on MESSAGE_READ,
     * and the status line shows it as a retry count "Nx".
     */
    private int countSendings = 0;

	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Device memory address where the 18-byte router table (three 6-byte addresses) is written in
	 * chunks of EXTRA_MEM_SIZE bytes.
	 */
	private static final int ADR_ROUTERS = 0x10400;
	private static final int LENGTH_ROUTERS = 18;
	private static final int EXTRA_MEM_SIZE = 4;  // bytes per write command
	// Message types sent from the Bluetooth4000 Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * For MESSAGE_READ, arg1 carries the reply's command code and obj the reply bytes; mHandler
	 * dispatches on arg1.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	// Message types sent from the Menu
	public static final int MESSAGE_GO_SELECT_VALVE = 100;
	public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
	public static final int MESSAGE_GO_SELECT_VALVE_2 = 200;
	public static final int MESSAGE_GO_CHANGE_PRESETTING_2 = 201;
	public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
	public static final int MESSAGE_GO_SET_DIRECT_KV = 103;
	public static final int MESSAGE_GO_SET_DIRECT_KV_2 = 203;
	public static final int MESSAGE_GO_SET_TEMPERATURE = 104;
	public static final int MESSAGE_GO_PROPORTIONAL_MEASURE = 105;
	// Key names
	public static final String DEVICE_NAME = "devname";
	public static final String TOAST = "toast";
	public static final String CAPTION = "caption";
	public static final String CAPTION2 = "caption2";
	public static final String BUTTON_TEXT = "button_text";
	public static final String MEASURE = "measure";
	public static final String FLOW = "flow";
	public static final String PRESSURE = "pressure";
	public static final String PRESETTING = "presetting";
	public static final String MANUFACTURER = "manufacturer";
	public static final String VALVE_FILE = "valve_file";
	public static final String SOUND = "sound";
	public static final String SOUND_DEFAULT = "1";


    public MeasureAct() {
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measure);
        Log.d(this.toString(), "on create");

        // The optional buttons start hidden. setupFirst shows them again depending on the saved
        // router count and the intent extras.
        initUI();
        textViewCaption2.setVisibility(View.GONE);
        buttonOk.setVisibility(View.GONE);
        buttonInfo.setVisibility(View.GONE);
        buttonChangeSensor.setVisibility(View.GONE);
        buttonUseRouters.setVisibility(View.GONE);

    	// Beep played on each data frame in readReply129, gated by isSound.
    	mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
    	mMediaPlayer.setLooping(false);
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        useRouters = false;

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // If BT is not on, request that it be enabled.
        // setupBluetooth() will then be called during onActivityResult
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } 
        // setupFirst runs even while the enable request is pending. That way radio4000 and fix12
        // exist before onStart starts the timer, which reads radio4000 on every tick.
        setupFirst();
    }

    void initUI() {
        textViewCaption = (TextView) findViewById(R.id.textCaption);
        textViewCaption2 = (TextView) findViewById(R.id.textCaption2);
        textViewFlow = (TextView) findViewById(R.id.textFlow);
        textViewFlowCapt = (TextView) findViewById(R.id.textFlowCaption);
        textViewPressure = (TextView) findViewById(R.id.textPressure);
        textViewPressureCapt = (TextView) findViewById(R.id.textPressureCaption);
        textViewTemperature = (TextView) findViewById(R.id.textTemperature);
        textViewTemperatureCapt = (TextView) findViewById(R.id.textTemperatureCaption);
        textViewValve = (TextView) findViewById(R.id.textValve);
        textViewValveCapt = (TextView) findViewById(R.id.textValveCaption);
        textViewPresetting = (TextView) findViewById(R.id.textPresetting);
        textViewPresettingCapt = (TextView) findViewById(R.id.textPresettingCaption);
        textViewMedium = (TextView) findViewById(R.id.textMedium);
        textViewMediumCapt = (TextView) findViewById(R.id.textMediumCaption);
        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonInfo = (Button) findViewById(R.id.buttonInfo);
       	buttonChangeSensor = (Button) findViewById(R.id.buttonChangeSensor);
       	buttonUseRouters = (ToggleButton) findViewById(R.id.buttonUseRouters);
        textViewStatus = (TextView)findViewById(R.id.textStatus);
  }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(this.toString(), "on start");
		// Removing before posting keeps a single timer chain when onStart runs again after onStop.
		// The first tick comes after 100 ms.
		mHandler1s.removeCallbacks(mUpdateTimeTask);
		mHandler1s.postDelayed(mUpdateTimeTask, 100);
        // If BT is on and the service is not set up yet, set it up now
        if (bluetoothAdapter.isEnabled() && (bluetooth4000 == null)) {
            setupBluetooth();
        } 
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.d(this.toString(), "on resume");
        // A service that is not connected is started again when the activity returns
        // to the foreground.
        if (bluetooth4000 != null) {
            if (bluetooth4000.getState() == Bluetooth4000.STATE_NONE) {
                bluetooth4000.start(); // start BT service
            }
        }
     }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.toString(), "on destroy");
        // Stopping the service ends the connection. Clearing mMediaPlayer makes readReply129 skip
        // the beep for any reply handled later.
        if (bluetooth4000 != null) bluetooth4000.stop();
        if (mMediaPlayer != null) {
	    	mMediaPlayer.stop();
	    	mMediaPlayer.release();
	    	mMediaPlayer = null;
	    }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(this.toString(), "on pause");
        // Writes the valve, presetting, Kv, medium and temperature settings each time the screen
        // leaves the foreground.
        saveConfig();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(this.toString(), "on stop");
        // Remove the Runnable from the Handler
		mHandler1s.removeCallbacks(mUpdateTimeTask);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_measure, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// Change presetting is enabled only when the first sensor is not in direct-Kv mode, the
    	// caller allows the edit, and the first sensor's valve has a presetting. It is shown or
    	// hidden together with Select valve.
    	boolean enableMenu = true;
    	enableMenu &= !radio4000.isDirectKv();
    	enableMenu &= isChangePresettingEnabled;
    	enableMenu &= radio4000.valveHasPresetting();
        menu.findItem(R.id.itemChangePresetting).setEnabled(enableMenu);
        menu.findItem(R.id.itemChangePresetting).setVisible(isSelectValveEnabled);
        menu.findItem(R.id.itemSelectValve).setVisible(isSelectValveEnabled);
        menu.findItem(R.id.itemSelectMedium).setVisible(isSelectMediumEnabled);
        menu.findItem(R.id.itemSetDirectKv).setVisible(isSetDirectKvEnabled);
        menu.findItem(R.id.itemSetTemperature).setVisible(isSetTemperatureEnabled);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Each cm* method called below ignores its View argument, so a null from getCurrentFocus()
        // does no harm.
        case R.id.button_scan:
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;
        case R.id.itemSelectValve:
        	cmSelectValve(getCurrentFocus()); 
            return true;
        case R.id.itemChangePresetting:
        	cmChangePresetting(getCurrentFocus()); 
            return true;
        case R.id.itemSelectMedium:
        	cmSelectMedium(getCurrentFocus()); 
            return true;
        case R.id.itemSetDirectKv:
        	cmSetDirectKv(getCurrentFocus()); 
            return true;
        case R.id.itemSetTemperature:
        	cmSetTemperature(getCurrentFocus()); 
            return true;
        case R.id.itemSensorZeroSetting:
        	cmSenzorZeroSetting(getCurrentFocus()); 
            return true;
        }
        // Unhandled ids return false, leaving the item to the default menu handling.
        return false;
    }    

	/**
	 * Returns countRouters as a byte when routers are switched on and 0 otherwise. The value goes
	 * into each CM_READ_ALL command and sets the timer period through timeOutRouters.
	 */
	private byte activeRouters() {
		byte ret = 0;
		if (useRouters) ret = (byte)countRouters;
		return ret; 
	} 
    // The Handler that gets information back from the Bluetooth4000 service
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created on the main thread, so messages from the Bluetooth service are handled there
            // and can update views directly.
            byte[] reply;
            switch (msg.what) {
            case MeasureAct.MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case Bluetooth4000.STATE_CONNECTED:
                    textViewStatus.setText(R.string.title_connected_to);
                    textViewStatus.append("\n" + connectedDeviceName);
                    break;
                case Bluetooth4000.STATE_CONNECTING:
                    textViewStatus.setText(R.string.title_connecting);
                    break;
                case Bluetooth4000.STATE_NONE:
                    textViewStatus.setText(R.string.title_not_connected);
                    break;
                }
                break;
            case MeasureAct.MESSAGE_WRITE:
                break;
            case MeasureAct.MESSAGE_READ:
                reply = (byte[])msg.obj;
                // 0x0C frames are acknowledgements and 0x81 frames carry measured data. Any other
                // code is ignored but still resets countSendings.
                int command = msg.arg1;
                if (command == 0x0C) readReply12(reply);
                if (command == 0x81) readReply129(reply);
                countSendings = 0;
                break;
            case MeasureAct.MESSAGE_DEVICE_NAME:
                // save the connected device's name
                connectedDeviceName = msg.getData().getString(MeasureAct.DEVICE_NAME);
                break;
            case MeasureAct.MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
	private TextView textViewStatus;


	private Handler mHandler1s = new Handler();
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// A tick sends only while the service is connected, but the timer keeps rescheduling
			// itself until onStop removes it.
			if (bluetooth4000 != null) {
				if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
					sendCommand();
				}
			}
			// The next delay comes from radio4000 based on the active router count. During the
			// router write and activation, the timer polls every 200 ms instead.
			int delta = radio4000.timeOutRouters(activeRouters());
			if (state == STATE_WRITE_MEM) delta = 200; // 5 x za sekundu
			if (state == STATE_SET_ROUTERS) delta = 200; // 5 x za sekundu
			mHandler1s.postDelayed(mUpdateTimeTask, delta);
		}
	};
    public String savedCaption = "";
    
	void sendCommand() {
		// Counted before sending, so the first attempt shows as 1x.
		countSendings++;
    	switch (state) {
    	case STATE_ZERO:
    		message(getString(R.string.sensor_zero_setting)+": "+Integer.toString(countSendings)+"x");
    		sendSensorZeroSetting();
    		break;
    	case STATE_MEASURE:
    		// Resetting to savedCaption before appending keeps a single " *" marker. readReply12
    		// removes the marker when an acknowledgement arrives.
    		textViewCaption.setText(savedCaption);
    		textViewCaption.append(" *");
    		sendMeasure();
    		break;
    	case STATE_WRITE_MEM:
    		message(getString(R.string.writing_routers)+": "+
    				Integer.toString(writeMemAddr)+" "+Integer.toString(countSendings)+"x");
    		// transport one line
   			int writeMemLenTmp = EXTRA_MEM_SIZE; // one line write
   			// The same chunk is copied and sent on every tick until readReply12 advances
   			// writeMemSource. For the final 2 of the 18 bytes, only buffer128[0] and buffer128[1]
   			// are refreshed.
   			if (writeMemLenTmp > writeMemLen) writeMemLenTmp = writeMemLen;
   			for (int j=0; j<writeMemLenTmp; j++) 
   				fix12.buffer128[j] = bufferRouters[writeMemSource+j];
   			sendWriteMem();
    		break;
    	case STATE_SET_ROUTERS:
    		message(getString(R.string.set_routers)+": "+Integer.toString(countSendings)+"x");
    		sendSetRouters();
    		break;
    	}
	}
	
	void message(String str) {
		textViewStatus.setText(str);
	}

	boolean sendWriteMem() {
		// The length is capped at EXTRA_MEM_SIZE, so it is 4 while writeMemLen is 18, 14, 10 or 6,
		// and 2 for the last chunk. Unlike the other senders this method does not check the
		// connection; sendCommand reaches it only while connected.
		int writeMemLenTmp = writeMemLen;
		if (writeMemLenTmp >= EXTRA_MEM_SIZE) writeMemLenTmp = EXTRA_MEM_SIZE;
		// ss holds the chunk length plus ubyte.hilo() of the address shifted four bits up.
		// ubyte.lo() and ubyte.hi() of the address follow as the next two command bytes, and
		// buffer128 carries the data.
		byte ss = ubyte.set(writeMemLenTmp);
		ubyte.set(writeMemAddr);
		ss = (byte)(ss + (ubyte.hilo() << 4));
		ubyte.set(writeMemAddr);
		fix12.command(fix12.CM_WRITE_MEM, ss, ubyte.lo(), ubyte.hi(), fix12.buffer128);
		return true;
	}
	
	boolean sendMeasure() {
	    Log.d(this.toString(), "sendMeasure");
	  	if (bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED) {
			return false;
		}
        // The first byte is the sensor index (0 or 1), and the second is the active router count
        // from activeRouters.
        fix12.command(fix12.CM_READ_ALL, (byte)indexSensor, activeRouters(), (byte)0, null);
        Log.d(this.toString(), "sendMeasure - > Write");
        return true;
    }

	boolean sendSensorZeroSetting() {
	    Log.d(this.toString(), "sendZero");
	  	if (bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED) {
			return false;
		}
        // Zeroes the sensor selected by indexSensor. The timer repeats this every tick until
        // readReply12 sees the CM_ZERO acknowledgement.
        fix12.command(fix12.CM_ZERO, (byte)indexSensor, (byte)0, (byte)0, null);
        Log.d(this.toString(), "sendZero - > Write");
        return true;
    }

	boolean sendSetRouters() {
		// writeMemAddr and writeMemLen are reset to the table's address and size before the
		// connection check. The command itself carries only the sensor index.
		writeMemAddr = ADR_ROUTERS;
		writeMemLen = LENGTH_ROUTERS;

	    Log.d(this.toString(), "setRouters");
	  	if (bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED) {
			return false;
		}
        fix12.command(fix12.CM_SET_ROUTERS, (byte)indexSensor, (byte)0, (byte)0, null);
        Log.d(this.toString(), "setRouters - > Write");
        return true;
    }
	
    /**
     * Used at setup and by the connect button. The chosen device comes back in onActivityResult
     * under REQUEST_CONNECT_DEVICE.
     */
    private void BTConnect() {
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }
    
    void readReply12(byte[] reply) {
    	textViewCaption.setText(savedCaption);
    	// Frames rejected by fix12.response are dropped. Otherwise byte 3 holds the acknowledged
    	// command code, and only an acknowledgement that matches the current state moves it on. In
    	// STATE_MEASURE nothing changes.
    	if (!fix12.response(reply, 12)) return;
    	switch (state) {
    	case STATE_ZERO:
    		int command = reply[3]; 
    		if (command == fix12.CM_ZERO) {
    			cmSenzorZeroSettingNext();
    		}
	    	break;
    	// Each CM_WRITE_MEM acknowledgement advances the address and source by one chunk until the rest
    	// fits in one chunk. For 18 bytes the chunks are 4, 4, 4, 4 and 2: writeMemLen goes 18,
    	// 14, 10, 6, 2. The reply to the 2-byte write then moves on to activating the routers.
    	case STATE_WRITE_MEM:
    		command = reply[3]; 
    		if (command == fix12.CM_WRITE_MEM) {
    			if (writeMemLen > EXTRA_MEM_SIZE) {
    				writeMemLen -= EXTRA_MEM_SIZE;
    				writeMemAddr += EXTRA_MEM_SIZE;
    				writeMemSource += EXTRA_MEM_SIZE;
    			}
    			else {
                	state = this.STATE_SET_ROUTERS;
    			}
    		}
	    	break;
    	// Only the CM_SET_ROUTERS acknowledgement ends the router sequence. writtenRouters then stops
    	// cmUseRouters from writing the table again.
    	case STATE_SET_ROUTERS:
    		command = reply[3];
    		if (command == fix12.CM_SET_ROUTERS) {
                state = this.STATE_MEASURE;
                writtenRouters = true;
    		}
	    	break;
    	}
    }
    
    void readReply129(byte[] reply) {
	    // Beeps once per data frame when sound is on and the player has not been released.
	    if (mMediaPlayer != null) if (isSound) mMediaPlayer.start();
    	radio4000.decodeBuffer(reply);
		textViewStatus.setText(radio4000.deviceInfoStr());
	    // Flow is computed with the selected sensor's valve settings. The info button is shown
	    // only when that valve has a flow message for cmInfo.
	    if (indexSensor == 0) {
	    	radio4000.calculateFlow();
	    	buttonInfo.setVisibility(radio4000.valveFlowHasMessage()? View.VISIBLE : View.GONE);
	    }
	    else {
	    	radio4000.calculateFlow2();
	    	buttonInfo.setVisibility(radio4000.valveFlowHasMessage2()? View.VISIBLE : View.GONE);
	    }
	    textViewFlow.setText(radio4000.flowValueStr());
	    textViewPressure.setText(radio4000.pressureValueStr());
	    textViewTemperature.setText(radio4000.temperatureValueStr());

	    textViewTemperatureCapt.setText(radio4000.temperatureCaptionStr());
	    // The OK button stays disabled from setupFirst until the first data frame, so the button
	    // cannot return values before a measurement.
	    buttonOk.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), 
                		Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Get the device MAC address
            String address = data.getExtras()
                                 .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            // Get the BluetoothDevice object
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // Attempt to connect to the device
            bluetooth4000.connect(device);
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a session
                setupBluetooth();
            } else {
                // User did not enable Bluetooth or an error occured
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
        // Results apply only for RESULT_OK with data. A missing or empty manufacturer or valve
        // file leaves the current valve unchanged, and a missing connection type defaults to 12.
        case MESSAGE_GO_SELECT_VALVE:
            if (resultCode == Activity.RESULT_OK) {
            	if (data == null) return;
        		String manufacturer = data.getStringExtra("manufacturer");
        		String valveFile = data.getStringExtra("valve_file_str");
        		int connectionType = data.getIntExtra("connection_type", 12);
        		String group = data.getStringExtra("group");
        		if (manufacturer == null || manufacturer.isEmpty()) return;
        		if (valveFile == null || valveFile.isEmpty()) return;
        		radio4000.setManufacturerAndValve(manufacturer, valveFile);
        		radio4000.setGroup(group);
        		radio4000.setConnectionType(connectionType);
        		refreshTexts();
            }
            break;
        // The default is the current presetting, so a result without the extra keeps it. Setting a
        // presetting also leaves direct-Kv mode.
        case MESSAGE_GO_CHANGE_PRESETTING:
            if (resultCode == Activity.RESULT_OK) {
            	if (data == null) return;
        		double presetting = data.getDoubleExtra("presetting", radio4000.presettingValue());
        		radio4000.setPresettingValue(presetting);
        		radio4000.setIsDirectKv(false);
        		refreshTexts();
            }
            break;
        // Same handling as MESSAGE_GO_SELECT_VALVE, but stored as the second sensor's valve.
        case MESSAGE_GO_SELECT_VALVE_2:
            if (resultCode == Activity.RESULT_OK) {
            	if (data == null) return;
        		String manufacturer = data.getStringExtra("manufacturer");
        		String valveFile = data.getStringExtra("valve_file_str");
        		int connectionType = data.getIntExtra("connection_type", 12);
        		String group = data.getStringExtra("group");
        		if (manufacturer == null || manufacturer.isEmpty()) return;
        		if (valveFile == null || valveFile.isEmpty()) return;
        		radio4000.setManufacturerAndValve2(manufacturer, valveFile);
        		radio4000.setGroup2(group);
        		radio4000.setConnectionType2(connectionType);
        		refreshTexts();
            }
            break;
        case MESSAGE_GO_CHANGE_PRESETTING_2:
            if (resultCode == Activity.RESULT_OK) {
            	if (data == null) return;
        		double presetting = data.getDoubleExtra("presetting", radio4000.presettingValue2());
        		radio4000.setPresettingValue2(presetting);
        		radio4000.setIsDirectKv2(false);
        		refreshTexts();
            }
            break;
        // Missing extras fall back to the current medium index and concentration. One medium
        // setting serves both sensors.
        case MESSAGE_GO_SELECT_MEDIUM:
            if (resultCode == Activity.RESULT_OK) {
            	if (data == null) return;
        		int index = data.getIntExtra("index", radio4000.mediumIndex());
        		double concentration = data.getDoubleExtra("concentration", radio4000.concentrationValue());
        		radio4000.setConcentrationValue(concentration);
        		radio4000.setMediumIndex(index);
    			refreshTexts();
            }
            break;
        // Setting a Kv value switches the first sensor to direct-Kv mode, which
        // onPrepareOptionsMenu reads to disable presetting changes.
        case MESSAGE_GO_SET_DIRECT_KV:
            if (resultCode == Activity.RESULT_OK) {
            	if (data == null) return;
        		double kv = data.getDoubleExtra("kv", radio4000.directKv());
        		radio4000.setDirectKv(kv);
        		radio4000.setIsDirectKv(true);
        		refreshTexts();
            }
            break;
        case MESSAGE_GO_SET_DIRECT_KV_2:
            if (resultCode == Activity.RESULT_OK) {
            	if (data == null) return;
        		double kv = data.getDoubleExtra("kv", radio4000.directKv2());
        		radio4000.setDirectKv2(kv);
        		radio4000.setIsDirectKv2(true);
        		refreshTexts();
            }
            break;
        // There is one temperature setting, not one per sensor. No case handles
        // MESSAGE_GO_PROPORTIONAL_MEASURE, so that screen's result is not applied.
        case MESSAGE_GO_SET_TEMPERATURE:
            if (resultCode == Activity.RESULT_OK) {
            	if (data == null) return;
        		double temperature = data.getDoubleExtra("temperature", radio4000.temperatureValue());
        		radio4000.setTemperatureValue(temperature);
        		refreshTexts();
            }
            break;
        }
    }

    private void setupBluetooth() {
        // The service is created once and reports to mHandler. fix12 needs it before any command
        // can be sent. This runs from onStart, or after Bluetooth is enabled.
        if (bluetooth4000 == null) bluetooth4000 = new Bluetooth4000(this, mHandler);
		if (fix12 != null) fix12.setBluetooth(bluetooth4000);
        // Launch the DeviceListActivity to see devices and do scan
        BTConnect();
    }

    private void setupFirst() {
    	// Order matters: the valve from loadValve is overridden by the saved preferences, and
    	// those are overridden by the intent extras.
    	radio4000 = new Radio4000(this);
    	fix12 = new Fix12();
    	radio4000.loadValve();
    	loadConfig();
    	isSelectValveEnabled = true;
    	isChangePresettingEnabled = true;
    	isSelectMediumEnabled = true;
    	isSetDirectKvEnabled = true;
    	isSetTemperatureEnabled = true;
    	// next codes for multisource detection
	    buttonChangeSensor.setVisibility(View.VISIBLE);
	    // countRouters is known only after loadConfig, so the router toggle appears only when
	    // saved router addresses decoded.
	    if (countRouters > 0) buttonUseRouters.setVisibility(View.VISIBLE);
    	// Both extras must be present. A missing connection type keeps the one just loaded from
    	// preferences.
    	if (getIntent().hasExtra("manufacturer") && getIntent().hasExtra("valve_file")) {
    		String manufacturer = getIntent().getStringExtra("manufacturer");
    		String valveFile = getIntent().getStringExtra("valve_file");
    		radio4000.setManufacturerAndValve(manufacturer, valveFile);
    		radio4000.setConnectionType(getIntent().getIntExtra("connection_type", radio4000.connectionType()));
    	}
    	if (getIntent().hasExtra("presetting")) {
        	double presetting = getIntent().getDoubleExtra("presetting", radio4000.presettingValue());
            radio4000.setPresettingValue(presetting);
        }
    	savedCaption = getString(R.string.measure);
    	if (getIntent().hasExtra("caption")) {
    		savedCaption = getIntent().getStringExtra("caption");
    		textViewCaption.setText(savedCaption);
    	}
    	if (getIntent().hasExtra("caption2")) {
    		String caption2 = getIntent().getStringExtra("caption2");
    		textViewCaption2.setText(caption2);
    		textViewCaption2.setVisibility(View.VISIBLE);
    	}
    	if (getIntent().hasExtra("button_text")) {
    		String buttonText = getIntent().getStringExtra("button_text");
    		buttonOk.setText(buttonText);
    		buttonOk.setVisibility(View.VISIBLE);
    		buttonOk.setEnabled(false);
    	}
    	// "flow" hides pressure and disables the valve, presetting and direct-Kv editors.
    	// "pressure" hides flow and temperature and disables every editor. Any other value leaves
    	// the full screen.
    	if (getIntent().hasExtra("measure")) {
    		String measure = getIntent().getStringExtra("measure");
    		if (measure.equals("flow")) {
    			textViewPressure.setVisibility(View.GONE);
    			textViewPressureCapt.setVisibility(View.GONE);
    			isSelectValveEnabled = false;
    			isChangePresettingEnabled = false;
    			isSelectMediumEnabled = true;
    			isSetDirectKvEnabled = false;
    			isSetTemperatureEnabled = true;
    		}
    		if (measure.equals("pressure")) {
    			textViewFlow.setVisibility(View.GONE);
    			textViewFlowCapt.setVisibility(View.GONE);
    			textViewTemperature.setVisibility(View.GONE);
   			 	textViewTemperatureCapt.setVisibility(View.GONE);
   			 	isSelectValveEnabled = false;
   			 	isChangePresettingEnabled = false;
    			isSelectMediumEnabled = false;
    			isSetDirectKvEnabled = false;
    			isSetTemperatureEnabled = false;
    		}
    	}
        refreshTexts();
    }

	public void refreshTexts() {
	    // Flow, pressure, temperature and medium come straight from radio4000. Only the valve and
	    // presetting lines depend on indexSensor.
	    textViewFlow.setText(radio4000.flowValueStr());
	    textViewFlowCapt.setText(radio4000.flowCaptionStr());
	    textViewPressure.setText(radio4000.pressureValueStr());
	    textViewPressureCapt.setText(radio4000.pressureCaptionStr());
	    textViewTemperature.setText(radio4000.temperatureValueStr());
	    textViewTemperatureCapt.setText(radio4000.temperatureCaptionStr());
	    if (indexSensor == 0) { 
	    	textViewValve.setText(radio4000.valveDescriptionStr());
	    	textViewPresetting.setText(radio4000.presettingStr());
	    }
	    else {
	    	textViewValve.setText(radio4000.valveDescriptionStr2());
	    	textViewPresetting.setText(radio4000.presettingStr2());
	    }
	    textViewMedium.setText(radio4000.mediumStr());
	}
    
	public void loadConfig() {
        // Each setting falls back to a built-in default when absent. Both sensors default to the
        // same valve, presetting 5 and Kv 1.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs == null) return;
        String manufacturer = "Danfoss";
        manufacturer = prefs.getString("manufacturer", manufacturer);
        String valveFile = "MSV-F  DN 15.xml";
        valveFile = prefs.getString("valve", valveFile);
        radio4000.setManufacturerAndValve(manufacturer, valveFile);
        manufacturer = "Danfoss";
        manufacturer = prefs.getString("manufacturer2", manufacturer);
        valveFile = "MSV-F  DN 15.xml";
        valveFile = prefs.getString("valve2", valveFile);
        radio4000.setManufacturerAndValve2(manufacturer, valveFile);
        float presetting = 5;
        presetting = prefs.getFloat("presetting", presetting);
        radio4000.setPresettingValue(presetting);
        presetting = 5;
        presetting = prefs.getFloat("presetting2", presetting);
        radio4000.setPresettingValue2(presetting);
        boolean isDirectKv = false;
        isDirectKv = prefs.getBoolean("is_direct_kv", isDirectKv);
        radio4000.setIsDirectKv(isDirectKv);
        isDirectKv = false;
        isDirectKv = prefs.getBoolean("is_direct_kv2", isDirectKv);
        radio4000.setIsDirectKv2(isDirectKv);
        float directKv = 1;
        directKv = prefs.getFloat("direct_kv", directKv);
        radio4000.setDirectKv(directKv);
        directKv = 1;
        directKv = prefs.getFloat("direct_kv2", directKv);
        radio4000.setDirectKv2(directKv);
        // invalid stored values keep the current settings
        try {
        	// Units, medium, concentration and temperature are stored as strings and parsed here.
        	// saveConfig writes medium, concentration and temperature back as strings, but the
        	// three units are only read.
        	int pressureUnit = Integer.valueOf(prefs.getString("pressure_unit", "2"));
        	radio4000.setPressureUnit(pressureUnit);
        } catch (Exception e) {}
        try {
        	int flowUnit1 = Integer.valueOf(prefs.getString("flow_unit", "5"));
        	radio4000.setFlowUnit(flowUnit1);
        } catch (Exception e) {}
        try {
        	int temperatureUnit = Integer.valueOf(prefs.getString("temperature_unit", "0"));
        	radio4000.setTemperatureUnit(temperatureUnit);
        } catch (Exception e) {}
        try {
        	int mediumindex = Integer.valueOf(prefs.getString("medium", "0"));
        	radio4000.setMediumIndex(mediumindex);
        } catch (Exception e) {}
        try {
        	float concentration = Float.valueOf(prefs.getString("concentration", "25"));
        	radio4000.setConcentrationValue(concentration);
        } catch (Exception e) {}
        try {
        	float temperature = Float.valueOf(prefs.getString("temperature", "20"));
        	radio4000.setTemperatureValue(temperature);
        } catch (Exception e) {}
        try {
        	isSound = prefs.getBoolean("sound", true);
        } catch (Exception e) {}
        // A count without matching addresses, or any parse error, sets countRouters to 0. That
        // hides the router toggle and makes activeRouters return 0.
        try {
        	String countRoutersStr = "0";
        	countRoutersStr = prefs.getString("count_of_routers", countRoutersStr);
        	countRouters = Integer.valueOf(countRoutersStr);
        	addrOfRouter1 = prefs.getString("address_of_router_1", "");
        	addrOfRouter2 = prefs.getString("address_of_router_2", "");
        	addrOfRouter3 = prefs.getString("address_of_router_3", "");
        	if (!decodeRouters()) {
        		countRouters = 0;
        	}
        } catch (Exception e) {countRouters = 0;}
        try {
        	// Connection types are stored as ints, unlike the string settings above. 12 is the
        	// default both here and in onActivityResult.
        	radio4000.setConnectionType(prefs.getInt("connection_type", 12));
        	radio4000.setConnectionType2(prefs.getInt("connection_type2", 12));
        } catch (Exception e) {}
        String group = "MSV-BD";
        group = prefs.getString("group", group);
        radio4000.setGroup(group);
        group = "MSV-BD";
        group = prefs.getString("group2", group);
        radio4000.setGroup2(group);
   }    
    
    private boolean decodeRouters() {
	    // Fills bufferRouters from the hex strings, six bytes per router at offsets 0, 6 and 12.
	    // Each address must be exactly 12 hex digits. For example, "A1B2C3D4E5F6" is parsed
	    // pairwise as 0xA1, 0xB2 … 0xF6 and stored through ubyte.set. Non-hex digits throw
	    // NumberFormatException, which loadConfig catches. A count above 3 still decodes only
	    // three addresses.
	    if (countRouters == 0) return true;
	    int j = 0;
	    if (addrOfRouter1.length() != 12) return false;
	    for (int i = 0; i < 6; i++) {
			bufferRouters[j++] = ubyte.set(Integer.parseInt(addrOfRouter1.substring(i*2, i*2+2), 16));
	    }
	    if (countRouters == 1) return true;
	    if (addrOfRouter2.length() != 12) return false;
	    for (int i = 0; i < 6; i++) {
			bufferRouters[j++] = ubyte.set(Integer.parseInt(addrOfRouter2.substring(i*2, i*2+2), 16));
	    }
	    if (countRouters == 2) return true;
	    if (addrOfRouter3.length() != 12) return false;
	    for (int i = 0; i < 6; i++) {
			bufferRouters[j++] = ubyte.set(Integer.parseInt(addrOfRouter3.substring(i*2, i*2+2), 16));
	    }
		return true;
    }
    
    public void saveConfig() {
    	// Writes synchronously with commit. The units, sound flag and router settings are not
    	// written here.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
   		edit.putString("manufacturer", radio4000.manufacturerStr());
   		edit.putString("valve", radio4000.valveFileStr());
   		edit.putFloat("presetting", (float)radio4000.presettingValue());
   		edit.putBoolean("is_direct_kv", radio4000.isDirectKv());
   		edit.putFloat("direct_kv", (float)radio4000.directKv());
   		edit.putInt("connection_type", radio4000.connectionType());
		edit.putString("group", radio4000.group());
   		edit.putString("manufacturer2", radio4000.manufacturerStr2());
   		edit.putString("valve2", radio4000.valveFileStr2());
   		edit.putFloat("presetting2", (float)radio4000.presettingValue2());
   		edit.putBoolean("is_direct_kv2", radio4000.isDirectKv2());
   		edit.putFloat("direct_kv2", (float)radio4000.directKv2());
   		edit.putString("medium", Integer.toString(radio4000.mediumIndex()));
   		edit.putString("concentration", Double.toString(radio4000.concentrationValue()));
   		edit.putString("temperature", Double.toString(radio4000.temperatureValue()));
   		edit.putInt("connection_type2", radio4000.connectionType2());
		edit.putString("group2", radio4000.group2());
	    edit.commit();
    }

    public void clickOnConnect(View v){
    	BTConnect();
    }
    
    public void cmSelectValve(View v){
		// Passes the selected sensor's current valve settings. The request code
		// (MESSAGE_GO_SELECT_VALVE or its _2 variant) tells onActivityResult which sensor receives
		// the result.
		Bundle bundle = new Bundle (); 
		Intent intent = new Intent(this,SelectValveAct.class);
		if (indexSensor == 0) {
			bundle.putString("manufacturer", radio4000.manufacturerStr());
			bundle.putString("valve_name", radio4000.valveName());
			bundle.putString("valve_file_str", radio4000.valveFileStr());
			bundle.putInt("connection_type", radio4000.connectionType());
			bundle.putString("group", radio4000.group());
			intent.putExtras(bundle); 
	   		startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);
		}
		else {
			bundle.putString("manufacturer", radio4000.manufacturerStr2());
			bundle.putString("valve_name", radio4000.valveName2());
			bundle.putString("valve_file_str", radio4000.valveFileStr2());
			bundle.putInt("connection_type", radio4000.connectionType2());
			bundle.putString("group", radio4000.group2());
			intent.putExtras(bundle); 
	   		startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE_2);
		}
    }
    
    public void cmChangePresetting(View v){
		// Sends the current presetting and the allowed range of the selected sensor's valve. The
		// _2 request code routes the result to the second sensor.
		Bundle bundle = new Bundle (); 
		Intent intent = new Intent(this,ChangePresettingAct.class);
		if (indexSensor == 0) {
			bundle.putDouble("presetting", radio4000.presettingValue());
			bundle.putDouble("min_presetting", radio4000.minPresettingValue());
			bundle.putDouble("max_presetting", radio4000.maxPresettingValue());
			bundle.putString("manufacturer", radio4000.manufacturerStr());
			bundle.putString("valve", radio4000.valveName());
			intent.putExtras(bundle); 
	   		startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
		}
		else {
			bundle.putDouble("presetting", radio4000.presettingValue2());
			bundle.putDouble("min_presetting", radio4000.minPresettingValue2());
			bundle.putDouble("max_presetting", radio4000.maxPresettingValue2());
			bundle.putString("manufacturer", radio4000.manufacturerStr2());
			bundle.putString("valve", radio4000.valveName2());
			intent.putExtras(bundle); 
	   		startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING_2);
		}
    }
    
    public void cmSelectMedium(View v) {
		// Medium and concentration have one setting for both sensors, so a single request code is
		// used.
		Bundle bundle = new Bundle (); 
		Intent intent = new Intent(this,SelectMediumAct.class);
		bundle.putDouble("concentration", radio4000.concentrationValue());
		bundle.putInt("medium_index", radio4000.mediumIndex());
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_SELECT_MEDIUM);
    }
    
    public void cmSetDirectKv(View v) {
		Bundle bundle = new Bundle (); 
		Intent intent = new Intent(this,SetDirectKvAct.class);
		if (indexSensor == 0) {
			bundle.putDouble("kv", radio4000.directKv());
			intent.putExtras(bundle);
			startActivityForResult(intent, MESSAGE_GO_SET_DIRECT_KV);
		}
		else {
			bundle.putDouble("kv", radio4000.directKv2());
			intent.putExtras(bundle);
			startActivityForResult(intent, MESSAGE_GO_SET_DIRECT_KV_2);
		}
    }
    
    public void cmSetTemperature(View v) {
		// The temperature is sent with the current unit index. The result comes back under
		// MESSAGE_GO_SET_TEMPERATURE.
		Bundle bundle = new Bundle (); 
		Intent intent = new Intent(this,SetTemperatureAct.class);
		bundle.putDouble("temperature", radio4000.temperatureValue());
		bundle.putInt("temperature_Index", radio4000.TemperatureUnit());
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_SET_TEMPERATURE);
    }
    
    public void cmProportionalMeasure (View v) {
		Bundle bundle = new Bundle (); 
		Intent intent = new Intent(this,MeasureProportionalAct.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_PROPORTIONAL_MEASURE);
    }
 
    public void cmOk(View v) {
	    // Returns the first sensor's valve and presetting, together with the latest pressure, flow
	    // and temperature held by radio4000, to the caller, then closes.
	    Intent res = new Intent();
		res.putExtra(MANUFACTURER, radio4000.manufacturerStr());
		res.putExtra(VALVE_FILE, radio4000.valveFileStr());
		res.putExtra(PRESETTING, radio4000.presettingValue());
		res.putExtra(PRESSURE, radio4000.pressureValue());
		res.putExtra(FLOW, radio4000.flowValue());
		res.putExtra("temperature", radio4000.temperatureValue());
		setResult(Activity.RESULT_OK, res);
		finish();
    }

    public void cmInfo(View v) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The radio4000 methods return string resource ids for the selected sensor's valve.
    	// readReply129 shows this button only when such a message exists.
    	builder.setMessage(getString(indexSensor == 1 ? radio4000.valveFlowMessage2() : radio4000.valveFlowMessage()));
    	builder.setTitle(getString(R.string.info));
    	builder.setCancelable(true);
    	builder.setIcon(R.drawable.info);
    	builder.setPositiveButton(getString(R.string.ok), null);
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    // next codes for multisource detection
    public void cmChangeSensor(View v) {
    	// Toggles between sensor 0 and sensor 1, and the next timer tick addresses the new one.
    	// The toast numbers sensors from 1, so indexSensor 1 shows as 2.
    	if (indexSensor == 0) {
    		buttonChangeSensor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sensor2, 0, 0, 0);
    		indexSensor = 1;
    	}
    	else {
    		buttonChangeSensor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sensor1, 0, 0, 0);
    		indexSensor = 0;
    	}
    	Toast.makeText(this, getString(R.string.change)+": "+Integer.toString(indexSensor+1), Toast.LENGTH_LONG).show();
    	refreshTexts();
    }

    public void cmUseRouters(View v) {
    	useRouters = !useRouters;
    	String msg = getString(R.string.use_routers)+": ";
    	if (useRouters) msg += getString(R.string.yes);
    	else msg += getString(R.string.no);
    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    	// Once the table is written, toggling only changes the router count sent with
    	// measurements. Before that, switching on starts the chunked write from offset 0 on the
    	// next tick.
    	if (writtenRouters) return;
    	if (useRouters) {
	    	// zapis data
    		state = STATE_WRITE_MEM;
    		writeMemAddr = ADR_ROUTERS;
    		writeMemLen = LENGTH_ROUTERS;
    		writeMemSource = 0;
    	}
    }

    /**
     * The state moves to STATE_ZERO only when the user confirms. From then on the timer keeps
     * sending the zero command until its CM_ZERO reply.
     */
    public void cmSenzorZeroSetting(View v) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.sensor_zero_setting1));
    	builder.setTitle(getString(R.string.sensor_zero_setting));
    	builder.setCancelable(true);
    	builder.setIcon(R.drawable.knoflik_a64);
    	builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	state = STATE_ZERO;
            }
        });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
   
    /**
     * Called from readReply12 on the CM_ZERO acknowledgement. Measuring resumes before the second
     * dialog is shown, so ticks keep sending read commands while it is open.
     */
    private void cmSenzorZeroSettingNext() {
    	state = STATE_MEASURE;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.sensor_zero_setting2));
    	builder.setTitle(getString(R.string.sensor_zero_setting));
    	builder.setCancelable(true);
    	builder.setIcon(R.drawable.knoflik_b64);
    	builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	cmSenzorZeroSettingFinal();
            }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Runs when the user confirms the second zero-setting dialog; by then the state is already
     * STATE_MEASURE.
     */
    private void cmSenzorZeroSettingFinal() {
    }
    
}
