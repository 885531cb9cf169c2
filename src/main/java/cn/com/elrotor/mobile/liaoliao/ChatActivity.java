/*
 * Runs a chat screen for one contact or one group: it loads the stored conversation from DBservice
 * into messagelist, shows it through ChatMsgViewAdapter, and sends text, images, files and Speex
 * voice clips over the Smack connection from ConnectionUtils. Images and files are first uploaded
 * over HTTP by httpPostFile and only then announced with an XMPP message, on worker threads whose
 * list changes are posted back to the UI thread. A panel under the input bar switches between an
 * emoticon pager, a file and photo picker, and a voice recorder. Whenever a message is added or
 * the list is reloaded, divider flags are recomputed so a time stamp is shown after gaps of at
 * least three minutes, and a broadcast from the message service triggers a reload.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.asmack.Util;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.TransferFlag;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroups;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.downlloadfilebythreadpoint.DownloadFileService;
import cn.com.elrotor.mobile.liaoliao.speex.SpeexPlayer;
import cn.com.elrotor.mobile.liaoliao.speex.SpeexRecorder;
import cn.com.elrotor.mobile.liaoliao.util.BitmapUtil;
import cn.com.elrotor.mobile.liaoliao.util.DensityUtil;
import cn.com.elrotor.mobile.liaoliao.util.FormFile;
import cn.com.elrotor.mobile.liaoliao.util.HtmlUtil;
import cn.com.elrotor.mobile.liaoliao.util.HttpUrlRequester;
import cn.com.elrotor.mobile.liaoliao.util.MD5Util;
import cn.com.elrotor.mobile.liaoliao.widget.ViewFlow.CircleFlowIndicator;
import cn.com.elrotor.mobile.liaoliao.widget.ViewFlow.ViewFlow;

import com.androidquery.AQuery;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.packet.VDisk;
import org.altalor.emotions.IDs;

/**
 * Serves as its own click listener for the send, picture, file and voice buttons; onClick tells
 * them apart by view id.
 */
public class ChatActivity extends BaseActivity implements OnClickListener {

	private static final int COUNT = 8;
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private Button mBtnSend;
	private Button mBtnPhotoSend;
	private Button mBtnFileSend;
	private Button mBtnAudioSend;
	private Button addFileBtn;
	private Button mBtnMap;
	private EditText mEditTextContent;
	/**
	 * Date of the last message that was given a time divider; initData, RefreshRecordList and
	 * addMsgItemToListData each rebuild it by walking the list from the start.
	 */
	private long time;
	/**
	 * Value of the launching intent's "chat" extra; only the exact string "groupchat" makes
	 * isGroupChat true, which switches sending to the group methods and builds user from an
	 * ImGroups record.
	 */
	String chat;
	/**
	 * Listener that ChatManagerListenerEx attaches to every chat it is told about.
	 */
	private MessageListenerEx ml = new MessageListenerEx();
	private DBservice db;
	/**
	 * Conversation shown by the list view and addressed by position from sendfile, ReSendfile and
	 * UpDateTransferMessage; RefreshRecordList refills this same list object in place instead of
	 * assigning a new one.
	 */
	private ArrayList<MessageItem> messagelist;
	/**
	 * Request code for the gallery picker started by filesend; onActivityResult matches on it.
	 */
	private static final int FILESEND = 44444;
	/**
	 * Request code for the file chooser started by filesend_file.
	 */
	private static final int FILESEND_FILE = 666666;
	/**
	 * For a "push" launch the "note" extra carries the jid of the contact to open.
	 */
	private String mPushNote;
	private String action;
	/**
	 * Set only by onNewIntent; onCreate resolves its jid into a local variable of the same name
	 * instead.
	 */
	private String jid;
	/**
	 * Contact the screen talks to; every send, lookup and title uses its jid or username, so it
	 * must be set before initView and initData run.
	 */
	private Contact user;

