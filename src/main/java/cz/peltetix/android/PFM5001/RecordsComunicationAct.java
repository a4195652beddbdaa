/*
 * Runs a Bluetooth exchange with a recording device that either starts a new recording or reads an
 * existing one back, chosen by the "request_code" intent extra. A 500 ms timer calls sendCommand,
 * which sends through fix12 the one command that matches the current state. Replies come back
 * through mHandler as MESSAGE_READ, and readReply checks each one and moves state on, so every
 * step of a flow is one command and one reply. A new recording first builds a header in the shared
 * EEprom image, checks that the device is idle and holds no records, uploads the header in
 * 100-byte blocks, then sets date and time and starts. Reading checks for a running recording
 * (asking the user whether to stop it), gets the end address, reads the word at ADR_VC and the
 * memory blocks into the image, then erases the device's records.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class RecordsComunicationAct extends Activity {

	/**
	 * Request code for DeviceListActivity; the chosen device address comes back in
	 * onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;

	private static final int REQUEST_ENABLE_BT = 2;


	/**
	 * Codes for Message.what handled in mHandler; MESSAGE_WRITE has no case there and is dropped.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;

	public static final int MESSAGE_READ = 2;

	public static final int MESSAGE_WRITE = 3;

	public static final int MESSAGE_DEVICE_NAME = 4;

	public static final int MESSAGE_TOAST = 5;

	/**
	 * Values of the "request_code" intent extra read in setupFirst: 101 starts a new recording,
	 * 102 reads one back.
	 */
	public static final int MESSAGE_GO_RECORD_NEW = 101;

	public static final int MESSAGE_GO_RECORD_READ = 102;

	/**
	 * Bundle keys for the device name and toast text carried by MESSAGE_DEVICE_NAME and
	 * MESSAGE_TOAST.
	 */
	public static final String DEVICE_NAME = "devname";

	public static final String TOAST = "toast";

	public static final String CAPTION = "caption";

	public static final String CAPTION2 = "caption2";

	public static final String BUTTON_TEXT = "button_text";

	public static final String PRESETTING = "presetting";

	public static final String FLOW = "flow";

	public static final String PRESSURE = "pressure";

	public static final String MEASURE = "measure";

	public static final String MANUFACTURER = "manufacturer";

	public static final String STANDARD_SENSOR = "standard_sensor";

	public static final String VALVE_FILE = "valve_file";

	/**
	 * Addresses in eeprom.data, used as the same device addresses in the read and write commands.
	 * Text fields hold 20 two-byte chars, so place at 0x1004 + 40 bytes ends at 0x102c, where the
	 * description starts.
	 */
	static final int ADR_RECORD_OPTIONS = 0x1000;

	static final int ADR_RECORD_PLACE = 0x1004;

	static final int ADR_RECORD_DESC = 0x102c;

	static final int ADR_RECORD_MANUFACT = 0x1054;

	static final int ADR_RECORD_VALVE = 0x10b8;

	static final int ADR_RECORD_PRESET = 0x111c;

	static final int ADR_RECORD_DIRECT_KV = 0x1120;

	static final int ADR_CONNECTION_TYPE = 0x1002;

	static final int ADR_RECORD_PERIOD = 0x1126;

	static final int ADR_RECORD_START_TIME = 0x1129;

	static final int ADR_RECORD_START_DATE = 0x112c;

	static final int ADR_RECORD_COUNT = 0x112f;

	/**
	 * Header end: an end pointer from REG_ZAZNAM above this address means the device holds
	 * records.
	 */
	static final int ADR_RECORD_START = 0x1298;

	static final int ADR_VC = 0x0007;

	/**
	 * Timer ticks to wait for a reply after a send; see mUpdateTimeTask.
	 */
	private static final int COUNT_TO_REPLY = 3;

	private static final int COUNT_TO_REPLY_ERROR = 3;

	/**
	 * Registers for CM_READ_REG. REG_ZAZNAM returns an address compared with ADR_RECORD_START;
	 * REG_RECORD_COUNT returns the value stored in recordsRemaining, where above zero means a
	 * recording is running.
	 */
	private static final byte REG_ZAZNAM = 0x0b;

	private static final byte REG_RECORD_COUNT = 0x0c;

	/**
	 * Option bits: OPTIONS_UNICODE is always set by startRecord, and OPTIONS_DIRECT_KV decides
	 * whether directKv is written.
	 */
	static final byte OPTIONS_FLOW = 0x04;

	static final byte OPTIONS_DIRECT_KV = 0x08;

	private static final byte OPTIONS_UNICODE = 0x10;

	public int recordsRemaining;

	/**
	 * Block size in bytes for memory reads and writes, and also the threshold that tells a data
	 * reply (longer) from a command reply in readReply.
	 */
	private static final byte EXTRA_MEM_SIZE = 100;


	/**
	 * The new-record flow runs 1, 3, 4, 6, 5, 7, 8; the read flow runs 101, (102, 104), 103, 105,
	 * 106, 107, 8; 200 cancels. STATE_INITIAL and STATE_QUERY_STOP_RECORD have no case in
	 * sendCommand, so the timer sends nothing in them.
	 */
	private static final int STATE_INITIAL = 0;

	private static final int STATE_IS_RECORDING = 101;

	private static final int STATE_IS_RECORDING_NEW = 1;

	private static final int STATE_QUERY_STOP_RECORD = 102;

	private static final int STATE_TEST_RECORD = 103;

	private static final int STATE_TEST_RECORD_NEW = 3;

	private static final int STATE_STOP_RECORD = 104;

	private static final int STATE_READ_VC = 105;

	private static final int STATE_READ_MEM = 106;

	private static final int STATE_ERASE = 107;

	private static final int STATE_WRITE_MEM = 4;

	private static final int STATE_SET_TIME = 5;

	private static final int STATE_SET_DATE = 6;

	private static final int STATE_START_RECORD = 7;

	private static final int STATE_RETURN_OK = 8;

	private static final int STATE_RETURN_CANCELED = 200;

	private TextView textViewCaption2;

	private TextView textViewStatus;

	/**
	 * Added to the options, place, description and connection-type addresses. With 400 they land
	 * at 0x1190 to 0x11e3, inside the 0x1054 to 0x1297 range that the write loop uploads;
	 * unshifted they would lie below it and never be sent.
	 */
	private int shiftStandardSensor = 400;

	private String connectedDeviceName = null;



	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Created in setupBluetooth with mHandler, so its messages come back to this activity.
	 */
	Bluetooth4000 bluetooth4000 = null;

	/**
	 * Static, so the memory image is shared by every instance of this activity and keeps its
	 * contents after one finishes.
	 */
	static EEprom eeprom = new EEprom();

	Record4000 record = null;


	Fix12 fix12 = null;

	/**
	 * Runs mUpdateTimeTask and the delayed second half of each block write.
	 */
	private Handler mHandler1s = new Handler();

	public int	sekundy = 100;

	public int state = STATE_INITIAL;

	public Ubyte ubyte = new Ubyte();

	/**
	 * Next device address and bytes left for the header upload; set in startRecord and advanced by
	 * 100 for each acknowledged block in readReply.
	 */
	public int writeMemAddr = 0, writeMemLen = 0;

	int requestCode = 0;

	/**
	 * Same pair for the block download. countToReply is the tick countdown shared by the timer,
	 * sendCommand and mHandler.
	 */
	public int readMemAddr = 0, readMemLen = 0,

	countToReply = 0;

	// Polls every 500 ms; resends the command of the current state when no reply came in time
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			Log.d(toString(), "Timer - 500ms");

			// Until setupBluetooth has run, and while not connected, ticks only reschedule
			// themselves.
			if (bluetooth4000 == null) {
				;
			} else if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
				// After a send the counter is 3, and ticks take it to 2, 1, 0 and -1, so the fifth
				// tick resends: an unanswered command repeats every 2.5 s. A reply sets it to 0,
				// so the next command goes out two ticks (1 s) later.
				if (countToReply > COUNT_TO_REPLY) {
					countToReply = COUNT_TO_REPLY;
				}
				if (countToReply >= 0) {
					countToReply--;
				} else {
					sendCommand();
				}
			}

			// Reposts itself; onStop removes it and onStart starts it again.
			mHandler1s.postDelayed(mUpdateTimeTask, 500);

		}
	};

	/**
	 * Second half of a block write, posted by sendCommand 50 ms after the command header.
	 */
	private Runnable mSendExtra128 = new Runnable() {
		public void run() {
			sendWriteMem128B();
		}
	};

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE: {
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
			}

			case MESSAGE_READ: {
				readReply((byte[]) msg.obj, msg.arg1);
				// Resetting the countdown makes the next state's command go out after about 1 s
				// instead of the full timeout.
				countToReply = 0;
				break;
			}

			case MESSAGE_DEVICE_NAME: {
				connectedDeviceName = msg.getData().getString(DEVICE_NAME);
				break;
			}

			case MESSAGE_TOAST: {
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.records_comunication);

		Log.d(toString(), "on create");

		textViewCaption2 = (TextView) findViewById(R.id.textCaption2);
		textViewStatus = (TextView) findViewById(R.id.textStatus);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


		if (bluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// If Bluetooth is off, the user is asked to enable it, and setupBluetooth then runs from
		// onActivityResult rather than onStart.
		if (bluetoothAdapter.isEnabled() != true) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}

		// Runs even while the enable request is open, so the state and the memory image are ready
		// before any connection exists.
		setupFirst();

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(toString(), "on start");

		// Removing first keeps a restart from starting a second timer loop.
		mHandler1s.removeCallbacks(mUpdateTimeTask);

		mHandler1s.postDelayed(mUpdateTimeTask, 100);

		if (bluetoothAdapter.isEnabled()) {
			if (bluetooth4000 == null) {
				setupBluetooth();
			}
		}

	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(toString(), "on resume");

		// Restarts a Bluetooth4000 that has fallen back to STATE_NONE.
		if (bluetooth4000 != null) {
			if (bluetooth4000.getState() == Bluetooth4000.STATE_NONE) {
				bluetooth4000.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(toString(), "on destroy");

		if (bluetooth4000 != null) {
			bluetooth4000.stop();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(toString(), "on pause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(toString(), "on stop");

		mHandler1s.removeCallbacks(mUpdateTimeTask);

	}

	void sendCommand() {
		// Arms the reply countdown before sending. The RETURN states finish the activity here, so
		// finishing also waits for a tick while connected.
		countToReply = COUNT_TO_REPLY;

		switch (state) {
		case	STATE_IS_RECORDING_NEW: {
			message(getString(R.string.test_is_device_recording));
			sendIsRecording();
			break;
		}

		case	STATE_TEST_RECORD_NEW: {
			message(getString(R.string.test_record));
			sendTestRecord();
			break;
		}

		case	STATE_WRITE_MEM: {
			message(getString(R.string.writing_header) + ": " + writeMemPercentStr());

			// The command header goes now and the data block follows 50 ms later through
			// mSendExtra128.
			sendWriteMem128A();
			mHandler1s.postDelayed(mSendExtra128, 50);
			break;
		}

		case	STATE_SET_TIME: {
			message(getString(R.string.writing_time));
			sendWriteTime();
			break;
		}

		case	STATE_SET_DATE: {
			message(getString(R.string.writing_the_date));
			sendWriteDate();
			break;
		}

		case	STATE_START_RECORD: {
			message(getString(R.string.start_record));
			sendStartRecord();
			break;
		}

		case STATE_RETURN_OK: {
			// State is reset before finishing so a later tick before onStop cannot act on it
			// again.
			state = STATE_INITIAL;
			returnOk();
			break;
		}

		case STATE_READ_VC: {
			message(getString(R.string.reading_serial_number));
			sendReadVC();
			break;
		}

		case STATE_READ_MEM: {
			message(getString(R.string.reading) + ": " + readMemPercentStr());
			sendReadMem128();
			break;
		}

		case STATE_IS_RECORDING: {
			message(getString(R.string.test_is_device_recording));
			sendIsRecording();
			break;
		}

		case STATE_TEST_RECORD: {
			message(getString(R.string.test_record));
			sendTestRecord();
			break;
		}

		case STATE_STOP_RECORD: {
			message(getString(R.string.stop_recording));
			sendStopRecord();
			break;
		}

		case STATE_ERASE: {
			message(getString(R.string.erase_record));
			sendEraseRecord();
			break;
		}

		case STATE_RETURN_CANCELED: {
			state = STATE_INITIAL;
			returnCanceled();
			break;
		}
		
		// STATE_INITIAL and STATE_QUERY_STOP_RECORD land here; the latter parks the flow while the
		// dialog waits for an answer.
		default: {
			break;
		}
		}
	}

	/**
	 * Asks whether to stop a running recording. Yes sets STATE_STOP_RECORD, so the timer sends
	 * stop and the read goes on; No sets STATE_RETURN_CANCELED, which ends the activity on the
	 * next tick.
	 */
	private void showMessageBox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format("%d ", recordsRemaining)
				+ getString(R.string.records_remaining) + "\n" + getString(R.string.stop_recording_ot));
		builder.setTitle(getString(R.string.sensor_is_recording));

		builder.setCancelable(true);
		builder.setIcon(R.drawable.stop);

		DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				state = STATE_STOP_RECORD;
			}
		};

		builder.setPositiveButton(getString(R.string.yes), ok_listener);

		DialogInterface.OnClickListener cancel_listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				state = STATE_RETURN_CANCELED;
			}
		};

		builder.setNegativeButton(getString(R.string.no), cancel_listener);
		// Back or a tap outside answers no.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				state = STATE_RETURN_CANCELED;
			}
		});

		builder.create().show();

	}

	/**
	 * Requests 100 bytes from readMemAddr, with the address split into low and high bytes; size
	 * keeps the byte returned by the first set call before the address replaces it.
	 */
	private void sendReadMem128() {
		byte size = ubyte.set((byte) EXTRA_MEM_SIZE);
		ubyte.set(readMemAddr);

		fix12.command(fix12.CM_READ_128, size, ubyte.lo(), ubyte.hi(), null);
	}

	/**
	 * Reads the two bytes at ADR_VC; readReply stores the reply word back into eeprom.data.
	 */
	private void sendReadVC() {
		byte adrLo = ubyte.set(ADR_VC);
		byte adrHi = ubyte.hi();

		fix12.command(fix12.CM_READ_MEM, (byte) 2, adrLo, adrHi, null);
	}

	private void sendStopRecord() {
		fix12.command(fix12.CM_STOP_RECORD, (byte) 0, (byte) 0, (byte) 0, null);
	}

	/**
	 * Handles two kinds of reply: a long one carries a read block, and a short one acknowledges
	 * the command of the current state. If a check fails, state is left as it is and the same
	 * command goes out again on a later tick.
	 */
	void readReply(byte[] buffer, int size) {

		// Replies longer than EXTRA_MEM_SIZE carry a block of memory data
		if (size > EXTRA_MEM_SIZE) {
			if (fix12.responseExtraBytes(buffer, size) != true) {
				return;
			}
			// The copy is bounded by the reply, the buffer and the end of the image. With
			// readMemLen 942, ten blocks are taken: after nine the length is 42, and the last
			// block moves the flow to erasing.
			int count = Math.min(size - 1,
					Math.min(buffer.length, eeprom.data.length - readMemAddr));
			for (int i = 0; i < count; i++) {
				eeprom.data[readMemAddr + i] = buffer[i];
			}
			if (readMemLen > EXTRA_MEM_SIZE) {
				readMemLen = readMemLen - EXTRA_MEM_SIZE;
				readMemAddr = readMemAddr + EXTRA_MEM_SIZE;
			} else {
				state = STATE_ERASE;
			}
			return;
		}
		if (fix12.response(buffer, size) != true) {
			return;
		}
		switch (state) {
		case	STATE_IS_RECORDING_NEW: {
			// A nonzero count means a recording is running, so a new one is refused.
			if ((recordsRemaining = fix12.responseWord) > 0) {
				Toast.makeText(this,
						getString(R.string.device_is_recording_please_read_records_first)
								, Toast.LENGTH_LONG).show();
				state = STATE_RETURN_CANCELED;
			} else {
				state = STATE_TEST_RECORD_NEW;
			}
			break;
		}

		case STATE_TEST_RECORD_NEW: {
			// An end pointer past ADR_RECORD_START means records are still stored and must be read
			// first.
			if (fix12.responseWord > ADR_RECORD_START) {
				Toast.makeText(this,
						getString(R.string.device_is_recording_please_read_records_first)
						, Toast.LENGTH_LONG).show();
				state = STATE_RETURN_CANCELED;
			} else {
				state = STATE_WRITE_MEM;
			}
			break;
		}

		case STATE_WRITE_MEM: {
			// The 580 bytes from 0x1054 to 0x1298 go as five 100-byte blocks and a last 80-byte
			// block. The date and time buffers are then rebuilt just before they are sent.
			if (writeMemLen > EXTRA_MEM_SIZE) {
				writeMemLen = writeMemLen - EXTRA_MEM_SIZE;
				writeMemAddr = writeMemAddr + EXTRA_MEM_SIZE;
			} else {
				record.dateTimeToBuffers();
				state = STATE_SET_DATE;
			}
			break;
		}

		// The date is written first (SET_DATE leads to SET_TIME), then the time, then recording
		// starts.
		case STATE_SET_TIME: {
			state = STATE_START_RECORD;
			break;
		}

		case STATE_SET_DATE: {
			state = STATE_SET_TIME;
			break;
		}

		case STATE_START_RECORD: {
			state = STATE_RETURN_OK;
			break;
		}

		case STATE_READ_VC: {
			// Stores the word low byte first, the same order writeMemInt uses.
			ubyte.set(fix12.responseWord);
			eeprom.data[ADR_VC] = ubyte.lo();
			eeprom.data[ADR_VC + 1] = ubyte.hi();
			state = STATE_READ_MEM;
			break;
		}

		case STATE_IS_RECORDING: {
			if ((recordsRemaining = fix12.responseWord) > 0) {
				state = STATE_QUERY_STOP_RECORD;
				showMessageBox();
			} else {
				state = STATE_TEST_RECORD;
			}
			break;
		}

		case STATE_TEST_RECORD: {
			// The read range runs from ADR_RECORD_MANUFACT to two bytes past the reported end: an
			// end of 0x1400 gives 0x1400 - 0x1054 + 2 = 942 bytes. eeprom.length keeps the end for
			// readMemPercentStr.
			if (fix12.responseWord > ADR_RECORD_START) {
				state = STATE_READ_VC;
				readMemAddr = ADR_RECORD_MANUFACT;
				readMemLen = fix12.responseWord - readMemAddr + 2;
				eeprom.length = fix12.responseWord;
			} else {
				Toast.makeText(this, R.string.no_records, Toast.LENGTH_LONG).show();
				state = STATE_RETURN_CANCELED;
			}
			break;
		}

		case STATE_STOP_RECORD: {
			// After stopping, the end pointer is read again and the read flow continues.
			state = STATE_TEST_RECORD;
			break;
		}

		case STATE_ERASE: {
			// Records are erased on the device only after the last block has been stored.
			state = STATE_RETURN_OK;
			break;
		}

		default: {
			break;
		}
		}
		return;
	}

	/**
	 * Progress is measured from ADR_RECORD_MANUFACT to eeprom.length. With the address at 0x1054 +
	 * 300 and an end of 0x1400, it gives 300 * 100 / 940 = 31.9, shown as "32%".
	 */
	String readMemPercentStr() {
		float percent;

		if (readMemLen != 0) {
			percent = readMemAddr - ADR_RECORD_MANUFACT;
			percent = (float) (percent * (100.0 / (float) (eeprom.length - ADR_RECORD_MANUFACT)));
		} else {
			percent = 100;
		}
		return String.format("%.0f%%", percent);
	}

	/**
	 * Progress of the 580-byte upload: writeMemAddr 0x1054 + 300 gives 300 * 100 / 580 = 51.7,
	 * shown as "52%".
	 */
	String writeMemPercentStr() {
		float percent;

		if (writeMemAddr != 0) {
			percent = writeMemAddr - ADR_RECORD_MANUFACT;
			percent = (float) (percent * (100.0 / (float) (ADR_RECORD_START - ADR_RECORD_MANUFACT)));
		} else {
			percent = 100;
		}
		return String.format("%.0f%%", percent);

	}

	private void returnOk() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void returnCanceled() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Opens the device picker; the address the user picks comes back to onActivityResult.
	 */
	private void BTConnect() {
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// Leaving the picker without a choice ends the activity.
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this,
						getString(R.string.device_does_not_have_bluetooth_enabled),
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			String address = data.getExtras().getString(
					DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			bluetooth4000.connect(device);
			break;

		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				setupBluetooth();
			} else {
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}

	/**
	 * Reuses an existing Bluetooth4000, hands it to fix12 so that commands travel over it, then
	 * asks the user for a device.
	 */
	private void setupBluetooth() {
		if (bluetooth4000 == null) {
			bluetooth4000 = new Bluetooth4000(this, mHandler);
		}
		if (fix12 != null) {
			fix12.setBluetooth(bluetooth4000);
		}
		BTConnect();
	}

	/**
	 * record and fix12 must exist before loadConfig and the flow start, because both write into
	 * them. Without a known request_code, state stays STATE_INITIAL and nothing is sent.
	 */
	private void setupFirst() {
		record = new Record4000(this);
		fix12 = new Fix12();
		loadConfig();


		if (getIntent().hasExtra("request_code")) {
			requestCode = getIntent().getIntExtra("request_code", 0);
		}

		switch (requestCode) {
		case MESSAGE_GO_RECORD_NEW: {
			startRecord();
			break;
		}
		case MESSAGE_GO_RECORD_READ: {
			readRecord();
			break;
		}
		}
	}

	/**
	 * Fills record from the default shared preferences, using the shown defaults for missing keys.
	 */
	public void loadConfig() {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (preferences == null)
			return;

		record.options = preferences.getInt("record_options", 7);

		record.place = preferences.getString("record_place", "Place" + "1");
		record.description = preferences.getString("record_description",
				"Description" + "1");
		record.periodSec = preferences.getInt("record_period_sec", 1);
		record.periodMin = preferences.getInt("record_period_min", 0);
		record.periodHour = preferences.getInt("record_period_hour", 0);
		record.count = preferences.getInt("record_count", 1);

		record.valve.manufacturerStr = preferences.getString(MANUFACTURER, "Danfoss");
		record.valve.valveFileStr = preferences.getString("valve", "MSV-F  DN 15.xml");
		record.valve.n = preferences.getFloat(PRESETTING, 1.0f);
		record.valve.isDirectKv = preferences.getBoolean("is_direct_kv", false);
		record.valve.directKv = preferences.getFloat("direct_kv", 1.0f);
		record.valve.connectionType = preferences.getInt("connection_type", 12);
		
		// shiftStandardSensor stays 400 whatever sensor_type holds.
		try {
			preferences.getString("sensor_type", "0");
			shiftStandardSensor = 400;
		} catch (Exception e) {
		}
	}

	public void clickOnConnect(View view) {
		BTConnect();
	}

	void sendWriteMem128A() {
		// The block length is 100 or whatever remains, for example 80 for the last block of 580
		// bytes.
		int len = writeMemLen >= EXTRA_MEM_SIZE ? EXTRA_MEM_SIZE : writeMemLen;

		byte sizeLo = ubyte.set(len);
		ubyte.set(writeMemAddr);
		byte addrLo = ubyte.lo();
		byte addrHi = ubyte.hi();

		fix12.command(fix12.CM_WRITE_128, sizeLo, addrLo, addrHi, fix12.buffer128);

	}

	/**
	 * Copies the current block from eeprom.data into fix12.buffer128 and sends it. It uses the
	 * same writeMemAddr and writeMemLen as the header, which only readReply moves on.
	 */
	void sendWriteMem128B() {
		int len = writeMemLen >= EXTRA_MEM_SIZE ? EXTRA_MEM_SIZE : writeMemLen;
		for (int i = 0; i < len; i++) {
			fix12.buffer128[i] = eeprom.data[writeMemAddr + i];
		}
		fix12.sendExtra128(fix12.buffer128, len);
	}

	void sendWriteTime() {
		fix12.command(fix12.CM_SET_TIME, (byte) 0, (byte) 0, (byte) 0, record.bufferTime);
	}

	void sendWriteDate() {
		fix12.command(fix12.CM_SET_DATE, (byte) 0, (byte) 0, (byte) 0, record.bufferDate);
	}

	void sendStartRecord() {
		fix12.command(fix12.CM_START_RECORD, (byte) 0, (byte) 0, (byte) 0, null);
	}

	void sendTestRecord() {
		fix12.command(fix12.CM_READ_REG, REG_ZAZNAM, (byte) 0, (byte) 0, null);
	}

	/**
	 * Used by both flows to detect a running recording.
	 */
	void sendIsRecording() {
		fix12.command(fix12.CM_READ_REG, REG_RECORD_COUNT, (byte) 0, (byte) 0, null);
	}

	void sendEraseRecord() {
		fix12.command(fix12.CM_ERASE_RECORDS, (byte) 0, (byte) 0, (byte) 0, null);
	}

	void message(String mess) {
		textViewStatus.setText(mess);
		return;
	}

	void messageAppend(String mess) {
		textViewStatus.append(mess);
		return;
	}

	void writeMemByte(int addr, byte bt) {
		eeprom.data[addr] = bt;
	}

	/**
	 * Stores a 16-bit value low byte first at addr and high byte at addr + 1.
	 */
	void writeMemInt(int addr, int bt) {
		ubyte.set(bt);
		eeprom.data[addr] = ubyte.lo();
		eeprom.data[addr + 1] = ubyte.hi();
	}

	void writeMemFloatPic(int addr, double bt) {
		fix12.intelToPic(eeprom.data, addr, (float) bt);
	}

	void writeMemFloatIntel(int addr, double bt) {
		fix12.intelToIntel(eeprom.data, addr, (float) bt);
	}

	/**
	 * Writes len two-byte chars from addr: longer strings are cut and shorter ones padded with
	 * zeros, so len 20 always fills 40 bytes.
	 */
	void writeMemString(int addr, String string, int len) {
		char[] chars = string.toCharArray();
		int stlen = string.length();
		for (int i = 0; i < len; i++) {
			if (i < stlen) {
				writeMemInt(addr, chars[i]);
			} else {
				writeMemInt(addr, 0);
			}
			addr += 2;
		}
	}

	/**
	 * Builds the header in eeprom.data, points the upload at 0x1054 for 580 bytes and starts the
	 * new-record flow; nothing is sent from here.
	 */
	boolean startRecord() {
		textViewCaption2.setText(R.string.new_record);
		// OPTIONS_UNICODE is forced on, so the default options value 7 becomes 0x17.
		record.options = record.options | OPTIONS_UNICODE;

		writeMemByte(ADR_RECORD_OPTIONS + shiftStandardSensor, ubyte.set(record.options));

		writeMemString(ADR_RECORD_PLACE + shiftStandardSensor, record.place, 20);
		writeMemString(ADR_RECORD_DESC + shiftStandardSensor, record.description, 20);

		// Manufacturer and valve names each have a 100-byte slot, and 40 chars fill 80 bytes of
		// it.
		writeMemString(ADR_RECORD_MANUFACT, record.valve.manufacturerStr, 40);
		writeMemString(ADR_RECORD_VALVE, record.valve.valveFileStr.replace(".xml", ""), 40);
		writeMemFloatIntel(ADR_RECORD_PRESET, (float) record.valve.n);
		writeMemByte(ADR_CONNECTION_TYPE + shiftStandardSensor, ubyte.set(record.valve.connectionType)); 

		// Direct Kv is stored only when its option bit is set; with the default options value 7 it
		// is skipped.
		if ((record.options & OPTIONS_DIRECT_KV) > 0) {
			writeMemFloatIntel(ADR_RECORD_DIRECT_KV, record.valve.directKv);
		}

		writeMemByte(ADR_RECORD_PERIOD, ubyte.set(record.periodSec));
		writeMemByte(ADR_RECORD_PERIOD + 1, ubyte.set(record.periodMin));
		writeMemByte(ADR_RECORD_PERIOD + 2,
				ubyte.set(record.periodHour));

		// The start time and date copied below come from the buffers that this call fills.
		record.dateTimeToBuffers();
		writeMemByte(ADR_RECORD_START_TIME, record.bufferTime[0]);
		writeMemByte(ADR_RECORD_START_TIME + 1, record.bufferTime[1]);
		writeMemByte(ADR_RECORD_START_TIME + 2, record.bufferTime[2]);

		writeMemByte(ADR_RECORD_START_DATE, record.bufferDate[0]);
		writeMemByte(ADR_RECORD_START_DATE + 1, record.bufferDate[1]);
		writeMemByte(ADR_RECORD_START_DATE + 2, record.bufferDate[2]);

		writeMemInt(ADR_RECORD_COUNT, record.count);

		writeMemAddr = ADR_RECORD_MANUFACT;
		writeMemLen = ADR_RECORD_START - writeMemAddr;
		state = STATE_IS_RECORDING_NEW;

		return true;
	}

	/**
	 * The read starts with the running-recording check; readMemLen stays 0 until STATE_TEST_RECORD
	 * learns the end address.
	 */
	boolean readRecord() {
		textViewCaption2.setText(R.string.read_record);
		readMemAddr = ADR_RECORD_MANUFACT;
		readMemLen = 0;

		state = STATE_IS_RECORDING;

		return true;
	}

	public void refreshTexts() {
	}

}
