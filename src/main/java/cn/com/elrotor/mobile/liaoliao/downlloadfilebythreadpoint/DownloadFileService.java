/*
 * Android service that queues file downloads requested for chat messages and runs them one at a
 * time, showing progress in a notification. Each start intent is checked and turned into a queue
 * entry whose URL is built from hashes of a jid and the file name, then inserted at the front of
 * isDownloadList. The entry at the end of the list is the one being downloaded. startDownloadFile
 * runs DownloadFileUtils on a new thread and starts a Timer that posts progress ticks to handler,
 * while callback turns completion into handler messages. The handler updates the stored chat
 * message, then starts the next entry or stops the service once the queue is empty.
 */
package cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.MyApplication;
import cn.com.elrotor.mobile.liaoliao.R;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.TransferFlag;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroups;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 描述：文件下载服务类(多任务)
 *
 */
public class DownloadFileService extends Service {
    /**
     * A single notification id is shared by progress, completion and cancel, so each download
     * reuses the same notification slot.
     */
    private final int notificationID                     = 1;
    /**
     * Message codes for handler: a progress tick, success and error. They only need to differ from
     * each other.
     */
    private final int updateProgress                     = 1;
    private final int downloadSuccess                    = 2;
    private final int downloadError                      = 3;
    private final String TAG                             = "DownloadFileService";
    public static final String Result_BroadCast_Success  = "DownloadFile_Success";
    public static final String Result_BroadCast_Error    = "DownloadFile_Error";
    /**
     * Download directory shared by every entry. It is also the base that isInsideDownloadDir
     * checks against and the prefix written into stored message bodies after success.
     */
    public static String filePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/vocim/";
    private Notification notification;
    /**
     * Name of the file in flight. It is overwritten for each entry and read by handler for
     * notification text.
     */
    private String filename;
    private RemoteViews remoteViews;
    private Timer timer;
    private TimerTask task;
    private NotificationManager notificationManager;
    /**
     * Replaced for each download; handler reads its size and read count on every tick.
     */
    private DownloadFileUtils downloadFileUtils;
    /**
     * Queue of downloads. New entries go to index 0 and the last element is the one being
     * downloaded, so entries run first in, first out.
     */
    private ArrayList<DownloadUtil> isDownloadList = new ArrayList<DownloadUtil>();
    private DBservice db;
    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; work arrives only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        // The database is used by onStartCommand for group lookups and by handler to update stored
        // messages.
        db = MyApplication.getInstance().getDBservice();
        init();
    }

    private void init() {
        // One notification and one RemoteViews are reused for every download; only their text and
        // progress change.
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notification        = new Notification();
        notification.icon   = R.drawable.icon;
        notification.tickerText   = "正在下载...";
        remoteViews = new RemoteViews(getPackageName(), R.layout.down_notification);
        remoteViews.setImageViewResource(R.id.IconIV, R.drawable.icon);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
             String body = intent.getStringExtra("body");
             String from = intent.getStringExtra("from");
             String filename = intent.getStringExtra("realName");
             String type = intent.getStringExtra("type");
            // A request missing its body, sender or real file name is dropped without being
            // queued.
            if(TextUtils.isEmpty(body)||TextUtils.isEmpty(from)||TextUtils.isEmpty(filename)){
                return super.onStartCommand(intent, flags, startId);
            }
            // A name that resolves outside filePath, such as one starting with ../, is dropped.
            if(!isInsideDownloadDir(filename)){
                return super.onStartCommand(intent, flags, startId);
            }
             DownloadUtil download = new DownloadUtil();
            download.body=body;
             String jid;
            // For group file or voice messages, the entry's source is the group's name and the URL
            // path uses the group's bare address. Otherwise the source is the sender's local part
            // and the path uses the user's own account at Constants.host.
            if(!TextUtils.isEmpty(type)&&(type.equals(org.jivesoftware.smack.packet.Message.Type.groupfile.toString())||type.equals(org.jivesoftware.smack.packet.Message.Type.groupvoice.toString()))){
                ImGroups groupinfo = db.findImGroupItem(StringUtils.parseBareAddress(from));
                download.from=groupinfo.getName();
                jid = StringUtils.parseBareAddress(from);
            }else{
                download.from=StringUtils.parseName(from);
                jid=DBservice.getUser().getAccount() + "@" + Constants.host;
            }
            download.filename=filename;
            String fileprefix =  filename;
            String fileend = "";
            // The extension is split off only when the name has exactly one dot. For example,
            // report.pdf gives prefix report and end .pdf, while a.b.pdf keeps the whole name as
            // prefix with an empty end.
            if(filename.contains(".")&&!filename.substring(filename.indexOf(".")+1).contains(".")){
                fileprefix =  filename.substring(0,filename.lastIndexOf("."));
                fileend =  filename.substring(filename.lastIndexOf("."));
            }
            String fileprefixmd5 = MD5Util.getMD5String(fileprefix);
            Log.e("debug", "DownloadFileService fileprefix="+fileprefix);
            Log.e("debug", "DownloadFileService fileprefixmd5="+fileprefixmd5);
            Log.e("debug", "DownloadFileService jid="+jid);
            String jidmd5 = MD5Util.getMD5String(jid);
            Log.e("debug", "DownloadFileService jidmd5="+jidmd5);
            Log.e("debug", "DownloadFileService filename="+filename);
            // The URL is the host, then the MD5 of the jid, then the MD5 of the prefix followed by
            // the unhashed extension.
            download.url="http://"+Constants.host+"/"+jidmd5+"/"+fileprefixmd5+fileend;
            Log.e("debug", "DownloadFileService url="+download.url);
            // The entry is inserted at the front. A download starts here only when the queue was
            // empty; otherwise handler starts it after the entries ahead of it finish.
            isDownloadList.add(0, download);
            if(isDownloadList.size()==1){
                startDownloadFile(download);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * 开始下载
     */
    private synchronized void startDownloadFile(final DownloadUtil download) {
        Log.e("debug", "startDownloadFile url="+download.url);
        // An entry with an empty url starts neither the download nor the timer.
        if(!TextUtils.isEmpty(download.url)){
        Log.e("debug", "onStartCommand url="+download.url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // filename and downloadFileUtils are overwritten for each entry; handler reads
                // whichever values are current.
                filename = download.filename;
                downloadFileUtils = new DownloadFileUtils(download.url, filePath, filename, 1, callback);
                downloadFileUtils.downloadFile();
            }
        }).start();
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(updateProgress);
            }
        };
        // Progress ticks start 500 ms after the download begins and repeat every 500 ms until
        // success or error cancels the timer.
        timer.schedule(task, 500, 500);
        }
    }

    /**
     * Created while the service object is built, so messages from the timer and callback run on
     * the service's main thread, where notifications, toasts and broadcasts are issued.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == updateProgress) {
                long fileSize = downloadFileUtils.getFileSize();
                long totalReadSize  = downloadFileUtils.getTotalReadSize();
                // Nothing is shown until some bytes have been read. For example, 512 of 2048 bytes
                // gives 25.00% and a bar value of 25.
                if(totalReadSize>0){
                    float size = (totalReadSize*100.0f)/fileSize;
                    DecimalFormat df = new DecimalFormat("0.00");
                    String progress = df.format(size);
                    remoteViews.setTextViewText(R.id.nameTv, filename);
                    remoteViews.setTextViewText(R.id.progressTv, "已下载"+progress+"%");
                    remoteViews.setProgressBar(R.id.progressBar, 100, (int) size, false);
                    notification.contentView    = remoteViews;
                    notification.contentIntent  = PendingIntent.getActivity(DownloadFileService.this, 0, new Intent("android.intent.action.VIEW"),0);
                    notificationManager.notify(notificationID, notification);
                }
            } else if (msg.what == downloadSuccess) {
                remoteViews.setTextViewText(R.id.nameTv, filename);
                remoteViews.setTextViewText(R.id.progressTv, "下载完成");
                remoteViews.setProgressBar(R.id.progressBar, 100, 100, false);
                notification.contentView    = remoteViews;
                // Stopping the timer ensures no further progress ticks are posted for this entry.
                if(timer!=null&&task!=null){
                    timer.cancel();
                    task.cancel();
                    timer = null;
                    task  = null;
                }
                // The finished entry is the last element of the queue.
                DownloadUtil ut = isDownloadList.get(isDownloadList.size()-1);
                MessageItem item = db.findMsgByBody(ut.from, ut.body);
                if(item!=null){
                String dbbody = item.getBody();
                Log.e("debug", "handleMessage downloadSuccess dbbody="+dbbody);
                // In the stored message body, the bare file name is replaced by the full local
                // path. The message is then marked saved, and a broadcast announces the change.
                String replacebody = dbbody.replace(ut.filename, filePath+ut.filename);
                Log.e("debug", "handleMessage downloadSuccess replacebody="+replacebody);
                item.setBody(replacebody);
                item.setTransferflag(TransferFlag.Save);
                db.updataMssageInfo(ut.from, item);
                Intent intent = new Intent("com.liaoliao.Receiver");
                sendBroadcast(intent);
                // The completion notification opens the file in a viewer chosen by its MIME type
                // and clears itself when tapped.
                File file=new File(filePath,ut.filename);
                Uri uri= Uri.fromFile(file) ;
                Intent intent2=new Intent(Intent.ACTION_VIEW);
                intent2.setDataAndType(uri, getMIMEType(ut.filename));
                notification.flags=Notification.FLAG_AUTO_CANCEL;
                PendingIntent pendingintent=PendingIntent.getActivity(DownloadFileService.this, 0, intent2, 0);
                notification.setLatestEventInfo(DownloadFileService.this, filename, "下载完成.", pendingintent);
                notificationManager.notify(notificationID, notification);
                Toast.makeText(getApplicationContext(), filename + "下载完成,保存于" + filePath, Toast.LENGTH_SHORT).show();
                }
                // Drop the finished entry and start the new last one. When only one entry was
                // left, the queue is cleared and the service stops itself.
                if(isDownloadList!=null&&isDownloadList.size()>1){
                    isDownloadList.remove(isDownloadList.size()-1);
                    DownloadUtil util = isDownloadList.get(isDownloadList.size()-1);
                    startDownloadFile(util);
                }else{
                    isDownloadList.clear();
                    stopService(new Intent(getApplicationContext(), DownloadFileService.class));
                }
            }else if(msg.what==downloadError){
                // On failure the notification is removed and the message is marked ReceiveError,
                // but its body is left unchanged.
                notificationManager.cancel(notificationID);
                if(timer!=null&&task!=null){
                    timer.cancel();
                    task.cancel();
                    timer = null;
                    task  = null;
                }
                DownloadUtil ut = isDownloadList.get(isDownloadList.size()-1);
                MessageItem item = db.findMsgByBody(ut.from, ut.body);
                if(item!=null){
                    String dbbody = item.getBody();
                    Log.e("debug", "handleMessage downloadSuccess dbbody="+dbbody);
                    item.setTransferflag(TransferFlag.ReceiveError);
                    db.updataMssageInfo(ut.from, item);
                    Intent intent = new Intent("com.liaoliao.Receiver");
                    sendBroadcast(intent);
                }
                // The queue advances the same way as on success, so one failed entry does not hold
                // up the rest.
                if(isDownloadList!=null&&isDownloadList.size()>1){
                    isDownloadList.remove(isDownloadList.size()-1);
                    DownloadUtil util = isDownloadList.get(isDownloadList.size()-1);
                    startDownloadFile(util);
                }else{
                    isDownloadList.clear();
                    stopService(new Intent(getApplicationContext(), DownloadFileService.class));
                }
            }
        }
    };

    /**
     * 文件下载回调接口实现(注意:回调方法实现中不能直接修改界面,应该通过handler或者runOnUiThread修改界面)
     */
    DownloadFileCallback callback = new DownloadFileCallback() {
        @Override
        public void downloadSuccess(Object result) {
            // Only a code is posted. Handler finds the finished entry at the end of the queue, not
            // through result or the exception.
            handler.sendEmptyMessage(downloadSuccess);
        }

        @Override
        public void downloadError(Exception e, String msg) {
            handler.sendEmptyMessage(downloadError);
        }
    };

    @Override
    public void onDestroy() {
        Log.i(TAG,TAG +" is onDestory...");
        super.onDestroy();
    }
    /**
     * Both paths are resolved canonically, so .. segments are followed. The target must lie
     * strictly below the base, so a name resolving to the directory itself fails, and any
     * IOException counts as outside.
     */
    private boolean isInsideDownloadDir(String name) {
        try {
            String base = new File(filePath).getCanonicalPath();
            String target = new File(filePath, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * 根据文件后缀名获得对应的MIME类型。
     */
    public static String getMIMEType(String fName){
        // The extension is the text after the last dot, lower-cased; for example, Photo.JPG gives
        // jpg. With no dot, lastIndexOf returns -1 and the whole name is used.
        String end=fName.substring(fName.lastIndexOf(".")+1, fName.length()).toLowerCase();
        MimeTypeMap mimeTypeMap=MimeTypeMap.getSingleton();
        String type =mimeTypeMap.getMimeTypeFromExtension(end);
        // An unknown extension falls back to a wildcard type.
        if(type==null){
            type="*/*";
        }
        return type;
    }
    /**
     * A queue entry holds the remote url, a source that is used together with body to find the
     * stored message, and the local file name.
     */
    class DownloadUtil{
        public String url;
        public String from;
        public String filename;
        public String body;
    }
}
