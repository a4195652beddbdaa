/*
 * Shows, over a Bluetooth link, the signal level at each hop between the phone, up to three
 * routers and a sensor, plus the converter battery, and can write a router address table to the
 * device. A timer task that reschedules itself sends one Fix12 command per tick, chosen by the
 * state field. Replies arrive on a main-thread handler, which passes 12-byte replies to
 * readReply12 and 129-byte replies to readReply129. readReply12 drives the state machine: a
 * measure reply starts a sweep over distances whose last step returns to measuring, while a router
 * write goes out in 4-byte chunks, then a set-routers command, then the sweep. Settings are read
 * from shared preferences into radio4000 during onCreate and written back in onPause, and the
 * valve, medium, presetting, Kv and temperature screens report back through onActivityResult.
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
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

// zobrazeni urovne signalu routeru a senzoru pres FIX1.2 Bluetooth
public class SignalOnRoutersAct extends Activity {

	// Nastaveni stavu -----------------------------------------------------------

	private static final	int		STATE_MEASURE 			= 	0;	// mereni
	private static final	int		STATE_ZERO 				= 	1;	// nastaveni nuly
	private static final	int		STATE_WRITE_MEM 		= 	2;	// zapis do OL
	private static final	int		STATE_SET_ROUTERS 		= 	3;	// nastaveni routeru
	private static final	int		STATE_MEASURE_SIGNAL 	= 	5;	// mereni signalu

	/**
	 * Created in setupBluetooth, so it stays null until Bluetooth is enabled; the timer task
	 * checks for null before sending.
	 */
	Bluetooth4000 bluetooth4000 = null;
	private BluetoothAdapter bluetoothAdapter = null;
	
	// Message types sent from the Bluetooth4000 Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ 		 = 2;
	public static final int MESSAGE_WRITE 		 = 3;
	public static final int MESSAGE_DEVICE_NAME  = 4;
	public static final int MESSAGE_TOAST 		 = 5;

	// prikazy k go funkcim:
	public static final int MESSAGE_GO_SELECT_VALVE  		= 100;
	public static final int MESSAGE_GO_CHANGE_PRESETTING  	= 101;
	public static final int MESSAGE_GO_SELECT_MEDIUM  		= 102;
	public static final int MESSAGE_GO_SET_DIRECT_KV  		= 103;
	public static final int MESSAGE_GO_SET_TEMPERATURE  	= 104;
	public static final int MESSAGE_GO_PROPORTIONAL_MEASURE	= 105;
	
	// Key names received from the Bluetooth4000 Handler
	public static final String DEVICE_NAME 		= "devname";
	public static final String TOAST 			= "toast";

	// Navrat z intent atp. -----------------------------------------------------
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT      = 2;

	private String connectedDeviceName = null;

	private MediaPlayer mMediaPlayer = null;
	
	Radio4000 radio4000 = null;
	
	/**
	 * Set once the device confirms CM_SET_ROUTERS; after that, cmUseRouters only toggles
	 * useRouters and does not start another table write.
	 */
	private boolean writtenRouters = false;

	/**
	 * Cursor of the chunked memory write: device address of the next chunk, offset of that chunk
	 * in bufferRouters, and bytes still to send.
	 */
	public 	int writeMemAddr 	= 0;
	public	int writeMemSource 	= 0;
	public	int writeMemLen		= 0;
	
	/**
	 * The table holds three router addresses of 6 bytes each, 18 bytes in all, written from device
	 * address 0x10400 upward.
	 */
	private static final int ADR_ROUTERS 	= 0x10400;
	private static final int LENGTH_ROUTERS	= 3*6;	
	
	/**
	 * Selects both the hop that the next CM_READ_RSSI asks about and the row that setSignal fills
	 * with the reply.
	 */
	private byte distance = 0;	//  vzdalenost ktera je nastavovana
	
	public int sekundy = 100;
	
	private boolean isSound = true;
	
	// vzdalenosti:
	private static final byte DISTANCE_ME 		= 0;
	private static final byte DISTANCE_ROUTER_1 = 1;
	private static final byte DISTANCE_ROUTER_2 = 2;
	private static final byte DISTANCE_ROUTER_3 = 3;
	private static final byte DISTANCE_SENSOR 	= 4;
	
	/**
	 * Most bytes carried by one CM_WRITE_MEM command.
	 */
	private static final int EXTRA_MEM_SIZE	= 4;

	private int state 				= STATE_MEASURE;
	
	private TextView textViewMeCaption;
	private TextView textViewConverterBatteryCaption;
	
	// popisky routeru:
	private TextView textViewRouter1Caption;
	private TextView textViewRouter2Caption;
	private TextView textViewRouter3Caption;
	private TextView textViewSensorCaption;
	
	// hodnoty v %
	private TextView textViewMe;
	private TextView textViewConverterBattery;
	private TextView textViewRouter1;
	private TextView textViewRouter2;
	private TextView textViewRouter3;
	private TextView textViewSensor;
	
	private ProgressBar progressMe;
	private ProgressBar progressConverterBattery;
	private ProgressBar progressRouter1;
	private ProgressBar progressRouter2;
	private ProgressBar progressRouter3;
	private ProgressBar progressSensor;
	
	private TextView textViewStatus; 

	private Button buttonChangeSensor;

	final		boolean		IS_MULTI_SOURCE_SENSOR = true;
	/**
	 * Only 0 or 1, toggled by cmChangeSensor, and sent as the first parameter of every measure,
	 * signal, zero and set-routers command.
	 */
	private		int			indexSensor = 0;		//  vybrany senzor pri vice senzorech

	public 		Ubyte 	ubyte						= new Ubyte();
	Fix12	fix12 							= null;
	/**
	 * Filled by decodeRouters with the binary router addresses at offsets 0, 6 and 12; sendCommand
	 * copies it out chunk by chunk.
	 */
	byte[] bufferRouters = new byte[LENGTH_ROUTERS];
	
	/**
	 * Reset to false in onCreate, so each activity start begins with routers off, whatever count
	 * is saved; only cmUseRouters switches it on.
	 */
	private boolean useRouters = false; 
	private int countRouters = 0;
	String addrOfRouter1;
	String addrOfRouter2;
	String addrOfRouter3;
	
	/**
	 * Number of ticks that have sent a command since the last reply; it is shown in the status
	 * text as the retry count.
	 */
	private int countSendings = 0;
	
	/**
	 * Runs mUpdateTimeTask on the main thread, so the task may touch views and shared fields
	 * without locking; onStart starts it and onStop removes it.
	 */
	private Handler mHandler1s = new Handler();

	/**
	 * Each tick sends at most one command and then posts itself again, so commands are resent at
	 * the tick rate until a reply moves the state on.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// stav 3 = pripojeno
			if ( bluetooth4000 != null &&bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED ) 
				sendCommand();  

			int timeOut 	; 
			
			// radio4000 supplies the delay from the active router count, and during a sweep also
			// from the current distance; radio4000 is created in onCreate, before onStart first
			// posts this task.
			if ( state == STATE_MEASURE_SIGNAL )	
				timeOut = radio4000.timeOutSignals(activeRouters(),  distance ); 
			else
				timeOut = radio4000.timeOutRouters(activeRouters() ); 

			// Memory write and set-routers are resent on a fixed 200 ms tick, whatever delay
			// radio4000 gave.
			if ( state == STATE_WRITE_MEM || state == STATE_SET_ROUTERS )	
				timeOut = 200;  
			
		   mHandler1s.postDelayed(mUpdateTimeTask, timeOut ); 
		}
	};

	
	/**
	 * Router count placed in commands and used as the sweep limit; it is 0 while routers are off,
	 * even when countRouters from the preferences is higher.
	 */
	private	byte activeRouters()
	{
		if( useRouters ) return (byte) countRouters;
		return 0;
	}

	// The Handler that gets information back from the Bluetooth4000
	private final Handler mHandler = new Handler() { 

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// Any other value leaves the status text unchanged.
				case Bluetooth4000.STATE_CONNECTED:	// pripojeno
					textViewStatus.setText(R.string.title_connected_to);
					textViewStatus.append("\n" + connectedDeviceName);

					break;
					
				case Bluetooth4000.STATE_CONNECTING:	// pripojovani
					textViewStatus.setText(R.string.title_connecting);
					break;
					
				case Bluetooth4000.STATE_NONE:	// nepripojeno
					textViewStatus.setText(R.string.title_not_connected);
					break;
				}
				break;
			case MESSAGE_WRITE:
				break;
				
			// Replies are told apart only by length: 12 bytes feed the state machine, 129 bytes
			// carry device info, and any other length is dropped.
			case MESSAGE_READ:

				byte[] readBuf = (byte[]) msg.obj;
				int len = msg.arg1;
				
				if( len == 12 ) 	readReply12( readBuf );
				if( len == 129 ) 	readReply129( readBuf );
				
				// Any reply, even one of an unhandled length, resets the retry count shown in the
				// status text.
				countSendings = 0;
				
				break;

			case MESSAGE_DEVICE_NAME:

				connectedDeviceName = msg.getData().getString(DEVICE_NAME);
				break;

			case MESSAGE_TOAST:

				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initUI must run before anything that writes to a view, including refreshTexts and the
		// status messages.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signal_on_routers);

		Log.d(toString(), "on create");
		
		initUI();

		mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
		mMediaPlayer.setLooping(false);

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Routers start switched off, so the first measure commands carry a router count of 0.
        useRouters = false;

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // While Bluetooth is off, onStart skips setupBluetooth, and the REQUEST_ENABLE_BT result
        // calls it after the user agrees.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
				
		// Creates radio4000 and fix12, which the timer task and setupBluetooth both dereference.
		setupFirst();
		refreshTexts();
	}

	void initUI(){
		
		textViewMeCaption 				= (TextView) findViewById(R.id.textViewMeCaption);
		textViewConverterBatteryCaption	= (TextView) findViewById(R.id.textViewConverterBatteryCaption);

		textViewRouter1Caption	= (TextView) findViewById(R.id.textRouter1Caption);
		textViewRouter2Caption	= (TextView) findViewById(R.id.textRouter2Caption);
		textViewRouter3Caption	= (TextView) findViewById(R.id.textRouter3Caption);
		textViewSensorCaption 	= (TextView) findViewById(R.id.textSensorCaption);
		
		textViewMe				= (TextView) findViewById(R.id.textViewMe);
		textViewConverterBattery= (TextView) findViewById(R.id.textViewConverterBattery);

		textViewRouter1	= (TextView) findViewById(R.id.textRouter1);
		textViewRouter2	= (TextView) findViewById(R.id.textRouter2);
		textViewRouter3	= (TextView) findViewById(R.id.textRouter3);
		textViewSensor 	= (TextView) findViewById(R.id.textSensor);

		progressMe				= (ProgressBar) findViewById(R.id.progressMe);
		progressConverterBattery= (ProgressBar) findViewById(R.id.progressConverterBattery);

		
		progressRouter1	= (ProgressBar) findViewById(R.id.progressRouter1);
		progressRouter2	= (ProgressBar) findViewById(R.id.progressRouter2);
		progressRouter3	= (ProgressBar) findViewById(R.id.progressRouter3);
		progressSensor 	= (ProgressBar) findViewById(R.id.progressSensor);
		
		textViewStatus = (TextView) findViewById(R.id.textStatus);
		
		buttonChangeSensor = (Button) findViewById(R.id.buttonChangeSensor);

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(toString(), "on start");
		// Removing any pending tick before posting keeps a single chain of ticks running after a
		// stop and start; the first tick fires after 100 ms.
		mHandler1s.removeCallbacks(mUpdateTimeTask);
		mHandler1s.postDelayed(mUpdateTimeTask, 100);

		// If BT is not on, setup() will be called during onActivityResult
		if (bluetoothAdapter.isEnabled() && bluetooth4000 == null) setupBluetooth();
	}
	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(toString(), "on resume");
		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.

		// Only if the state is 0 (none), do we know that we haven't started
		// already
		if (bluetooth4000 != null) {
			// A service that has already started or connected is left alone; only the idle state
			// is restarted.
			if (bluetooth4000.getState() == Bluetooth4000.STATE_NONE) {
				// Start the Bluetooth services
				bluetooth4000.start();
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(toString(), "on destroy");

		// Stops the Bluetooth service and releases the beep player, which readReply12 uses only
		// while it is non-null.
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

		Log.d(toString(), "on pause");
		// saveConfig writes the valve, presetting, Kv, medium, concentration and temperature;
		// units, sound and router settings are only read, in loadConfig.
		saveConfig();
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.d(toString(), "on stop");
		
		// No commands go out while the activity is stopped; onStart posts the task again.
		mHandler1s.removeCallbacks(mUpdateTimeTask);
	
	}

	/**
	 * Called only from the timer task while connected; each call is one attempt, and the state is
	 * left unchanged until readReply12 sees the matching reply.
	 */
	void sendCommand() {

		// Counts attempts since the last reply; mHandler resets it to 0 on every read.
		countSendings++;
		int count;
		
		switch( state)
		{
		case STATE_MEASURE: 		
			message( getString(R.string.measure) + ": " + Integer.toString(countSendings)+ "x");
			sendMeasure();		
			break;

		case STATE_ZERO: 
			message( getString(R.string.sensor_zero_setting) + ": " + Integer.toString(countSendings)+ "x");
			sendSensorZeroSetting();		
			break;

		case STATE_WRITE_MEM: 
			message( getString(R.string.writing_routers) + ": " + Integer.toString(writeMemAddr) + " " + Integer.toString(countSendings)+ "x");
			
			// nakopiruju data do databufferu:
			count = EXTRA_MEM_SIZE;
			// Of the 18-byte table, the last chunk holds only 2 bytes, so only those are copied.
			if( count > writeMemLen ) count = writeMemLen;
			
			for(int i=0;i < count; i++) fix12.buffer128[i] = bufferRouters[ writeMemSource + i ];
			sendWriteMem();		
			break;

			
		case STATE_SET_ROUTERS: 
			message( getString( R.string.set_routers ) + ": " + Integer.toString(countSendings) + "x");
			sendSetRouters();		
			break;
			
			
		case STATE_MEASURE_SIGNAL: 
			message( getString(R.string.signal) + ": " + Integer.toString(countSendings)+ "x");
			sendMeasureSignal();		
			break;
		}
	}
		
	boolean sendMeasure()
	{
		Log.d(toString(),"sendMeasure");		
		if( bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED ) return false;
		// CM_READ_ALL carries the sensor index and the active router count. Nothing is sent while not
		// connected.
		fix12.command( fix12.CM_READ_ALL,(byte) indexSensor, activeRouters()  , (byte) 0 , null );
		Log.d(toString(),"sendMeasure - > Write");
		return true;
	}
	
	/**
	 * Shows progress and retry text in the status line, which readReply129 and the connection
	 * state messages overwrite too.
	 */
	void message( String str )
	{
		textViewStatus.setText(str);
	}
	
	// vysle zapis do paměti
	boolean sendWriteMem()
	{
		// Writes the chunk placed in fix12.buffer128 by sendCommand; it has no connection check,
		// because sendCommand is only reached from the timer task while connected.
		int count = writeMemLen >= EXTRA_MEM_SIZE ? EXTRA_MEM_SIZE : writeMemLen; // pocet bytu, nejvice 4 ze 128
		// The count, 0 to 4, is added to ubyte.hilo() shifted four bits left, after ubyte is
		// loaded with the address, to form the first parameter byte.
		byte countByte = ubyte.set( count );
		ubyte.set( writeMemAddr );
		byte highByte = (byte) ( countByte + ( ubyte.hilo() << 4 ) );
		
		// The address is loaded again so that lo() and hi() read the same address; lo() goes into
		// the middle parameter and hi() into the last.
		ubyte.set( writeMemAddr );
		byte midByte = ubyte.lo();
		byte lowByte = ubyte.hi();

		fix12.command( fix12.CM_WRITE_MEM, highByte, midByte, lowByte, fix12.buffer128 );
		return true; 	
	}
	
	/**
	 * Carries distance as the third parameter, so the reply holds the level for that one hop;
	 * setSignal then advances the distance for the next tick.
	 */
	boolean sendMeasureSignal()
	{
		Log.d(toString(),"sendMeasure");		
		if( bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED ) return false;
		fix12.command( fix12.CM_READ_RSSI,(byte) indexSensor, activeRouters()  , distance       , null );
		Log.d(toString(),"sendMeasureSignal - > Write");
		return true;
	}
	
		
	boolean sendSensorZeroSetting()
	{
		Log.d(toString(),"sendZero");		
		if( bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED ) return false;
		fix12.command( fix12.CM_ZERO,(byte) indexSensor, (byte) 0, (byte) 0, null );

		Log.d(toString(),"sendZero - > Write");
		return true;
	}
	
	boolean sendSetRouters()
	{
		// The write cursor is reset to the full table on every call, even when nothing is sent;
		// writeMemSource is reset only by cmUseRouters.
		writeMemAddr = ADR_ROUTERS;
		writeMemLen  = LENGTH_ROUTERS;
		
		Log.d(toString(),"setRouters");		
		if( bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED ) return false;
		fix12.command( fix12.CM_SET_ROUTERS,(byte) indexSensor, (byte) 0, (byte) 0, null );
		
		Log.d(toString(),"setRouters - > Write");
		return true;
	}
	
	/**
	 * The chosen device comes back to onActivityResult as REQUEST_CONNECT_DEVICE; a cancel
	 * finishes this activity.
	 */
	private void BTConnect() {
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}
	
	void readReply12(byte[] readBuf)
	{
		// Replies that fix12 does not accept are ignored, and the state stays the same so the
		// timer resends.
		if( fix12.response(readBuf,12 ) == false ) return;

		// Byte 3 of the reply holds the command code that each case compares with the command sent
		// in that state.
		switch( state )
		{
		case STATE_MEASURE: 
			if( mMediaPlayer != null && isSound ) mMediaPlayer.start();
			// Any accepted reply to the CM_READ_ALL measure command starts the signal sweep at the
			// current distance.
			state = STATE_MEASURE_SIGNAL;
			break;

		case STATE_MEASURE_SIGNAL: 
			// Beeps on every accepted reply during the sweep, even one whose code does not match
			// CM_READ_RSSI.
			if( mMediaPlayer != null && isSound ) mMediaPlayer.start();

			// Byte 3 is compared with the code of the command sent in each state.
			if( readBuf[3] == fix12.CM_READ_RSSI  ) 
			{
				// Byte 7 is the level for the current distance, and setSignal also advances the
				// sweep.
				setSignal( readBuf[7] ); // uroven signalu v %
			}
			break;
			
		case STATE_ZERO:
			// The zero command goes out on every tick until its reply comes.
			if( readBuf[3] == fix12.CM_ZERO ) cmSenzorZeroSettingNext();
			break;
			
		case STATE_WRITE_MEM:
			// A chunk counts as written only when the reply carries CM_WRITE_MEM, the code sendWriteMem
			// sends. Until then the timer resends the same chunk every 200 ms. The chunk that
			// leaves 4 or fewer bytes is the last one, and the set-routers command follows it.
			if( readBuf[3] == fix12.CM_WRITE_MEM  ) 
			{
				// Worked example for the 18-byte table: the length drops 18, 14, 10, 6, 2, while
				// the address goes 0x10400, 0x10404, 0x10408, 0x1040C, 0x10410; the fifth
				// confirmed chunk has 2 bytes left, which is not above 4, so set-routers follows.
				if( writeMemLen > EXTRA_MEM_SIZE ){
					writeMemLen -= EXTRA_MEM_SIZE; 
					writeMemAddr += EXTRA_MEM_SIZE;
					writeMemSource += EXTRA_MEM_SIZE;
				}
				else
				{
					// The cursor is not cleared here; sendSetRouters resets the address and length
					// on its next call.
					state = STATE_SET_ROUTERS;					
				}
			}
			break;
			
		case STATE_SET_ROUTERS:
			if( readBuf[3] == fix12.CM_SET_ROUTERS  ) 
			{
				// Once the device has taken the table, the sweep resumes with the current
				// distance, and later router toggles do not rewrite it.
				state = STATE_MEASURE_SIGNAL;
				
				writtenRouters = true; // nastavil jsem routery
			}
			break;
			
			
		}
	}
	
	
	void readReply129(byte[] readBuf)
	{
		int conBat = 0;
		int batPercent;
		
		String str = "";
		
		// radio4000 decodes the whole 129-byte reply first, and the status text and battery fields
		// below are then read from it.
		radio4000.decodeBuffer( readBuf );
		
		str = radio4000.deviceInfoStr();
		textViewStatus.setText( str );
		
		conBat = radio4000.converterBattery;
		batPercent = conBat;
		// A battery value of 0 or below clears the text, while the progress bar still gets the raw
		// value.
		if( batPercent > 0 ) str = Integer.toString(conBat) + "%"; else str = "";
		progressConverterBattery.setProgress( batPercent );
		textViewConverterBattery.setText(str);
	}
	
	/**
	 * value is a signed byte, so only 1 to 127 are shown as text; 0 or negative values clear the
	 * text, but the progress bar still receives value.
	 */
	private void setSignal( byte value )
	{
		String str = "";
		if( value > 0 ) str = Byte.toString( value ) + "%";
		
		// Writes to the row picked by the distance that the reply answered, before the distance is
		// advanced below.
		switch( distance )
		{
		case DISTANCE_ME:
			progressMe.setProgress(value);
			textViewMe.setText(str);
			break;
			
		case DISTANCE_ROUTER_1:
			textViewRouter1.setText(str);
			progressRouter1.setProgress(value);
			break;
		case DISTANCE_ROUTER_2:
			textViewRouter2.setText(str);
			progressRouter2.setProgress(value);
			break;
		case DISTANCE_ROUTER_3:
			textViewRouter3.setText(str);
			progressRouter3.setProgress(value);
			break;
		case DISTANCE_SENSOR:
			textViewSensor.setText(str);
			progressSensor.setProgress(value);
			break;
		}
		
		// The sensor is the last hop of a sweep, so the distance goes back to the phone and the
		// state goes back to measure, and the next tick sends CM_READ_ALL again.
		if( distance == DISTANCE_SENSOR ) 
		{
			distance = DISTANCE_ME;
			state = STATE_MEASURE;
			return;
		}
		
		// Examples: with 2 active routers, distance runs 0, 1, 2, and then 3 is above 2, so it
		// becomes 4 (the sensor) and then 0; with routers off, it runs 0, then 1 becomes 4, then
		// 0.
		distance++;
		if( distance  > 	activeRouters() ) distance = DISTANCE_SENSOR; 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For each settings screen the extras are read with the current radio4000 value as
		// default, so a missing extra keeps the old setting; refreshTexts then redraws the
		// captions.
		switch (requestCode) {
		case MESSAGE_GO_CHANGE_PRESETTING:
			if (resultCode == Activity.RESULT_OK && data != null ) {
				double dblData 	; 

				dblData = data.getDoubleExtra("presetting", radio4000.presettingValue() )	;
				// Accepting a presetting switches the valve to presetting mode, while the Kv case
				// below switches it to direct Kv, so the two modes never both apply.
				radio4000.setPresettingValue(dblData);
				radio4000.setIsDirectKv(false);
				refreshTexts();
			}
			break;

		case MESSAGE_GO_SET_DIRECT_KV:
			if (resultCode == Activity.RESULT_OK && data != null ) {
				double dblData 	; 

				dblData = data.getDoubleExtra("kv", radio4000.directKv() )	;
				radio4000.setDirectKv(dblData);
				radio4000.setIsDirectKv(true);
				refreshTexts();
			}
			break;

		case MESSAGE_GO_SET_TEMPERATURE:
			if (resultCode == Activity.RESULT_OK && data != null ) {
				double dblData 	; 

				dblData = data.getDoubleExtra("temperature", radio4000.temperatureValue() )	;
				radio4000.setTemperatureValue( dblData );
				refreshTexts();
			}
			break;

		case MESSAGE_GO_SELECT_MEDIUM:
			if (resultCode == Activity.RESULT_OK && data != null ) {
				int intData 	; 
				double dblData 	; 
				intData = data.getIntExtra("index", radio4000.mediumIndex() )	;
				dblData = data.getDoubleExtra("concentration", radio4000.concentrationValue() )	;
				radio4000.setConcentrationValue(dblData);
				radio4000.setMediumIndex(intData);
				refreshTexts();
			}
			break;

		case MESSAGE_GO_SELECT_VALVE:
			if (resultCode == Activity.RESULT_OK && data != null ) {
				String strData = "";
				String strFile = ""; 
				strData = data.getStringExtra("manufacturer")	;
				strFile = data.getStringExtra("valve_file_str")	;
				
				// An empty manufacturer or valve file name leaves the current valve unchanged.
				if( !"".equals( strData ) && !"".equals( strFile ) )
				{
					radio4000.setManufacturerAndValve( strData, strFile );
					refreshTexts();
				}
			}
			break;

		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras()
						.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				bluetooth4000.connect(device);
			}
			else{
				// Leaving the device list without picking a device ends this activity too.
				Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG).show();
				finish();
			}
			break;

		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				setupBluetooth();
			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}


	/**
	 * Only one Bluetooth4000 is ever created, and fix12 must exist already, which setupFirst in
	 * onCreate ensures, so commands go out through that connection; each call also opens the
	 * device list.
	 */
	private void setupBluetooth() {

		// Initialize the Bluetooth4000 to perform bluetooth connections
		if (bluetooth4000 == null) bluetooth4000 = new Bluetooth4000(this, mHandler);

		if( fix12 != null ) fix12.setBluetooth(bluetooth4000);
		
		BTConnect();
	}

	private void setupFirst() 
	{

		// radio4000 must exist before loadValve and loadConfig, which both write into it.
		radio4000	= new Radio4000( this );
		fix12 	= new Fix12();
		
		radio4000.loadValve();


		loadConfig();

		refreshTexts();
	}
	
	


	// -- nastaveni ------------------------------------------------
	
	public void refreshTexts()
	{
        // Only the three router captions are rebuilt, as the router string followed by the row
        // number.
        textViewRouter1Caption.setText( R.string.router );
        textViewRouter1Caption.append(" 1");

        textViewRouter2Caption.setText( R.string.router );
        textViewRouter2Caption.append(" 2");

        textViewRouter3Caption.setText( R.string.router );
        textViewRouter3Caption.append(" 3");
	}
	
	public static final String SOUND = "sound";
	public static final String SOUND_DEFAULT = "1";
	
	// load config
	public void loadConfig()
	{
		// Each setting falls back to the default given here when its key is missing, so a first
		// run starts from those values.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if( settings == null ) return;

		String s;

		String strManufacturer 	= settings.getString("manufacturer", "Danfoss");
		String strValve 		= settings.getString("valve", "MSV-F  DN 15.xml");
		
		radio4000.setManufacturerAndValve(strManufacturer, strValve);

		float presetting = settings.getFloat("presetting", 5 );
		radio4000.setPresettingValue(presetting);

		boolean isDirectKv = settings.getBoolean("is_direct_kv", false);
		radio4000.setIsDirectKv( isDirectKv );

		float directKv = settings.getFloat("direct_kv", 1 );
		radio4000.setDirectKv( directKv );
		
		// Units, medium, concentration and temperature are stored as strings; a value that does
		// not parse skips its setter and leaves radio4000's current value in place.
		try{ s = settings.getString("pressure_unit", "2"); int i = Integer.valueOf( s ); radio4000.setPressureUnit(i); }catch(Exception e) {}
		try{ s = settings.getString("flow_unit", "5");	int i = Integer.valueOf( s ); radio4000.setFlowUnit(i); }catch(Exception e) {}
		try{ s = settings.getString("temperature_unit", "0");	int i = Integer.valueOf( s ); radio4000.setTemperatureUnit(i); }catch(Exception e) {}
		
		try{ s = settings.getString("medium", "0");	int i = Integer.valueOf( s ); radio4000.setMediumIndex(i); }catch(Exception e) {}
		try{ s = settings.getString("concentration", "25");	float f = Float.valueOf( s ); radio4000.setConcentrationValue(f); }catch(Exception e) {}
		try{ s = settings.getString("temperature", "20");	float f = Float.valueOf( s ); radio4000.setTemperatureValue(f); }catch(Exception e) {}
		
		try{ isSound   	= settings.getBoolean("sound", true);	}catch(Exception e) {}
		
		// Reads the router count and all three addresses, then converts only as many addresses as
		// the count asks for.
		try{ 
			s = settings.getString("count_of_routers", "0");	
			countRouters = Integer.valueOf( s ); 
			addrOfRouter1 = settings.getString("address_of_router_1", "");
			addrOfRouter2 = settings.getString("address_of_router_2", "");
			addrOfRouter3 = settings.getString("address_of_router_3", "");
			
			// An address of the wrong length, or one that is not hex (caught below), turns routers
			// off instead of leaving a partial table in use.
			if( decodeRouters() == false ) countRouters = 0;
			
		}catch(Exception e) { countRouters = 0; } 
		
	}

	
	/**
	 * Parses each 12-character hex address into 6 bytes, two characters per byte, at offsets 0, 6
	 * and 12, and stops once countRouters addresses are done; a count of 0 succeeds without
	 * touching the buffer.
	 */
	private boolean decodeRouters()
	{
		int bufferIndex = 0;
		// Slots past the count keep the zeros from the array's creation, since this runs only from
		// loadConfig.
		if( countRouters == 0 ) return true; 

		// The length checks come before parsing, so a bad later address returns false after the
		// earlier slots are filled; loadConfig then sets the count to 0.
		if( addrOfRouter1.length() != 6 * 2 ) return false; 
		
		for(int i = 0; i < 6; i++ )
			bufferRouters[ bufferIndex++ ] = ubyte.set( Integer.parseInt( addrOfRouter1.substring(2*i,2*i+2), 16 ) );
		if( countRouters == 1 ) return true; 
		
		if( addrOfRouter2.length() != 6 * 2 ) return false; 
		for(int i = 0; i < 6; i++ )
			bufferRouters[ bufferIndex++ ] = ubyte.set( Integer.parseInt( addrOfRouter2.substring(2*i,2*i+2), 16 ) );
		if( countRouters == 2 ) return true; 

		if( addrOfRouter3.length() != 6 * 2 ) return false; 
		for(int i = 0; i < 6; i++ )
			bufferRouters[ bufferIndex++ ] = ubyte.set( Integer.parseInt( addrOfRouter3.substring(2*i,2*i+2), 16 ) );
		
		return true; 
	}
	
	// save config
	public void saveConfig()
	{
		// commit writes synchronously, so the values are stored before onPause returns.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		if (editor == null) return;

		editor.putString("manufacturer", radio4000.manufacturerStr() );
		editor.putString("valve", radio4000.valveFileStr() );
		editor.putFloat 	("presetting", (float) radio4000.presettingValue() );
		editor.putBoolean 	("is_direct_kv", radio4000.isDirectKv() );
		editor.putFloat 	("direct_kv", (float) radio4000.directKv() );
		
		editor.putString 	("medium", Integer.toString(radio4000.mediumIndex()) );
		editor.putString 	("concentration", Double.toString(radio4000.concentrationValue()) );
		editor.putString 	("temperature", Double.toString(radio4000.temperatureValue()) );

		editor.commit();
	}


   public void clickOnConnect( View view )
   {
	   BTConnect();
   }
   
   /**
    * Passes the current valve to the valve screen; onActivityResult reads back the manufacturer
    * and valve_file_str extras.
    */
   public void cmSelectValve( View view )
   {
	   Bundle b = new Bundle();
	   Intent nextScreen = new Intent(this, SelectValveAct.class);

	   b.putString( "manufacturer", radio4000.manufacturerStr());
	   b.putString( "valve_name", radio4000.valveName());
	   b.putString( "valve_file_str", radio4000.valveFileStr());

	   nextScreen.putExtras(b);
	   
	   startActivityForResult(nextScreen,MESSAGE_GO_SELECT_VALVE); 

   }
   
   /**
    * Passes the current presetting with its valid range for the current valve; the result arrives
    * under MESSAGE_GO_CHANGE_PRESETTING.
    */
   public void cmChangePresetting( View view )
   {
	   Bundle b = new Bundle();
	   Intent nextScreen = new Intent(this, ChangePresettingAct.class);

	   b.putDouble( "presetting", radio4000.presettingValue());
	   b.putDouble( "min_presetting", radio4000.minPresettingValue());
	   b.putDouble( "max_presetting", radio4000.maxPresettingValue());
	   b.putString( "manufacturer", radio4000.manufacturerStr());
	   b.putString( "valve", radio4000.valveName());

	   nextScreen.putExtras(b);
	   
	   startActivityForResult(nextScreen, MESSAGE_GO_CHANGE_PRESETTING); 
   }
   
   
   /**
    * The medium index goes out as medium_index, while onActivityResult reads the result under the
    * key index.
    */
   public void cmSelectMedium( View view )
   {
	   Bundle b = new Bundle();
	   Intent nextScreen = new Intent(this, SelectMediumAct.class);

	   b.putDouble( "concentration", radio4000.concentrationValue()	 );
	   b.putInt( "medium_index", radio4000.mediumIndex());

	   nextScreen.putExtras(b);
	   
	   startActivityForResult(nextScreen, MESSAGE_GO_SELECT_MEDIUM); 
   }
  
   public void cmSetDirectKv( View view )
   {
	   Bundle b = new Bundle();
	   Intent nextScreen = new Intent(this, SetDirectKvAct.class);

	   b.putDouble( "kv", radio4000.directKv()	 );

	   nextScreen.putExtras(b);
	   
	   startActivityForResult(nextScreen, MESSAGE_GO_SET_DIRECT_KV); 
   }
  
   /**
    * Passes the current temperature together with the unit index from radio4000.
    */
   public void cmSetTemperature( View view )
   {
	   Bundle b = new Bundle();
	   Intent nextScreen = new Intent(this, SetTemperatureAct.class);

	   b.putDouble( "temperature", radio4000.temperatureValue()	 );
	   b.putInt( "temperature_Index", radio4000.TemperatureUnit()	 );

	   nextScreen.putExtras(b);
	   
	   startActivityForResult(nextScreen, MESSAGE_GO_SET_TEMPERATURE); 
   }
     
   /**
    * Starts the proportional measurement screen with an empty bundle; onActivityResult has no case
    * for MESSAGE_GO_PROPORTIONAL_MEASURE, so nothing is taken from its result.
    */
   public void cmProportionalMeasure( View view )
   {
	   Bundle b = new Bundle();
	   Intent nextScreen = new Intent(this, MeasureProportionalAct.class);

	   nextScreen.putExtras(b);
	   
	   startActivityForResult(nextScreen, MESSAGE_GO_PROPORTIONAL_MEASURE); 
   }
     
   /**
    * Returns the valve, presetting and the pressure, flow and temperature values from radio4000 to
    * the calling activity, then closes this one.
    */
   public 	void	cmOk( View view ){

	   	Intent iResult = new Intent();
	   
	   	iResult.putExtra("manufacturer", radio4000.manufacturerStr());
	   	iResult.putExtra("valve_file", radio4000.valveFileStr());
	   	iResult.putExtra("presetting", radio4000.presettingValue()	);
	   	iResult.putExtra("pressure", radio4000.pressureValue()		);
	   	iResult.putExtra("flow", radio4000.flowValue()				);
	   	iResult.putExtra("temperature", radio4000.temperatureValue());

	    setResult(Activity.RESULT_OK, iResult);
	    finish();
	}
	
	public 	void	cmInfo( View view ){
		AlertDialog.Builder dialog =  new AlertDialog.Builder(this);
		// valveFlowMessage yields a string resource id, which getString turns into the dialog
		// text.
		String strName = getString( radio4000.valveFlowMessage() );
		
		 dialog.setMessage(strName);
		 dialog.setTitle(getString(R.string.info));
		 dialog.setCancelable(true);
		 dialog.setIcon(R.drawable.info);
		 dialog.setPositiveButton(getString(R.string.ok), null );
		 dialog.create().show();
	}
	
	// zmena tlacitka senzoru 1 <-> 2
	public 	void	cmChangeSensor( View view ){
		// The values shown belong to the previous sensor, so they are cleared before commands
		// start to carry the new index.
		clearSignals();
		
		if( indexSensor == 0 ) // zmenim
		{
			buttonChangeSensor.setCompoundDrawablesWithIntrinsicBounds ( R.drawable.sensor2 ,0,0,0);
			indexSensor = 1; 	
		}else{
			buttonChangeSensor.setCompoundDrawablesWithIntrinsicBounds ( R.drawable.sensor1 ,0,0,0);
			indexSensor = 0; 	
		}	
		
		// The toast shows the sensor number counted from 1.
		Toast.makeText(this, getString(R.string.change) + ": " + Integer.toString(indexSensor+1), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Empties every level row and the battery row, both progress and text.
	 */
	private void clearSignals(){
		progressMe.setProgress(0);
		textViewMe.setText("");
				
		progressRouter1.setProgress(0);
		textViewRouter1.setText("");
		progressRouter2.setProgress(0);
		textViewRouter2.setText("");
		progressRouter3.setProgress(0);
		textViewRouter3.setText("");
		progressSensor.setProgress(0);
		textViewSensor.setText("");
			
		progressConverterBattery.setProgress(0);
		textViewConverterBattery.setText("");
	}
	
	
	/**
	 * Each press flips router use; the first switch-on, before the device has confirmed a table,
	 * also starts the write from offset 0 of bufferRouters at ADR_ROUTERS.
	 */
	public 	void	cmUseRouters( View view ){
		clearSignals();
		
		useRouters = !useRouters; 	
		
		String str = getString( R.string.use_routers )+ ": ";
		if( useRouters ) str += getString( R.string.yes ); else str += getString( R.string.no );	
		Toast.makeText(this,  str  , Toast.LENGTH_LONG).show();

		// Once the table is confirmed, toggling only changes the router count that the following
		// commands carry.
		if( writtenRouters ) return;
		if( useRouters ) 
		{
			state = STATE_WRITE_MEM;  
			writeMemAddr = ADR_ROUTERS;  
			writeMemLen  = LENGTH_ROUTERS;  
			writeMemSource = 0;
		}
	}
	
	// nastaveni nuly senzoru
	public void	cmSenzorZeroSetting( View view ){
	
		AlertDialog.Builder dialog =  new AlertDialog.Builder(this);
		
		 dialog.setMessage(getString(R.string.sensor_zero_setting1));
		 dialog.setTitle(getString(R.string.sensor_zero_setting));
		 dialog.setCancelable(true);
		 dialog.setIcon(R.drawable.knoflik_a64);
		 dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The next timer tick sends CM_ZERO, and it keeps resending until the reply code
				// matches.
				state = STATE_ZERO; 
			}
		});
	
		 dialog.create().show();
	}
	
	private void cmSenzorZeroSettingNext(){
		
		// The sweep resumes before the second dialog opens, so measuring continues while the
		// dialog is shown.
		state = STATE_MEASURE_SIGNAL; 
		
		AlertDialog.Builder dialog =  new AlertDialog.Builder(this);
		
		 dialog.setMessage(getString(R.string.sensor_zero_setting2));
		 dialog.setTitle(getString(R.string.sensor_zero_setting));
		 dialog.setCancelable(true);
		 dialog.setIcon(R.drawable.knoflik_b64);
		 dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cmSenzorZeroSettingFinal(); 
			}
		});
	
		 dialog.create().show();
	}
	
	private void cmSenzorZeroSettingFinal(){
	}

}
