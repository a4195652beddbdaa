/*
 * Runs a measuring screen that polls a Bluetooth-connected device for flow readings from two
 * sensors and shows each sensor's result in its own group of views. mUpdateTimeTask reschedules
 * itself on mHandler1s and, while the Bluetooth4000 link is connected, calls sendCommand, which
 * acts on the state field: measure, zero the sensor, write the router table, or set routers.
 * Replies come back through mHandler and are routed by length. 12-byte replies go to readReply12,
 * which moves the state machine on. 129-byte replies go to readReply129, which has radio4000
 * decode the measurement and refreshes the views. Valve, presetting, medium, temperature and
 * requested-flow settings are edited in child activities launched by the cm* methods, stored in
 * radio4000, and moved to and from default SharedPreferences by loadConfig and saveConfig.
 */
package cz.peltetix.android.PFM5001;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

//********************************************************************************************************
public class MeasureProportionalAct extends Activity {

    // Message types sent from the Bluetooth4000 Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * These are the msg.what values that mHandler switches on; MESSAGE_WRITE reaches the handler
     * but has no effect there.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * The 1xx codes are for the first sensor and the 2xx codes are for the second. Both are used
     * as startActivityForResult request codes and matched again in onActivityResult. They share
     * that switch with REQUEST_CONNECT_DEVICE (1) and REQUEST_ENABLE_BT (2), so all of these
     * values must stay distinct.
     */
    public static final int MESSAGE_GO_SELECT_VALVE = 100; //go to "select valve" dialog 
    public static final int MESSAGE_GO_CHANGE_PRESETTING = 101; //go to "change presetting" dialog 
    public static final int MESSAGE_GO_SELECT_MEDIUM = 102; //go to "select medium" dialog 
    public static final int MESSAGE_GO_SET_DIRECT_KV = 103; //go to "set direct Kv" dialog 
    public static final int MESSAGE_GO_SET_TEMPERATURE = 104; //go to "set temperature" dialog 
    public static final int MESSAGE_GO_SET_REQUESTED_FLOW = 105; //go to "set requested flow" dialog 

    public static final int MESSAGE_GO_SELECT_VALVE_2 = 200; //go to "select valve" dialog 
    public static final int MESSAGE_GO_CHANGE_PRESETTING_2 = 201; //go to "change presetting" dialog 
    public static final int MESSAGE_GO_SET_REQUESTED_FLOW_2 = 205; //go to "set requested flow" dialog 


    /**
     * sendCommand and readReply12 both dispatch on these values. The state field starts at 0, so
     * polling begins in STATE_MEASURE.
     */
    private static final int STATE_MEASURE = 0;
    private static final int STATE_ZERO = 1;
    private static final int STATE_WRITE_MEM = 2;
    private static final int STATE_SET_ROUTERS = 3;
    /**
     * The router table is written to the device at ADR_ROUTERS as LENGTH_ROUTERS bytes, which is
     * three router addresses of 6 bytes each as decodeRouters fills them.
     */
    private static final int ADR_ROUTERS = 66560;
    private static final int LENGTH_ROUTERS = 18;
    /**
     * This limits both the number of bytes copied into fix12.buffer128 per tick and the length
     * field sent by sendWriteMem.
     */
    private static final int EXTRA_MEM_SIZE = 4; //max bytes written by one command



    /**
     * These are Bundle keys read from messages delivered to mHandler: the connected device name
     * and the toast text.
     */
    public static final String DEVICE_NAME = "devname";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * This is matched in onActivityResult after the system dialog that asks to switch Bluetooth
     * on.
     */
    private static final int REQUEST_ENABLE_BT = 2;


    /**
     * Each field ending in 2 belongs to the second sensor's display; readReply129 updates it when
     * indexSensorRead is 1.
     */
    private ProgressBar progressBarFlow;
    private ProgressBar progressBarFlow2;

    public static final String BUTTON_TEXT = "button_text";
    // Layout Views
    private TextView textViewStatus;
    private TextView textViewStatus2;


    private TextView textViewCaption;
    private TextView textViewFlowCapt;
    private TextView textViewFlow;
    private TextView textViewFlowProc;
    private TextView textViewFlowCapt2;
    private TextView textViewFlow2;
    private TextView textViewFlowProc2;

    private TextView textViewValve;
    private TextView textViewValveCapt;
    private TextView textViewValve2;
    private TextView textViewValveCapt2;

    private TextView textViewPresetting;
    private TextView textViewPresetting2;
    private TextView textViewPresettingCapt;
    private TextView textViewPresettingCapt2;

    private ToggleButton buttonUseRouters;
    private ToggleButton buttonUseRouters2;

    private Button buttonInfo;
    private Button buttonInfo2;

    public static final String MEASURE = "measure";
    public static final String PRESSURE = "pressure";
    public static final String FLOW = "flow";
    public static final String MANUFACTURER = "manufacturer";
    public static final String PRESETTING = "presetting";
    public static final String VALVE_FILE = "valve_file";
    public static final String CAPTION = "caption";
    public static final String CAPTION2 = "caption2";
    public static final String SOUND = "sound";
    public static final String SOUND_DEFAULT = "1";

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // *********************************************
    Bluetooth4000 bluetooth4000 = null;

    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;
    // *********************************************
    Radio4000 radio4000 = null;

    /**
     * This is set once the device acknowledges CM_SET_ROUTERS. After that, cmUseRouters and
     * cmUseRouters2 only toggle their flag and never start another table write.
     */
    private boolean writtenRouters = false;

    private int state; // 0= measure, 1= zero, 2= write mem, 3= set routers
    /**
     * readReply12 advances these three fields chunk by chunk while in STATE_WRITE_MEM.
     * cmUseRouters and cmUseRouters2 reset them to the table start.
     */
    public int writeMemAddr = 0; //address, where write mem start
    public int writeMemSource = 0; //start index in bufferRouters
    public int writeMemLen = 0; //numbers of bytes to write 

    public int sekundy = 100;

    // *********************************************
    private boolean isSelectMediumEnabled = true;
    private boolean isSetDirectKvEnabled = true;
    private boolean isSetTemperatureEnabled = true;
    /**
     * This is loaded from the "sound" preference and decides whether readReply129 plays the beep
     * for each measurement.
     */
    private boolean isSound = true;

    ////READ FROM SLAVE WRITE TO DEVICE
    final boolean IS_MULTI_SOURCE_SENSOR = true;
    /**
     * This selects the sensor that the next command targets. sendMeasure flips it between 0 and 1
     * on every successful send. It also picks the status view in message() and the router flag in
     * activeRouters().
     */
    private int indexSensor = 0; //reading 0 or 1
    /**
     * This tells readReply129 which sensor a 129-byte reply belongs to. sendMeasure sets it, and a
     * 12-byte measure reply with code 13 overwrites it from readBuf[4].
     */
    private int indexSensorRead = 0; //typ senzoru, na kterem se pocitaji hodnoty


