/*
 * Lets page script read the phone's contact list asynchronously. getSize and getItem store a
 * JavaScript function name and post a message to a Handler. The handler queries the contacts
 * provider on the thread that created this object and answers by loading
 * "javascript:callback(...)" into the WebView. Each request kind keeps only one callback name, so
 * a second request made before the first is handled overwrites it, and both results go to the
 * newer function. Items are numbered from 1 in the provider's default cursor order.
 */
package cn.com.elrotor.android.oa.javascript;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts {
    private WebView mWebView;
    private Context mContext ;
    private static final int mContactsGetSize = 700;
    /**
     * The two codes only need to differ from each other, so handleMessage can tell a size request
     * from an item request.
     */
    private static final int mContactsGetItem = 701;
    private String mCallBack_GetSize = null;
    private String mCallBack_GetItem = null;
    /**
     * A Handler built with no arguments binds to the Looper of the creating thread. Bridge calls
     * arrive on another thread, and this hop runs the queries and the loadUrl calls on the
     * creating thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case mContactsGetSize:{
                    long size = getContactsize();
                    Log.e("handleMessage","mContactsGetSize size="+size);
                    // The count is wrapped in single quotes, so the callback receives a string
                    // such as '42' rather than a number.
                    mWebView.loadUrl("javascript:" + mCallBack_GetSize + "('"+size+"')");
                } break;
                case mContactsGetItem:{
                    String id = ""+msg.arg1;
                    Log.e("handleMessage","mContactsGetItem id="+id);
                    String person = getItem(id);
                    // 以转义后的字符串字面量传给回调
                    mWebView.loadUrl("javascript:" + mCallBack_GetItem + "(" + JSONObject.quote(person) + ")");
                } break;
            }
        }
    };

    public Contacts(Context context,WebView webview){
        mContext = context;
        mWebView = webview;
    }
    //获取通讯录的联系人数量
    private long getContactsize(){
        // Counts every row of the Contacts table; a null cursor is reported as 0.
        Cursor cur = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur == null) {
            return 0;
        }

        long count = cur.getCount();

        cur.close();

        return count;
    }
    @JavascriptInterface
    public void getSize(String callback_func){
        mCallBack_GetSize = callback_func;
        handler.sendEmptyMessage(mContactsGetSize);
    }
    @JavascriptInterface
    public void getItem(String index , String callback_func){
        // A non-numeric index returns before the callback is stored or a message is sent, so the
        // script never gets an answer.
        int id = 0;
        try{
            id = Integer.valueOf(index);
        }catch (Exception e){
            return ;
        }
        mCallBack_GetItem = callback_func;
        android.os.Message mes = new android.os.Message();
        // The contact number travels in arg1, and the handler turns it back into text before
        // calling the private getItem.
        mes.arg1 = id;
        mes.what = mContactsGetItem;
        handler.sendMessage(mes);
    }

    //获取通讯录中的具体某一条
    @JavascriptInterface
    private String getItem(String index){
        int id = 0;
        String result = "";
        try{
            id = Integer.valueOf(index);
        }catch (Exception e){
            return result;
        }

        // A number beyond the count returns "", so with 3 contacts, index 5 gives "". Zero or a
        // negative number passes this check but never matches a row, so it yields "{}".
        if(id > getContactsize()){
            return "";
        }

        Cursor cur = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // i counts rows from 1 to match the 1-based id. The loop keeps going to the end of the
        // cursor even after the match.
        long i =1;
        JSONObject person = new JSONObject();
        if (cur == null) {
            result = person.toString();
        }else{
            if (cur.moveToFirst()) {
                int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
                int displayNameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                do {
                    if(i == id){
                        try {
                            // Get the field values
                            String contactId = cur.getString(idColumn);
                            String disPlayName = cur.getString(displayNameColumn);
                            // The stored "id" is the 1-based position, not the provider's _ID;
                            // contactId is used only to look up phone rows.
                            person.put("id",id);
                            person.put("name",disPlayName);
                            // HAS_PHONE_NUMBER is 0 or 1; when it is 0 the result has no "phone"
                            // key at all.
                            int phoneCount = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            if (phoneCount > 0) {
                                // 查询所有的手机号，存放在arrylist中
                                List<String> phonelist = new ArrayList<String>();
                                JSONArray phone = new JSONArray();
                                // Query and loop for every phone number of the contact
                                Cursor phones = mContext.getContentResolver()
                                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                null,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                        + " = " + contactId,
                                                null, null);

                                if (phones.moveToFirst()) {
                                    do {

                                        String phoneNumber = phones
                                                .getString(phones
                                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        // Dashes are stripped before the duplicate test, so
                                        // "12-34" and "1234" count as one number.
                                        phoneNumber = phoneNumber.replace("-", "");
                                        // 过滤重复
                                        if (!phonelist.contains(phoneNumber)) {
                                            phonelist.add(phoneNumber);
                                            phone.put(phoneNumber);
                                        }

                                    } while (phones.moveToNext());

                                    // 非重复的手机号只有一个时直接保存为字符串
                                    if (phonelist.size() == 1) {
                                        // One distinct number is stored as a plain string and
                                        // several as an array, so callers must accept both shapes.
                                        person.put("phone", phonelist.get(0));
                                    }
                                    // 否则保存为数组
                                    else {
                                        person.put("phone", phone);
                                    }
                                }
                                phones.close();
                            }

                        } catch (Exception e) {
                            // An exception keeps whatever was already put, for example id and name
                            // without phone.
                            e.printStackTrace();
                        }

                    }
                    i++;

                } while (cur.moveToNext());
            }

            if (cur != null) {
                cur.close();
            }
            result = person.toString();
            Log.e("Contacts","person="+result);
        }

        return result;
    }

}
