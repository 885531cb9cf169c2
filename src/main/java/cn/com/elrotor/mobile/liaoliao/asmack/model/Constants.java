/*
 * Gathers the chat client's shared values: user-facing error texts, intent actions and extra keys
 * that tie screens to the background services, message flags, result codes and the server
 * endpoints, which can be changed. It also holds small static helpers for file names and for
 * loading and scaling bitmaps from files. These helpers return null, or hand back their input,
 * rather than throw when a file or name is missing.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Constants {
	public Constants() {
		super();
	}

	public final static String OA_MSG_CHANGE="oa.msg.change";

	/**
	 * User-facing texts; the default error and the timeout error share one text.
	 */
	public final static String ERROR_DEFULT = "无法连接到服务器，请稍后重试";
	public final static String ERROR_TIMEOUT = "无法连接到服务器，请稍后重试";
	public final static String ERROR_NO_NETWORK = "网络连接不可用，请检查手机网络信号";
	public final static String ERROR_AUTH = "您的账户验证失败，请重新登陆";
	public final static String ERROR_JSON = "网络不稳定，请稍后重试";
	public final static String ERROR_NETWORK_BUSY = "网络繁忙，请稍后重试";
	public final static String SUCCESS_DEFULT = "操作成功";
	public final static String FAIL_DEFULT = "操作失败";
	
	
	public final static String RELOAD_NETWORK_ERROR = "网络连接不可用，请连接网络后，点击重新连接";
	public final static String RELOAD_CONNECTING= "连接中...";
	public final static String RELOAD_OTHER_ERROR = "无法连接服务器，点击重新连接";
	
	
	
	public final static String EXIT_APP_OFFLINE = "被挤下线";
	public final static String RESET_PWD = "您的密码为初始密码，\n为保证账户安全，请重置密码！";
	public final static String GROUP_ROSTER_CHANGED ="group.roster.changed";
	public final static String MUC_ROOM_JOIN = "muc.room.join";
	public final static String MUC_ROOM_CREATE = "muc.room.creat";
	public final static String GROUP_RECORD_ADD = "group.record.add";
	
	public final static String ROSTER_GROUP_CHANGED ="roster.group.chengae";
	public final static String ROSTER_PRESENCE_CHANGED ="roster.presence.chengae";
	public final static String ROSTER_TYPE_CHANGED ="roster.type.chengae";
	public final static String ROSTER_AVATAR_PATH = "roster.avatar.path";
	public final static String ROSTER_JID ="roster.jid";
	public final static String RECONNECTION="liaoliao.reconnection";
	public final static String GROUPS_CHANGED ="groups.chengae";
	public final static String TREE_DATA_READY ="tree.data.ready";
	public final static String LOGINRESULT ="loginresult";
	public final static String LOGINRESULT_MSG ="login_result_msg";
	public final static String USERDATARESULT="get_user_data_result";
	public final static String USERDATARESULT_MSG="get_user_data_result_msg";
	public final static String UserDataReceiver="com.liaoliao.Receiver.userData";
	
	/**
	 * Values for MessageItem's message flag; received messages are stored with RECEIVERMESSAGE.
	 */
	public final static int RECEIVERMESSAGE=1000;
	public final static int SENDMESSAGE=2000;

	
	public final static int LoginFail=-1;
	public final static int LoginSuccess=0;
	public final static int LoginResetPwd=2;
	public final static int REFRESH_USER_DATA=3009;
	public final static int NO_RESET_PWD_TO_LOGIN=3010; 
	
	
	public final static String IS_CHECK_LOGIN = "is_check_login";
	
	/**
	 * Intent extra key whose int value picks a SERVICEMESSAGE_* command; it is sent to
	 * startService with an action such as messageaction.
	 */
	public final static String SERVICEMESSAGE="servicemessage";
	public final static int SERVICEMESSAGE_INIT=3000;
	public final static int SERVICEMESSAGE_LOGIN=3001;
	public final static int SERVICEMESSAGE_LOGOUT=3002;
	public final static int SERVICEMESSAGE_SENDCHAT=3003;
	public final static int SERVICEMESSAGE_MUCCREADT=3004;
	public final static int SERVICEMESSAGE_MUCJOIN=3005;	
	public final static int SERVICEMESSAGE_REFRESHOATOKEN=3006;
	public final static int SERVICEMESSAGE_RECONNECT=3007;
	public final static int SERVICEMESSAGE_REFRESH_MESSAGE=3008;
	public final static String messageaction="com.asmack.messageservice";
	public final static String fileaction="com.asmack.fileservice";
	public final static String mucaction="com.asmack.mucservice";
	public final static String MAINSERVICEACTION="com.asmack.mainservice";
	/**
	 * Broadcast action sent after a message row is added or rewritten, telling screens to reload.
	 */
	public final static String MessageReceiver="com.liaoliao.Receiver";
	/** Held by the app alone (signature): its receivers take broadcasts only from senders holding it. */
	public final static String RECEIVER_PERMISSION="cn.com.elrotor.mobile.liaoliao.permission.RECEIVER";
	
	
	public final static int FAIL=-1;
	public final static int SUCCESS=0;
	public final static int EXIT_APP=3;
	
	
	/**
	 * Host, MUC domain and port are not final, so they can be reassigned at runtime; download urls
	 * read host at call time.
	 */
	public static String host = "im.chat.example";
	
	public static String MUC_domain= "conference.203.0.113.10";
	
	public static int port = 5222;
	
	public static String OASERVERURL="https://oa.chat.example";
	
	/**
	 * Copied once when the class initializes, so a later change to OASERVERURL does not reach this
	 * field.
	 */
	public static String AVATOR_SERVERURL=Constants.OASERVERURL;
	
	
	final public static boolean Debug = false;
	
	private static boolean loginflag=false; 

	private static String mdate = new String();
	

    /**
     * Epoch milliseconds, used as the stored message date.
     */
    public static long getDate(){
    	return System.currentTimeMillis();
    }


    /**
     * Scales to exactly w by h without keeping the aspect ratio; e.g. 400x200 to 100x100 uses
     * factors 0.25 and 0.5.
     */
    public static Bitmap resizeImage(Bitmap bitmap,int w, int h)
    {
            Bitmap BitmapOrg = bitmap;
     
            int width = BitmapOrg.getWidth();
            int height = BitmapOrg.getHeight();

            int newWidth = w;
            int newHeight = h;
     
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the Bitmap
            matrix.postScale(scaleWidth, scaleHeight);

            // recreate the new Bitmap
            Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,
                              height, matrix, true);
            
            return resizedBitmap;
    }
    
    
    /**
     * Returns the text after the last dot, e.g. "a.b.txt" gives "txt"; no dot or a trailing dot
     * ("a.") returns the input unchanged, and null or empty is returned as is.
     */
    public static String getExtensionName(String filename) {   
   	 if ((filename != null) && (filename.length() > 0)) {   
            int dot = filename.lastIndexOf('.');   
            if ((dot >-1) && (dot < (filename.length() - 1))) {   
                return filename.substring(dot+1);   
            }   
        }   
        return filename;   
}   
    
    /**
     * Same rule with '/': "/x/y.png" gives "y.png", while "/x/" comes back whole.
     */
    public static String getFileNameForPath(String filename) {   
     	 if ((filename != null) && (filename.length() > 0)) {   
                int dot = filename.lastIndexOf('/');   
                if ((dot >-1) && (dot < (filename.length() - 1))) {   
                    return filename.substring(dot+1);   
                }   
            }   
            return filename;   
    }   
    
    /**
     * Cuts at the last dot, e.g. "y.png" gives "y", "a." gives "a" and ".png" gives an empty
     * string; a name with no dot is returned unchanged.
     */
    public static String getFileNameNoEx(String filename) {   
      	 if ((filename != null) && (filename.length() > 0)) {   
                 int dot = filename.lastIndexOf('.');   
                 if ((dot >-1) && (dot < (filename.length()))) {   
                     return filename.substring(0, dot);   
                 }   
             }   
             return filename;   
     } 
    
    
    /**
     * Scales only when either side exceeds its limit, and then to exactly maxw by maxh; e.g. an
     * 800x400 image with limits 200x200 becomes 200x200, stretched. Returns null when the path is
     * null, the file is missing or reading fails.
     */
    public static Bitmap FromFileGetBitmap(String filepath,int maxw, int maxh){
    	BitmapDrawable drawable=null;
    	Bitmap bitmap=null;
		if(filepath!=null){
				File f = new File(filepath);
				if (f.exists())  
				{  
					try {
						FileInputStream in = new FileInputStream(f);
						drawable=new BitmapDrawable(in);
						in.close();
						bitmap =drawable.getBitmap();
						if(bitmap!=null&&(bitmap.getWidth()>maxw||bitmap.getHeight()>maxh)){
							bitmap=resizeImage(bitmap, maxw, maxh);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
		// Requests a collection after every load, whatever the outcome.
		System.gc();
		return bitmap;
	}
    
    
    /**
     * Same load without scaling; returns the drawable itself.
     */
    public static BitmapDrawable FromFileGetBitmap(String filepath){
    	BitmapDrawable bitmap=null;
    	if(filepath!=null){
				File f = new File(filepath);
				if (f.exists())  
				{  
					try {
						FileInputStream in = new FileInputStream(f);
						bitmap=new BitmapDrawable(in);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
		}
		System.gc();
		return bitmap;
	}
    
    
	
}
