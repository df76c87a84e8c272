/*
 * Runs BluetoothService end to end under Robolectric and prints its results instead of asserting
 * them. It connects to M1Device, prints every M1DATA the callback gets, then sends each command
 * and prints as hex the frames the device received. It tries to connect again, destroys the
 * service and prints the ECG log left behind. The two latches only bound the waits: their await
 * results are not checked, so a missing event shows up as missing output.
 */
package com.dalnevel.bluetoothservice;

import android.content.Intent;
import android.os.Environment;

import com.dalnevel.stubs.M1Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the service as its host does, with the stand-in M1 device, and prints what it hands on and sends:
 * mvn -B test -Dtest=ServiceStart
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {
	@Test
	public void run() throws Exception {
		String address = "00:11:22:33:44:55";
		M1Device device = new M1Device(address);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent().putExtra(BluetoothService.BTADDRESS, address);
		ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class, intent);
		BluetoothService service = ((BluetoothService.BluetoothServiceBinder) controller.create().get()
				.onBind(intent)).getService();

		CountDownLatch connected = new CountDownLatch(1);
		// Six frames are sent below, but one has a bad checksum, so five are expected at the
		// callback.
		CountDownLatch measurements = new CountDownLatch(5);
		service.registerCallback(new BluetoothService.BTCallback() {
			public void rcvedData(M1DATA d) {
				System.out.printf("M1DATA TYPE=%d ECG=%d ACC=(%d,%d,%d) STEP=%d HR=%d STRESS=%.2f%n",
						d.TYPE, d.ECG, d.ACC_X, d.ACC_Y, d.ACC_Z, d.STEP, d.HR, d.STRESS);
				measurements.countDown();
			}
			public void BTConnected() {
				System.out.println("BTConnected");
				connected.countDown();
			}
			public void ConnectionFail() {
				System.out.println("ConnectionFail");
			}
		});
		controller.startCommand(0, 1);
		connected.await(5, TimeUnit.SECONDS);
		System.out.println("state " + service.getState());

		device.send(M1Device.acc(2048, 12, -34, 56), M1Device.acc(2100, -3, 4, -5),
				M1Device.damaged(M1Device.step(999)), M1Device.hrStress(72, 18.5f),
				M1Device.step(1234), M1Device.acc(1990, 0, 1, 2));
		measurements.await(5, TimeUnit.SECONDS);

		service.getHrStress();
		service.getStep();
		service.getAccelerometer();
		service.setRunningTime(BluetoothService.RT_60SEC);
		service.stopDeviceMode();
		// received() yields only the whole ten-byte frames written since its last call, printed
		// here one line each.
		for (byte[] frame : device.received()) {
			StringBuilder hex = new StringBuilder("device got");
			for (byte b : frame) hex.append(String.format(" %02X", b));
			System.out.println(hex);
		}

		// The service is already connected at this point, so the toast printed next is the one for
		// a repeated connect.
		service.BTconnect(address);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// Destroying the service writes logECG.txt. readObject returns it whole as one String,
		// holding the ECG values 2048, 2100 and 1990 of the acceleration frames.
		controller.destroy();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("state " + service.getState());
		File log = new File(Environment.getExternalStorageDirectory(), "logECG.txt");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(log))) {
			System.out.println("logECG.txt: " + in.readObject());
		}
	}
}
