/*
 * Receives XMPP chat and room messages, stores them through DBservice, alerts the user and fetches
 * the images they link to. The constructor prepares the download directory, preferences, vibrator
 * and sound. Then initialize must be called with a live connection, so that chatCreated attaches a
 * message listener to each chat. Messages from the server's own domain address only drive a
 * message refresh in the background service. User messages, and room messages passed to
 * processGroupMessage, become MessageItem rows keyed by user or group name. Image links in stored
 * chat bodies are downloaded one by one, the row's body is rewritten to the local path once each
 * file arrives, and a broadcast tells screens to reload.
 */
package cn.com.elrotor.mobile.liaoliao.asmack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.mobile.liaoliao.MyApplication;
import cn.com.elrotor.mobile.liaoliao.R;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.TransferFlag;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint.DownloadFileService;
import cn.com.elrotor.mobile.liaoliao.util.HtmlUtil;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;
import cn.com.elrotor.mobile.liaoliao.util.MimeTypeUtil;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

@SuppressWarnings("deprecation")
public class XmppMessageManager implements ChatManagerListener {
	private XMPPConnection _connection;
	private ChatManager manager = null;
	/**
	 * Refreshed from preferences on every notifyReceived call, so the initial false is never read.
	 */
	private boolean isSound = false;
	private boolean isVibration = false;
	DBservice db;
	private Vibrator vibrator = null;
	private SoundPool soundPool;
	SharedPreferences mSharedPreferences;
	private AQuery aq;
	/**
	 * Joined to file names with no separator in between, so this path must end with one for files
	 * to land inside the directory.
	 */
	private String downloadFileDir; 
	private Context context;
	private MyApplication myApp;

