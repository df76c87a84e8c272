/*
 * Holds the decoded values in one long-lived object that DataAnalysis overwrites in place, so a
 * reader sees the same instances change and must copy any values it wants to keep.
 */
package com.dalnevel.protocol.rev3;

/**
 * What the device's frames carry. packetType is the latest frame's type; each type sets only its
 * own fields, and the others keep what earlier frames set.
 */
public class SHCData {
	public int packetType;
	public RawData rawData = new RawData();
	public DaqHeader daqHeader = new DaqHeader();

	/** Set by type 203. */
	public static class RawData {
		public int Ecg_0;
		public int Acc_X;
		public int Acc_Y;
		public int Acc_Z;
	}

	/** Hr and Stress are set by type 204, Step by type 209. */
	public static class DaqHeader {
		public int Hr;
		public float Stress;
		public int Step;
	}
}
