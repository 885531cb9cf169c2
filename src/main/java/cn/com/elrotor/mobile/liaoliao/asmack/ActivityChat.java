/*
 * One-to-one chat screen: the typed text is sent through a Smack Chat and echoed into the record
 * TextView. Incoming messages reach MessageListenerEx, which wraps "from:body" in a handler
 * message with what 0; the handler appends that text to the same TextView. onDestroy detaches the
 * shared listener from the chat created here.
 */
package cn.com.elrotor.mobile.liaoliao.asmack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.R;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;

/**
 * Chat screen for the single JID passed as the "user" extra, over the connection of
 * ConnectionUtils.
 */
public class ActivityChat extends Activity{

	private EditText message;
	private Button send;
	private TextView record;
	private DBservice db;
	/**
	 * Part of the "user" JID before '@', for example "alice@host" gives "alice". A user value
	 * without '@' makes substring throw.
	 */
	private String MessageTable;
	private ArrayList<String> MessageList;
	private Chat newChat;
	/**
	 * A single instance is shared across every chat, so onDestroy can remove it by reference.
	 */
	private MessageListenerEx ml = new MessageListenerEx();
	public static Util util;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singlechat);
		Intent intent = getIntent();
		String user = intent.getStringExtra("user");
		System.out.println("user:"+user);
		// ml is attached to this chat and to the chats the answers come in through chatCreated.
		ConnectionUtils.getConnection().getChatManager().addChatListener(new ChatManagerListenerEx());
		newChat= ConnectionUtils.getConnection().getChatManager().createChat(user, null );
		MessageTable=user.substring(0,user.indexOf("@")) ;
		send = (Button)findViewById(R.id.send);
		record = (TextView)findViewById(R.id.record);
		message = (EditText)findViewById(R.id.message);
		send.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					// The text is echoed only if sendMessage returned without throwing; otherwise
					// a connection-error toast is shown.
					newChat.sendMessage(message.getText().toString());
					record.setText(record.getText()+"\n"+message.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ActivityChat.this, "连接异常", Toast.LENGTH_SHORT).show();
				}
			}
		});
		if(MessageList != null){
			String temp = new String();
			for(String tmp : MessageList){
				temp += "\n" + tmp;
				Log.e("debug","temp="+temp);
			    record.setText(temp);
			}
		}
	}
	public class ChatManagerListenerEx implements ChatManagerListener{

		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			
			// Attaches the shared listener to every chat the manager creates, local or remote.
			chat.addMessageListener(ml);
		}
	}
	
	public class MessageListenerEx implements MessageListener{

		@Override
		public void processMessage(Chat chat,
				org.jivesoftware.smack.packet.Message message) {
			// For example, a "hi" from "bob@host/res" becomes "bob@host/res:hi".
			String result = message.getFrom()+":"+message.getBody();
			Log.e("debug","processMessage result");
			Message msg = new Message();
			msg.what=0;
			Bundle bd = new Bundle();
			bd.putString("msg", result);
			msg.setData(bd);
			// The handler, rather than the listener's thread, changes the TextView.
			handler.sendMessage(msg);
		}
	}
    public  Handler handler = new Handler(){  
        public void handleMessage(Message msg){ 
            switch(msg.what){
            case 0:
            	String result = msg.getData().getString("msg");
            	record.setText(record.getText()+"\n"+result);
            	break;
            }

        }  
    };  
    protected void onDestroy()
    {	
    	// Only newChat loses ml here; other chats that received it through chatCreated keep it.
    	newChat.removeMessageListener(ml);
		super.onDestroy();
    }
}