    /**
     * This shared helper turns ints into bytes for sendWriteMem and decodeRouters. In sendWriteMem
     * its lo(), hi() and hilo() are read after set() calls, so the order of those calls matters
     * there.
     */
    public Ubyte ubyte = new Ubyte();
    /**
     * This is created in setupFirst and handed the Bluetooth service in setupBluetooth. It builds
     * and sends every protocol command; its buffer128 carries the write payload.
     */
    Fix12 fix12 = null;

    /**
     * decodeRouters fills this buffer: bytes 0-5 come from router 1, 6-11 from router 2, and 12-17
     * from router 3.
     */
    byte[] bufferRouters = new byte[LENGTH_ROUTERS]; //bufferRouters.length must be = LENGTH_ROUTERS*sizeof(byte)

    /**
     * The router buttons toggle these per-sensor flags. activeRouters() reads them to decide
     * whether the router count goes into a measure command.
     */
    private boolean useRouters = false; //true = use routers 
    private boolean useRouters2 = false; //true = use routers
    /**
     * Each string must hold exactly 12 hex digits, two per byte, or decodeRouters fails and
     * routers are disabled.
     */
    String addrOfRouter1, addrOfRouter2, addrOfRouter3;//from preferences
    /**
     * This is parsed from the "count_of_routers" preference and forced to 0 when parsing or
     * decoding fails. Any value above zero makes setupFirst show both router buttons.
     */
    private int countRouters = 0;//from preferences

    /**
     * This counts commands sent since the last reply. It goes up on each tick in sendCommand,
     * returns to 0 on any MESSAGE_READ, and is shown as "Nx" in the zero and write status texts.
     */
    private int countSendings = 0;

    /**
     * The caption is reset to this text on every tick and every 12-byte reply. sendCommand appends
     * " *" to it while a measure request is outstanding.
     */
    public String savedCaption = "";

    //*********************************************

