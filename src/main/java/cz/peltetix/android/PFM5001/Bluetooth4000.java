package cz.peltetix.android.PFM5001;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Wraps one RFCOMM link and reports to the handler with message codes 1 (state in arg1), 2 (bytes
 * read), 3 (bytes written), 4 (device name under "devname") and 5 (text under "toast"). Receivers
 * must use the same codes.
 */
public class Bluetooth4000 {
	/**
	 * Service UUID given to createRfcommSocketToServiceRecord, so the remote device must advertise
	 * a record with this UUID.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler handler;
	private ConnectThread mConnectThread; 	// Member object for the connect control 
	private ConnectedThread mConnectedThread;		// Member object for the connected thread
	private Context context;
	private int state;						// Current connection state
	public  static final int STATE_NONE = 0;       	// we're doing nothing
	public  static final int STATE_CONNECTING = 2; 	// now initiating an outgoing connection
	public  static final int STATE_CONNECTED = 3;  	// now connected to a remote device
	
	public Bluetooth4000(Context context,Handler handler) { 
		state = STATE_NONE;
		this.handler = handler;
		this.context = context;
	}

	/**
	 * Every state change is posted to the handler as MESSAGE_STATE_CHANGE, with the new state in arg1.
	 */
	private synchronized void setState(int state) {		//  Set the current connection state
		this.state = state;
		handler.obtainMessage(MainAct.MESSAGE_STATE_CHANGE,state,-1).sendToTarget();		// Give the new state to the Handler
	}

	public synchronized int getState() {   		//  Return the current connection state
		return state;
	}

	public synchronized void start() {  		// Cancel any thread attempting to make a connection
		if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
		if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}		// Cancel any thread currently running a connection
		setState(STATE_NONE);
	}

	public synchronized void connect(BluetoothDevice device) { 	// Start the ConnectThread to initiate a connection to a remote device.
		// The pending connect is cancelled only while connecting. Closing its socket makes its
		// blocking connect() throw.
		if (this.state == STATE_CONNECTING) {if (mConnectThread != null) {mConnectThread.cancel(); this.mConnectThread = null;}} 	// Cancel any thread attempting to make a connection
		if (this.mConnectedThread != null) {this.mConnectedThread.cancel(); this.mConnectedThread = null;}		// Cancel any thread currently running a connection
		this.mConnectThread = new ConnectThread(device);  // Start the thread to connect with the given device
		this.mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {	// Start the ConnectedThread to begin managing a Bluetooth connection
		if (this.mConnectThread != null) {this.mConnectThread.cancel(); this.mConnectThread = null;}
		if (this.mConnectedThread != null) {this.mConnectedThread.cancel(); this.mConnectedThread = null;} 	// Cancel any thread currently running a connection 
		this.mConnectedThread = new ConnectedThread(socket);
		this.mConnectedThread.start();	 // Start the thread to manage the connection and perform transmissions

		Message msg = handler.obtainMessage(MainAct.MESSAGE_DEVICE_NAME);  // Send the name of the connected device back to the UI Activity
		Bundle bundle = new Bundle();
		bundle.putString(MainAct.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {		// Stop all threads
		if (this.mConnectThread != null) {this.mConnectThread.cancel(); this.mConnectThread = null;}
		if (this.mConnectedThread != null) {this.mConnectedThread.cancel(); this.mConnectedThread = null;}
		setState(STATE_NONE);
	}

	/**
	 * The thread reference is taken under the lock, but the write runs outside it, so a blocking
	 * write does not hold the monitor. Writes are silently dropped unless connected.
	 */
	public void write(byte[] out) { // Write to the ConnectedThread in an unsynchronized manner
		ConnectedThread r;
		synchronized (this) { if (state != STATE_CONNECTED) return; r = this.mConnectedThread;}
		r.write(out);	// Perform the write unsynchronized
	}

	public void write(byte[] out,int length) { // Write to the ConnectedThread in an unsynchronized manner
		ConnectedThread r;
		synchronized (this) { if (state != STATE_CONNECTED) return; r = this.mConnectedThread;}
		r.write(out,length);	// Perform the write unsynchronized
	}
	
	/**
	 * Sets STATE_NONE before the toast, so the handler sees the state change first.
	 */
	private void connectionFailed() {
		setState(STATE_NONE);
		Message msg = handler.obtainMessage(MainAct.MESSAGE_TOAST);		// Send a failure message back to the Activity
		Bundle bundle = new Bundle();
		bundle.putString(MainAct.TOAST, this.context.getString(R.string.unable_to_connect_to_the_sensor));
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void connectionLost() {
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			this.mmDevice = device;
			BluetoothSocket tmp = null;
			try {tmp = device.createRfcommSocketToServiceRecord(Bluetooth4000.MY_UUID);} catch (IOException e) { }
			this.mmSocket = tmp;
		}

		public void run() {
			setName("ConnectThread");
			// Discovery is cancelled because an ongoing scan slows down a connection attempt.
			bluetoothAdapter.cancelDiscovery(); 	// Cancel discovery before connecting
			// A socket that could not be made fails like a connection that could not be made.
			try {if (mmSocket == null) throw new IOException(); mmSocket.connect();}	// Make a connection to the BluetoothSocket
			catch (IOException e) {     				// Close the socket
				// A thread that connect() or stop() has cancelled leaves the new state alone. After
				// any other failure the socket is closed and start() resets everything to
				// STATE_NONE.
				synchronized (Bluetooth4000.this) {if (mConnectThread != this) return;}
				connectionFailed();
				try {if (mmSocket != null) mmSocket.close();} catch (IOException e2) { }
				Bluetooth4000.this.start();
				return;
			}
			// The field is cleared before connected(), so connected() does not cancel this thread
			// and close the socket it is handing over.
			synchronized (Bluetooth4000.this) {mConnectThread = null;}		// Reset the ConnectThread because we're done
			connected(mmSocket, mmDevice);	// Start the connected thread
		}

		public void cancel() {
			try {if (mmSocket != null) mmSocket.close();} catch (IOException e) { }
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			this.mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();		// Get the BluetoothSocket input and output streams
				tmpOut = socket.getOutputStream();
			} catch (IOException e) { }
			this.mmInStream = tmpIn;
			this.mmOutStream = tmpOut;
		}

		/**
		 * One 1024-byte array is reused for every read. MESSAGE_READ carries the byte count in arg1
		 * and a copy of the array, so the next read does not overwrite it.
		 */
		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			while (true) { // Keep listening to the InputStream while connected
				try {
					bytes = mmInStream.read(buffer);
					handler.obtainMessage(MainAct.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
				} catch (IOException e) {
					// A thread that connect(), connected() or stop() has cancelled leaves the new
					// state alone.
					synchronized (Bluetooth4000.this) {if (mConnectedThread == this) connectionLost();}
					break;
				}
			}
		}

		public void write(byte[] buffer) { // Write to the connected OutStream.
			try {
				mmOutStream.write(buffer);
				// arg1 is -1, so the receiver gets no length, only the array.
				handler.obtainMessage(MainAct.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();		// Share the sent message back to the UI Activity
			} catch (IOException e) { }
		}

		public void write(byte[] buffer,int len) { // Write to the connected OutStream.
			try {
				mmOutStream.write(buffer,0,len);
				// The whole array is posted, not just the first len bytes written.
				handler.obtainMessage(MainAct.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();		// Share the sent message back to the UI Activity
			} catch (IOException e) { }
		}

		public void cancel() {
			try {mmSocket.close();} catch (IOException e) { }
		}
	}
}
