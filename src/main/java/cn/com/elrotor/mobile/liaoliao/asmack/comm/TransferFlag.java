/*
 * Integer codes for the transfer state of an attachment on MessageItem; received items start at
 * Receive and move to Save once downloaded.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.comm;

public class TransferFlag {
	
	
	public TransferFlag() {
		super();
	}

	final public static int Initial=6001;
	final public static int In_Progress=6002;
	final public static int Complete=6003;
	final public static int SendError=6004;
	final public static int Receive=6005;
	final public static int Receiveing=6006;
	final public static int Save=6007;
	final public static int ReceiveError=6008;
	
	

}