    private Handler mHandler1s = new Handler();
    /**
     * This polling loop is started in onStart and stopped in onStop. Each run reposts itself, so
     * exactly one chain stays alive while it runs.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run()
        {
            // Before setupBluetooth has run, bluetooth4000 is null; the tick then only reschedules
            // itself.
            if (bluetooth4000 != null)
            {
                // When not connected the tick still reschedules, so polling resumes once the
                // link is up.
                if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
                    sendCommand();
                }
            }

            int reloadMillis;

            // radio4000 supplies the delay in milliseconds from the number of routers active for
            // the sensor measured next, so polling may pace differently when routers are in use.
            int n = radio4000.timeOutRouters(activeRouters());

            // While the router table is being written, the loop runs every 200 ms whatever the
            // router count.
            if (state == STATE_WRITE_MEM || state == STATE_SET_ROUTERS)
                reloadMillis = 200;
            else
                reloadMillis = n;

            // Posting again from inside run() is what keeps polling going; removeCallbacks in
            // onStart and onStop is the only thing that ends it.
            mHandler1s.postDelayed(mUpdateTimeTask, reloadMillis);

        }
    };

    //********************************************************************************************************
    // The Handler that gets information back from the Bluetooth4000 service
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        // This runs on the main thread, so it can update views directly from service events.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            // Message type: MESSAGE_STATE_CHANGE
            case MESSAGE_STATE_CHANGE:
                // Connection state is shown only in the first sensor's status view.
                switch (msg.arg1)
                {
                case Bluetooth4000.STATE_CONNECTED:
                    textViewStatus.setText(R.string.title_connected_to);
                    // The device name comes from an earlier MESSAGE_DEVICE_NAME message.
                    textViewStatus.append("\n" + mConnectedDeviceName);
                    break;

                case Bluetooth4000.STATE_CONNECTING:
                    textViewStatus.setText(R.string.title_connecting);
                    break;

                case Bluetooth4000.STATE_NONE:
                    textViewStatus.setText(R.string.title_not_connected);
                    break;

                default:
                    break;
                }
                break;

            // Message type: MESSAGE_WRITE
            case MESSAGE_WRITE:
                break;

            // Message type: MESSAGE_READ
            case MESSAGE_READ:
                // see readReply12() and readReply129() - both are called from here
                byte[] readBuf = (byte[]) msg.obj;

                // The reply length in arg1 picks the parser. A 12-byte reply is a command
                // acknowledgement and a 129-byte reply is a full data set. Any other length is not
                // parsed, but it still resets countSendings.
                int len = msg.arg1;
                if (len == 12)
                    readReply12(readBuf);
                if (len == 129)
                    readReply129(readBuf);

                // Any reply clears the retry count, whether or not it was parsed or accepted.
                countSendings = 0;
                break;

            // Message type: MESSAGE_DEVICE_NAME
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                break;

            // Message type: MESSAGE_TOAST
            case MESSAGE_TOAST:
                // This shows text that the service sends, such as connection errors, as a short
                // toast.
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    //********************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: views must be bound before anything is written to them, and
        // setupFirst must create radio4000 and fix12 before the timer started in onStart or the
        // options menu uses them.
        super.onCreate(savedInstanceState);
        // Set up the window layout
        setContentView(R.layout.measure_proportional);

        Log.d(toString(), "on create");

        initUI();
        // The router and info buttons start hidden. setupFirst shows the router buttons only when
        // countRouters is above zero, and readReply129 shows an info button only when its valve
        // has a message.
        buttonUseRouters.setVisibility(View.GONE);
        buttonUseRouters2.setVisibility(View.GONE);

        buttonInfo.setVisibility(View.GONE);
        buttonInfo2.setVisibility(View.GONE);

        // A single player is reused for every beep in readReply129 and is released in onDestroy.
        mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
        mMediaPlayer.setLooping(false);

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        useRouters = false;

        // If the adapter is null, then BT is not supported
        if (bluetoothAdapter == null) {
            // Without an adapter the activity finishes right away, and setupFirst never runs.
            Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        else {
            // If BT is not on, request that it be enabled.

            if (!bluetoothAdapter.isEnabled()) {
                // Enabling happens asynchronously. setupBluetooth is then called from
                // onActivityResult when the user agrees, instead of from onStart.
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }
        // This runs even while Bluetooth is still being enabled, so the settings are loaded and
        // shown before any connection exists.
        setupFirst();

    }

    //********************************************************************************************************
    void initUI()
    {
        // Every view field is looked up here once; no setText or visibility call may happen before
        // this method has run.
        textViewCaption = (TextView) findViewById(R.id.textCaption);

        textViewFlowCapt = (TextView) findViewById(R.id.textFlowCaption);
        textViewFlow = (TextView) findViewById(R.id.textFlow);
        textViewFlowProc = (TextView) findViewById(R.id.textFlowProc);

        textViewFlowCapt2 = (TextView) findViewById(R.id.textFlowCaption2);
        textViewFlow2 = (TextView) findViewById(R.id.textFlow2);
        textViewFlowProc2 = (TextView) findViewById(R.id.textFlowProc2);

        textViewValve = (TextView) findViewById(R.id.textValve);
        textViewValveCapt = (TextView) findViewById(R.id.textValveCaption);

        textViewValve2 = (TextView) findViewById(R.id.textValve2);
        textViewValveCapt2 = (TextView) findViewById(R.id.textValveCaption2);

        textViewPresetting = (TextView) findViewById(R.id.textPresetting);
        textViewPresettingCapt = (TextView) findViewById(R.id.textPresettingCaption);

        textViewPresetting2 = (TextView) findViewById(R.id.textPresetting2);
        textViewPresettingCapt2 = (TextView) findViewById(R.id.textPresettingCaption2);

        buttonUseRouters = (ToggleButton) findViewById(R.id.buttonUseRouters);
        buttonUseRouters2 = (ToggleButton) findViewById(R.id.buttonUseRouters2);

        buttonInfo = (Button) findViewById(R.id.buttonInfo);
        buttonInfo2 = (Button) findViewById(R.id.buttonInfo2);
        textViewStatus = (TextView) findViewById(R.id.textStatus);
        textViewStatus2 = (TextView) findViewById(R.id.textStatus2);

        progressBarFlow = (ProgressBar) findViewById(R.id.progressBarFlow);
        progressBarFlow2 = (ProgressBar) findViewById(R.id.progressBarFlow2);

    }

    //********************************************************************************************************
    @Override
    public void onStart() {
        // Removing before posting keeps two timer chains from running after repeated start/stop
        // cycles; the first tick comes 100 ms later.
        super.onStart();
        Log.d(toString(), "on start");

        mHandler1s.removeCallbacks(mUpdateTimeTask);
        mHandler1s.postDelayed(mUpdateTimeTask, 100);
        // Set up the session if Bluetooth is already on
        if (bluetoothAdapter.isEnabled()) {
            // The null check creates the service and opens the device list only on the first
            // start; later starts reuse the existing service.
            if (bluetooth4000 == null)
                setupBluetooth();
        }
    }
    //********************************************************************************************************
    @Override
    public synchronized void onResume() {

        // The service is restarted only when its state is STATE_NONE, so an existing or pending
        // connection is never interrupted.
        super.onResume();

        Log.d(toString(), "on resume");

        if (bluetooth4000 != null)
        {
            // The service is started again only when it is not connected. A connecting or connected
            // service is left alone.
            if (bluetooth4000.getState() == Bluetooth4000.STATE_NONE)
            {
                bluetooth4000.start();
            }// if bluetooth4000.getState
        }// if bluetooth4000
    }// onResume
    //********************************************************************************************************
    @Override
    public void onDestroy() {
        // This stops the Bluetooth service and releases the media player. mMediaPlayer is set to
        // null so that readReply129's null check skips the beep afterwards.
        super.onDestroy();
        Log.d(toString(), "on destroy");

        if (bluetooth4000 != null)
            bluetooth4000.stop();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }
    //********************************************************************************************************
    @Override
    public void onPause() {
        super.onPause();
        Log.d(toString(), "on pause");
        // Saving on every pause means any settings changed in child activities persist even if the
        // process is then killed.
        saveConfig();
    }
    //********************************************************************************************************
    @Override
    public void onStop() {
        super.onStop();
        Log.d(toString(), "on stop");
        // Polling stops while the screen is not visible; onStart restarts it.
        mHandler1s.removeCallbacks(mUpdateTimeTask);

    }
    //********************************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_measure_proportional, menu);

        return true;
    }//onCreateOptionsMenu
    //********************************************************************************************************    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Change presetting is allowed only when the sensor uses a valve rather than a direct Kv
        // value and that valve defines a presetting. The non-short-circuit & evaluates both calls.
        boolean enableItem = !radio4000.isDirectKv() & radio4000.valveHasPresetting();
        boolean enableItem2 = !radio4000.isDirectKv2() & radio4000.valveHasPresetting2();

        menu.findItem(R.id.itemChangePresetting).setEnabled(enableItem);
        menu.findItem(R.id.itemChangePresetting2).setEnabled(enableItem2);

        return true;
    }//onPrepareOptionsMenu
    //********************************************************************************************************    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cm* handlers do not read their View argument, so passing getCurrentFocus(), even
        // when it is null, has no effect on what they do.
        Intent serverIntent = null;

        switch (item.getItemId()) {
        case R.id.button_scan:
            serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;

        case R.id.itemSelectValve:
            cmSelectValve(getCurrentFocus());
            return true;

        case R.id.itemSelectValve2:
            cmSelectValve2(getCurrentFocus());
            return true;

        case R.id.itemChangePresetting:
            cmChangePresetting(getCurrentFocus());
            return true;

        case R.id.itemChangePresetting2:
            cmChangePresetting2(getCurrentFocus());
            return true;

        case R.id.itemSetRequestedFlow:
            cmSetRequestedFlow(getCurrentFocus());
            return true;

        case R.id.itemSetRequestedFlow2:
            cmSetRequestedFlow2(getCurrentFocus());
            return true;

        default:
            return false;
        }
    }//onOptionsItemSelected
    //********************************************************************************************************

    private byte activeRouters() {
        // This returns the router count for the sensor that indexSensor points at, or 0 if routers
        // are off for it. For example, with countRouters 2, indexSensor 1 and useRouters2 true, it
        // returns 2; with useRouters2 false, it returns 0.
        if (indexSensor == 0) {
            if (!useRouters)
                return 0;
            else
                return (byte) countRouters;
        } else {
            if (!useRouters2)
                return 0;
            else
                return (byte) countRouters;
        }
    }

    //********************************************************************************************************
    void sendCommand()
    {
        // The counter grows on every tick until a reply resets it. The displayed "Nx" is therefore
        // the number of sends without an answer.
        countSendings++;
        switch (state) {
        case STATE_MEASURE:
            textViewCaption.setText(savedCaption);
            textViewCaption.append(" *");
            sendMeasure();
            break;//case STATE_MEASURE

        case STATE_ZERO:
            message(getString(R.string.sensor_zero_setting) + ": " + Integer.toString(countSendings) + "x");
            sendSensorZeroSetting();
            break;//case STATE_ZERO

        case STATE_WRITE_MEM:
            message(getString(R.string.writing_routers) + ": " + Integer.toString(writeMemAddr) + " " + Integer.toString(countSendings) + "x");

            // The chunk is the smaller of EXTRA_MEM_SIZE and the bytes left. For example, with
            // writeMemSource 16 and writeMemLen 2, k is 2 and bytes 16 and 17 are copied into
            // buffer128[0..1].
            int k = EXTRA_MEM_SIZE; //bytes sent in this command
            if (EXTRA_MEM_SIZE > writeMemLen)
                k = writeMemLen;

            for (int i = 0; i < k; i++) {
                fix12.buffer128[i] = bufferRouters[writeMemSource + i];

            }

            // The same chunk is copied and sent again on every tick until readReply12 sees a
            // CM_WRITE_MEM reply and advances the pointers.
            sendWriteMem();

            break;//case STATE_WRITE_MEM

        case STATE_SET_ROUTERS:
            message(getString(R.string.set_routers) + ": " + Integer.toString(countSendings) + "x");
            sendSetRouters();
            break;//case STATE_SET_ROUTERS
        }

    }


    //********************************************************************************************************
    void message(String s)
    {
        // Progress text goes to the status view of the sensor currently selected by indexSensor.
        if (indexSensor == 0)
            textViewStatus.setText(s);
        else
            textViewStatus2.setText(s);
    }

    //********************************************************************************************************
    boolean sendWriteMem()
    {
        // The length is min(writeMemLen, EXTRA_MEM_SIZE), matching the k bytes that sendCommand
        // has just copied into buffer128.
        int len = writeMemLen;
        if (EXTRA_MEM_SIZE >= writeMemLen)
            len = writeMemLen;
        else
            len = EXTRA_MEM_SIZE;

        // attr1 gets the chunk length. After ubyte.set(writeMemAddr), ubyte.hilo() shifted left by
        // 4 is added into its upper bits, and ubyte.lo() and ubyte.hi() are passed as the next two
        // command arguments.
        byte attr1 = ubyte.set(len);
        byte attr2 = ubyte.set(writeMemAddr);
        attr1 += ubyte.hilo() << 4;
        attr2 = ubyte.set(writeMemAddr);

        fix12.command(fix12.CM_WRITE_MEM, attr1, ubyte.lo(), ubyte.hi(), fix12.buffer128);
        return true;
    }

    //********************************************************************************************************
    boolean sendMeasure()
    {
        // When not connected, it returns false without sending and leaves indexSensor unchanged,
        // so the same sensor is asked again later.
        Log.d(toString(), "sendMeasure");
        if (bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED)
        {

            return false;
        }
        // The command carries the target sensor index and the number of active routers for that
        // sensor.
        fix12.command(fix12.CM_READ_ALL, (byte) indexSensor, activeRouters(), (byte) 0, null);
        Log.d(toString(), "sendMeasure - > Write");
        indexSensorRead = indexSensor; //remembers which sensor index was asked to measure
        // The flip makes successive measure requests alternate 0, 1, 0, 1, so both sensor displays
        // update in turn.
        indexSensor = 1 - indexSensor;
        return true;
    }

    //********************************************************************************************************
    boolean sendSensorZeroSetting()
    {
        Log.d(toString(), "sendZero");
        if (bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED)
        {
            return false;
        }
        // Zeroing targets the sensor in indexSensor and does not flip it, so repeats go to the
        // same sensor until the device acknowledges.
        fix12.command(fix12.CM_ZERO, (byte) indexSensor, (byte) 0, (byte) 0, null);
        Log.d(toString(), "sendZero - > Write");

        return true;
    }

    //********************************************************************************************************
    boolean sendSetRouters()
    {
        // The write pointers are reset to the table start before the connection check, so they are
        // restored even if this send is skipped.
        writeMemAddr = ADR_ROUTERS;
        writeMemLen = LENGTH_ROUTERS;
        Log.d(toString(), "setRouters");
        if (bluetooth4000.getState() != Bluetooth4000.STATE_CONNECTED)
        {
            return false;
        }
        fix12.command(fix12.CM_SET_ROUTERS, (byte) indexSensor, (byte) 0, (byte) 0, null);
        Log.d(toString(), "setRouters - > Write");

        return true;
    }


    //********************************************************************************************************
    private void BTConnect() {
        // This opens the device picker, whose result returns under REQUEST_CONNECT_DEVICE; it is
        // used both by the connect button and by setupBluetooth.
        Intent serverIntent = null;
        // Launch the DeviceListActivity to see devices and do scan
        serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }//BTConnect
    //********************************************************************************************************
    void readReply12(byte[] readBuf) {
        // Restoring the caption removes the " *" that sendCommand appended, which marks that an
        // answer has arrived.
        textViewCaption.setText(savedCaption);
        // When fix12 rejects the reply, the state is left as it is, so the pending command is
        // resent on the next tick.
        if (!fix12.response(readBuf, 12))
            return;
        // readBuf[3] holds the command code of the reply
        switch (state) {
        case STATE_MEASURE: //response on GetLastData
            // In measure state a code 13 reply names the sensor whose data follows;
            // indexSensorRead is set from byte 4 so readReply129 updates the matching display.
            if (readBuf[3] == 13)
                indexSensorRead = (int) readBuf[4]; //from Protocol
            break; //case STATE_MEASURE

        // The expected codes match what was sent. A reply with any other code
        // leaves the state unchanged, so the same command goes out again on the next tick.
        case STATE_ZERO:
            // A matching acknowledgement ends zeroing and opens the second zeroing dialog.
            if (readBuf[3] == fix12.CM_ZERO) {
                cmSenzorZeroSettingNext();
            }
            break; //case STATE_ZERO

        case STATE_WRITE_MEM: {
            if ((readBuf[3] == fix12.CM_WRITE_MEM)) {
                // Each CM_WRITE_MEM reply moves on by one chunk of at most EXTRA_MEM_SIZE bytes.
                // For LENGTH_ROUTERS = 18 the remaining length goes 18, 14, 10, 6, 2 and the
                // address goes 66560, 66564, 66568, 66572, 66576. The reply to the 2-byte chunk
                // switches to STATE_SET_ROUTERS. Without a reply nothing advances, so the same
                // chunk is resent on every tick.
                if (writeMemLen > EXTRA_MEM_SIZE) { //if more data, repeat and send it :-)
                    writeMemLen -= EXTRA_MEM_SIZE;
                    writeMemAddr += EXTRA_MEM_SIZE;
                    writeMemSource += EXTRA_MEM_SIZE;
                } else {
                    // The last chunk has been confirmed, so the table is activated with
                    // CM_SET_ROUTERS on the next tick, which runs 200 ms later in this state.
                    state = STATE_SET_ROUTERS;
                } //if more data
            } //writeMemAnsw
            break;
        }
        case STATE_SET_ROUTERS:
            if (readBuf[3] == fix12.CM_SET_ROUTERS) {
                // Once activation is confirmed, normal measuring resumes and writtenRouters stops
                // any later table writes.
                state = STATE_MEASURE;
                writtenRouters = true;
            }
            break;

        }
    }
     //********************************************************************************************************

    void readReply129(byte[] readBuf) {
        // The beep plays once for every full data reply, for either sensor.
        if ((mMediaPlayer != null) && isSound)
            mMediaPlayer.start();

        // The reply is decoded into radio4000 first; the calculate and format calls that follow
        // read the decoded values.
        radio4000.decodeBuffer(readBuf);

        // indexSensorRead, set by sendMeasure or by the code 13 reply, picks which sensor's flow
        // is calculated and which views receive the values.
        if (indexSensorRead == 0) {
            radio4000.calculateFlow();

            textViewStatus.setText(radio4000.deviceInfoStr());
            textViewFlow.setText(radio4000.flowValueStr());
            textViewFlowProc.setText(radio4000.flowValueProcStr());
            progressBarFlow.setProgress(radio4000.flowValueProc());

            // The info button appears only while the valve's flow has a message; cmInfo shows that
            // message.
            int valueVis = radio4000.valveFlowHasMessage() ? View.VISIBLE : View.GONE;
            buttonInfo.setVisibility(valueVis);
        } else {
            radio4000.calculateFlow2();

            textViewStatus2.setText(radio4000.deviceInfoStr());
            textViewFlow2.setText(radio4000.flowValueStr());
            textViewFlowProc2.setText(radio4000.flowValueProcStr2());
            progressBarFlow2.setProgress(radio4000.flowValueProc2());

            int valueVis = radio4000.valveFlowHasMessage2() ? View.VISIBLE : View.GONE;
            buttonInfo2.setVisibility(valueVis);
        }
    }

    //********************************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results from Bluetooth setup and from every settings dialog arrive here and are told
        // apart by request code.
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {

                // Get the device MAC address
                Bundle extras = data.getExtras();
                // On RESULT_OK the device picker is expected to return the address extra; the
                // matching BluetoothDevice is then passed to the service to connect.
                String address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BluetoothDevice object
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                bluetooth4000.connect(device);
            }
            else {
                // Leaving the device picker without a choice closes this screen.
                Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG).show();
                finish();
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a session
                setupBluetooth();
            }
            else {
                // user did not enable Bluetooth or an error occurred
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                // If the user refuses to enable Bluetooth, the screen closes, because it cannot
                // measure without a connection.
                finish();
            }

            break;
        case MESSAGE_GO_SELECT_VALVE:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The selection is applied only when neither the manufacturer nor the file
                    // name equals the empty string. When both are set, the group and connection
                    // type are also taken, with connection type 0 if that extra is absent.
                    String manufacturer = data.getStringExtra("manufacturer");
                    String valveFileName = data.getStringExtra("valve_file_str");
                    int connectionType = data.getIntExtra("connection_type", 0);
                    String group = data.getStringExtra("group");
                    if (!"".equals(manufacturer) & !"".equals(valveFileName)) {
                        radio4000.setManufacturerAndValve(manufacturer, valveFileName);
                        radio4000.setGroup(group);
                        radio4000.setConnectionType(connectionType);
                        refreshTexts();
                    }

                }
            }
            break;


        case MESSAGE_GO_SELECT_VALVE_2:

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // This is the same handling as for the first valve, but it goes to the second
                    // sensor's setters.
                    String manufacturer = data.getStringExtra("manufacturer");
                    String valveFileName = data.getStringExtra("valve_file_str");
                    int connectionType = data.getIntExtra("connection_type", 0);
                    String group = data.getStringExtra("group");
                    if (!"".equals(manufacturer) & !"".equals(valveFileName)) {
                        radio4000.setManufacturerAndValve2(manufacturer, valveFileName);
                        radio4000.setGroup2(group);
                        radio4000.setConnectionType2(connectionType);
                        refreshTexts();
                    }

                }
            }
            break;


        case MESSAGE_GO_CHANGE_PRESETTING:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // If the extra is missing, the current presetting is kept. Choosing a
                    // presetting switches the first sensor away from direct Kv mode.
                    double presetting = data.getDoubleExtra("presetting", radio4000.presettingValue());

                    radio4000.setPresettingValue(presetting);
                    radio4000.setIsDirectKv(false);

                    refreshTexts();
                }
            }
            break;

        case MESSAGE_GO_CHANGE_PRESETTING_2:

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // This is the second sensor's presetting. A missing extra falls back to the
                    // first sensor's presettingValue(), not to presettingValue2().
                    double presetting = data.getDoubleExtra("presetting", radio4000.presettingValue());

                    radio4000.setPresettingValue2(presetting);
                    radio4000.setIsDirectKv2(false);

                    refreshTexts();
                }
            }
            break;

        case MESSAGE_GO_SELECT_MEDIUM:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The medium index and concentration are read back under "index" and
                    // "concentration"; each falls back to its current value when absent.
                    int index = data.getIntExtra("index", radio4000.mediumIndex());
                    double concentration = data.getDoubleExtra("concentration", radio4000.concentrationValue());

                    radio4000.setConcentrationValue(concentration);
                    radio4000.setMediumIndex(index);

                    refreshTexts();
                }
            }
            break;

        case MESSAGE_GO_SET_DIRECT_KV:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Setting a Kv value also switches the first sensor into direct Kv mode, which
                    // disables Change presetting in onPrepareOptionsMenu.
                    double kv = data.getDoubleExtra("kv", radio4000.directKv());

                    radio4000.setDirectKv(kv);
                    radio4000.setIsDirectKv(true);

                    refreshTexts();
                }
            }
            break;

        case MESSAGE_GO_SET_TEMPERATURE:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A missing "temperature" extra keeps the current temperature.
                    double temperature = data.getDoubleExtra("temperature", radio4000.temperatureValue());

                    radio4000.setTemperatureValue(temperature);

                    refreshTexts();
                }
            }
            break;

        case MESSAGE_GO_SET_REQUESTED_FLOW:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A missing "flow" extra keeps the current requested flow for the first
                    // sensor.
                    double requestedFlow = data.getDoubleExtra("flow", radio4000.requestedFlowValue());

                    radio4000.setRequestedFlowValue(requestedFlow);

                    refreshTexts();
                }
            }
            break;


        case MESSAGE_GO_SET_REQUESTED_FLOW_2:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A missing "flow" extra keeps the current requested flow for the second
                    // sensor.
                    double requestedFlow2 = data.getDoubleExtra("flow", radio4000.requestedFlowValue2());

                    radio4000.setRequestedFlowValue2(requestedFlow2);

                    refreshTexts();
                }
            }
            break;

        }
    }

    /**
     * The service is created only once and reports to mHandler. Every call still opens the device
     * picker again through BTConnect.
     */
    private void setupBluetooth() {

        // Initialize the Bluetooth4000 service to perform bluetooth connections
        if (bluetooth4000 == null)
            bluetooth4000 = new Bluetooth4000(this, mHandler);

        // fix12 exists because setupFirst ran in onCreate before onStart could call this; linking
        // it is what lets fix12.command reach the device.
        if (fix12 != null)
            fix12.setBluetooth(bluetooth4000);

        // Attempt to connect to the device
        BTConnect();

    }//setupBluetooth

