/*
 * Runs an Android service that opens an RFCOMM socket to the Bluetooth device named by an address,
 * reads fixed-size packets from it on a background thread, and hands the parsed readings to one
 * registered callback. Control goes from onStartCommand or BTconnect through BluetoothInit and
 * BluetoothConnect to connect, which starts a ConnectThread; when that thread succeeds it calls
 * connected, which starts a ConnectedThread for reading and writing. Both threads and the public
 * methods share g_state, g_connectThread and g_connectedThread, guarded by the service's own
 * monitor. Command methods send device requests built by SHC_M1, which go out only while the state
 * is STATE_CONNECTED.
 */
package com.dalnevel.bluetoothservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.dalnevel.protocol.rev3.DataAnalysis;
import com.dalnevel.protocol.rev3.SHC_M1;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService extends Service {
	boolean DEBUG = false;

	private final String TAG = "[BTService.java]Bluetooth comm class";
	/**
	 * Service record UUID that ConnectThread passes to createRfcommSocketToServiceRecord to find
	 * the matching service on the remote device.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter g_BTadapter;

	private ConnectThread g_connectThread;
	private ConnectedThread g_connectedThread;

	public static final int STATE_CHANGED = 100;
	public static final int STATE_NONE = 101;
	public static final int STATE_CONNECTIONLOST = 102;
	public static final int STATE_CONNECTING = 103;
	public static final int STATE_CONNECTED = 104;
	public static final int STATE_CONNECTFAIL = 105;
	
	/**
	 * Read and written only inside methods or blocks synchronized on this service, so the threads
	 * and callers see one consistent value.
	 */
	private int g_state = STATE_NONE;
	public static final int MESSAGE_WRITE = 203;

	/**
	 * Every read in ConnectedThread takes exactly this many bytes before parsing, so packet
	 * framing depends on the device sending packets of this size back to back.
	 */
	public static final int PACKET_LENGTH = 10;

	public boolean g_ServiceState = false;

	public static final int RETRY_MODE = 1;
	public static final int LEADOFF_MODE = 2;
	public static final int BLUETOOTH_REQ_ENABLE = 3;

	public static final String BTADDRESS = "BTADDRESS";


	protected String g_DevName = "";
	protected int g_failCnt = 0;

	protected boolean g_btRunning = false;

	protected Handler gTargetHandler = null;



	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();


		// Saved before stop() tears down the reader, so the file holds every accelerometer ECG
		// value received up to this point.
		filesave(gECGLog);
		Toast.makeText(this, "Service End", Toast.LENGTH_SHORT).show();
		g_ServiceState = false;
		stop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		g_ServiceState = true;
		// A sticky restart after the process was killed delivers no intent, so no address: the
		// service waits for BTconnect.
		if (intent == null) return Service.START_STICKY;
		// The address must be a valid Bluetooth hardware address, because getRemoteDevice rejects
		// a malformed one with IllegalArgumentException.
		g_DevName = intent.getStringExtra(BluetoothService.BTADDRESS);
		BluetoothInit();
		BluetoothConnect(g_DevName);

		return Service.START_STICKY;
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Must run before BluetoothConnect, which uses g_BTadapter.
	 */
	public void BluetoothInit() {
		g_BTadapter = BluetoothAdapter.getDefaultAdapter();
		g_state = STATE_NONE;


	}
	public void BluetoothConnect(String mac) {
		BluetoothDevice device = g_BTadapter.getRemoteDevice(mac);
		connect(device);
	}

	private synchronized void setState( int state) {
		g_state = state;
	}
	public synchronized int getState() {
		return g_state;
	}

	/**
	 * Cancelling closes the old socket, which makes the old thread's blocking connect() or read()
	 * throw; because it is no longer the current thread, its catch block leaves g_state alone.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (g_state == STATE_CONNECTING) {
			if (g_connectThread != null) {g_connectThread.cancel(); g_connectThread = null;}
		}

		if(g_connectedThread != null) {g_connectedThread.cancel(); g_connectedThread = null;}


		g_connectThread = new ConnectThread(device);
		g_connectThread.start();
		// The new thread's failure path takes this same monitor, so its STATE_CONNECTFAIL can only
		// land after this STATE_CONNECTING, never be overwritten by it.
		setState(STATE_CONNECTING);
	}

	/**
	 * Called by ConnectThread.run after it has cleared g_connectThread, so the callback's
	 * BTConnected runs on that background thread while the service monitor is held.
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		if (g_connectThread != null) {g_connectThread.cancel(); g_connectThread = null;}
		if (g_connectedThread != null) {g_connectedThread.cancel(); g_connectedThread = null;}

		g_connectedThread = new ConnectedThread(socket);
		g_connectedThread.start();
		g_btRunning = true;
		setState(STATE_CONNECTED);
		if(mCallback != null) mCallback.BTConnected();


	}

	public synchronized void stop() {
		if (g_connectThread != null) {g_connectThread.cancel(); g_connectThread = null;}
		if (g_connectedThread != null) {g_connectedThread.cancel(); g_connectedThread = null;}
		g_btRunning = false;
		setState(STATE_NONE);

	}

	/**
	 * The reader reference is copied under the lock and written to outside it, so a blocking
	 * socket write does not hold the monitor; bytes are dropped when not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;

		synchronized (this) {
			if(g_state != STATE_CONNECTED) return;
			r = g_connectedThread;
		}
		r.write(out);
	}

	private void connectionFailed() {

		setState(STATE_CONNECTFAIL);
		if(mCallback != null) mCallback.ConnectionFail();	
	}

	/**
	 * Only records the state; unlike connectionFailed, no callback is invoked.
	 */
	private void connectionLost() {
		setState(STATE_CONNECTIONLOST);
	}

	// 컨넥션시도하는 스레드
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;

			try {
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				if(DEBUG) Log.e(TAG, e.getMessage());
			}
			mmSocket = tmp;
		}

		public void run() {
			setName("BTConnect");

			// Discovery is cancelled first because an ongoing scan slows down an RFCOMM connect.
			g_BTadapter.cancelDiscovery();

			try {
				// A socket that the constructor failed to create goes through the same failure
				// path as a refused connection.
				if (mmSocket == null) throw new IOException("socket not created");
				mmSocket.connect();
			} catch (IOException e) {
				// Only the current attempt reports; one that connect() or stop() cancelled is no
				// longer g_connectThread and must not overwrite the state of the one replacing it.
				synchronized (BluetoothService.this) {
					if (g_connectThread == this) connectionFailed();
				}
				try {
					if (mmSocket != null) mmSocket.close();
				} catch (IOException e2) {
					if(DEBUG) Log.e(TAG, "unable to close() socket during connection failure", e2);
				}
				return;
			}

			// Cleared before connected() runs, because connected() cancels any non-null
			// g_connectThread and would close the socket this thread just opened.
			synchronized (BluetoothService.this) {
				g_connectThread = null;
			}

			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				if(DEBUG) Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}// end connectthread

	/**
	 * Grows by one value and a comma per accelerometer packet, for example "512,498,"; clearData
	 * does not empty it, and it is written out only in onDestroy.
	 */
	String gECGLog = "";
	public void clearData(){
		gClear  = true;
	}
	public boolean gClear = false;
	// 컨넥션이 된 이후의 동작을 담당하는 스레드
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {

			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				if(DEBUG) Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;

		}// end constructor connectedthread

		/**
		 * The same rcvData object is filled and passed on each time, so fields not set for a
		 * packet type keep older values; a step packet after an accelerometer packet still carries
		 * that packet's ECG and ACC fields.
		 */
		public void run() {
			byte[] streamData = new byte[PACKET_LENGTH];
			DataAnalysis da = new DataAnalysis();
			M1DATA rcvData = new M1DATA();
			while(true) {
				try {

					for(int i = 0; i < PACKET_LENGTH; i++) {
						streamData[i] = (byte) mmInStream.read();
					}

					// The reader thread honours clearData() at a packet boundary, before it parses
					// the packet just read, resetting the parser state and the output object.
					if(gClear) {
						da = new DataAnalysis();
						rcvData = new M1DATA();
						gClear = false;
					}

					// Only packets that da.checkPacket accepts are dispatched, and only while a
					// callback is registered.
					if(da.checkPacket(streamData, PACKET_LENGTH)) {
						if(mCallback != null) {

							// Packet type 203 maps to MSG_ACC, 209 to MSG_STEP and 204 to
							// MSG_HRSTRESS; any other accepted type is ignored.
							if(da.getSHCData().packetType == 203) {
								rcvData.TYPE = M1DATA.MSG_ACC;
								rcvData.ECG = da.getSHCData().rawData.Ecg_0;
								rcvData.ACC_X = da.getSHCData().rawData.Acc_X;
								rcvData.ACC_Y = da.getSHCData().rawData.Acc_Y;
								rcvData.ACC_Z = da.getSHCData().rawData.Acc_Z;
								gECGLog = gECGLog + da.getSHCData().rawData.Ecg_0 + ",";
								mCallback.rcvedData(rcvData);

							}else if(da.getSHCData().packetType == 209) {
								rcvData.TYPE = M1DATA.MSG_STEP;
								rcvData.STEP = da.getSHCData().daqHeader.Step;
								
								mCallback.rcvedData(rcvData);
								
							}else if(da.getSHCData().packetType == 204) {
								rcvData.TYPE = M1DATA.MSG_HRSTRESS;
								rcvData.HR = da.getSHCData().daqHeader.Hr;
								rcvData.STRESS = da.getSHCData().daqHeader.Stress;
								
								mCallback.rcvedData(rcvData);
							}
						}
					}
				} catch (IOException e) {
					if(DEBUG) Log.e(TAG, "disconnected", e);
					// A reader that connect() or stop() cancelled leaves the state to them.
					synchronized (BluetoothService.this) {
						if (g_connectedThread == this) connectionLost();
					}
					break;
				}// end catch
			}// end while
		}// end run()

		/**
		 * Write errors are only logged when DEBUG is set; the caller is not told that the bytes
		 * were lost.
		 */
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				if(DEBUG) Log.e(TAG, "Exception during write", e);
			}
		}

		/**
		 * Closing the socket unblocks the read loop in run(), which then catches an IOException
		 * and leaves the loop.
		 */
		public void cancel() {
			try {
				mmSocket.close();
				mmInStream.close();
				mmOutStream.close();
			} catch (IOException e) {
				if(DEBUG) Log.e(TAG, "Close() of connect socket failed", e);
			}
		}
	}//end connectedthread

	@Override
	public IBinder onBind(Intent intent) {
		
		return g_Binder;
	}
	/**
	 * Lets a client bound in the same process get the service instance and call its public methods
	 * directly.
	 */
	public class BluetoothServiceBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	private BluetoothServiceBinder g_Binder = new BluetoothServiceBinder();

	private BTCallback mCallback;

	/**
	 * When already connected, only a message is shown; otherwise it re-fetches the adapter, resets
	 * the state and starts a new connection attempt.
	 */
	public void BTconnect(String address) throws RemoteException {
		if(getState() == STATE_CONNECTED ) {
			Toast.makeText(this, "이미 연결됨", Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, "블루투스 연결시도함", Toast.LENGTH_SHORT).show();
			BluetoothInit();
			BluetoothConnect(address);
		}
	}



	/**
	 * Only one callback is kept, so a new registration replaces the previous one and null stops
	 * delivery; its methods are called on the service's background threads.
	 */
	public void registerCallback(BTCallback cb) {
		if(DEBUG) Log.e(TAG, "registerCallback() Entry");
		mCallback = cb;
	}

	byte[] mDataBuffer = new byte[PACKET_LENGTH];

	public static final int RT_20SEC = 0x00;
	public static final int RT_30SEC = 0x01;
	public static final int RT_60SEC = 0x02;
	public static final int RT_CONTINUE = -1;


	public void getHrStress() throws RemoteException {
		this.write(SHC_M1.setDataAcquisition((byte)2));
	}
	/**
	 * Sends the accelerometer setup, then blocks the calling thread for 2000 ms before requesting
	 * acquisition mode 6.
	 */
	public void getStep() throws RemoteException {
		this.write(SHC_M1.setupAccelerometer((byte)0xC0,(byte)0x7F,(byte)0));
		SystemClock.sleep(2000);
		this.write(SHC_M1.setDataAcquisition((byte)6));
	}
	public void getAccelerometer() throws RemoteException {
		this.write(SHC_M1.setDataAcquisition((byte)3));
	}
	public void stopDeviceMode() throws RemoteException {
		this.write(SHC_M1.stopDevice());
	}
	/**
	 * Maps each RT_ constant to the device's time byte: RT_30SEC gives 1 and RT_CONTINUE gives
	 * 0xFF, while any other value keeps 0, the same byte as RT_20SEC.
	 */
	public void setRunningTime(int rTime) throws RemoteException {
		byte time = 0;

		switch(rTime){
		case RT_20SEC : time = 0; break;
		case RT_30SEC : time = 1;break;
		case RT_60SEC : time = 2;break;
		case RT_CONTINUE : time = (byte) (0xff);break;
		default : break;
		}

		this.write(SHC_M1.setupDevice((byte)0,time));

	}
	/**
	 * The string goes through Java serialization, so the file holds an ObjectOutputStream header
	 * before the text; each call overwrites the previous file, and exceptions are printed and
	 * swallowed.
	 */
	public static void filesave(String ecglog){

		try {
			ObjectOutputStream oos = null;
			File file=null;
			FileOutputStream fos=null;

			//saving SD card in phone
			String ext= Environment.getExternalStorageState();
			String sdpath;
			if(ext.equals(Environment.MEDIA_MOUNTED)){
				sdpath= Environment.getExternalStorageDirectory().getAbsolutePath();
			}else{
				sdpath="unmountable";
			}

			file=new File(sdpath+"/logECG.txt");
			fos=new FileOutputStream(file);

			oos = new ObjectOutputStream(new BufferedOutputStream(fos));
			oos.writeObject(ecglog);
			oos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Implemented by the bound client to receive readings and connection outcomes from the
	 * service's threads.
	 */
	public interface BTCallback {

		void rcvedData(M1DATA dataSet);
		void BTConnected();
		void ConnectionFail();

	}
}
