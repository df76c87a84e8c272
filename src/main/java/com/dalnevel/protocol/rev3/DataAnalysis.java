/*
 * Accepts a frame only if its length, start byte and checksum match the layout that SHC_M1 builds.
 * The type byte then picks which payload bytes are decoded. Each accepted frame overwrites fields
 * in place in the one SHCData that getSHCData() returns.
 */
package com.dalnevel.protocol.rev3;

/**
 * Checks and decodes the frames that the device sends.
 */
public class DataAnalysis {
	private static final int TYPE_ACC = 203;
	private static final int TYPE_HRSTRESS = 204;
	private static final int TYPE_STEP = 209;

	private final SHCData gData = new SHCData();

	public SHCData getSHCData() {
		return gData;
	}

	/**
	 * True only for a whole frame with the start byte and a right checksum; it then decodes the
	 * frame into getSHCData(). A frame that fails changes nothing.
	 */
	public boolean checkPacket(byte[] buf, int len) {
		if (len != SHC_M1.FRAME_LENGTH || buf.length < len || buf[0] != SHC_M1.START
				|| buf[len - 1] != SHC_M1.checksum(buf)) {
			return false;
		}
		gData.packetType = buf[1] & 0xFF;
		switch (gData.packetType) {
		case TYPE_ACC:
			gData.rawData.Ecg_0 = unsigned(buf, 2, 2);
			gData.rawData.Acc_X = buf[4];
			gData.rawData.Acc_Y = buf[5];
			gData.rawData.Acc_Z = buf[6];
			break;
		case TYPE_HRSTRESS:
			gData.daqHeader.Hr = buf[2] & 0xFF;
			// Stress arrives in hundredths: bytes 0x01 0x45 give 325, which is stored as 3.25.
			gData.daqHeader.Stress = unsigned(buf, 3, 2) / 100f;
			break;
		case TYPE_STEP:
			gData.daqHeader.Step = unsigned(buf, 2, 4);
			break;
		// A frame of an unknown type still returns true and still replaces packetType, but sets no
		// other field.
		default:
			break;
		}
		return true;
	}

	/** count bytes from start, big-endian. */
	private static int unsigned(byte[] buf, int start, int count) {
		int value = 0;
		for (int i = start; i < start + count; i++) {
			value = (value << 8) | (buf[i] & 0xFF);
		}
		return value;
	}
}