    @SuppressWarnings("deprecation")
    private void setupFirst() {
        // Later steps override earlier ones: loadValve sets initial valve data, loadConfig then
        // applies stored preferences, and intent extras finally override the first sensor's valve
        // and presetting.
        radio4000 = new Radio4000(this);

        fix12 = new Fix12();

        radio4000.loadValve();

        loadConfig();

        isSelectMediumEnabled = true;
        isSetDirectKvEnabled = true;
        isSetTemperatureEnabled = true;

        // This relies on loadConfig having parsed countRouters; a failed parse or decode leaves it
        // 0, and the buttons stay hidden.
        if (countRouters > 0) {
            buttonUseRouters.setVisibility(View.VISIBLE);
            buttonUseRouters2.setVisibility(View.VISIBLE);
        }

        // Both extras must be present before the caller's valve replaces the stored one.
        if ((getIntent().hasExtra("manufacturer")) && (getIntent().hasExtra("valve_file")))
        {
            String manufacturer = getIntent().getStringExtra("manufacturer");
            String valve_file = getIntent().getStringExtra("valve_file");
            radio4000.setManufacturerAndValve(manufacturer, valve_file);
        }

        if (getIntent().hasExtra("presetting")) {
            double presetting = getIntent().getDoubleExtra("presetting", radio4000.presettingValue());
            radio4000.setPresettingValue(presetting);
        }

        // The caption set from the intent below is shown only briefly. savedCaption stays the
        // measure string, and the next tick or reply writes savedCaption back.
        savedCaption = getString(R.string.measure);
        if (getIntent().hasExtra("caption"))
        {
            String caption = getIntent().getStringExtra("caption");
            textViewCaption.setText(caption);
        }

        refreshTexts();
    }

