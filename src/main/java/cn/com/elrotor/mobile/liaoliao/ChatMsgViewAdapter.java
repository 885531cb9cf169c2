/*
 * Binds a list of chat MessageItem records to ListView rows, using a left or right bubble layout
 * depending on whether the message was received or sent. getView reads each item, fills a cached
 * ViewHolder, then branches on message type. File rows show a thumbnail or file icon plus a
 * transfer status. Voice rows show a duration and play through SpeexPlayer. All other rows render
 * text with emoticons. Tap handlers depend on the item's TransferFlag: they open the local file,
 * offer a resend through ChatActivity, or start DownloadFileService. The adapter reads the
 * caller's list directly, so list changes appear only after the caller notifies the adapter.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.asmack.Util;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.TransferFlag;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint.DownloadFileService;
import cn.com.elrotor.mobile.liaoliao.speex.SpeexPlayer;
import cn.com.elrotor.mobile.liaoliao.util.HtmlUtil;
import cn.com.elrotor.mobile.liaoliao.widget.CustomDialog;
import cn.com.elrotor.mobile.liaoliao.widget.IDialogCallback;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.altalor.emotions.view.EmotionsClickImageSpan;
import org.altalor.emotions.view.EmotionsTextView;

/**
 * A ListView pulls rows through getCount, getItem, getItemViewType and getView, and every one of
 * these indexes into coll by position.
 */
public class ChatMsgViewAdapter extends BaseAdapter {

    private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();

    /**
     * View type ids returned by getItemViewType; each must lie between 0 and getViewTypeCount()
     * minus 1, which is why there are exactly two.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    private Context ctx;
    private ChatMsgViewAdapter adapter;
    /**
     * The caller's message list, held by reference rather than copied. getCount and getView read
     * it live, so after adding or removing items the caller must notify the adapter before the
     * list is redrawn.
     */
    private List<MessageItem> coll;

    private LayoutInflater mInflater;
    private DBservice db;
    private AQuery aq;
    /**
     * One instance shared by every text row and handed to each EmotionsTextView in the text branch
     * of getView.
     */
    private final MyMovementMethod movementMethod = new MyMovementMethod();
    private Contact roster;
    /**
     * Dialog for a failed send, kept in a field so its own item callback can dismiss it and clear
     * the reference before acting.
     */
    private CustomDialog customDialog;


    private boolean isgroup=false;
    /**
     * One third of the screen width in pixels, set in the constructor and used as the decode width
     * for image thumbnails; on a screen 1080 pixels wide it is 360.
     */
    private int targetWidth=0;

    /**
     * Shared tap handler for inline images inside text rows; it opens ImageShowActivity with the
     * tapped image's path under the extra key path.
     */
    EmotionsClickImageSpan imageSpanClick = new EmotionsClickImageSpan() {
        @Override
        public void onClick(String imagePath) {
            Intent i = new Intent(ctx, ImageShowActivity.class);
            i.putExtra("path", imagePath);
            ctx.startActivity(i);
        }
    };
    /**
     * Animation frames passed to ChatMsgViewSpeexMovieAdapter whenever a voice row starts playing;
     * filled once in the constructor in the order r_3, r_1, r_2.
     */
    private ArrayList<Drawable> imageDrawableArray;


    /**
     * Builds the per-adapter helpers once: an inflater, a DBservice for roster lookups, an AQuery
     * for image loading, the thumbnail width and the voice frames. isgroup later decides whether
     * received rows show a sender name.
     */
    public ChatMsgViewAdapter(Context context, List<MessageItem> coll,	Contact roster,boolean isgroup) {
        this.ctx = context;
        this.adapter=this;
        this.coll = coll;
        this.roster=roster;
        mInflater = LayoutInflater.from(context);
        db= new DBservice(context);
        aq = new AQuery(context);
        this.isgroup=isgroup;
        DisplayMetrics dm=context.getResources().getDisplayMetrics();
        targetWidth=dm.widthPixels/3;
        imageDrawableArray = new ArrayList<Drawable>();
        imageDrawableArray.add(ctx.getResources().getDrawable(R.drawable.chat_voice_r_3));
        imageDrawableArray.add(ctx.getResources().getDrawable(R.drawable.chat_voice_r_1));
        imageDrawableArray.add(ctx.getResources().getDrawable(R.drawable.chat_voice_r_2));
    }