	/**
	 * The application context must be a MyApplication, or the cast below throws
	 * ClassCastException.
	 */
	public XmppMessageManager(Context context) {
		aq=new AQuery(context);
		
		// Creates the download directory before any download can target it.
		downloadFileDir=DownloadFileService.filePath;
		File dir = new File(downloadFileDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		this.context = context;
		myApp = (MyApplication) (context.getApplicationContext());
		db = MyApplication.getInstance().getDBservice();
		
		// These preferences hold the sound and vibration switches that notifyReceived reads.
		mSharedPreferences = context.getSharedPreferences("msgsetting", Context.MODE_PRIVATE);
		vibrator = (Vibrator) (context.getSystemService(Context.VIBRATOR_SERVICE));
		// At most 10 simultaneous streams on the system audio stream; the single sample loaded
		// here is what notifyReceived plays.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(context, R.raw.onmessage, 1);
	}

	/**
	 * Must run before messages arrive, because this listener is registered only on the given
	 * connection's ChatManager.
	 */
	public void initialize(XMPPConnection connection) {
		this._connection = connection;
		manager = _connection.getChatManager();
		manager.addChatListener(this);
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		chat.addMessageListener(new MessageListener() {
			@Override
			public void processMessage(Chat newchat, Message message) {
				String Form = message.getFrom();
				String To = message.getTo();
				String username = null;
				Log.e("debug"," XmppMessageManager processMessage");
				// Messages from the server's own domain are service notices, not chat: they are
				// never stored and only start a message refresh in the background service.
				if ("im.chat.example".equals(Form)) {

					String body = message.getBody();
					DefaultPacketExtension ext = (DefaultPacketExtension) message
							.getExtension("tokenExt",
									"http://jabber.org/protocol/tokenExt#update");
					// A non-null body without the fixed marker text asks for a refresh, but only
					// while the login preference shows a logged-in user; a null body, or one with
					// the marker, falls through to the token extension check.
					if (body != null && !body.contains("未处理消息")) {
						SharedPreferences mSharedPreferences = context
								.getSharedPreferences("loginsetting",
										Context.MODE_PRIVATE);
						boolean autologin = mSharedPreferences.getBoolean(
								"haslogin", false);
						if (autologin) {
							Intent i = new Intent();
							i.setAction(Constants.messageaction);
							i.putExtra(Constants.SERVICEMESSAGE,
									Constants.SERVICEMESSAGE_REFRESH_MESSAGE);
							context.startService(i);
						}
					} else if (ext != null) {
						String new_token = ext
								.getValue("tokenExt");
						String old_token = myApp.getOaMessage();
						// Refreshes only when a non-empty token differs from the stored one; e.g.
						// stored null and new "t1" refreshes, while "t1" arriving again is
						// ignored, so repeated pushes do not restart the service.
						if (!TextUtils.isEmpty(new_token)
								&& (TextUtils.isEmpty(old_token) || !old_token
										.equals(new_token))) {
							myApp.setOaMessage(new_token);
							Intent i = new Intent();
							i.setAction(Constants.messageaction);
							i.putExtra(Constants.SERVICEMESSAGE,
									Constants.SERVICEMESSAGE_REFRESH_MESSAGE);
							context.startService(i);
						}
					}

				} else {
					if (Form != null) {
						Log.e("debug", "XmppMessageManager Form = " + Form);
						// parseName keeps the local part of the sender address; that name is the
						// key under which saveMsgItem stores the conversation.
						username = StringUtils.parseName(Form);
						Log.e("debug", "XmppMessageManager username = "
								+ username);
					}

					String body = message.getBody();
					body = HtmlUtil.matchImgFile(body);
					String language = message.getLanguage();
					String packetid = message.getPacketID();
					Message.Type type = message.getType();
					// 判断是否是正常类型的消息
					if (username != null
							&& type != null
							&& (type == Message.Type.chat || type == Message.Type.file || type == Message.Type.voice)) {
						// Only named senders of type chat, file or voice get here; every other
						// type is dropped without being stored or notified.
						db.findCommunicateList();
						MessageItem item = new MessageItem();
						item.setUser(DBservice.getUser());
						item.setMessageflag(Constants.RECEIVERMESSAGE);
						item.setDate(Constants.getDate());
						if (Form != null) {
							Log.e("debug", "XmppMessageManager Form=" + Form);
							item.setForm(Form);
						}
						if (To != null) {
							Log.e("debug", "XmppMessageManager To=" + To);
							item.setTo(To);
						}
						if (body != null) {
							Log.e("debug", "XmppMessageManager body=" + body);
							item.setBody(body);
						}
						if (language != null) {
							Log.e("debug", "XmppMessageManager language="
									+ language);
							item.setLanguage(language);
						}
						if (packetid != null) {
							Log.e("debug", "XmppMessageManager packetid="
									+ packetid);
							item.setPacketID(packetid);
						}
						if (type != null) {
							Log.e("debug", "XmppMessageManager type="
									+ type.toString());
							item.setType(type.toString());
						}
						// File and voice items start with the Receive flag and take their MIME
						// type from the attachment's real name; their payload is not downloaded
						// here.
						if (type == Message.Type.file) {
							item.setTransferflag(TransferFlag.Receive);
							Message.ExtensionFile efile = message.getExtensionfile();
							String mimeType = MimeTypeUtil.getMIMEType(efile
									.getRealName());
							item.setFiletype(mimeType);
							db.saveMsgItem(username, item);
						} else if (type == Message.Type.voice) {
							item.setTransferflag(TransferFlag.Receive);
							item.setFiletype(MimeTypeUtil.getMIMEType(message.getExtensionvoice().getRealName()));
							db.saveMsgItem(username, item);
						} else {
							db.saveMsgItem(username, item);
							// Saved before downloading, so the download callback can find this row
							// by its image url.
							downloadImageFile(body, username);
						}
						// Alerts once per stored message, after the row is written, so receivers
						// that reload the list see it.
						notifyReceived();
					}

				}
			}
		});
	}

	/**
	 * A groupchat, groupfile or groupvoice message from a joined room (from = room/nick), stored
	 * under the group's name; the user's own echo is skipped.
	 */
	public void processGroupMessage(Message message, String groupname) {
		String body = message.getBody();
		// Skips empty messages and the room's echo of the user's own post: in a room address the
		// resource is the sender's nick, which is compared here with the account name.
		if (body == null || DBservice.getUser().getAccount().equals(StringUtils.parseResource(message.getFrom()))) {
			return;
		}
		MessageItem item = new MessageItem();
		item.setUser(DBservice.getUser());
		item.setMessageflag(Constants.RECEIVERMESSAGE);
		item.setDate(Constants.getDate());
		item.setForm(message.getFrom());
		item.setTo(message.getTo());
		item.setBody(HtmlUtil.matchImgFile(body));
		item.setPacketID(message.getPacketID());
		item.setType(message.getType().toString());
		// Any type other than groupchat counts as an attachment: groupfile reads the file
		// extension, and any other type reads the voice extension.
		if (message.getType() == Message.Type.groupchat) {
			db.saveMsgItem(groupname, item);
			// Passes the normalized body, so the image urls match the text that was stored.
			downloadImageFile(item.getBody(), groupname);
		} else {
			item.setTransferflag(TransferFlag.Receive);
			item.setFiletype(MimeTypeUtil.getMIMEType(message.getType() == Message.Type.groupfile
					? message.getExtensionfile().getRealName() : message.getExtensionvoice().getRealName()));
			db.saveMsgItem(groupname, item);
		}
		notifyReceived();
	}

	/** The sound and vibration the message settings ask for, and the broadcast to the screens. */
	private void notifyReceived() {
		// Both switches are read on each call, so a changed setting applies to the next message;
		// each defaults to on.
		isSound = mSharedPreferences.getBoolean(
				"key_msgsetting_sound", true);
		isVibration = mSharedPreferences.getBoolean(
				"key_msgsetting_vibration", true);
		if (isSound) {
			// Plays sound id 1 at full left and right volume, priority 0, no loop, normal rate.
			soundPool.play(1, 1, 1, 0, 0, 1);
		}
		if (isVibration) {
			vibrator.vibrate(100);
		}

		// Carries no payload; receivers reload from the database.
		Intent intent = new Intent(Constants.MessageReceiver);
		context.sendBroadcast(intent);
	}

	/**
	 * Builds the url as host/md5(own bare jid)/md5(name without extension) plus the original
	 * extension; e.g. realName "a.b.txt" gives prefix "a.b" and suffix ".txt", and a name with no
	 * dot makes substring throw. On HTTP 200 the row whose body matches has the real name in its
	 * body replaced by the local path and its flag set to Save, then screens are told. The lock
	 * covers only building and queuing the request; the callback runs later.
	 */
	private synchronized void downloadExtensionFile(final String body,
			final String uname, final String realName) {

		String fileprefix = realName.substring(0, realName.lastIndexOf("."));
		String fileprefixmd5 = MD5Util.getMD5String(fileprefix);
		Log.e("debug", "downloadExtensionFile fileprefix=" + fileprefix);
		Log.e("debug", "downloadExtensionFile fileprefixmd5=" + fileprefixmd5);
		// The own address is rebuilt from the account and the fixed domain, then reduced to its
		// bare form before hashing.
		String to = DBservice.getUser().getAccount() + "@im.chat.example";
		Log.e("debug", "downloadExtensionFile jid=" + to);
		String jidmd5 = MD5Util.getMD5String(StringUtils.parseBareAddress(to));
		Log.e("debug", "downloadExtensionFile jidmd5=" + jidmd5);
		String url = "http://" + Constants.host + "/" + jidmd5 + "/"
				+ fileprefixmd5 + realName.substring(realName.lastIndexOf("."));
		Log.e("debug", "downloadExtensionFile url=" + url);
		Log.e("debug", "downloadExtensionFile filename=" + realName);
		File target = new File(downloadFileDir + realName);
		aq.download(url, target, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File object, AjaxStatus status) {
				super.callback(url, object, status);
				Log.e("debug", "downloadExtensionFile callback status.getCode()=" + status.getCode());
				if (status.getCode() == 200) {
					Log.e("debug", "downloadExtensionFile callback url=" + url);
					Log.e("debug", "downloadExtensionFile callback body=" + body);
					Log.e("debug", "downloadExtensionFile callback tablename=" + uname);
					MessageItem item = db.findMsgByBody(uname, body);
					String dbbody=item.getBody();
					Log.e("debug", "downloadExtensionFile callback dbbody=" + dbbody);
					dbbody=dbbody.replace(realName, object.getAbsolutePath());
					Log.e("debug", "downloadExtensionFile callback replacebody=" + dbbody);
					item.setBody(dbbody);
					item.setTransferflag(TransferFlag.Save);
					db.updataMssageInfo(uname, item);
					Intent intent = new Intent(Constants.MessageReceiver);
					context.sendBroadcast(intent);
				}
			}
		});
	}

	/**
	 * Saves every image url that HtmlUtil finds in the body under the url's last path segment,
	 * e.g. ".../p/x.png" becomes "x.png", so two urls ending in the same name write to one local
	 * file. Each callback finds the row by its url and swaps that url for the local path.
	 */
	private synchronized void downloadImageFile(final String body,
			final String tablename) {
		ArrayList<String> imageList = HtmlUtil.matchImageFile(body);
		if (imageList != null && imageList.size() > 0) {
			for (String imageUrl : imageList) {
				Log.e("debug", "downloadImageFile url=" + imageUrl);
				String filename=imageUrl.substring(
						imageUrl.lastIndexOf("/") + 1);
				Log.e("debug", "downloadImageFile filename=" +filename);
				File target = new File(downloadFileDir + filename);
				aq.download(imageUrl, target, new AjaxCallback<File>() {
					@Override
					public void callback(String url, File object,
							AjaxStatus status) {
						super.callback(url, object, status);
						Log.e("debug", "downloadImageFile callback url="
								+ url);
						Log.e("debug", "downloadImageFile callback status="
								+ status);
						Log.e("debug", "downloadImageFile callback body="
								+ body);
						Log.e("debug", "downloadImageFile callback tablename="
								+ tablename);
						// a failed download delivers no file
						if (object == null) {
							return;
						}
						// Turns the configured host back into the fixed chat domain so the url
						// matches the stored text; with host at its default the two are equal and
						// nothing changes.
						url=url.replace(Constants.host,"im.chat.example");
						MessageItem item = db.findMsgByBody(tablename,
								url);
						String dbbody=item.getBody();
						Log.e("debug", "downloadImageFile callback dbbody=" + dbbody);
						// String.replace swaps every occurrence, so an image repeated in one
						// message is rewritten in one pass.
						dbbody=dbbody.replace(url, object.getAbsolutePath());
						Log.e("debug", "downloadImageFile callback replacebody=" + dbbody);
						item.setBody(dbbody);
						db.updataMssageInfo(tablename, item);
						
						Intent intent = new Intent(Constants.MessageReceiver);
						context.sendBroadcast(intent);
					}
				});

			}
		}
	}

	public void DatabaseClose() {
	}

}