    public void refreshTexts()
    {
        // Both flow captions come from the same flowCaptionStr(); the valve and presetting texts
        // come from per-sensor getters.
        textViewFlowCapt.setText(radio4000.flowCaptionStr());
        textViewValve.setText(radio4000.valveDescriptionStr());
        textViewPresetting.setText(radio4000.presettingStr());

        textViewFlowCapt2.setText(radio4000.flowCaptionStr());
        textViewValve2.setText(radio4000.valveDescriptionStr2());
        textViewPresetting2.setText(radio4000.presettingStr2());
    }

    public void loadConfig() {
        // Each setting has its own default, so a missing key still gives a usable configuration.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (sPref == null)
            return;

        String manufacturer = sPref.getString("manufacturer", "Danfoss");
        String valveFileN = sPref.getString("valve", "MSV-F  DN 15.xml");

        radio4000.setManufacturerAndValve(manufacturer, valveFileN);

        String manufacturer2 = sPref.getString("manufacturer2", "Danfoss");
        String valveFileN2 = sPref.getString("valve2", "MSV-F  DN 15.xml");

        radio4000.setManufacturerAndValve2(manufacturer2, valveFileN2);

        // Presetting and direct Kv are stored as floats and widened into the double setters.
        float presettingValue = sPref.getFloat("presetting", 5);
        radio4000.setPresettingValue(presettingValue);

        float presettingValue2 = sPref.getFloat("presetting2", 5);
        radio4000.setPresettingValue2(presettingValue2);

        boolean isDirectKv = sPref.getBoolean("is_direct_kv", false);
        radio4000.setIsDirectKv(isDirectKv);

        boolean isDirectKv2 = sPref.getBoolean("is_direct_kv2", false);
        radio4000.setIsDirectKv2(isDirectKv2);

        float directKvValue = sPref.getFloat("direct_kv", 1);
        radio4000.setDirectKv(directKvValue);

        float directKvValue2 = sPref.getFloat("direct_kv2", 1);
        radio4000.setDirectKv2(directKvValue2);

        // ************globals
        try
        {
            // Units, medium, concentration, temperature and requested flows are stored as strings.
            // Each is parsed in its own try block, so one bad value only skips its own setter and
            // leaves the previous value in radio4000.
            int index = Integer.valueOf(sPref.getString("pressure_unit", "2"));
            radio4000.setPressureUnit(index);
        }
        catch (Exception e)
        {  }

        try {
            int index = Integer.valueOf(sPref.getString("flow_unit", "5"));
            radio4000.setFlowUnit(index);
        }
        catch (Exception e)
        {  }
        try {
            int index = Integer.valueOf(sPref.getString("temperature_unit", "0"));
            radio4000.setTemperatureUnit(index);
        }
        catch (Exception e)
        {  }
        try {
            int index = Integer.valueOf(sPref.getString("medium", "0"));
            radio4000.setMediumIndex(index);
        }
        catch (Exception e)
        {  }
        try {
            float concentration = Float.valueOf(sPref.getString("concentration", "25"));
            radio4000.setConcentrationValue(concentration);
        }
        catch (Exception e)
        {  }
        try {
            float temperature = Float.valueOf(sPref.getString("temperature", "20"));
            radio4000.setTemperatureValue(temperature);
        }
        catch (Exception e)
        {  }
        try {
            float requestedFlow = Float.valueOf(sPref.getString("requested_flow", "0"));
            radio4000.setRequestedFlowValue(requestedFlow);
        }
        catch (Exception e)
        {  }
        try {
            float requestedFlow2 = Float.valueOf(sPref.getString("requested_flow_2", "0"));
            radio4000.setRequestedFlowValue2(requestedFlow2);
        }
        catch (Exception e)
        {  }

        try {
            // This flag turns the per-measurement beep on or off; its default is on.
            isSound = sPref.getBoolean("sound", true);
        }
        catch (Exception e) {
        }

        try {
            //count_of_routers
            String count = sPref.getString("count_of_routers", "0");
            // A non-numeric count throws and falls into the catch, which disables routers; a count
            // above zero with a bad address string is caught by decodeRouters.
            countRouters = Integer.valueOf(count);

            addrOfRouter1 = sPref.getString("address_of_router_1", "");
            addrOfRouter2 = sPref.getString("address_of_router_2", "");
            addrOfRouter3 = sPref.getString("address_of_router_3", "");

            if (!decodeRouters()) //decodes hex strings addrOfRouter1...3 to bufferRouters
                countRouters = 0;

        }
        catch (Exception e) {
            countRouters = 0;
        }

        try {
            // Connection types are stored as ints by saveConfig; the default is 12 for both
            // sensors.
            int connectionType = sPref.getInt("connection_type", 12);
            radio4000.setConnectionType(connectionType);

            int connectionType2 = sPref.getInt("connection_type2", 12);
            radio4000.setConnectionType2(connectionType2);
        }
        catch (Exception e) {}

        String group = sPref.getString("group", "MSV-BD");
        radio4000.setGroup(group);

        String group2 = sPref.getString("group2", "MSV-BD");
        radio4000.setGroup2(group2);
    }

