/*
 * Shows a contact's profile screen: it first fills the views from the contact and vCard rows
 * cached in the local database, then loads the live vCard over the XMPP connection in
 * GetVcardAsyncTask and, on the main thread, writes the new values back to the database and the
 * views. The roster row is looked up by the display name, not by the JID, so vCard caching only
 * happens when that name matches a stored contact. A downloaded avatar is saved as a PNG file
 * whose path later lets head_xiaohei open InfoAvatar. The buttons dial or text the cached mobile
 * number, or open the chat for the JID.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.Util;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ContactVCard;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class InfoRoster extends BaseActivity {
    private TextView departmentTV; // 部门
    private TextView departmentphoneTV; // 部门电话
    private TextView mobileTV; // 手机
    private TextView sexTV; // 性别
    private TextView nicknameTV; // 昵称
    private TextView emailhomeTV; // 邮件
    private ImageView atatarIV; // 头像
    private TextView note; // 签名、 个人介绍
    /**
     * Comes from the "roster.jid" extra and is used for the vCard load, the chat intent and the
     * avatar file name.
     */
    private String jid;
    private String name;
    /**
     * Set only by saveAvatarBitmap, so it stays null until an avatar has been downloaded and
     * written; head_xiaohei checks it.
     */
    private File mAvatarPath;
    private ImageView toCall; // 呼叫座机
    private ImageView toMsg; // 发短信
    private Button toChat; //开始聊天
    /**
     * Cached vCard row for user; null when user is null or nothing is stored yet, in which case
     * the task inserts a new row.
     */
    private ContactVCard vcard;
    private Department department;
    private Contact user;
    private GetVcardAsyncTask mTask;
    private AQuery aq;
    private DBservice db;
    /**
     * True when the "formChat" extra is set; initView then hides the start-chat button.
     */
    private boolean formChat = false;
    private LinearLayout msgHistory;
    /**
     * Static, so they are shared by every instance and reassigned on each avatar save.
     */
    private static File landingDir;
    private static File externalFileDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mIntent = getIntent();
        jid = mIntent.getStringExtra("roster.jid");
        name = mIntent.getStringExtra("name");
        // Without a "name" extra the name is derived from the JID by Util.getLeftString with "@";
        // the result is the key for the roster lookup below and the MD5 part of the avatar URL.
        if (name == null) {
            name = Util.getLeftString(jid, "@");
        }
        formChat = mIntent.getBooleanExtra("formChat", false);
        String departmentid = mIntent.getStringExtra("department_id");
        aq = new AQuery(this);
        Log.e("InfoRoster", "InfoRoster Jid=" + jid);
        Log.e("InfoRoster", "InfoRoster name=" + name);
        db = MyApplication.getInstance().getDBservice();
        // May return null for a name with no stored contact; then no cached vCard is read here and
        // the task's results are never stored or shown.
        user = db.findRosterInfo(name);
        if (!TextUtils.isEmpty(departmentid)) {
            department = db.findGroupItem(departmentid);
        }
        if (user != null) {
            vcard = db.findContactVCard(user.getId());
        }
        // The cached rows are loaded before initView so it can show them at once; the layout must
        // be set first or findViewById returns null.
        setContentView(R.layout.info_roster);
        setTitle("资料");
        initView();
        showloading();
        // doInBackground ignores the passed argument and reads the jid field.
        mTask = new GetVcardAsyncTask();
        mTask.execute(jid);
    }

    private void initView() {
        departmentTV = (TextView)findViewById(R.id.department);
        departmentphoneTV = (TextView)findViewById(R.id.departmentphone);
        sexTV = (TextView)findViewById(R.id.sex);
        mobileTV = (TextView)findViewById(R.id.mobile);
        nicknameTV = (TextView)findViewById(R.id.nickname);
        emailhomeTV = (TextView)findViewById(R.id.emailhome);
        atatarIV = (ImageView)findViewById(R.id.avatar);
        note = (TextView)findViewById(R.id.note);
        toCall = (ImageView)findViewById(R.id.call);
        toMsg = (ImageView)findViewById(R.id.msg);
        toChat = (Button)findViewById(R.id.tochat);
        msgHistory = (LinearLayout)findViewById(R.id.msghistory);
        if (!TextUtils.isEmpty(name)) {
            nicknameTV.setText(name);
        }
        if (department != null) {
            departmentTV.setText(department.getName());
        }
        // Empty vCard fields are shown as "", so null values never reach setText here.
        if (vcard != null) {
            mobileTV.setText(TextUtils.isEmpty(vcard.getMobile()) ? "" :
                    vcard.getMobile());
            sexTV.setText(TextUtils.isEmpty(vcard.getSex()) ? "" :
                    vcard.getSex());
            departmentphoneTV.setText(TextUtils.isEmpty(vcard.getDepartmentPhone()) ? "" :
                    vcard.getDepartmentPhone());
            emailhomeTV.setText(TextUtils.isEmpty(vcard.getEmail()) ? "" : vcard
                    .getEmail());
            note.setText(TextUtils.isEmpty(vcard.getNote()) ? "" :
                    vcard.getNote());
            if (!TextUtils.isEmpty(vcard.getAvatar())) {
                // Memory and file cache on, no target width, and the default face as the fallback
                // image.
                aq.id(atatarIV)
                        .image(vcard.getAvatar(), true, true, 0, R.drawable.default_face_l);
            }
        }
        toCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads vcard at click time, so a number loaded later by the task is used; with no
                // mobile the tap does nothing.
                if (vcard != null && !TextUtils.isEmpty(vcard.getMobile())) {
                    Intent phoneIntent = new Intent("android.intent.action.CALL",
                            Uri.parse("tel:" + vcard.getMobile()));
                    startActivity(phoneIntent);
                }

            }
        });
        toMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (vcard != null && !TextUtils.isEmpty(vcard.getMobile())) {
                    Intent smsIntent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:"
                            + vcard
                                    .getMobile()));
                    startActivity(smsIntent);
                }
            }
        });
        toChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reuses the chat-return path, which also cancels the vCard task.
                btn_back_send(null);
            }
        });
        msgHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InfoRoster.this, MsgHistoryActivity.class);
                // The history screen is keyed by the display name, not the JID.
                intent.putExtra("communicate", name);
                startActivity(intent);
            }
        });
        if (formChat) {
            toChat.setVisibility(View.GONE);
        }
    }

    public void showloading() {
        setSupportProgress(10000);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void dismissloading() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no view or
        // database update runs for a destroyed screen.
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
    }

    /**
     * Writes the bitmap as the JID plus ".png" under a liaoliao folder in the public Downloads
     * directory, replacing any earlier file, and keeps the path in mAvatarPath for head_xiaohei.
     */
    public void saveAvatarBitmap(Bitmap bitmap) throws IOException {
        // 在下载目录下创建liaoliao文件夹
        externalFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        landingDir = new File(externalFileDir, "liaoliao");
        Log.e("debug", "-----dir:" + landingDir.getAbsolutePath());
        // 判断文件夹是否存在
        if (!landingDir.exists()) {
            // 如果文件夹不存在，则创建新的文件夹
            landingDir.mkdirs();
        }
        // 在liaoliao文件夹下创建头像文件
        mAvatarPath = new File(landingDir, jid + ".png");
        // The old file is removed first so createNewFile starts from an empty file.
        if (mAvatarPath.exists()) {
            mAvatarPath.delete();
        }
        Log.e("debug", "-----f:" + mAvatarPath.getAbsolutePath());
        mAvatarPath.createNewFile();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(mAvatarPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void btn_back(View v) {
        this.finish();
    }

    public void btn_back_send(View v) {
        // The task is cancelled before leaving so its result is not applied to this finishing
        // screen.
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
        Intent intent = new Intent();
        intent.putExtra("roster.jid", jid);
        // CLEAR_TOP removes screens above an existing ChatActivity in the task instead of stacking
        // a new one over them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(InfoRoster.this, ChatActivity.class);
        startActivity(intent);
        this.finish();
    }

    public void head_xiaohei(View v) {
        // 传值头像路径 过去 显示小黑 图
        if (mAvatarPath != null && mAvatarPath.exists()) {
            Intent intent = new Intent();
            intent.putExtra("roster.avatar.path", mAvatarPath.getAbsolutePath());
            intent.setClass(InfoRoster.this, InfoAvatar.class);
            startActivity(intent);
        }
    }

    /**
     * Loads the vCard on a background thread and applies it on the main thread; card is the
     * hand-off between the two steps and is null after any failure.
     */
    public class GetVcardAsyncTask extends AsyncTask<String, Integer, Void> {
        VCard card;

        @Override
        protected Void doInBackground(String... params) {
            try {
                card = new VCard();
                try {
                    // Any load failure, including one from getting the connection, leaves card
                    // null so onPostExecute skips all updates.
                    card.load(ConnectionUtils.getConnection(), jid);
                } catch (XMPPException e) {
                    e.printStackTrace();
                    card = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                card = null;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Needs a cached contact: without user there is no id to key the vCard row, so a fresh
            // vCard is then neither stored nor shown.
            if (card != null && user != null) {
                String email = card.getEmailHome();
                // Mobile and desk numbers both come from work phone entries, told apart by the
                // CELL and VOICE types.
                String mobile = card.getPhoneWork("CELL");
                String worknum = card.getPhoneWork("VOICE");
                String url = card.getField("URL");
                // The stored file name becomes a full URL, e.g. "a.png" gives OASERVERURL +
                // "/attach/avator/" + MD5 of name + "/120x120/a.png"; an empty field stays empty.
                if (!TextUtils.isEmpty(url)) {
                    url = Constants.OASERVERURL + "/attach/avator/" + MD5Util.getMD5String(name)
                            + "/" + "120x120/" + url;
                }
                String note = card.getField("NOTE");
                String USER_GENDER = card.getField("USER_GENDER");
                // Written to the roster row even when empty, which clears an older avatar URL.
                user.setAvatar(url);
                db.updateRosterInfo(user);
                // Insert when nothing was cached in onCreate, otherwise overwrite every field of
                // the cached row.
                if (vcard == null) {
                    vcard = new ContactVCard(user.getId());
                    vcard.setAvatar(url);
                    vcard.setContactid(user.getId());
                    vcard.setDepartmentPhone(worknum);
                    vcard.setEmail(email);
                    vcard.setMobile(mobile);
                    vcard.setNote(note);
                    vcard.setSex(USER_GENDER);
                    db.insertContactVCard(vcard);
                } else {
                    vcard.setAvatar(url);
                    vcard.setContactid(user.getId());
                    vcard.setDepartmentPhone(worknum);
                    vcard.setEmail(email);
                    vcard.setMobile(mobile);
                    vcard.setNote(note);
                    vcard.setSex(USER_GENDER);
                    db.updateContactVCard(vcard);
                }
                // The views are refreshed from the stored object so they match what was just
                // written to the database.
                mobileTV.setText(vcard.getMobile());
                sexTV.setText(vcard.getSex());
                departmentphoneTV.setText(vcard.getDepartmentPhone());
                emailhomeTV.setText(vcard.getEmail());
                InfoRoster.this.note.setText(vcard.getNote());
                if (!TextUtils.isEmpty(vcard.getAvatar())) {
                    // The custom callback replaces AQuery's default, so the bitmap is both shown
                    // and saved; when bm is null the view keeps its current image.
                    aq.id(atatarIV).image(vcard.getAvatar(), true, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            if (bm != null) {
                                iv.setImageBitmap(bm);
                                try {
                                    saveAvatarBitmap(bm);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
            dismissloading();
        }
    }
}
