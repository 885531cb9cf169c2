/*
 * Passes TelephonyManager values through to WebView JavaScript as strings. The service is looked
 * up once in the constructor. Every getter returns null when the service could not be obtained,
 * and otherwise forwards the manager's value unchanged. Getters whose underlying value is an
 * integer code convert it to decimal text, so the page always receives a string or null.
 */
package cn.com.elrotor.android.oa.javascript;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

public class TelephonyInfo {

	private Context mContext;

	private TelephonyManager mTM;

	public TelephonyInfo(Context context) {

		mContext = context;
		// When this is null, every getter below returns null instead of throwing.
		mTM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	 @JavascriptInterface
     public String getDeviceId() {
             return (mTM != null) ? mTM.getDeviceId() : null;
     }
	 
	 @JavascriptInterface
     public String getDeviceSoftwareVersion() {
             return (mTM != null) ? mTM.getDeviceSoftwareVersion() : null;
     }

	 @JavascriptInterface
     public String getLine1Number() {
             return (mTM != null) ? mTM.getLine1Number() : null;
     }

	 @JavascriptInterface
     public String getNetworkCountryIso() {
             return (mTM != null) ? mTM.getNetworkCountryIso() : null;
     }

	 @JavascriptInterface
     public String getNetworkOperator() {
             return (mTM != null) ? mTM.getNetworkOperator() : null;
     }

	 @JavascriptInterface
     public String getNetworkOperatorName() {
             return (mTM != null) ? mTM.getNetworkOperatorName() : null;
     }

	 @JavascriptInterface
     public String getNetworkType() {
             // The numeric network type code is sent as its decimal string.
             return (mTM != null) ? String.valueOf(mTM.getNetworkType()) : null;
     }

	 @JavascriptInterface
     public String getPhoneType() {
             // The numeric phone type code is sent as its decimal string.
             return (mTM != null) ? String.valueOf(mTM.getPhoneType()) : null;
     }
	 
	 @JavascriptInterface
     public String getSimCountryIso() {
             return (mTM != null) ? mTM.getSimCountryIso() : null;
     }

	 @JavascriptInterface
     public String getSimOperator() {
             return (mTM != null) ? mTM.getSimOperator() : null;
     }

	 @JavascriptInterface
     public String getSimOperatorName() {
             return (mTM != null) ? mTM.getSimOperatorName() : null;
     }

	 @JavascriptInterface
     public String getSimSerialNumber() {
             return (mTM != null) ? mTM.getSimSerialNumber() : null;
     }

	 @JavascriptInterface
     public String getSimState() {
             // The numeric SIM state code is sent as its decimal string.
             return (mTM != null) ? String.valueOf(mTM.getSimState()) : null;
     }

	 @JavascriptInterface
     public String getSubscriberId() {
             return (mTM != null) ? mTM.getSubscriberId() : null;
     }

	 @JavascriptInterface
     public String getVoiceMailNumber() {
             return (mTM != null) ? mTM.getVoiceMailNumber() : null;
     }
}