    /**
     * This converts the first countRouters address strings into bufferRouters, 6 bytes each. Each
     * string is split into two-character hex pairs; for example, "0A" gives byte 10. It returns
     * false when a needed string is not 12 characters long. A non-hex pair throws
     * NumberFormatException, which loadConfig catches.
     */
    private boolean decodeRouters() {
        if (countRouters == 0)
            return true;

        if (addrOfRouter1.length() != 12)
            return false;

        int k = 0;

        for (int i = 0; i < 6; i++, k++) {
            bufferRouters[k] = ubyte.set(Integer.parseInt(addrOfRouter1.substring(2 * i, (2 * i) + 2), 16));
        }

        // With one router, only bytes 0-5 are filled; with two, bytes 0-11 are filled. Any count
        // of three or more fills all 18 bytes.
        if (countRouters == 1)
            return true;

        if (addrOfRouter2.length() != 12)
            return false;

        for (int i = 0; i < 6; i++, k++) {
            bufferRouters[k] = ubyte.set(Integer.parseInt(addrOfRouter2.substring(2 * i, (2 * i) + 2), 16));
        }

        if (countRouters == 2)
            return true;

        if (addrOfRouter3.length() != 12)
            return false;

        for (int i = 0; i < 6; i++, k++) {
            bufferRouters[k] = ubyte.set(Integer.parseInt(addrOfRouter3.substring(2 * i, (2 * i) + 2), 16));
        }

        return true;
    }

