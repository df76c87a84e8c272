/*
 * Stand-in for the M1 wearable sensor, a device that is not rebuilt here. It speaks the wire
 * format over Robolectric's shadow Bluetooth socket: it sends the frames that it is told to send,
 * gives back the frames that the service wrote, can refuse a connection and can drop the link.
 */
package com.dalnevel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class M1Device {
	public static final int FRAME_LENGTH = 10;

	private final BluetoothSocket socket;
	private final OutputStream toService;
	private final InputStream fromService;

	/** Robolectric hands every device the same socket, so this is the one the service opens. */
	public M1Device(String address) throws IOException {
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		toService = shadowOf(socket).getInputStreamFeeder();
		fromService = shadowOf(socket).getOutputStreamSink();
	}

	/** A socket closed before connect() makes the service's connect fail. */
	public void refuseConnection() throws IOException {
		socket.close();
	}

	/** Keeps the service's connect() waiting until the socket is closed. */
	public void holdConnection() {
		shadowOf(socket).blockConnect();
	}

	public void send(byte[]... frames) throws IOException {
		for (byte[] frame : frames) {
			toService.write(frame);
			toService.flush();
		}
	}

	/**
	 * Sends the start of a frame from a thread that then ends; once the service has read it, its
	 * next read fails as on a lost link.
	 */
	public void dropLink() throws InterruptedException {
		Thread last = new Thread(() -> {
			try {
				toService.write(0xAA);
				toService.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		last.start();
		last.join();
	}

	/** The whole frames that the service has written since the last call. */
	public List<byte[]> received() throws IOException {
		List<byte[]> frames = new ArrayList<>();
		while (fromService.available() >= FRAME_LENGTH) {
			byte[] frame = new byte[FRAME_LENGTH];
			fromService.read(frame);
			frames.add(frame);
		}
		return frames;
	}

	public static byte[] acc(int ecg, int x, int y, int z) {
		return frame(203, ecg >> 8, ecg, x, y, z);
	}

	public static byte[] hrStress(int hr, float stress) {
		int hundredths = Math.round(stress * 100);
		return frame(204, hr, hundredths >> 8, hundredths);
	}

	public static byte[] step(int steps) {
		return frame(209, steps >> 24, steps >> 16, steps >> 8, steps);
	}

	/** The same frame with its checksum off by one. */
	public static byte[] damaged(byte[] frame) {
		byte[] copy = frame.clone();
		copy[FRAME_LENGTH - 1]++;
		return copy;
	}

	public static byte[] frame(int type, int... payload) {
		byte[] frame = new byte[FRAME_LENGTH];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) type;
		int sum = type;
		for (int i = 0; i < payload.length; i++) {
			frame[2 + i] = (byte) payload[i];
			sum += frame[2 + i] & 0xFF;
		}
		frame[FRAME_LENGTH - 1] = (byte) sum;
		return frame;
	}

	/**
	 * A device whose socket can't be made, as when its service record can't be read: once
	 * noSocket is set, createRfcommSocketToServiceRecord fails.
	 */
	@Implements(BluetoothDevice.class)
	public static class ShadowSocketlessDevice extends ShadowBluetoothDevice {
		public static boolean noSocket;

		@Override
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// A real BluetoothDevice throws IOException here only on an error such as Bluetooth
			// being unavailable; this shadow throws for every device whenever the static noSocket
			// flag is set, and otherwise defers to Robolectric's shadow.
			if (noSocket) throw new IOException("service record not found");
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}
}
