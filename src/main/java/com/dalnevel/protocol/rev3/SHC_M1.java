/*
 * Builds the command frames that the app writes to the device. DataAnalysis uses the same checksum
 * routine to check incoming frames, so both directions share one frame layout.
 */
package com.dalnevel.protocol.rev3;

/**
 * Command frames sent to the M1 device. Every frame is FRAME_LENGTH bytes: the start byte, the
 * command, a payload whose unused bytes are 0, and the checksum of bytes 1 to 8.
 */
public class SHC_M1 {
	static final int FRAME_LENGTH = 10;
	static final byte START = (byte) 0xAA;

	static final byte CMD_SETUP_DEVICE = 0x01;
	static final byte CMD_SETUP_ACCELEROMETER = 0x02;
	static final byte CMD_DATA_ACQUISITION = 0x03;
	static final byte CMD_STOP_DEVICE = 0x04;

	public static byte[] setupDevice(byte mode, byte time) {
		return frame(CMD_SETUP_DEVICE, mode, time);
	}

	public static byte[] setupAccelerometer(byte a, byte b, byte c) {
		return frame(CMD_SETUP_ACCELEROMETER, a, b, c);
	}

	public static byte[] setDataAcquisition(byte mode) {
		return frame(CMD_DATA_ACQUISITION, mode);
	}

	public static byte[] stopDevice() {
		return frame(CMD_STOP_DEVICE);
	}

	private static byte[] frame(byte command, byte... payload) {
		byte[] frame = new byte[FRAME_LENGTH];
		frame[0] = START;
		frame[1] = command;
		// Payload bytes start at index 2, and any byte the payload does not fill keeps the new
		// array's 0; stopDevice, for example, sends a payload of all zeros.
		System.arraycopy(payload, 0, frame, 2, payload.length);
		// The checksum is taken last, after every byte it sums is in place.
		frame[FRAME_LENGTH - 1] = checksum(frame);
		return frame;
	}

	/** The low 8 bits of the sum of bytes 1 to 8. */
	static byte checksum(byte[] frame) {
		int sum = 0;
		for (int i = 1; i < FRAME_LENGTH - 1; i++) {
			sum += frame[i] & 0xFF;
		}
		// Bytes are summed as unsigned and only the low byte is kept: 2 + 0xC0 + 0x7F = 321 gives
		// 0x41. The start byte and index 9 are never counted.
		return (byte) sum;
	}
}
