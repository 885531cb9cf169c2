/*
 * Lets page script hand a phone number or email address to system apps. send chooses a dialer, SMS
 * or email intent from message_type and starts an Activity with the fields prefilled. Nothing is
 * sent from here; the user finishes the action in the app that opens.
 */
package cn.com.elrotor.android.oa.javascript;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class Message {
    private Context mContext;
    private WebView mWebView;

    public Message(Context context,WebView webview){
        mContext = context;
        mWebView = webview;
    }
    //telephony、message、email
    // message_type为telephony、message时，adress为phone number
    // message_type为email时，adress为 mailTo，info为emailContent
    @JavascriptInterface
    public void send(String message_type , String adress , String info){
        Log.e("Message","send message_type="+message_type);
        Log.e("Message","send adress="+adress);
        Log.e("Message","send info="+info);
        // The match is case-sensitive, and any other type does nothing. A null message_type throws
        // a NullPointerException.
        if(message_type.equals("telephony"))
        {
            onTelephony(adress);
        }else if(message_type.equals("message"))
        {
            onMessage(adress , info);
        }else if(message_type.equals("email"))
        {
            onEmail(adress , info);
        }
    }
    private void onTelephony(String adress){
        // ACTION_DIAL only fills in the dialer and does not place the call.
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+adress));
        // No new-task flag is set, so this relies on mContext being an Activity context.
        mContext.startActivity(phoneIntent);
    }
    private void onMessage(String adress,String info){
        Uri smsToUri = Uri.parse("smsto:"+adress);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        // "sms_body" is the extra that SMS apps read for prefilled message text.
        intent.putExtra("sms_body",info);
        mContext.startActivity(intent);

    }
    private void onEmail(String adress , String info){
        Log.e("Message","onEmail");
        Intent data=new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:"+adress));
        // The subject is a fixed string; only the body comes from info.
        data.putExtra(Intent.EXTRA_SUBJECT, "这是标题");
        data.putExtra(Intent.EXTRA_TEXT, info);
        mContext.startActivity(data);
    }
}