    public void saveConfig() {
        // This writes back the values that loadConfig reads. Units, sound and router keys are only
        // read by loadConfig and are not written here.
        SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(this).edit();

        if (sPref == null)
            return;

        sPref.putString("manufacturer", radio4000.manufacturerStr());
        sPref.putString("valve", radio4000.valveFileStr());

        sPref.putString("manufacturer2", radio4000.manufacturerStr2());
        sPref.putString("valve2", radio4000.valveFileStr2());

        sPref.putFloat("presetting", (float) radio4000.presettingValue());
        sPref.putFloat("presetting2", (float) radio4000.presettingValue2());

        sPref.putBoolean("is_direct_kv", radio4000.isDirectKv());
        sPref.putBoolean("is_direct_kv2", radio4000.isDirectKv2());

        sPref.putFloat("direct_kv", (float) radio4000.directKv());
        sPref.putFloat("direct_kv2", (float) radio4000.directKv2());

        // Medium, concentration, temperature and requested flows are saved as strings so that
        // loadConfig's Integer/Float parsing reads them back.
        sPref.putString("medium", Integer.toString(radio4000.mediumIndex()));
        sPref.putString("concentration", Double.toString(radio4000.concentrationValue()));

        sPref.putString("temperature", Double.toString(radio4000.temperatureValue()));

        sPref.putString("requested_flow", Double.toString(radio4000.requestedFlowValue()));
        sPref.putString("requested_flow_2", Double.toString(radio4000.requestedFlowValue2()));

        sPref.putInt("connection_type", radio4000.connectionType());
        sPref.putInt("connection_type2", radio4000.connectionType2());

        sPref.putString("group", radio4000.group());
        sPref.putString("group2", radio4000.group2());

        // commit() writes synchronously, so the values are stored before onPause returns.
        sPref.commit();
    }
    //**************************************************************************************************
    //********* Command Method ******************** 
    //**************************************************************************************************

    public void clickOnConnect(View view) {
        BTConnect();
    }

    public void cmSelectValve(View view) {

        // This passes the first sensor's current valve selection to SelectValveAct;
        // onActivityResult reads the choice under MESSAGE_GO_SELECT_VALVE.
        Bundle b = new Bundle();
        Intent valveIntent = new Intent(this, SelectValveAct.class);

        b.putString("manufacturer", radio4000.manufacturerStr());
        b.putString("valve_name", radio4000.valveName());
        b.putString("valve_file_str", radio4000.valveFileStr());
        b.putInt("connection_type", radio4000.connectionType());
        b.putString("group", radio4000.group());

        valveIntent.putExtras(b);
        startActivityForResult(valveIntent, MESSAGE_GO_SELECT_VALVE);
    }

    public void cmSelectValve2(View view) {

        Bundle b = new Bundle();
        Intent valveIntent = new Intent(this, SelectValveAct.class);

        // This does the same for the second sensor; the result returns under
        // MESSAGE_GO_SELECT_VALVE_2.
        b.putString("manufacturer", radio4000.manufacturerStr2());
        b.putString("valve_name", radio4000.valveName2());
        b.putString("valve_file_str", radio4000.valveFileStr2());
        b.putInt("connection_type", radio4000.connectionType2());
        b.putString("group", radio4000.group2());

        valveIntent.putExtras(b);
        startActivityForResult(valveIntent, MESSAGE_GO_SELECT_VALVE_2);
    }

    public void cmChangePresetting(View view) {

        Bundle b = new Bundle();
        Intent changePresettingIntent = new Intent(this, ChangePresettingAct.class);

        // The dialog receives the current presetting along with the valve's minimum and maximum,
        // so the new value can be limited to that range there.
        b.putDouble("presetting", radio4000.presettingValue());
        b.putDouble("min_presetting", radio4000.minPresettingValue());
        b.putDouble("max_presetting", radio4000.maxPresettingValue());

        b.putString("manufacturer", radio4000.manufacturerStr());
        b.putString("valve", radio4000.valveName());

        changePresettingIntent.putExtras(b);
        startActivityForResult(changePresettingIntent, MESSAGE_GO_CHANGE_PRESETTING);
    }

    public void cmChangePresetting2(View view) {

        Bundle b = new Bundle();
        Intent changePresettingIntent = new Intent(this, ChangePresettingAct.class);

        // These are the second sensor's presetting and limits; the result returns under
        // MESSAGE_GO_CHANGE_PRESETTING_2.
        b.putDouble("presetting", radio4000.presettingValue2());
        b.putDouble("min_presetting", radio4000.minPresettingValue2());
        b.putDouble("max_presetting", radio4000.maxPresettingValue2());

        b.putString("manufacturer", radio4000.manufacturerStr2());
        b.putString("valve", radio4000.valveName2());

        changePresettingIntent.putExtras(b);
        startActivityForResult(changePresettingIntent, MESSAGE_GO_CHANGE_PRESETTING_2);
    }