	/**
	 * Checks emptiness first so a missing "action" extra gives false instead of a null
	 * dereference.
	 */
	private boolean isPushAction() {
		return !TextUtils.isEmpty(action) && action.equals("push");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			action = bundle.getString("action");
			mPushNote = bundle.getString("note");
		}
		if (isPushAction()) {
			// Runs on its own thread, so initData below reloads the list without waiting for the
			// connection check.
			reConnectXmppServer();
			jid = mPushNote;
			user = db.findRosterInfo(StringUtils.parseName(jid));
			initData();
		}
	}

	public boolean isGroupChat() {
		return chat != null && chat.equals("groupchat");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Extras can be absent, in which case action stays null and the jid comes from
		// "roster.jid".
		if (bundle != null) {
			action = bundle.getString("action");
			mPushNote = bundle.getString("note");
		}

		String jid;
		if (isPushAction()) {
			jid = mPushNote;
		} else {
			jid = intent.getStringExtra("roster.jid");
		}
		chat = intent.getStringExtra("chat");

		db = MyApplication.getInstance().getDBservice();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// For a group, a Contact is filled with the group's jid and name so the rest of the class
		// can use user the same way for both kinds of chat.
		if (isGroupChat()) {
			ImGroups groupinfo = db.findImGroupItem(jid);
			user = new Contact();
			user.setJid(groupinfo.getJid());
			user.setUsername(groupinfo.getName());
		} else {
			// StringUtils.parseName keeps only the part before "@", so "alice@host/res" is looked
			// up as "alice".
			user = db.findRosterInfo(StringUtils.parseName(jid));
		}
		// The layout has to be inflated before initView looks up its views.
		setContentView(R.layout.chat_single);

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Directory under external storage where OnRecord writes new .spx recordings.
		mBasePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				.concat("/vocoa");
		reConnectXmppServer();
		// initView runs before initData because initData attaches the adapter to mListView, which
		// initView looks up.
		initView();
		initData();
		// One receiver listens for both actions; its onReceive reloads the list only for the
		// Receiver action.
		IntentFilter intentFilter = new IntentFilter(Receiver);
		intentFilter.addAction(reconnection);
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		// Stops playback on the shared SpeexPlayer instance whenever the screen leaves the
		// foreground.
		SpeexPlayer splayer = SpeexPlayer.getInstance();
		splayer.stopPlay();
		super.onPause();
	}

	private void reConnectXmppServer() {
		// The connection state is read off the UI thread; when the connection is down,
		// unauthenticated or its socket closed, the message service is asked to reconnect.
		new Thread(new Runnable() {

			public void run() {
				if (!ConnectionUtils.getConnection().isConnected()
						|| !ConnectionUtils.getConnection().isAuthenticated()
						|| ConnectionUtils.getConnection().isSocketClosed()) {
					Intent intent = new Intent();
					intent.setAction("com.asmack.messageservice");
					intent.putExtra("servicemessage", Constants.SERVICEMESSAGE_RECONNECT);// 重新连接
					startService(intent);
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	public void initView() {
		// ActionBarView
		setTitle(user.getUsername());

		// The header's right button is sized to 35dp square, pinned to the right edge with a 10dp
		// margin and vertically centred.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				DensityUtil.dip2px(this, 35), DensityUtil.dip2px(this, 35));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlp.rightMargin = DensityUtil.dip2px(this, 10);
		getRightBtn().setLayoutParams(rlp);
		getRightBtn().setVisibility(View.VISIBLE);
		getRightBtn().setBackgroundResource(R.drawable.btn_userinfo_nomal);
		getRightBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A group opens InfoGroup with its jid and name; a contact opens InfoRoster with
				// its jid, department and name, plus formChat set to true.
				if (isGroupChat()) {
					final Intent i = new Intent(ChatActivity.this,
							InfoGroup.class);
					i.putExtra("jid", user.getJid());
					i.putExtra("name", user.getUsername());
					ChatActivity.this.startActivity(i);
				} else {
					Intent intent = new Intent();
					intent.putExtra("roster.jid", user.getJid());
					intent.putExtra("department_id", user.getDepartment_id());
					intent.putExtra("name", user.getUsername());
					intent.putExtra("formChat", true);
					intent.setClass(ChatActivity.this, InfoRoster.class);
					startActivity(intent);
				}

			}
		});
		// 内容区

		mListView = (ListView) findViewById(R.id.listview);

		// Any touch on the list hides the keyboard and, if shown, the extension panel; returning
		// false lets the list still scroll and handle clicks.
		mListView.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent arg1) {
				inputMethodManager.hideSoftInputFromWindow(
						mEditTextContent.getWindowToken(), 0);
				if (expressionView.isShown()) {
					hideExtendView();
				}

				return false;
			}
		});

		// Underbar
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);

		mBtnAudioSend = (Button) findViewById(R.id.audio_send);
		mBtnAudioSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inputMethodManager.hideSoftInputFromWindow(
						mEditTextContent.getWindowToken(), 0);
				// Three cases: the panel already shows the recorder, so it is closed; the panel
				// shows another section, so it is switched to the recorder without animating; the
				// panel is closed, so it opens on the recorder.
				if (expressionView.isShown() && speexrecorder.isShown()) {
					hideExtendView();
				} else if (expressionView.isShown()
						&& speexrecorder.isShown() == false) {
					fileview.setVisibility(View.GONE);
					expression.setVisibility(View.GONE);
					speexrecorder.setVisibility(View.VISIBLE);
				} else {
					showExtendView(speexrecorder);
				}
			}
		});

		mBtnFileSend = (Button) findViewById(R.id.sendfile);
		mBtnFileSend.setOnClickListener(this);

		mBtnPhotoSend = (Button) findViewById(R.id.sendimage);
		mBtnPhotoSend.setOnClickListener(this);

		expressionView = (FrameLayout) findViewById(R.id.expressionview);
		expressionView.setVisibility(View.GONE);
		fileview = (LinearLayout) findViewById(R.id.fileview);
		expression = (RelativeLayout) findViewById(R.id.expression);
		speexrecorder = (LinearLayout) findViewById(R.id.speexrecorder);
		voiceStart = (ImageButton) findViewById(R.id.voiceStart);
		voiceStart.setOnClickListener(this);
		voiceSend = (Button) findViewById(R.id.voiceSend);
		voiceSend.setOnClickListener(this);
		voiceCancel = (Button) findViewById(R.id.voiceCancel);
		voiceCancel.setOnClickListener(this);
		// Turns recorder updates into the time label and volume icon; it is created here because
		// it touches views found in this method.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Updates that arrive after recording stopped are dropped because m_recording is
				// already false.
				if (msg.what == UPDATE_SPEEX_UI && m_recording == true) {
					long t = msg.getData().getLong("time");
					long second = t / 1000;

					String m;
					// Minutes and seconds are zero-padded to two digits: t = 75500 gives second =
					// 75, m = "01", s = "15" and the label "01'15''".
					if (second / 60 < 10) {
						m = 0 + String.valueOf((int) second / 60);
					} else {
						m = String.valueOf((int) second / 60);
					}

					String s;
					if (second % 60 < 10) {
						s = 0 + String.valueOf((int) second % 60);
					} else {
						s = String.valueOf((int) second % 60);
					}

					voiceTimeLabel.setText(m + "'" + s + "''");
					// Whole seconds are kept so sendfile can put the clip length into the voice
					// extension.
					voiceTime = (int) second;
					double volume = msg.getData().getDouble("volume");

					// Volume picks one of six level images: above 80, 60, 40, 20 and 5 in turn,
					// with anything up to 5 showing the lowest level.
					if (volume > 80) {
						volumeState.setImageDrawable(getResources()
								.getDrawable(R.drawable.voice_level_bg5));
					} else if (volume > 60) {
						volumeState.setImageDrawable(getResources()
								.getDrawable(R.drawable.voice_level_bg4));
					} else if (volume > 40) {
						volumeState.setImageDrawable(getResources()
								.getDrawable(R.drawable.voice_level_bg3));
					} else if (volume > 20) {
						volumeState.setImageDrawable(getResources()
								.getDrawable(R.drawable.voice_level_bg2));
					} else if (volume > 5) {
						volumeState.setImageDrawable(getResources()
								.getDrawable(R.drawable.voice_level_bg1));
					} else {
						volumeState.setImageDrawable(getResources()
								.getDrawable(R.drawable.voice_level_bg0));
					}
				}

			};
		};
		voiceTimeLabel = (TextView) findViewById(R.id.voiceTimeLabel);
		volumeState = (ImageView) findViewById(R.id.volumeState);

		addFileBtn = (Button) findViewById(R.id.addfile);
		// Same three-case toggle as the audio button, but for the file and photo section.
		addFileBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inputMethodManager.hideSoftInputFromWindow(
						mEditTextContent.getWindowToken(), 0);
				if (expressionView.isShown() && fileview.isShown()) {
					hideExtendView();
				} else if (expressionView.isShown()
						&& fileview.isShown() == false) {
					fileview.setVisibility(View.VISIBLE);
					expression.setVisibility(View.GONE);
					speexrecorder.setVisibility(View.GONE);
				} else {
					showExtendView(fileview);
				}
			}
		});

		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);

		mEditTextContent.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The panel is closed only when the keyboard is actually shown; returning false
				// leaves the EditText to handle the touch itself.
				boolean result = inputMethodManager.showSoftInput(v,
						InputMethodManager.SHOW_FORCED);

				if (result) {
					hideExtendView();
				}

				return false;
			}
		});

		mEditTextContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The audio button is visible only while the input is empty, so clearing the text
				// after a send brings it back.
				if (s.length() > 0) {
					mBtnAudioSend.setVisibility(View.GONE);
				} else {
					mBtnAudioSend.setVisibility(View.VISIBLE);
				}
			}
		});

		emotionsbut = (ImageView) findViewById(R.id.team_singlechat_id_expression);
		// Same three-case toggle as the audio button, but for the emoticon section.
		emotionsbut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inputMethodManager.hideSoftInputFromWindow(
						mEditTextContent.getWindowToken(), 0);
				if (expressionView.isShown() && expression.isShown()) {
					hideExtendView();
				} else if (expressionView.isShown()
						&& expression.isShown() == false) {
					fileview.setVisibility(View.GONE);
					expression.setVisibility(View.VISIBLE);
					speexrecorder.setVisibility(View.GONE);
				} else {
					showExtendView(expression);
				}
			}
		});

		// Builds the emoticon pager and its delete key inside the panel that the toggles above
		// show and hide.
		initExpressionView();
	}

	/**
	 * Only the outer panel is hidden; the inner section keeps its visibility, which the toggles
	 * rely on to know which section was last open.
	 */
	private void hideExtendView() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out);
		expressionView.startAnimation(animation);
		expressionView.setVisibility(View.GONE);
	}
	
	/**
	 * All three sections are hidden first so exactly one of them is visible when the panel slides
	 * in.
	 */
	private void showExtendView(ViewGroup view) {

		fileview.setVisibility(View.GONE);
		expression.setVisibility(View.GONE);
		speexrecorder.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in);
		expressionView.startAnimation(animation);
		expressionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Starting stops any earlier recorder and records into a new file; stopping only clears the
	 * recording flag and leaves the file for sendfile.
	 */
	private void OnRecord(boolean bstart) {
		m_recording = bstart;
		if (bstart) {

			if (recorderInstance != null && recorderInstance.isRecording()) {
				recorderInstance.setRecording(false);
			}
			recorderInstance = null;

			// The file name is the contact's username followed by the current milliseconds and
			// ".spx", placed under mBasePath.
			mRecordfilename = mBasePath + "/" + user.getUsername()
					+ System.currentTimeMillis() + ".spx";
			Log.e("ChatActivity", "OnRecord mRecordfilename = " + mRecordfilename);

			recorderInstance = new SpeexRecorder(mRecordfilename);
			// Recording runs on its own thread; setRecording(true) and the callback are applied to
			// the same instance after the thread has started.
			Thread th = new Thread(recorderInstance);
			th.start();
			recorderInstance.setRecording(true);
			recorderInstance
					.setCallBack(new SpeexRecorder.SpeexRecorderCallBack() {
						@Override
						public void recordStateChange(double volume, long time) {
							Message message = new Message();

							message.what = UPDATE_SPEEX_UI;
							Bundle bundle = new Bundle();
							bundle.putDouble("volume", volume);
							bundle.putLong("time", time);
							message.setData(bundle);

							mHandler.sendMessage(message);
						}
					});
		} else {

			if (recorderInstance != null) {
				recorderInstance.setRecording(false);
			}
		}
	}
	private void PlaySpeexAudio(String filepath) {
		// A new player is created only when there is none or its isplayed() returns false;
		// otherwise the call does nothing.
		if (splayer == null || splayer.isplayed() == false) {

			splayer = null;
			splayer = new SpeexPlayer(filepath);

			splayer.startPlay();

		}
	}
	public void initData() {

		setTitle(user.getUsername());
		// A null result from the database is treated as an empty conversation.
		messagelist = db.findMessageList(user.getUsername());
		if (messagelist == null) {
			messagelist = new ArrayList<MessageItem>();
		}
		for (int i = 0; i < messagelist.size(); i++) {
			MessageItem element = messagelist.get(i);

			if (element.isIsread() == false) {
				element.setIsread(true);
				db.updataMssageInfo(element.getCommunicate(), element);
			}

			if (i == 0) {
				time = element.getDate();
				element.setDivide_time(true);
			} else {
				// The gap is measured from the last message that got a divider, not from the
				// previous one: at 0, 60 s and 200 s the first and third get a divider, since
				// 200000 - 0 >= 180000, while the second does not.
				if (element.getDate() - time >= DIVIDE_TIME) {
					time = element.getDate();
					element.setDivide_time(true);
				} else {
					element.setDivide_time(false);
				}
			}
		}
		mAdapter = new ChatMsgViewAdapter(ChatActivity.this, messagelist, user,
				isGroupChat());
		mListView.setAdapter(mAdapter);
		mListView.setSelection(messagelist.size() - 1);
	}

	private void RefreshRecordList() {
		// Called from the broadcast receiver, so it does nothing until the list, database, adapter
		// and contact all exist.
		if (messagelist != null && db != null && mAdapter != null
				&& user != null) {
			ArrayList<MessageItem> newlist = db.findMessageList(user
					.getUsername());
			// A null result empties the shown list instead of keeping stale messages.
			if (newlist == null) {
				messagelist.clear();
			} else {
				messagelist.clear();
				messagelist.addAll(newlist);
				for (int i = 0; i < messagelist.size(); i++) {
					MessageItem element = messagelist.get(i);
					if (element.isIsread() == false) {
						element.setIsread(true);
						db.updataMssageInfo(element.getCommunicate(), element);
					}
					if (i == 0) {
						time = element.getDate();
						element.setDivide_time(true);
					} else {
						if (element.getDate() - time >= DIVIDE_TIME) {
							time = element.getDate();
							element.setDivide_time(true);
						} else {
							element.setDivide_time(false);
						}
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private void testlist() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			send();
			break;
		case R.id.sendimage:
			filesend();
			break;
		case R.id.sendfile:
			filesend_file();
			break;
		case R.id.voiceCancel:
			OnVoiceStateChange("cancel");
			break;
		case R.id.voiceStart:
			OnVoiceStateChange("start");
			break;
		case R.id.voiceSend:
			OnVoiceStateChange("send");
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void OnVoiceStateChange(String state) {
		// While recording, any state stops the recorder and resets the microphone icon, volume
		// icon and timer label, but only "send" uploads the clip; "cancel" just discards it from
		// the chat.
		if (recorderInstance != null && recorderInstance.isRecording()) {
			OnRecord(false);
			voiceStart.setImageDrawable(getResources().getDrawable(
					R.drawable.microphone));
			volumeState.setImageDrawable(getResources().getDrawable(
					R.drawable.voice_level_bg0));
			voiceTimeLabel.setText("00'00''");
			if (SEND.equals(state)) {
				sendfile(mRecordfilename, mRecordMimeType);
			}
		} else {
			// When not recording, only "start" does anything; "send" and "cancel" are ignored.
			if (START.equals(state)) {
				OnRecord(true);
				voiceStart.setImageDrawable(getResources().getDrawable(
						R.drawable.microphone_start));
			}
		}
	}

	private void gotobaidumap() {

	}

	private void filesend() {
		Log.e("ChatActivity", "filesend");
		// Picks an image from the shared MediaStore images; the result comes back to
		// onActivityResult under FILESEND.
		Intent it = new Intent(Intent.ACTION_PICK);
		it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(it, FILESEND);

	}

	private void filesend_file() {
		Log.e("ChatActivity", "filesend_file");
		// A missing chooser activity is only logged, so the tap has no visible effect.
		Intent intent = new Intent(ChatActivity.this, FileChooserActivity.class);
		try {
			startActivityForResult(intent, FILESEND_FILE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("debug", "onActivityResult requestCode=" + requestCode);
		Log.e("debug", "onActivityResult resultCode=" + resultCode);
		if (requestCode == FILESEND_FILE && resultCode == RESULT_OK) {
			final Uri uri = data.getData();
			final String filepath = FileUtils.getPath(this, uri);
			final String mimetype = FileUtils.getMimeType(this, uri);
			Log.e("debug", "onActivityResult 1 filepath=" + filepath);
			Log.e("debug", "onActivityResult 1 mimetype=" + mimetype);

			// Both a file path and a MIME type must be resolved from the chosen Uri, otherwise a
			// toast is shown and nothing is sent.
			if (filepath != null && mimetype != null) {
				sendfile(filepath, mimetype);
			} else {
				Toast.makeText(this, "不支持该文件的传输。", Toast.LENGTH_SHORT).show();
			}
		}

		if (requestCode == FILESEND && resultCode == RESULT_OK) {
			String filepath = null;
			// Width and height default to 100 when the provider returns no such columns.
			int width = 100;
			int height = 100;

			Uri uri = data.getData();
			Log.e("debug", "onActivityResult uri=" + uri.toString() + "getPath="
					+ uri.getPath());

			Cursor cursor = getContentResolver().query(uri, null, null, null,
					null);
			cursor.moveToFirst();
			// Every column is logged, and the file path and size are taken from the "_data",
			// "width" and "height" columns by name.
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				Log.e("debug", "" + i + "-" + cursor.getColumnName(i) + "-"
						+ cursor.getString(i));
				if (cursor.getColumnName(i).equals("_data"))
					filepath = cursor.getString(i);
				if (cursor.getColumnName(i).equals("width"))
					width = cursor.getInt((i));
				if (cursor.getColumnName(i).equals("height"))
					height = cursor.getInt((i));
			}
			cursor.close();

			if (filepath != null) {

				// The longer side is scaled down to 1000: a 3000 by 2000 picture gives scaled =
				// 1000 / 3000, so neww = 1000 and newh = 666 after truncation.
				if (width > 1000
						|| height > 1000)// 如果图片尺寸大于1000,压缩
				{
					float max = 0.0f;
					if (width > height) {
						max = (float) width;
					} else {
						max = (float) height;
					}
					float maxwidth = 1000.0f;
					float scaled = maxwidth / max;
					int neww = (int) ((float) width * scaled);
					int newh = (int) ((float) height * scaled);
					// A resized copy is written under DownloadFileService.filePath and its path
					// replaces the original, so the smaller file is what gets uploaded.
					filepath = BitmapUtil.reSizeBitmapFile(filepath,
							DownloadFileService.filePath, neww, newh);

					sendImageMsg(filepath, "" + neww, "" + newh);
				} else {
					sendImageMsg(filepath, "" + width, "" + height);
				}
				// The panel closes after a photo is sent; a file that is not supported leaves it
				// open.
				hideExtendView();
			} else {
				Toast.makeText(this, "不支持该文件的传输。", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void sendvdiskmessage(final org.jivesoftware.smack.packet.Message message, String fileid,
			String filename, String mimetype) {
		Log.e("ChatActivity",
				"sendvdiskmessage message.getPacketID()="
						+ message.getPacketID());
		message.setBody("testvdisk");
		MessageEvent messageEvent = new MessageEvent();
		messageEvent.setOffline(true);
		messageEvent.setComposing(true);
		message.addExtension(messageEvent);

		VDisk vdisk = new VDisk();
		vdisk.setGroupid(fileid);
		vdisk.setMime(mimetype);
		vdisk.setName(filename);
		vdisk.setHost("testhost");
		vdisk.setPort("testport");
		vdisk.setRequest(true);
		message.addExtension(vdisk);
		ChatManager chatmanager;
		try {
			chatmanager = ConnectionUtils.getConnection().getChatManager();
			Chat newChat = chatmanager.createChat(user.getJid(), null);
			newChat.sendVDiskMessage(message);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a file or voice clip: it adds an in-progress item to the list and database, uploads
	 * the file, sends the transfer message, and then marks the item complete or failed at the same
	 * list position.
	 */
	public void sendfile(String filepath, String mimetype) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				/** 发送文件 **/
				final Presence presence = ConnectionUtils.getConnection()
						.getRoster().getPresence(user.getJid());
				Log.e("ChatActivity", " sendfile presence.getFrom() =" + presence.getFrom());

				// The new item is inserted at the current list size, and the same index is later
				// used to replace it with its final state.
				int messageid = messagelist.size();

				final org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
				MessageItem messageitem = new MessageItem(DBservice.getUser(),
						user.getUsername());
				messageitem.setIsread(true);
				messageitem.setTransferflag(TransferFlag.In_Progress);
				// 设置文件传输消息
				messageitem.setPacketID(message.getPacketID());
				Log.e("ChatActivity", " sendfile 1 messageitem.GetTransferflag()="
						+ messageitem.getTransferflag());

				File file = new File(filepath);
				// A name containing ".spx" is sent as a voice message, anything else as a file
				// message.
				if (file.getName().indexOf(".spx") != -1) {

					// The voice extension carries the full path, the bare file name and voiceTime,
					// the length of the last recording in seconds.
					org.jivesoftware.smack.packet.Message.ExtensionVoice extensionvoice = message.new ExtensionVoice(
							filepath, filepath.substring(filepath
									.lastIndexOf("/") + 1),
							"" + voiceTime);

					message.setType(org.jivesoftware.smack.packet.Message.Type.voice);
					message.setExtensionvoice(extensionvoice);

					messageitem = AddFileTransferMessageToList(
							messageitem,
							messageid,
							message,
							extensionvoice.toXML(),
							mimetype,
							presence.getFrom(),
							TransferFlag.In_Progress);

				} else {

					// The file extension carries the full path, the bare file name and the size in
					// bytes.
					org.jivesoftware.smack.packet.Message.ExtensionFile extensionfile = message.new ExtensionFile(
							filepath, filepath.substring(filepath
									.lastIndexOf("/") + 1),
							"" + file.length());

					message.setType(org.jivesoftware.smack.packet.Message.Type.file);
					message.setExtensionfile(extensionfile);

					messageitem = AddFileTransferMessageToList(
							messageitem,
							messageid,
							message,
							extensionfile.toXML(),
							mimetype,
							presence.getFrom(),
							TransferFlag.In_Progress);

				}

				Log.e("ChatActivity", " sendfile 1 messageitem.GetTransferflag()="
						+ messageitem.getTransferflag());
				// The item is stored with In_Progress before the upload, and UpDateTransferMessage
				// later overwrites it with the final flag.
				db.saveMsgItem(user.getUsername(), messageitem);

				testlist();
				Log.e("ChatActivity", " sendfile 2 messageitem.GetTransferflag()="
						+ messageitem.getTransferflag());

				// Short-circuit: the XMPP message is sent only after the HTTP upload has
				// succeeded.
				boolean ret = httpPostFile(filepath, user.getJid())
						&& sendTransferMsg(message);

				if (ret) {
					Log.e("ChatActivity", " sendfile 3");
					Log.e("ChatActivity", " sendfile 4");
					// The same messageitem object that was put in the list is updated, so the
					// shown entry changes without a new list item.
					messageitem.setTransferflag(TransferFlag.Complete);
					UpDateTransferMessage(messageitem, messageid);
					testlist();
					Log.e("ChatActivity", " sendfile 5");
				} else {
					Log.e("ChatActivity", " sendfile 6");
					messageitem.setTransferflag(TransferFlag.SendError);
					UpDateTransferMessage(messageitem, messageid);
					testlist();
					Log.e("ChatActivity", " sendfile 7");
				}
				// Forces a redraw after the worker thread finishes, in addition to the one
				// UpDateTransferMessage posts.
				runOnUiThread(new Runnable() {
					public void run() {
						// 主界面更新
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * Resends an existing failed item instead of adding a new one; its position is looked up with
	 * indexOf so the result replaces the original entry.
	 */
	public void ReSendfile(String filepath, final MessageItem msgitem) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				/** 发送文件 **/
				final Presence presence = ConnectionUtils.getConnection()
						.getRoster().getPresence(user.getJid());
				Log.e("ChatActivity", " ReSendfile presence.getFrom() =" + presence.getFrom());

				int messageid = messagelist.indexOf(msgitem);

				final org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
				File file = new File(filepath);

				if (file.getName().indexOf(".spx") != -1) {

					// For voice the extension is rebuilt from the stored body, which holds the XML
					// made by the first send.
					org.jivesoftware.smack.packet.Message.ExtensionVoice extensionvoice = message.new ExtensionVoice(
							msgitem.getBody());

					message.setType(org.jivesoftware.smack.packet.Message.Type.voice);
					message.setExtensionvoice(extensionvoice);

				} else {

					org.jivesoftware.smack.packet.Message.ExtensionFile extensionfile = message.new ExtensionFile(
							filepath, filepath.substring(filepath
									.lastIndexOf("/") + 1),
							"" + file.length());

					message.setType(org.jivesoftware.smack.packet.Message.Type.file);
					message.setExtensionfile(extensionfile);

				}

				boolean ret = httpPostFile(filepath, user.getJid())
						&& sendTransferMsg(message);

				if (ret) {
					Log.e("ChatActivity", " ReSendfile 3");
					Log.e("ChatActivity", " ReSendfile 4");
					msgitem.setTransferflag(TransferFlag.Complete);
					UpDateTransferMessage(msgitem, messageid);
					testlist();
					Log.e("ChatActivity", " ReSendfile 5");
				} else {
					Log.e("ChatActivity", " ReSendfile 6");
					msgitem.setTransferflag(TransferFlag.SendError);
					UpDateTransferMessage(msgitem, messageid);
					Log.e("ChatActivity", " ReSendfile 7");
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// 主界面更新
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * Sends to the bare address of the contact or group, picking the group or one-to-one method by
	 * isGroupChat and the file or voice method by message type; any exception yields false.
	 */
	private boolean sendTransferMsg(org.jivesoftware.smack.packet.Message message) {
		Log.e("ChatActivity",
				"sendFileTransferMsg message.getPacketID()="
						+ message.getPacketID());

		ChatManager chatmanager;
		try {
			chatmanager = ConnectionUtils.getConnection().getChatManager();
			Chat newChat = chatmanager.createChat(
					StringUtils.parseBareAddress(user.getJid()), null);
			if (isGroupChat()) {

				if (message.getType() == org.jivesoftware.smack.packet.Message.Type.file) {
					newChat.sendGroupFileTransferMessage(message);
				} else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.voice) {
					newChat.sendGroupVoiceTransferMessage(message);
				}

			} else {
				if (message.getType() == org.jivesoftware.smack.packet.Message.Type.file) {
					newChat.sendFileTransferMessage(message);
				} else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.voice) {
					newChat.sendVoiceTransferMessage(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean httpPostFile(String filePath, String to) {
		// Uploads the file to the im_api endpoint on port 9090 of Constants.host under a key built
		// from the recipient jid and file name.
		boolean ret = false;
		final Map<String, String> params = new HashMap<String, String>();
		String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
		String filepre = filename;
		String fileend = "";
		// The extension is split off only when the name has exactly one dot: "photo.jpg" gives the
		// key MD5(jid) + "/" + MD5("photo") + ".jpg", while "a.b.jpg" is hashed whole with no
		// extension.
		if (filename.contains(".")) {
			if (!filename.substring(filename.indexOf(".") + 1).contains(".")) {
				filepre = filename.substring(0, filename.lastIndexOf("."));
				fileend = filename.substring(filename.lastIndexOf("."));
			}
		}
		String jid = to;
		final String parameterName = MD5Util.getMD5String(jid)
				+ "/"
				+ MD5Util.getMD5String(filepre) + fileend;
		Log.e("debug", "httpPostFile filename=" + filename);
		Log.e("debug", "httpPostFile filepre=" + filepre);
		Log.e("debug", "httpPostFile fileend=" + fileend);
		Log.e("debug", "httpPostFile jid=" + jid);
		Log.e("debug", "httpPostFile parameterName=" + parameterName);
		File f = new File(filePath);
		FormFile file = new FormFile(filename, f, parameterName, null);
		try {
			String r = HttpUrlRequester.post(
					"http://" + Constants.host + ":9090/im_api", params, file);
			Log.e("debug", "ImageShowActivity r=" + r);

			// The upload counts as successful only when the response text contains no "0"
			// character; a thrown exception also counts as failure.
			if (!r.contains("" + 0)) {
				ret = true;
			} else {
				ret = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	private MessageItem AddFileTransferMessageToList(MessageItem messageitem,
			int id, org.jivesoftware.smack.packet.Message message, String extensionXML, String mimetype,
			String from, int transferflag) {
		String filepath = "";
		if (message.getType() == org.jivesoftware.smack.packet.Message.Type.voice) {
			messageitem.setType("voice");
			filepath = message.getExtensionvoice().getRealName();
		} else {
			messageitem.setType("file");
			filepath = message.getExtensionfile().getRealName();
		}
		messageitem.setBody(extensionXML);
		messageitem.setForm(DBservice.getUser().getAccount());
		// The recipient is the "from" of the contact's roster presence that sendfile looked up.
		messageitem.setTo(from);
		messageitem.setUser(DBservice.getUser());
		messageitem.setMessageflag(Constants.SENDMESSAGE);
		messageitem.setTransferflag(transferflag);

		// With no MIME type from the caller, it is guessed from the extension's real file name.
		if (mimetype == null || mimetype.length() == 0) {
			messageitem.setFiletype(URLConnection
					.guessContentTypeFromName(filepath));
		} else {
			messageitem.setFiletype(mimetype);
		}

		messageitem.setDate(Constants.getDate());

		runOnUiThread(new Runnable() {
			public void run() {
				addMsgItemToListData(id, messageitem);
				// 主界面更新
				mAdapter.notifyDataSetChanged();
			}
		});
		return messageitem;
	}

	// 添加一个开始消息到list中
	private MessageItem AddTransferMessageToList(MessageItem messageitem,
			int id, String filepath, String mimetype, String from,
			int transferflag) {
		messageitem.setBody(filepath);
		messageitem.setForm(DBservice.getUser().getAccount());
		messageitem.setTo(from);
		messageitem.setUser(DBservice.getUser());
		messageitem.setMessageflag(Constants.SENDMESSAGE);
		messageitem.setType("file");
		messageitem.setTransferflag(transferflag);
		// 获取文件mime类型
		if (mimetype == null || mimetype.length() == 0) {
			messageitem.setFiletype(URLConnection
					.guessContentTypeFromName(filepath));
		} else {
			messageitem.setFiletype(mimetype);
		}
		messageitem.setDate(Constants.getDate());
		addMsgItemToListData(id, messageitem);
		runOnUiThread(new Runnable() {
			public void run() {
				// 主界面更新
				mAdapter.notifyDataSetChanged();
			}
		});
		return messageitem;
	}

	// 更新list中的历史传输消息
	public void UpDateTransferMessage(final MessageItem messageitem,
			final int listid) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (listid < messagelist.size()) {
					messagelist.set(listid, messageitem);
					db.updataMssageInfo(user.getUsername(), messageitem);
					// 主界面更新
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void sendMsg(String contString) {

		String sendBody = MessageItem.getSendBody(contString);
		final MessageItem messageitem = new MessageItem();
		messageitem.setBody(sendBody);
		messageitem.setIsread(true);
		messageitem.setForm(DBservice.getUser().getAccount());
		messageitem.setTo(user.getJid());
		messageitem.setUser(DBservice.getUser());
		messageitem.setMessageflag(Constants.SENDMESSAGE);
		messageitem.setDate(Constants.getDate());
		/** 发送到网络 **/
		try {
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
			messageitem.setPacketID(message.getPacketID());
			message.setBody(messageitem.getBody());
			MessageEvent messageEvent = new MessageEvent();
			messageEvent.setOffline(true);
			messageEvent.setComposing(true);
			message.addExtension(messageEvent);
			ChatManager chatmanager = ConnectionUtils.getConnection()
					.getChatManager();
			Chat newChat = chatmanager.createChat(
					StringUtils.parseBareAddress(user.getJid()), null);

			// Groups go through sendGroupMessage and contacts through sendMessage, both on a chat
			// to the bare address.
			if (isGroupChat()) {

				newChat.sendGroupMessage(message);
			} else {

				newChat.sendMessage(message);
			}

			/** 存入数据库 **/

			db.saveMsgItem(user.getUsername(), messageitem);

			addMsgItemToListData(-1, messageitem);
			mAdapter.notifyDataSetChanged();

			// The input is cleared only on success, so the typed text survives a failed send.
			mEditTextContent.setText("");

		} catch (Exception e) {
			// Any failure shows a connection toast and asks the message service to reconnect.
			e.printStackTrace();
			Toast.makeText(ChatActivity.this, "连接异常", Toast.LENGTH_SHORT)
					.show();
			reConnectXmppServer();
		}
	}

	private void send() {

		// Does nothing but show a toast when there is no available network; empty input is
		// ignored.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if (info != null && info.isAvailable()) {
			String contString = mEditTextContent.getText().toString();
			if (!TextUtils.isEmpty(contString)) {
				sendMsg(contString);
			}
		} else {
			Toast.makeText(ChatActivity.this, "网络不可用!", Toast.LENGTH_SHORT)
					.show();
		}

	}

	private void sendImageMsg(final String path, String w, String h) {

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			final String filename = path.substring(path.lastIndexOf("/") + 1);
			// the key httpPostFile uploads under: the extension split off only at a single dot
			boolean oneDot = filename.indexOf(".") != -1 && filename.indexOf(".") == filename.lastIndexOf(".");
			String filepre = oneDot ? filename.substring(0, filename.lastIndexOf(".")) : filename;
			String fileend = oneDot ? filename.substring(filename.lastIndexOf(".")) : "";
			String jid = user.getJid();
			final String parameterName = MD5Util.getMD5String(jid) + "/"
					+ MD5Util.getMD5String(filepre) + fileend;

			// SRC points at the upload key under "files/", LOCPATH keeps the local path, and WIDTH
			// and HEIGHT are the values from onActivityResult, for example WIDTH="1000"
			// HEIGHT="666".
			final String msgcontent = String.format(
					"<IMG SRC=\"files/%s\" LOCPATH=\"%s\" WIDTH=\"%s\" HEIGHT=\"%s\"/>",
					parameterName, path, w, h);

			String contString = MessageItem.getSendBody(msgcontent);

			new Thread(new Runnable() {

				@Override
				public void run() {
					/** 发送图片 **/
					Presence presence = ConnectionUtils.getConnection()
							.getRoster().getPresence(user.getJid());

					int messageid = messagelist.size();

					final MessageItem messageitem = new MessageItem();
					messageitem.setBody(contString);
					messageitem.setIsread(true);
					messageitem.setForm(DBservice.getUser().getAccount());
					messageitem.setTo(user.getJid());
					messageitem.setUser(DBservice.getUser());
					messageitem.setMessageflag(Constants.SENDMESSAGE);
					messageitem.setDate(Constants.getDate());

					File file = new File(path);

					boolean ret = false;

					testlist();

					// Upload comes first; without it no XMPP message is sent.
					ret = httpPostFile(path, user.getJid());

					if (ret) {

						try {
							org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
							messageitem.setPacketID(message.getPacketID());
							message.setBody(messageitem.getBody());
							MessageEvent messageEvent = new MessageEvent();
							messageEvent.setOffline(true);
							messageEvent.setComposing(true);
							message.addExtension(messageEvent);
							ChatManager chatmanager = ConnectionUtils
									.getConnection().getChatManager();
							Chat newChat = chatmanager.createChat(
									StringUtils.parseBareAddress(user.getJid()),
									null);
							if (isGroupChat()) {
								newChat.sendGroupMessage(message);
							} else {
								newChat.sendMessage(message);
							}
							// Saving and adding to the list run only when both upload and send
							// succeeded, and the list change is posted to the UI thread.
							db.saveMsgItem(user.getUsername(), messageitem);
							runOnUiThread(new Runnable() {
								public void run() {
									addMsgItemToListData(-1, messageitem);
									// 主界面更新
									mAdapter.notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(ChatActivity.this, "发送出错!",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ChatActivity.this, "发送出错!",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();

		} else {
			Toast.makeText(ChatActivity.this, "网络不可用!", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * 用户头像点击
	 * 
	 * @param v
	 */
	public void head_Roster(View v) {
		// The tag is the MessageItem of the clicked row; its sender is cut at "/", so
		// "bob@host/res" opens InfoRoster for "bob@host".
		MessageItem entity = (MessageItem) v.getTag();
		Intent intent = new Intent(this, InfoRoster.class);
		if (null != entity) {
			String From = entity.getForm();
			intent.putExtra("roster.jid", Util.getLeftString(From, "/"));
			Log.e("debug", "head_Roster  entity.GetForm()="
					+ Util.getLeftString(From, "/"));
		}
		// Without a tag InfoRoster is still started, only without a jid.
		startActivity(intent);
	}

	/**
	 * 消息点击
	 * 
	 * @param v
	 */
	public void OnClickMessage(View v) {
		// Only items of type "file" react; the file path is read from the body's file element.
		MessageItem entity = (MessageItem) v.getTag();
		if (entity != null &&
				"file".equals(entity.getType())) {
			// Saved items use the realName attribute, all others the originName attribute.
			String path = HtmlUtil.matchAttribute(entity.getBody(), "file",
					entity.getTransferflag() == TransferFlag.Save ? "realName" : "originName");
			// A failed item is sent again through sendfile, which adds a new entry instead of
			// updating the failed one.
			if (entity.getTransferflag() == TransferFlag.SendError) {
				sendfile(path, entity.getFiletype());
			} else {
				String mime = entity.getFiletype();
				Log.e("ChatActivity", "OnClickMessage mime=" + mime);
				// Speex clips are played in place; any other file is handed to an external viewer.
				if (!TextUtils.isEmpty(mime) && mime.equals(mRecordMimeType)) {
					PlaySpeexAudio(path);
				} else {
					Log.e("ChatActivity", "OnClickMessage entity.GetBody()="
							+ entity.getBody());
					Log.e("ChatActivity", "OnClickMessage entity.GetFileType()="
							+ entity.getFiletype());

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.fromFile(new File(path));

					String mimetype = entity.getFiletype();
					if (mimetype == null || mimetype.length() == 0) {
						mimetype = URLConnection
								.guessContentTypeFromName(path);
						if (mimetype == null || mimetype.length() == 0) {
							mimetype = "*/*";
						}
					}
					Log.e("ChatActivity", "OnClickMessage mimetype=" + mimetype);
					intent.setDataAndType(uri, mimetype);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("ChatActivity", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Attaches ml to every chat the chat manager reports as created.
	 */
	public class ChatManagerListenerEx implements ChatManagerListener {

		@Override
		public void chatCreated(Chat chat, boolean arg1) {
			chat.addMessageListener(ml);
		}

	}

	public class MessageListenerEx implements MessageListener {

		@Override
		public void processMessage(Chat arg0, org.jivesoftware.smack.packet.Message message) {

			// Formats the message as "from:body" and prints it to standard output.
			String result = message.getFrom() + ":" + message.getBody();
			System.out.println(result);
			Message msg = new Message();
			msg.what = 0;
			Bundle bd = new Bundle();
			bd.putString("msg", result);
			msg.setData(bd);

		}
	}

	/**
	 * Reloads the conversation from the database for the Receiver action; reconnection broadcasts
	 * arrive here too but are ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("debug", "on mReceiver");
			String action = intent.getAction();
			if (!action.equals(reconnection)) {
				RefreshRecordList();
			}
		}
	};

	// 表情
	private FrameLayout expressionView;
	private Button btn_emo_del;
	private ImageView emotionsbut;
	private Dialog builder;
	private InputMethodManager inputMethodManager;
	private RelativeLayout expression;
	private LinearLayout fileview;
	protected ConnectivityManager connectivityManager;
	private LinearLayout speexrecorder;
	private viewFlowImageAdapter mviewFlowAdapter;
	private ImageButton voiceStart;
	private TextView voiceTimeLabel;
	private ImageView volumeState;
	private Button voiceSend;
	private Button voiceCancel;
	private Handler mHandler;
	/**
	 * Length in seconds of the current or last recording, set by mHandler.
	 */
	private int voiceTime;

	/**
	 * Grid adapter for one emoticon page; each item is a drawable resource id shown as the icon
	 * background.
	 */
	private class ExpressionAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Integer> data;
		private LayoutInflater linflater;

		public ExpressionAdapter(Context c, ArrayList<Integer> data) {
			this.context = c;
			this.data = data;
			this.linflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return this.data.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {

			Log.e("debug", "CosmeticsAdapter getView position=" + position);
			ViewHolder holder;
			int resid = this.data.get(position);

			// A recycled row keeps its ViewHolder in the tag, so only the icon resource is reset.
			if (arg1 == null) {

				holder = new ViewHolder();
				arg1 = this.linflater.inflate(R.layout.expressionitem, null);
				holder.icon = (ImageView) arg1.findViewById(R.id.icon);

				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			holder.icon.setBackgroundResource(resid);

			return arg1;
		}

		public class ViewHolder {
			public ImageView icon;
		}

	}

	private void initExpressionView() {
		// Builds the emoticon pager: icons are split into pages of three rows that fit the screen
		// width, and the delete key removes text before the cursor.
		btn_emo_del = (Button) findViewById(R.id.btn_emo_del);
		btn_emo_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Deletes from the last "<IMG" before the cursor up to the cursor when there is
				// one, otherwise just the single character before the cursor; at position 0
				// nothing is deleted.
				int iCursorStart = mEditTextContent.getSelectionStart();
				if (iCursorStart > 0) {
					String body = mEditTextContent.getText().toString();
					if (!TextUtils.isEmpty(body)) {
						String tempStr = body.substring(0, iCursorStart);
						int i = tempStr.lastIndexOf("<IMG");

						if (i != -1) {
							mEditTextContent.getEditableText().delete(i,
									iCursorStart);
						} else {
							mEditTextContent
									.getEditableText()
									.delete(tempStr.length() - 1, iCursorStart);
						}
					}
				}
			}

		});

		// Get the size of the screen
		Display display = getWindowManager().getDefaultDisplay();

		int w = display.getWidth();

		// Columns are the screen width divided by the pixel width of 60dp, with three rows per
		// page: if 60dp is 180 px on a 1080 px screen, rownum is 6 and pagenum 18.
		int rownum = w / DensityUtil.dip2px(this, 60);
		int pagenum = rownum * 3;

		int totalpage = (IDs.ids.length / pagenum);

		ArrayList<ArrayList<Integer>> data = new ArrayList<ArrayList<Integer>>();

		// A partial last page is counted too: with 40 icons and 18 per page, 40 / 18 = 2 with 4
		// left over, giving 3 pages, the last holding 4 icons.
		if ((IDs.ids.length % pagenum) > 0)
			totalpage = totalpage + 1;

		for (int i = 0; i < totalpage; i++) {
			ArrayList<Integer> tmplist = new ArrayList<Integer>();
			for (int j = 0; j < pagenum; j++) {
				// Page i takes the icons from pagenum * i up to the end of the id array.
				int index = pagenum * i + j;
				if (index >= IDs.ids.length)
					break;
				tmplist.add(IDs.ids[index]);

			}
			data.add(tmplist);
		}

		ViewFlow viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setmSideBuffer(totalpage);
		// rownum is passed as the grid's column count, matching the slicing above.
		mviewFlowAdapter = new viewFlowImageAdapter(this, data, rownum);
		viewFlow.setAdapter(mviewFlowAdapter);

		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);

		viewFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});

	}

	private void createExpressionDialog() {
		// Shows every icon in a dialog grid; a tap appends that icon's text with the icon drawn
		// over it and closes the dialog.
		builder = new Dialog(this);
		GridView gridView = createGridView();

		builder.setContentView(gridView);
		builder.setTitle("默认表情");
		builder.show();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bitmap bitmap = BitmapFactory.decodeResource(
						ChatActivity.this.getResources(), IDs.ids[position]);

				ImageSpan imageSpan = new ImageSpan(ChatActivity.this, bitmap);

				// The emotion text is taken at the same index as the icon, so the two arrays are
				// read in parallel.
				String str = IDs.defualt_emotions[position];
				SpannableString spannableString = new SpannableString(str);
				spannableString.setSpan(imageSpan, 0, str.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				mEditTextContent.append(spannableString);
				builder.dismiss();

			}
		});
	}

	public GridView createGridView() {
		// Five-column grid over all icons, each map's "image" value bound to R.id.image in the
		// cell layout.
		GridView view = new GridView(this);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		int length = IDs.ids.length;
		for (int i = 0; i < length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", IDs.ids[i]);
			listItems.add(listItem);
		}

		// 准备SimpleAdapter的参数
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.team_layout_single_expression_cell,
				new String[] { "image" }, new int[] { R.id.image });
		view.setAdapter(simpleAdapter);
		view.setNumColumns(5);

		view.setBackgroundColor(Color.rgb(214, 211, 214));
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		view.setGravity(Gravity.CENTER);
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (expressionView.isShown()) {
				res = false;
				hideExtendView();
			}
		}
		if (res) {

			return super.onKeyDown(keyCode, event);
		} else
			return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registerReceiver call made in onCreate.
		if (null != mReceiver) {
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * An index from 0 to the list size inserts there; any other value, such as -1, appends;
	 * divider flags are then recomputed over the whole list.
	 */
	private void addMsgItemToListData(int index, MessageItem item) {
		if (item != null) {
			if (index >= 0 && index <= messagelist.size()) {
				messagelist.add(index, item);
			} else {
				messagelist.add(item);
			}
			for (int i = 0; i < messagelist.size(); i++) {
				MessageItem element = messagelist.get(i);
				if (i == 0) {
					time = element.getDate();
					element.setDivide_time(true);
				} else {
					if (element.getDate() - time >= DIVIDE_TIME) {
						time = element.getDate();
						element.setDivide_time(true);
					} else {
						element.setDivide_time(false);
					}
				}
			}
		}
	}

	/**
	 * Supplies one emoticon grid page per slice of icon ids to the ViewFlow pager.
	 */
	class viewFlowImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		ArrayList<ArrayList<Integer>> mData;
		AQuery aq;
		int numColumns;

		public viewFlowImageAdapter(Context context,
				ArrayList<ArrayList<Integer>> data, int numColumns) {
			this.mContext = context;
			this.mData = data;
			aq = new AQuery(mContext);
			this.numColumns = numColumns;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// An empty data set still reports one page.
			if (mData.size() == 0) {
				return 1;
			}
			return mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int posi, View convertView, ViewGroup arg2) {

			View layout;
			if (convertView == null) {
				layout = mInflater.inflate(
						R.layout.expressiongridview, null);
			} else {
				layout = convertView;
			}

			GridView lv = (GridView) layout.findViewById(R.id.expressview);
			lv.setNumColumns(numColumns);
			// A recycled page layout is reused, but a new ExpressionAdapter and click listener are
			// installed for the page at posi every time.
			ExpressionAdapter adapter = new ExpressionAdapter(mContext,
					mData.get(posi));
			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Ignores taps on pages outside the data.
					int pos = posi;
					if (pos < 0 || pos >= mData.size())
						return;
					Bitmap bitmap = BitmapFactory.decodeResource(
							ChatActivity.this.getResources(),
							mData.get(pos).get(position));

					// The icon is scaled to 28dp square before being drawn into the text.
					bitmap = BitmapUtil.reSizeBitmap(
							bitmap,
							DensityUtil.dip2px(mContext, 28),
							DensityUtil.dip2px(mContext, 28));

					// The text index must follow the same three rows per page used for slicing:
					// with 6 columns, tapping position 4 on page 2 reads emotion 2 * 18 + 4 = 40.
					ImageSpan imageSpan = new ImageSpan(ChatActivity.this,
							bitmap);

					// 每页 3 行, numColumns 列
					String str = IDs.defualt_emotions[pos * (3 * numColumns)
							+ position];
					SpannableString spannableString = new SpannableString(str);
					spannableString.setSpan(imageSpan, 0, str.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					mEditTextContent.append(spannableString);

				}
			});

			return layout;
		}

	}

	/**
	 * Recorder of the current clip; OnRecord stops and replaces it when a new recording starts.
	 */
	SpeexRecorder recorderInstance = null;

	/**
	 * Path of the latest recording, read by OnVoiceStateChange and mRecordTouchListener when
	 * sending.
	 */
	private String mRecordfilename;
	private String mBasePath;
	private final static String SEND = "send";
	private final static String START = "start";
	/**
	 * Broadcast action that makes mReceiver reload the conversation.
	 */
	private final static String Receiver = "com.liaoliao.Receiver";
	private final static String reconnection = "liaoliao.reconnection";
	/**
	 * MIME type given to voice clips and checked by OnClickMessage to play a clip in place.
	 */
	public static final String mRecordMimeType = "audio/speex";
	/**
	 * Message code for recorder updates handled by mHandler.
	 */
	private final int UPDATE_SPEEX_UI = 10001;

	/**
	 * Set by OnRecord; mHandler drops updates while it is false.
	 */
	private boolean m_recording = false;

	/**
	 * Three minutes in milliseconds, 180000, the minimum gap before another time divider.
	 */
	private final long DIVIDE_TIME = 3 * 60 * 1000;

	/**
	 * Press-and-hold recording: pressing starts a clip, releasing stops it and sends it; returning
	 * false leaves the event to the view as well.
	 */
	private View.OnTouchListener mRecordTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				Log.e("ChatActivity", "MotionEvent.ACTION_DOWN");
				OnRecord(true);
				break;
			}
			case MotionEvent.ACTION_UP: {
				Log.e("ChatActivity", "MotionEvent.ACTION_UP");
				OnRecord(false);
				sendfile(mRecordfilename, mRecordMimeType);
				break;
			}
			case MotionEvent.ACTION_MOVE: {

				Log.e("ChatActivity", "MotionEvent.ACTION_MOVE");

				break;
			}
			default:
				break;
			}
			return false;
		}
	};
	SpeexPlayer splayer = null;

	private FileTransferManager Transfermanager = null;
}
