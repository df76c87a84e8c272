package com.dalnevel.bluetoothservice;

/**
 * TYPE tells which fields the latest packet set; other fields keep values from earlier packets.
 */
public class M1DATA {

	public static final int MSG_STEP = 101;
	public static final int MSG_ACC = 102;
	public static final int MSG_HRSTRESS = 103;
	
	public int TYPE = 0;//101 step,102 acc 103 hr stress
	public int STEP = 0;//if type is 101
	public int HR = 0;//if type is 103
	public float STRESS = 0;//if type is 103
	public int ECG = 0;//if type is 102
	public int ACC_X = 0;//if type is 102
	public int ACC_Y = 0;//if type is 102
	public int ACC_Z = 0;//if type is 102
	
}