    public void cmSelectMedium(View view) {

        Bundle b = new Bundle();
        Intent selectMediumIntent = new Intent(this, SelectMediumAct.class);

        // The current index goes out as "medium_index", while onActivityResult reads the result
        // from "index".
        b.putDouble("concentration", radio4000.concentrationValue());
        b.putInt("medium_index", radio4000.mediumIndex());

        selectMediumIntent.putExtras(b);
        startActivityForResult(selectMediumIntent, MESSAGE_GO_SELECT_MEDIUM);
    }

    public void cmSetDirectKv(View view) {

        Bundle b = new Bundle();
        Intent setDirectKvIntent = new Intent(this, SetDirectKvAct.class);

        b.putDouble("kv", radio4000.directKv());

        setDirectKvIntent.putExtras(b);
        startActivityForResult(setDirectKvIntent, MESSAGE_GO_SET_DIRECT_KV);
    }

    public void cmSetTemperature(View view) {

        Bundle b = new Bundle();
        Intent setDirectTemperatureIntent = new Intent(this, SetTemperatureAct.class);

        b.putDouble("temperature", radio4000.temperatureValue());
        // The current temperature unit is passed so the dialog can show the value in that unit.
        b.putInt("temperature_Index", radio4000.TemperatureUnit());

        setDirectTemperatureIntent.putExtras(b);
        startActivityForResult(setDirectTemperatureIntent, MESSAGE_GO_SET_TEMPERATURE);
    }

    public void cmSetRequestedFlow(View view) {

        Bundle b = new Bundle();
        Intent setRequestedFlowIntent = new Intent(this, SetRequestedFlowAct.class);

        b.putDouble("flow", radio4000.requestedFlowValue());
        // The flow unit is passed along with the first sensor's requested flow.
        b.putInt("flow_Index", radio4000.FlowUnit());

        setRequestedFlowIntent.putExtras(b);
        startActivityForResult(setRequestedFlowIntent, MESSAGE_GO_SET_REQUESTED_FLOW);
    }

    public void cmSetRequestedFlow2(View view) {

        Bundle b = new Bundle();
        Intent setRequestedFlowIntent = new Intent(this, SetRequestedFlowAct.class);

        b.putDouble("flow", radio4000.requestedFlowValue2());
        // The second sensor's requested flow is sent with the same global flow unit as the first.
        b.putInt("flow_Index", radio4000.FlowUnit());

        setRequestedFlowIntent.putExtras(b);
        startActivityForResult(setRequestedFlowIntent, MESSAGE_GO_SET_REQUESTED_FLOW_2);
    }

    public void cmOk(View view) {

        // This returns the first sensor's valve, presetting and latest pressure and flow to the
        // calling activity, then closes this screen.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("manufacturer", radio4000.manufacturerStr());
        returnIntent.putExtra("valve_file", radio4000.valveFileStr());
        returnIntent.putExtra("presetting", radio4000.presettingValue());
        returnIntent.putExtra("pressure", radio4000.pressureValue());
        returnIntent.putExtra("flow", radio4000.flowValue());
        returnIntent.putExtra("temperature", radio4000.temperatureValue());

        setResult(RESULT_OK, returnIntent);
        finish();
    }


    public void cmInfo(View view) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // The clicked button picks whose message is shown. The getter's result is passed to
        // getString, so it is used as a string resource id.
        alertDialogBuilder.setMessage(getString(view == buttonInfo2 ? radio4000.valveFlowMessage2() : radio4000.valveFlowMessage()));
        alertDialogBuilder.setTitle(getString(R.string.info));
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setIcon(R.drawable.info);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), null);

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();

    }//cmInfo

    //****************************************************************************************    
    public void cmUseRouters(View view) {
        // Each tap flips the flag and points indexSensor at sensor 0, so the next command goes to
        // this sensor.
        useRouters = !useRouters;
        indexSensor = 0;
        String s = getString(R.string.use_routers) + ": ";
        if (useRouters)
            s += getString(R.string.yes);
        else
            s += getString(R.string.no);
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        // After one confirmed write, tapping only toggles whether measure commands include the
        // router count.
        if (writtenRouters)
            return;
        // Turning routers on starts the chunked write from the table start. Turning them off does
        // not reset state, so a write already in progress carries on.
        if (useRouters) {
            state = STATE_WRITE_MEM;
            writeMemAddr = ADR_ROUTERS; //66560
            writeMemLen = LENGTH_ROUTERS; //18
            writeMemSource = 0;
        }
    }

    public void cmUseRouters2(View view) {
        useRouters2 = !useRouters2;
        // This is the same as cmUseRouters but for the second sensor; the table write it starts is
        // sent with indexSensor 1.
        indexSensor = 1;
        String s = getString(R.string.use_routers) + ": ";
        if (useRouters2)
            s += getString(R.string.yes);
        else
            s += getString(R.string.no);
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        if (writtenRouters)
            return;
        if (useRouters2) {
            state = STATE_WRITE_MEM;
            writeMemAddr = ADR_ROUTERS; //66560
            writeMemLen = LENGTH_ROUTERS; //18
            writeMemSource = 0;
        }
    }

    //********************************************************************************************************
    //********************************************************************************************************
    //********************************************************************************************************

    public void cmSenzorZeroSetting(View view)
    {
        // The first dialog asks the user to prepare the sensor; zeroing starts only when OK is
        // pressed.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.sensor_zero_setting1));
        alertDialogBuilder.setTitle(getString(R.string.sensor_zero_setting));
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setIcon(R.drawable.knoflik_a64);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // From the next tick, CM_ZERO is resent every cycle until readReply12
                        // receives a matching reply.
                        state = STATE_ZERO;
                    }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        //state changes only after the user clicks OK
    }


    private void cmSenzorZeroSettingNext()
    {
        // Measuring resumes before the second dialog is shown, so polling does not wait for the
        // user.
        state = STATE_MEASURE;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.sensor_zero_setting2));
        alertDialogBuilder.setTitle(getString(R.string.sensor_zero_setting));
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setIcon(R.drawable.knoflik_b64);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        cmSenzorZeroSettingFinal();

                    }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    private void cmSenzorZeroSettingFinal()
    {


    }

    /**
     * This is created in onCreate, played by readReply129, and released and nulled in onDestroy.
     */
    private MediaPlayer mMediaPlayer;


}//*************************************************************
