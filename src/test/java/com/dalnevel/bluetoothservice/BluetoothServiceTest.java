/*
 * Drives BluetoothService under Robolectric against an M1Device for the same address. Each test
 * creates the service, registers a callback through the binder, then starts it so that it
 * connects. The test then checks what reaches the callback, which frames the device receives and
 * which state the service reports. The callback feeds two blocking queues that the tests poll with
 * five-second limits, so a missing event fails the test instead of hanging it. The device is built
 * before the service connects, and it is rebuilt after ShadowBluetoothDevice.reset() whenever a
 * new connection is wanted.
 */
package com.dalnevel.bluetoothservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.dalnevel.protocol.rev3.SHC_M1;
import com.dalnevel.stubs.M1Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
	static final String ADDRESS = "00:11:22:33:44:55";

	M1Device device;
	ServiceController<BluetoothService> controller;
	BluetoothService service;
	/**
	 * Filled on the service's thread and drained by the test thread; poll waits for an item and
	 * makes the hand-over visible across threads.
	 */
	final BlockingQueue<M1DATA> received = new LinkedBlockingQueue<>();
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	/** Records copies, since the service hands on one M1DATA object for every packet. */
	final BluetoothService.BTCallback callback = new BluetoothService.BTCallback() {
		public void rcvedData(M1DATA data) {
			M1DATA copy = new M1DATA();
			copy.TYPE = data.TYPE; copy.STEP = data.STEP; copy.HR = data.HR; copy.STRESS = data.STRESS;
			copy.ECG = data.ECG; copy.ACC_X = data.ACC_X; copy.ACC_Y = data.ACC_Y; copy.ACC_Z = data.ACC_Z;
			// The original object is kept uncopied so that a test can compare object identity
			// before and after clearData.
			lastObject = data;
			received.add(copy);
		}
		public void BTConnected() { events.add("connected"); }
		public void ConnectionFail() { events.add("fail"); }
	};
	/**
	 * Volatile because the callback's thread writes it and the test thread reads it.
	 */
	volatile M1DATA lastObject;

	@Before
	public void setUp() throws Exception {
		device = new M1Device(ADDRESS);
		Intent intent = new Intent().putExtra(BluetoothService.BTADDRESS, ADDRESS);
		controller = Robolectric.buildService(BluetoothService.class, intent);
		service = controller.create().get();
		BluetoothService.BluetoothServiceBinder binder = (BluetoothService.BluetoothServiceBinder) service.onBind(intent);
		// Registering before startCommand means the connected or fail event cannot come before the
		// callback is in place.
		binder.getService().registerCallback(callback);
	}

	void start() throws Exception {
		// Delivers the intent built in setUp with the address extra, then waits up to five seconds
		// for the connected event.
		controller.startCommand(0, 1);
		assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
	}

	M1DATA next() throws InterruptedException {
		M1DATA data = received.poll(5, TimeUnit.SECONDS);
		assertTrue("no data", data != null);
		return data;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart (about five seconds), then asserts once more so that
		// a condition which never holds fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void connectsOnStart() throws Exception {
		start();
		assertEquals(BluetoothService.STATE_CONNECTED, service.getState());
	}

	@Test
	public void measurementsReachTheCallback() throws Exception {
		start();
		// Three frames go out in one send; the callback must see them in this order, one M1DATA
		// per frame.
		device.send(M1Device.acc(2000, -5, 7, -128), M1Device.step(70000), M1Device.hrStress(72, 3.25f));
		M1DATA acc = next();
		assertEquals(M1DATA.MSG_ACC, acc.TYPE);
		assertEquals(2000, acc.ECG);
		assertEquals(-5, acc.ACC_X);
		assertEquals(7, acc.ACC_Y);
		assertEquals(-128, acc.ACC_Z);
		M1DATA step = next();
		assertEquals(M1DATA.MSG_STEP, step.TYPE);
		assertEquals(70000, step.STEP);
		M1DATA hr = next();
		assertEquals(M1DATA.MSG_HRSTRESS, hr.TYPE);
		assertEquals(72, hr.HR);
		// 3.25 travels as 325 hundredths, so the delta only absorbs float rounding.
		assertEquals(3.25f, hr.STRESS, 0.001f);
	}

	@Test
	public void damagedAndUnknownFramesAreDropped() throws Exception {
		start();
		// A frame with a bad checksum and a frame of type 205, which the decoder does not know,
		// are sent before a good step frame; only the step frame may reach the callback.
		device.send(M1Device.damaged(M1Device.step(5)), M1Device.frame(205, 1), M1Device.step(6));
		assertEquals(6, next().STEP);
		// The dropped frames were sent first, so once the step frame has arrived none of them can
		// still be on the way.
		assertTrue(received.isEmpty());
	}

	@Test
	public void commandsAreWrittenToTheDevice() throws Exception {
		start();
		service.getHrStress();
		service.getAccelerometer();
		service.stopDeviceMode();
		service.setRunningTime(BluetoothService.RT_30SEC);
		service.setRunningTime(BluetoothService.RT_CONTINUE);
		service.getStep();
		List<byte[]> frames = device.received();
		// getStep is expected to write two frames, the accelerometer setup and acquisition mode 6,
		// and every other call one, which gives seven in total. RT_30SEC maps to time byte 1 and
		// RT_CONTINUE to 0xFF.
		assertEquals(7, frames.size());
		assertArrayEquals(SHC_M1.setDataAcquisition((byte) 2), frames.get(0));
		assertArrayEquals(SHC_M1.setDataAcquisition((byte) 3), frames.get(1));
		assertArrayEquals(SHC_M1.stopDevice(), frames.get(2));
		assertArrayEquals(SHC_M1.setupDevice((byte) 0, (byte) 1), frames.get(3));
		assertArrayEquals(SHC_M1.setupDevice((byte) 0, (byte) 0xFF), frames.get(4));
		assertArrayEquals(SHC_M1.setupAccelerometer((byte) 0xC0, (byte) 0x7F, (byte) 0), frames.get(5));
		assertArrayEquals(SHC_M1.setDataAcquisition((byte) 6), frames.get(6));
	}

	@Test
	public void nothingIsWrittenUnlessConnected() throws Exception {
		// These calls come before any connection. The device must still have received nothing
		// after connecting, so nothing was queued and sent later.
		service.getHrStress();
		service.stopDeviceMode();
		start();
		assertTrue(device.received().isEmpty());
	}

	@Test
	public void refusedConnectionFailsThenReconnectsThroughTheBinder() throws Exception {
		// Closing the device's socket before the service connects makes the connection attempt
		// fail.
		device.refuseConnection();
		controller.startCommand(0, 1);
		assertEquals("fail", events.poll(5, TimeUnit.SECONDS));
		assertEquals(BluetoothService.STATE_CONNECTFAIL, service.getState());
		// A new connection gets a new socket, as on a device.
		ShadowBluetoothDevice.reset();
		device = new M1Device(ADDRESS);
		// Each BTconnect call is checked through the latest toast: the first announces an attempt,
		// and the second, made once connected, must leave the state at STATE_CONNECTED.
		service.BTconnect(ADDRESS);
		assertEquals("블루투스 연결시도함", ShadowToast.getTextOfLatestToast());
		assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
		service.BTconnect(ADDRESS);
		assertEquals("이미 연결됨", ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothService.STATE_CONNECTED, service.getState());
	}

	@Test
	public void connectingAgainWhilePendingReportsOnlyTheNewAttempt() throws Exception {
		// The first attempt stays blocked in connect(), so the BluetoothConnect call below starts
		// a second attempt while the first is still pending.
		device.holdConnection();
		controller.startCommand(0, 1);
		ShadowBluetoothDevice.reset();
		device = new M1Device(ADDRESS);
		service.BluetoothConnect(ADDRESS);
		assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
		Thread.sleep(200); // the cancelled attempt has ended
		// The cancelled attempt must report neither fail nor connected after it ends.
		assertTrue(events.isEmpty());
		assertEquals(BluetoothService.STATE_CONNECTED, service.getState());
	}

	@Test
	@Config(shadows = M1Device.ShadowSocketlessDevice.class)
	public void socketThatCannotBeMadeFailsTheConnection() throws Exception {
		// The static flag makes the shadow throw when the service asks for a socket, so the
		// connection fails before any connect() is tried.
		M1Device.ShadowSocketlessDevice.noSocket = true;
		controller.startCommand(0, 1);
		assertEquals("fail", events.poll(5, TimeUnit.SECONDS));
		assertEquals(BluetoothService.STATE_CONNECTFAIL, service.getState());
	}

	@Test
	public void stickyRestartWithoutIntentWaitsForBTconnect() throws Exception {
		// A null intent with START_FLAG_RETRY is how a sticky service is restarted. The service
		// must return START_STICKY and stay at STATE_NONE until BTconnect gives it an address.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
		assertEquals(BluetoothService.STATE_NONE, service.getState());
		service.BTconnect(ADDRESS);
		assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void clearDataStartsAfreshAtTheNextPacket() throws Exception {
		start();
		device.send(M1Device.acc(1500, 1, 2, 3));
		next();
		M1DATA before = lastObject;
		Thread.sleep(200); // the reader now waits for the next packet
		service.clearData();
		device.send(M1Device.step(9));
		M1DATA step = next();
		assertEquals(9, step.STEP);
		// The step frame carries no ECG, so a fresh object shows 0, while the old object held
		// 1500.
		assertEquals(0, step.ECG);
		assertNotSame(before, lastObject);
	}

	@Test
	public void lostLink() throws Exception {
		start();
		// The service reads the lone start byte and its next read then fails, which must turn the
		// state to STATE_CONNECTIONLOST within waitFor's five seconds.
		device.dropLink();
		waitFor(() -> service.getState() == BluetoothService.STATE_CONNECTIONLOST);
	}

	@Test
	public void destroyWritesTheEcgLogAndCloses() throws Exception {
		// External storage is set to mounted so that the ECG log can be found in the directory
		// read below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		// Only acceleration frames add to the log: each ECG value is followed by a comma, and the
		// step frame in between adds nothing.
		device.send(M1Device.acc(1000, 0, 0, 0), M1Device.step(3), M1Device.acc(2047, 0, 0, 0));
		next(); next(); next();
		// destroy() must toast "Service End", drop the state to STATE_NONE and have written the
		// log by the time it returns.
		controller.destroy();
		assertEquals("Service End", ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothService.STATE_NONE, service.getState());
		File log = new File(Environment.getExternalStorageDirectory(), "logECG.txt");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(log))) {
			assertEquals("1000,2047,", in.readObject());
		}
	}
}
