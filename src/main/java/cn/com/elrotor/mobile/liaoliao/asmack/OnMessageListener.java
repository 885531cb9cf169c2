/*
 * Callback interface whose one method receives a single Smack message packet.
 */
package cn.com.elrotor.mobile.liaoliao.asmack;

import org.jivesoftware.smack.packet.Message;

public interface OnMessageListener{  
	 public void processMessage(final Message msg);  
	}
