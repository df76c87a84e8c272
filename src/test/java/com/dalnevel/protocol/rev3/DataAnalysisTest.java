/*
 * Tests the rev3 decoder and command frames against frames built by M1Device. One shared
 * DataAnalysis takes several frames in turn, to show that each type changes only its own fields
 * and that a refused frame changes nothing.
 */
package com.dalnevel.protocol.rev3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnevel.stubs.M1Device;

import org.junit.Test;

public class DataAnalysisTest {
	final DataAnalysis da = new DataAnalysis();
	final SHCData data = da.getSHCData();

	@Test
	public void eachTypeSetsOnlyItsOwnFields() {
		assertTrue(da.checkPacket(M1Device.acc(4095, -1, 127, -128), 10));
		assertEquals(203, data.packetType);
		assertEquals(4095, data.rawData.Ecg_0);
		assertEquals(-1, data.rawData.Acc_X);
		assertEquals(127, data.rawData.Acc_Y);
		assertEquals(-128, data.rawData.Acc_Z);

		// 655.35 is 65535 hundredths, the largest value two bytes can hold.
		assertTrue(da.checkPacket(M1Device.hrStress(200, 655.35f), 10));
		assertEquals(204, data.packetType);
		assertEquals(200, data.daqHeader.Hr);
		assertEquals(655.35f, data.daqHeader.Stress, 0.001f);

		// 0x01020304 has a different value in each byte, so a wrong byte order would show.
		assertTrue(da.checkPacket(M1Device.step(0x01020304), 10));
		assertEquals(209, data.packetType);
		assertEquals(0x01020304, data.daqHeader.Step);
		assertEquals(200, data.daqHeader.Hr);
		assertEquals(4095, data.rawData.Ecg_0);
	}

	@Test
	public void aBrokenFrameIsRefusedAndChangesNothing() {
		assertTrue(da.checkPacket(M1Device.step(7), 10));
		byte[] badStart = M1Device.acc(100, 1, 1, 1);
		badStart[0] = 0x55;
		assertFalse(da.checkPacket(badStart, 10));
		assertFalse(da.checkPacket(M1Device.damaged(M1Device.acc(100, 1, 1, 1)), 10));
		// A whole frame passed with len 9 is refused on its length alone.
		assertFalse(da.checkPacket(M1Device.acc(100, 1, 1, 1), 9));
		assertEquals(209, data.packetType);
		// No acceleration frame was accepted, so Ecg_0 still holds its initial 0.
		assertEquals(0, data.rawData.Ecg_0);
		assertEquals(7, data.daqHeader.Step);
	}

	@Test
	public void commandFrames() {
		assertArrayEquals(new byte[] {(byte) 0xAA, 1, 0, (byte) 0xFF, 0, 0, 0, 0, 0, 0},
				SHC_M1.setupDevice((byte) 0, (byte) 0xFF));
		// Checksum 2 + 0xC0 + 0x7F = 321, whose low byte is 0x41; above, 1 + 0xFF = 256 gives 0.
		assertArrayEquals(new byte[] {(byte) 0xAA, 2, (byte) 0xC0, 0x7F, 0, 0, 0, 0, 0, 0x41},
				SHC_M1.setupAccelerometer((byte) 0xC0, (byte) 0x7F, (byte) 0));
		assertArrayEquals(new byte[] {(byte) 0xAA, 3, 6, 0, 0, 0, 0, 0, 0, 9},
				SHC_M1.setDataAcquisition((byte) 6));
		assertArrayEquals(new byte[] {(byte) 0xAA, 4, 0, 0, 0, 0, 0, 0, 0, 4}, SHC_M1.stopDevice());
	}
}
