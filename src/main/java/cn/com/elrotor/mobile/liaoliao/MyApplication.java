/*
 * Process-wide application object, built on FrontiaApplication, that holds state shared across
 * screens. onCreate sets the AQuery SSL socket factory, creates the single DBservice, then stores
 * the application context and this instance for static lookup. It also stores OA counters and
 * messages, the logged-in user and tree data. Roster helpers use the private "RosterInit"
 * preferences for an init flag and per-account fetch dates, and send roster change broadcasts.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Element;
import cn.com.elrotor.mobile.liaoliao.asmack.model.User;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;

import com.androidquery.callback.AbstractAjaxCallback;
import com.baidu.frontia.FrontiaApplication;

import java.util.ArrayList;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 主Appalication类
 * */
public class MyApplication extends FrontiaApplication {
	/**
	 * Set in onCreate; getInstance returns null until then.
	 */
	private static MyApplication mInstance = null;
	private static Context context;
	
	public static Context getAppContext() {
        return MyApplication.context;
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
		IgnoreHttpsCerVer();
        // The one DBservice that screens reach through getDBservice.
        db = new DBservice(this);
        MyApplication.context = getApplicationContext();
        mInstance = this;
    }
	
	public static MyApplication getInstance()
	  {
	    return mInstance;
	  }
	
	private DBservice db;
	
	public DBservice getDBservice() {
		return db;
	}
	
	
	ArrayList<Element> mTreeData = new ArrayList<Element>();
	
	public boolean m_bKeyRight = true;
	
	public boolean ifCheckedLogin = false;
	
	private User user;
	
	private int oaStatus = 0;
	private String oaMessage = "";
	private OaIndex oaIndex = new OaIndex();
	private OaWorking oaWorking = new OaWorking();
	
	
	public int getOaStatus() {
		return oaStatus;
	}

	public void setOaStatus(int oaStatus) {
		this.oaStatus = oaStatus;
	}

	public String getOaMessage() {
		return oaMessage;
	}

	public void setOaMessage(String oaMessage) {
		this.oaMessage = oaMessage;
	}

	public OaIndex getOaIndex() {
		return oaIndex;
	}

	public void setOaIndex(OaIndex oaIndex) {
		this.oaIndex = oaIndex;
	}

	public OaWorking getOaWorking() {
		return oaWorking;
	}

	public void setOaWorking(OaWorking oaWorking) {
		this.oaWorking = oaWorking;
	}

	public class OaIndex {
		public String lasttime;
		public int count = 0;
	}

	public class OaWorking {
		public int count = 0;
	}
	
	
	/**
	 * Sets the "init" flag on first call and logs; no broadcast is sent here.
	 */
	public void sendRosterInitMsg() {
		SharedPreferences share = this.getSharedPreferences("RosterInit",
				MODE_PRIVATE);
		boolean init = share.getBoolean("init", false);

		if (!init) {
			share.edit().putBoolean("init", true).commit();
		}
		Log.e("debug", "RostersUpdated RostersUpdated XXX   sendBroadcast ");
		
	}
	
	public void sendRosterBroadcast(ArrayList<String> updates,
			ArrayList<String> deletes) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("updates", updates);
		intent.putStringArrayListExtra("deletes", deletes);
		// Receivers must register for the action "roster.type.chengae" to get the updates and
		// deletes lists.
		intent.setAction("roster.type.chengae");
		sendBroadcast(intent); 
	}
	
	/**
	 * Stores the date under the account name itself in "RosterInit", the file that also holds the
	 * "init" flag.
	 */
	public void setGetRosterDate(String account, String date) {
		SharedPreferences share = this.getSharedPreferences("RosterInit",
				MODE_PRIVATE);
		share.edit().putString(account, date).commit();
	}
	
	public String GetLatestGetRosterDate(String account) {
		SharedPreferences share = this.getSharedPreferences("RosterInit",
				MODE_PRIVATE);
		// Returns "0" when no date was stored for this account.
		return share.getString(account, "0");
	}
	
	public void verHttpsCer() {
	}
	
    public void IgnoreHttpsCerVer() {
        // Hands Apache HttpClient's default SSL socket factory to AQuery for its HTTPS requests.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        AbstractAjaxCallback.setSSF(sf);
    }
	 
}
