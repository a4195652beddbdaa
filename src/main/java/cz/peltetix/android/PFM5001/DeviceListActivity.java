/*
 * Fills a list from two sources, the bonded devices at start and the ACTION_FOUND broadcasts that
 * a scan produces, each as a "name\naddress" item. The scan button restarts discovery. A tap stops
 * discovery, cuts the address back out of the item and finishes. The receiver is registered in
 * onCreate and unregistered in onDestroy, so the two must stay paired.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired sensors and those found by a scan; a tap returns the device's address under
 * EXTRA_DEVICE_ADDRESS. Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter<String> devices;

	/**
	 * Each device that discovery reports arrives here and goes through add, so found devices join
	 * the list while the scan runs.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) add(device);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_screen);
		// Set first so that leaving without a tap, by back or otherwise, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		((TextView) findViewById(R.id.textCaption)).setText(R.string.select_device);
		devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(devices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Discovery is stopped before returning, as it would otherwise keep running after
				// the choice.
				bluetoothAdapter.cancelDiscovery();
				String item = devices.getItem(position);
				Intent result = new Intent();
				// A Bluetooth address string is 17 characters, such as "00:11:22:33:44:55", and
				// ends the item, so the last 17 characters are the address whatever the name's
				// length.
				result.putExtra(EXTRA_DEVICE_ADDRESS, item.substring(item.length() - 17));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		// Registered before the bonded devices are listed, so no broadcast is lost once discovery
		// starts.
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) add(device);
	}

	/**
	 * The same name and address are added only once, so a paired device that a scan finds again is
	 * not listed twice.
	 */
	void add(BluetoothDevice device) {
		String item = device.getName() + "\n" + device.getAddress();
		if (devices.getPosition(item) < 0) devices.add(item);
	}

	public void cmScan(View view) {
		// A running discovery is cancelled first so that the scan starts over.
		if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any scan and releases the receiver registered in onCreate.
		bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}