    public int getCount() {
        return coll.size();
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    /**
     * The position itself serves as the id, so a row's id changes when items are inserted or
     * removed above it.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Received messages map to type 0 and all others to type 1. ListView recycles a convertView
     * only within the same type, which keeps right-hand sent layouts and left-hand received
     * layouts apart.
     */
    public int getItemViewType(int position) {
        MessageItem entity = coll.get(position);
        return entity.getMessageflag()== Constants.RECEIVERMESSAGE ? IMsgViewType.IMVT_COM_MSG
                : IMsgViewType.IMVT_TO_MSG;
    }


    /**
     * Two layouts, left and right, give exactly two view types.
     */
    public int getViewTypeCount() {
        return 2;
    }
    public void refreshUser() {


    }



    @SuppressLint("ResourceAsColor")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MessageItem entity = coll.get(position);
        final int flag=entity.getMessageflag();
        ViewHolder viewHolder;

        // New row: sent messages get the right-hand layout and everything else the left-hand one;
        // each child is then looked up once and stored in a ViewHolder set as the view's tag.
        if (convertView == null) {
            Log.e(TAG, "getView flag="+flag);
            if(flag==Constants.SENDMESSAGE){
                convertView = mInflater.inflate(
                        R.layout.chatting_item_msg_text_right, null);
            }else{
                convertView = mInflater.inflate(
                        R.layout.chatting_item_msg_text_left, null);
            }
            viewHolder = new ViewHolder();
            viewHolder.tvSendTime = (TextView) convertView
                    .findViewById(R.id.tv_sendtime);
            viewHolder.tvUserName = (TextView) convertView
                    .findViewById(R.id.tv_username);
            viewHolder.tvContent = (EmotionsTextView) convertView
                    .findViewById(R.id.tv_chatcontent);
            viewHolder.iv_error = (ImageView) convertView
                    .findViewById(R.id.iv_error);
            viewHolder.avatar=(ImageView) convertView.findViewById(R.id.iv_userhead);
            viewHolder.file=(ImageView) convertView.findViewById(R.id.tv_file);
            viewHolder.messagelayout=(LinearLayout) convertView.findViewById(R.id.messagelayout);
            viewHolder.file_stauts=(TextView) convertView.findViewById(R.id.file_stauts);
            viewHolder.voice_movie=(ImageView) convertView.findViewById(R.id.voice_movie);
            viewHolder.voice_time=(TextView) convertView.findViewById(R.id.voice_time);

            // Records the flag of the message this view was first inflated for. The colour choice
            // at the end of getView reads this value, not the current item's flag, and relies on
            // recycling staying within one view type.
            viewHolder.isComMsg = flag;


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        // The resend action in the SendError dialogs reads the entity back from messagelayout's
        // tag to know which message to send again.
        viewHolder.avatar.setTag(entity);
        viewHolder.messagelayout.setTag(entity);
        Log.e(TAG, "getView Constants.user.GetNickName="+DBservice.getUser().getAccount());
        // Only items marked as dividing time show the timestamp header; all others hide it so that
        // a reused row does not keep an old header.
        if (entity.isDivide_time()){
            viewHolder.tvSendTime.setVisibility(View.VISIBLE);
            viewHolder.tvSendTime.setText(entity.getDivideTimeStr());
        }else {
            viewHolder.tvSendTime.setVisibility(View.GONE);
        }
        // For received messages the shown name comes from the sender address. Group types take the
        // resource after the slash, so room@host/alice gives alice. One-to-one types take the
        // local part, so bob@host/phone gives bob. That name is then looked up in the roster for
        // an avatar URL.
        if (flag==Constants.RECEIVERMESSAGE) {
            String name;
            if(entity.getType().equals(Message.Type.groupchat.toString())||entity.getType().equals(Message.Type.groupfile.toString())||entity.getType().equals(Message.Type.groupvoice.toString())){
                String form=entity.getForm();
                name=StringUtils.parseResource(form);
                viewHolder.tvUserName.setText(name);
            }else{
                String form=entity.getForm();
                name=StringUtils.parseName(form);
                viewHolder.tvUserName.setText(name);
            }
            Contact contact=db.findRosterInfo(name);
            if(contact!=null&&!TextUtils.isEmpty(contact.getAvatar())){
                // AQuery loads the URL with memory and file caching and no target width, showing
                // default_face_s as the fallback image.
                aq.id(viewHolder.avatar).image(contact.getAvatar(), true, true, 0, R.drawable.default_face_s);
            }else{
                viewHolder.avatar.setImageResource(R.drawable.default_face_s);
            }
        } else if (flag == Constants.SENDMESSAGE && DBservice.getUser().getAccount()!=null&&!TextUtils.isEmpty(DBservice.getUser().getAccount())) {
            viewHolder.tvUserName.setText(DBservice.getUser().getAccount());
            if(!TextUtils.isEmpty(DBservice.getUser().getAvatar())){
                // A sent message with a non-empty account shows the logged-in user's account name
                // and avatar from DBservice.getUser().
                aq.id(viewHolder.avatar).image(DBservice.getUser().getAvatar(), true, true, 0, R.drawable.default_face_s);
            }else{
                viewHolder.avatar.setImageResource(R.drawable.default_face_s);
            }
        } else{
            // Any remaining case, including a sent message whose account is empty, labels the row
            // with Util.getLeftString applied to the sender field and the text @.
            viewHolder.tvUserName.setText(Util.getLeftString(entity.getForm(), "@"));
        }
        // Hides the voice and file widgets up front, so each branch below only reveals what its
        // message type needs.
        viewHolder.voice_movie.setVisibility(View.GONE);
        viewHolder.voice_time.setVisibility(View.GONE);
        viewHolder.file.setVisibility(View.GONE);
        viewHolder.file_stauts.setVisibility(View.GONE);

        // 文件消息
        if (entity.getType()!=null&&(entity.getType().equals(Message.Type.file.toString())||entity.getType().equals(Message.Type.groupfile.toString()))) {
            Log.e(TAG, "getView GetTransferflag="+entity.getTransferflag());
            final String realbody=entity.getBody();
            final String from=entity.getForm();
            final String realName=HtmlUtil.matchAttribute(realbody,"file","realName");
            final String originName=HtmlUtil.matchAttribute(realbody,"file","originName");
            String filepath=null;
            // The MIME type is captured as a final value so the click listeners below can pass it
            // to the viewer intent.
            final String mime=entity.getFiletype();

            viewHolder.file.setVisibility(View.VISIBLE);
            // Transfer flags Initial to SendError point at the sender-side originName, and Save at realName.
            // For any other flag filepath stays null.
            if(entity.getTransferflag()==TransferFlag.Initial||entity.getTransferflag()==TransferFlag.In_Progress||entity.getTransferflag()==TransferFlag.Complete||entity.getTransferflag()==TransferFlag.SendError){
                filepath=originName;
            }else if(entity.getTransferflag()==TransferFlag.Save){
                filepath=realName;
            }
            viewHolder.file.setVisibility(View.VISIBLE);
            viewHolder.file_stauts.setVisibility(View.VISIBLE);
            // Image files show only the thumbnail, hiding both the status text and the caption.
            if(entity.getFiletype()!=null&&entity.getFiletype().startsWith("image/")){

                viewHolder.file_stauts.setVisibility(View.GONE);
                viewHolder.tvContent.setVisibility(View.GONE);
                // filepath stays null for flags other than Initial, In_Progress, Complete,
                // SendError and Save (Receive, for example), so the placeholder shows until the
                // file exists locally.
                if(!TextUtils.isEmpty(filepath))
                    aq.id(viewHolder.file).image(new File(filepath), targetWidth);
                else{
                    viewHolder.file.setImageResource(R.drawable.img_defult);
                }

            }else{
                viewHolder.file_stauts.setVisibility(View.VISIBLE);
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.file.setImageResource(R.drawable.file_defult);
            }

            // Flags that have a local file store its path in file_stauts's tag, and a tap on
            // messagelayout opens it with ACTION_VIEW and the message's MIME type. The listener
            // finds file_stauts under the tapped view, so file_stauts must be a child of
            // messagelayout in both layouts.
            if(entity.getTransferflag()==TransferFlag.Save||entity.getTransferflag()==TransferFlag.Initial||entity.getTransferflag()==TransferFlag.In_Progress||entity.getTransferflag()==TransferFlag.Complete||entity.getTransferflag()==TransferFlag.SendError){

                viewHolder.file_stauts.setTag(filepath);
                viewHolder.messagelayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try{
                            String path=(String)v.findViewById(R.id.file_stauts).getTag();
                            File file=new File(path);
                            Uri uri=Uri.fromFile(file);
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            // FLAG_ACTIVITY_NEW_TASK lets the viewer start even when ctx is not an
                            // Activity.
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.setDataAndType(uri, mime);
                            ctx.startActivity(installIntent); 
                        }catch(ActivityNotFoundException e){
                            e.printStackTrace();
                            Toast.makeText(ctx, "无法打开此文件！\n没找到能打开这个文件的程序！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // SendError replaces the open listener set just above with a dialog offering
                // resend or open.
                if(entity.getTransferflag()==TransferFlag.SendError){
                    viewHolder.file_stauts.setText("发送出错");
                    viewHolder.file_stauts.setTag(filepath);
                    viewHolder.messagelayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Item positions follow the array order: 0 resends the file and 1
                            // opens it.
                            customDialog = new CustomDialog(ctx, new String[]{"重新发送", "打开"}, new IDialogCallback() {
                                @Override
                                public void onItemClick(int position) {
                                    if (customDialog != null && customDialog.isShowing()) {
                                        customDialog.dismiss();
                                        customDialog = null;
                                    }
                                    switch (position) {
                                        case 0:
                                            // v is messagelayout, whose tag holds this row's
                                            // entity. The resend call also needs ctx to be a
                                            // ChatActivity, or the cast fails.
                                            MessageItem msgitem = (MessageItem) v.getTag();
                                            // 重新发送
                                            String filepath = HtmlUtil.matchAttribute(realbody, "file", "originName");
                                            ((ChatActivity) ctx).ReSendfile(filepath, msgitem);
                                            break;
                                        case 1:
                                            try{
                                            String path = (String) v.findViewById(R.id.file_stauts).getTag();
                                            File file = new File(path);
                                            Uri uri = Uri.fromFile(file);
                                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            installIntent.setDataAndType(uri, mime);
                                            ctx.startActivity(installIntent);
                                            }catch(ActivityNotFoundException e){
                                                e.printStackTrace();
                                                Toast.makeText(ctx, "无法打开此文件！\n没找到能打开这个文件的程序！", Toast.LENGTH_SHORT).show();
                                            }

                                            break;

                                    }
                                }
                            });

                            customDialog.show();


                        }
                    });
                }else if(flag==Constants.SENDMESSAGE){
                    // The remaining local-file flags show a success status worded by direction:
                    // sent for outgoing messages, received for incoming ones.
                    viewHolder.file_stauts.setText("发送成功");
                }else{
                    viewHolder.file_stauts.setText("接收成功");
                }
            }else if(entity.getTransferflag()==TransferFlag.Receiveing){
                // While receiving, the listener is cleared so that a reused row's earlier tap
                // action cannot fire.
                viewHolder.file_stauts.setText("接收中...");
                viewHolder.messagelayout.setOnClickListener(null);
            }else if(entity.getTransferflag()==TransferFlag.ReceiveError){
                viewHolder.file_stauts.setText("接收出错");
                // For a failed download, file_stauts's tag holds the message type instead of a
                // path. A tap starts DownloadFileService with the raw body, the sender, that type
                // and realName so the download can run again.
                viewHolder.file_stauts.setTag(entity.getType());
                viewHolder.messagelayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i=new Intent(ctx,DownloadFileService.class);
                        i.putExtra("body", realbody);
                        i.putExtra("from", from);
                        String typeId=(String)v.findViewById(R.id.file_stauts).getTag();
                        i.putExtra("type", typeId);
                        i.putExtra("realName", realName);
                        ctx.startService(i);
                    }
                });
            }else if(entity.getTransferflag()==TransferFlag.Receive){
                // A file not yet received uses the same download action as ReceiveError; only the
                // status text differs.
                viewHolder.file_stauts.setText("未接收");
                viewHolder.file_stauts.setTag(entity.getType());
                viewHolder.messagelayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i=new Intent(ctx,DownloadFileService.class);
                        i.putExtra("body", realbody);
                        i.putExtra("from", from);
                        String typeId=(String)v.findViewById(R.id.file_stauts).getTag();
                        i.putExtra("type", typeId);
                        i.putExtra("realName", realName);
                        ctx.startService(i);
                    }
                });
            }
            // The file caption is realName. Its black colour is overridden by the direction check
            // at the end of getView.
            viewHolder.tvContent.setText(realName);
            viewHolder.tvContent.setTextColor(Color.BLACK);

            // 图片发送出错时显示错误图标
            if (entity.getTransferflag() == TransferFlag.SendError&&entity.getFiletype()!=null&&entity.getFiletype().startsWith("image/")) {
                viewHolder.iv_error.setVisibility(View.VISIBLE);

            }else{
                viewHolder.iv_error.setVisibility(View.GONE);
            }
        }else if(entity.getType()!=null&&(entity.getType().equals(Message.Type.voice.toString())||entity.getType().equals(Message.Type.groupvoice.toString()))) {
            Log.e(TAG, "getView GetTransferflag="+entity.getTransferflag());
            final String realbody=entity.getBody();
            final String from=entity.getForm();
            final String realName=HtmlUtil.matchAttribute(realbody,"voice","realName");
            final String originName=HtmlUtil.matchAttribute(realbody,"voice","originName");
            // The duration in seconds comes from the voice element's time attribute.
            String time=HtmlUtil.matchAttribute(realbody,"voice","time");
            // A missing time attribute counts as zero seconds, which displays as 0'00''.
            if(time.equalsIgnoreCase("")){
                time="0";
            }
            int timeint=Integer.parseInt(time);
            String filepath=null;

            viewHolder.voice_movie.setVisibility(View.VISIBLE);
            viewHolder.voice_time.setVisibility(View.VISIBLE);
            // Resets the speaker icon to its still frame, since a recycled row may still hold
            // another frame from earlier playback.
            viewHolder.voice_movie.setImageDrawable(ctx.getResources().getDrawable(R.drawable.chat_voice_r_3));
            // Same path rule as for files: Initial to SendError use originName, and Save uses realName.
            if(entity.getTransferflag()==TransferFlag.In_Progress||entity.getTransferflag()==TransferFlag.Initial||entity.getTransferflag()==TransferFlag.Complete||entity.getTransferflag()==TransferFlag.SendError){
                filepath=originName;
            }else if(entity.getTransferflag()==TransferFlag.Save){
                filepath=realName;
            }
            // Flags with a local file make a tap play it. The row's voice_movie view and the
            // shared frames go to the singleton animation adapter, then SpeexPlayer plays the path
            // stored in file_stauts's tag using that adapter.
            if(entity.getTransferflag()==TransferFlag.Save||entity.getTransferflag()==TransferFlag.In_Progress||entity.getTransferflag()==TransferFlag.Initial||entity.getTransferflag()==TransferFlag.Complete||entity.getTransferflag()==TransferFlag.SendError){
                viewHolder.file_stauts.setTag(filepath);
                viewHolder.messagelayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try{
                            String path=(String)v.findViewById(R.id.file_stauts).getTag();
                            SpeexPlayer speexPlayer=SpeexPlayer.getInstance();
                            ChatMsgViewSpeexMovieAdapter adapter =ChatMsgViewSpeexMovieAdapter.getInstance() ;
                            adapter.setImageView((ImageView)v.findViewById(R.id.voice_movie));
                            adapter.setImageDrawableArray(imageDrawableArray);
                            speexPlayer.startPlay(path,adapter);
                        }catch(ActivityNotFoundException e){
                            e.printStackTrace();
                            Toast.makeText(ctx, "语音异常！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                if(entity.getTransferflag()==TransferFlag.SendError){
                    viewHolder.file_stauts.setText("发送出错");
                    viewHolder.file_stauts.setTag(filepath);
                    // SendError replaces the play listener with a dialog offering resend or play.
                    viewHolder.messagelayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Item positions follow the array order: 0 resends the voice message
                            // and 1 plays it.
                            customDialog = new CustomDialog(ctx, new String[]{"重新发送", "播放"}, new IDialogCallback() {
                                @Override
                                public void onItemClick(int position) {
                                    if (customDialog != null && customDialog.isShowing()) {
                                        customDialog.dismiss();
                                        customDialog = null;
                                    }
                                    switch (position) {
                                        case 0:
                                            // 重新发送
                                            MessageItem msgitem = (MessageItem) v.getTag();
                                            String filepath = HtmlUtil.matchAttribute(realbody, "voice", "originName");
                                            ((ChatActivity) ctx).ReSendfile(filepath, msgitem);
                                            break;
                                        case 1:
                                            // Playing from the dialog repeats the normal tap path:
                                            // read the stored path, attach this row's icon and
                                            // frames to the animation adapter, then start
                                            // SpeexPlayer.
                                            String path=(String)v.findViewById(R.id.file_stauts).getTag();
                                            SpeexPlayer speexPlayer=SpeexPlayer.getInstance();
                                            ChatMsgViewSpeexMovieAdapter adapter =ChatMsgViewSpeexMovieAdapter.getInstance() ;
                                            adapter.setImageView((ImageView)v.findViewById(R.id.voice_movie));
                                            adapter.setImageDrawableArray(imageDrawableArray);
                                            speexPlayer.startPlay(path,adapter);
                                            break;


                                    }
                                }
                            });

                            customDialog.show();


                        }
                    });
                }else if(flag==Constants.SENDMESSAGE){
                    // Voice messages with other local-file flags show success wording by
                    // direction, matching the file branch.
                    viewHolder.file_stauts.setText("发送成功");
                }else{
                    viewHolder.file_stauts.setText("接收成功");
                }
            }else if(entity.getTransferflag()==TransferFlag.Receiveing){
                // Taps are disabled while a voice message is still being received.
                viewHolder.file_stauts.setText("接收中...");
                viewHolder.messagelayout.setOnClickListener(null);
            }else if(entity.getTransferflag()==TransferFlag.ReceiveError){
                viewHolder.file_stauts.setText("接收出错");
                // Failed and not-yet-received voice messages start DownloadFileService with the
                // same extras as file messages; the message type again travels through
                // file_stauts's tag.
                viewHolder.file_stauts.setTag(entity.getType());
                viewHolder.messagelayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i=new Intent(ctx,DownloadFileService.class);
                        i.putExtra("body", realbody);
                        i.putExtra("from", from);
                        String typeId=(String)v.findViewById(R.id.file_stauts).getTag();
                        i.putExtra("type", typeId);
                        i.putExtra("realName", realName);
                        ctx.startService(i);
                    }
                });
            }else if(entity.getTransferflag()==TransferFlag.Receive){
                viewHolder.file_stauts.setText("未接收");
                viewHolder.file_stauts.setTag(entity.getType());
                viewHolder.messagelayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i=new Intent(ctx,DownloadFileService.class);
                        i.putExtra("body", realbody);
                        i.putExtra("from", from);
                        String typeId=(String)v.findViewById(R.id.file_stauts).getTag();
                        i.putExtra("type", typeId);
                        i.putExtra("realName", realName);
                        ctx.startService(i);
                    }
                });
            }
            viewHolder.tvContent.setText(realName);
            viewHolder.tvContent.setTextColor(Color.BLACK);
            // Voice rows hide the caption; only the speaker icon and duration are visible.
            viewHolder.tvContent.setVisibility(View.GONE);
            // 时长显示为 分'秒''
            String s=timeint%60<10 ? "0"+timeint%60 :String.valueOf(timeint%60);
            viewHolder.voice_time.setText(new StringBuilder(String.valueOf(timeint/60)).append("'")
                            .append(s).append("''").toString());
        }else{
            // Plain messages strip HTML tags from the body, let EmotionsTextView render emoticon
            // codes, and attach the shared handler for inline images.
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.iv_error.setVisibility(View.GONE);
            String body=HtmlUtil.stripHtmlTags(entity.getBody());
            viewHolder.tvContent.setEmotionsText(body);
            viewHolder.tvContent.setOnClickImageSpan(imageSpanClick);
            // A link movement method is needed so clickable spans in the text, such as inline
            // images, respond to taps.
            viewHolder.tvContent.setMovementMethod(movementMethod);
            // A text row has no tap action; drops the one a recycled file or voice row left.
            viewHolder.messagelayout.setOnClickListener(null);
            viewHolder.file.setVisibility(View.GONE);
            viewHolder.file_stauts.setVisibility(View.GONE);
            viewHolder.voice_movie.setVisibility(View.GONE);
            viewHolder.voice_time.setVisibility(View.GONE);

        }

        // Runs after every branch and overrides the colours they set: white text in rows inflated
        // for sent messages, black in received ones.
        if(viewHolder.isComMsg==Constants.SENDMESSAGE){
            viewHolder.tvContent.setTextColor(Color.WHITE);
            viewHolder.file_stauts.setTextColor(Color.WHITE);
        }else{
            viewHolder.tvContent.setTextColor(Color.BLACK);
            viewHolder.file_stauts.setTextColor(Color.BLACK);
        }
        // Sender names appear only in group chats and only on received rows; one-to-one chats and
        // the user's own messages hide them.
        if(!isgroup){
            viewHolder.tvUserName.setVisibility(View.GONE);

        }else{
            if(flag==Constants.RECEIVERMESSAGE){
                viewHolder.tvUserName.setVisibility(View.VISIBLE);
            }else {
                viewHolder.tvUserName.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Child views looked up once per inflated row and kept as the row's tag, so rebinding avoids
     * repeated findViewById calls.
     */
    static class ViewHolder {
        public TextView tvSendTime;
        public TextView tvUserName;
        public ImageView iv_error;
        public EmotionsTextView tvContent;
        public ImageView avatar;
        public ImageView file;
        public LinearLayout messagelayout;
        public TextView file_stauts;
        public ImageView voice_movie;
        public TextView voice_time;

        /**
         * Starts at 0 and is overwritten with the message flag when the row is first inflated.
         */
        public int isComMsg = IMsgViewType.IMVT_COM_MSG;
    }


    /**
     * Link movement that also reports arbitrary selection as allowed; a single instance is shared
     * by all text rows.
     */
    class MyMovementMethod extends LinkMovementMethod {
        @Override
        public boolean canSelectArbitrarily() {
            return true;
        }

    }
}
