/*
 * Shows the stored chat history with one contact or group, five messages per page, starting at the
 * newest page. onCreate reads the peer id from the intent, works out the page count and loads the
 * last page into data. initView binds that same list to CustomerAdapter and wires the before and
 * after buttons to getPageData, which moves one page, refills data in place and refreshes the
 * indicator and button images. CustomerAdapter draws each MessageItem as a file entry with a
 * preview and open action, or as text with emotion images.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.asmack.Util;
import cn.com.elrotor.mobile.liaoliao.asmack.comm.TransferFlag;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.HtmlUtil;
import cn.com.elrotor.mobile.liaoliao.util.TimeConvert;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.altalor.emotions.view.EmotionsClickImageSpan;
import org.altalor.emotions.view.EmotionsTextView;

/**
 * 聊天记录界面
 * */
public class MsgHistoryActivity extends BaseActivity {
	/**
	 * Peer identifier from the "communicate" intent extra; the count and every page query are
	 * keyed on it.
	 */
	private String communicate;
	private ListView listview;
	private CustomerAdapter adapter;
	private DBservice db;
	
	/**
	 * Zero-based index of the page on screen; set to the last page in onCreate so the newest
	 * messages show first.
	 */
	private int currentPage = 0;
	private final int limitnum = 5;
	private int totalPage;
	private Button before, after;
	private TextView pageIndex;
	/**
	 * Passed by reference to CustomerAdapter, so pages are swapped by clearing and refilling this
	 * list, never by replacing it.
	 */
	private ArrayList<MessageItem> data = new ArrayList<MessageItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("聊天记录");
		communicate = getIntent().getStringExtra("communicate");
		db = MyApplication.getInstance().getDBservice();
		
		int total = db.getMsgTotalNum(communicate);
		// Ceiling division: 12 messages give 12 / 5 = 2 with remainder 2, so totalPage becomes 3
		// and currentPage 2. With no messages totalPage is 0 and currentPage is -1.
		totalPage = total / limitnum;
		if (total % limitnum > 0) {
			totalPage++;
		}
		currentPage = totalPage - 1;
		
		ArrayList<MessageItem> tmp = db.findPageRecordList(communicate,
				limitnum, currentPage);
		if (tmp != null) {
			data.addAll(tmp);
		}

		// The layout must be set before initView, because initView looks its views up by id.
		setContentView(R.layout.msghistory);
		initView();
	}
	
	/**
	 * Moves one page forward when afterflag is true and back when false. Nothing changes with one
	 * page or fewer, or at an edge: with totalPage 3 and currentPage 2, a forward request returns
	 * at once.
	 */
	private void getPageData(boolean afterflag) {
		if (totalPage > 1) {
			if (afterflag) {
				if (currentPage >= 0 && currentPage < totalPage - 1) {
					currentPage = currentPage + 1;
				} else {
					return;
				}
			} else {
				if (currentPage > 0 && currentPage <= totalPage - 1) {
					currentPage = currentPage - 1;
				} else {
					return;
				}
			}
			// Cleared before loading so rows of the old page don't remain; a null result leaves
			// the page empty.
			data.clear();
			ArrayList<MessageItem> tmp = db.findPageRecordList(communicate,
					limitnum, currentPage);
			if (tmp != null) {
				data.addAll(tmp);
			}
			// First page gets the left "normal" and right "press" images, the last page the
			// reverse, and any middle page "press" on both.
			if (currentPage == 0) {
				before.setBackgroundResource(R.drawable.icon_left_normal);
				after.setBackgroundResource(R.drawable.icon_right_press);
			} else if ((totalPage - 1) == currentPage) {
				before.setBackgroundResource(R.drawable.icon_left_press);
				after.setBackgroundResource(R.drawable.icon_right_normal);
			} else {
				before.setBackgroundResource(R.drawable.icon_left_press);
				after.setBackgroundResource(R.drawable.icon_right_press);
			}

			// The indicator is one-based: currentPage 0 of 3 shows "1/3".
			pageIndex.setText(String.format("%d/%d", currentPage + 1, totalPage));
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void initView() {
		before = (Button) findViewById(R.id.before);
		after = (Button) findViewById(R.id.after);
		pageIndex = (TextView) findViewById(R.id.pageindex);

		listview = (ListView) findViewById(R.id.listview);
		adapter = new CustomerAdapter(this, data);
		listview.setAdapter(adapter);

		// Item clicks are accepted but do nothing.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});

		before.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPageData(false);
			}
		});
		after.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPageData(true);
			}
		});

		// Initial state: no messages shows "0/0" with both arrows "normal", one page also sets
		// both to "normal", and with more pages the button images are not touched here.
		if (totalPage > 0) {
			if (totalPage == 1) {
				before.setBackgroundResource(R.drawable.icon_left_normal);
				after.setBackgroundResource(R.drawable.icon_right_normal);
			}
			pageIndex.setText(String.format("%d/%d", currentPage + 1, totalPage));
		} else {
			pageIndex.setText("0/0");
			before.setBackgroundResource(R.drawable.icon_left_normal);
			after.setBackgroundResource(R.drawable.icon_right_normal);
		}
	}
	
	/**
	 * Builds rows for the shared message list; rows are recycled, so getView resets each
	 * per-message field on every bind.
	 */
	class CustomerAdapter extends BaseAdapter {
		private AQuery aq;
		private List<MessageItem> coll;

		private Context ctx;
		private LayoutInflater mInflater;
		private DBservice db;
		private final MyMovementMethod movementMethod = new MyMovementMethod();

		public CustomerAdapter(Context context, List<MessageItem> coll) {
			ctx = context;
			this.coll = coll;
			mInflater = LayoutInflater.from(context);
			db = new DBservice(context);
			aq = new AQuery(ctx);
		}

		public int getCount() {
			return coll.size();
		}

		public Object getItem(int position) {
			return coll.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates msghistoryitem only when no row is recycled, keeping its views in a ViewHolder
		 * tag, then fills time, sender and either the file branch or the text branch.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageItem entity = coll.get(position);
			ViewHolder viewHolder = null;
			int flag = entity.getMessageflag();
			if (convertView == null) {
				Log.e("ChatMsgViewAdapter", "getView flag=" + flag);
				convertView = mInflater.inflate(R.layout.msghistoryitem, null);
				viewHolder = new ViewHolder();
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.tvUserName = (TextView) convertView
						.findViewById(R.id.tv_username);
				viewHolder.tvContent = (EmotionsTextView) convertView
						.findViewById(R.id.tv_chatcontent);
				viewHolder.file = (ImageView) convertView
						.findViewById(R.id.tv_file);
				viewHolder.iv_error = (ImageView) convertView
						.findViewById(R.id.iv_error);
				viewHolder.messagelayout = (LinearLayout) convertView
						.findViewById(R.id.messagelayout);
				viewHolder.fileview = (FrameLayout) convertView
						.findViewById(R.id.fileview);

				// Records the flag only of the message that first inflated this row; later binds
				// of the recycled row keep it.
				viewHolder.isComMsg = flag;

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.messagelayout.setTag(entity);
			Log.e("ChatMsgViewAdapter", "getView Constants.user.GetNickName="
					+ DBservice.getUser().getAccount());
			// Date is formatted as month-day and time, e.g. "03-05 14:20:07".
			viewHolder.tvSendTime.setText(TimeConvert.getStrTimeMillis(
					entity.getDate(), "MM-dd HH:mm:ss"));

			// 1000: received message, 2000: sent message
			if (flag == Constants.RECEIVERMESSAGE) {
				// For group chat, group file and group voice the sender shown is the resource part
				// of the from address; other received types show its name part via parseName.
				if (entity.getType().equals(Message.Type.groupchat.toString())
						|| entity.getType().equals(Message.Type.groupfile.toString())
						|| entity.getType().equals(Message.Type.groupvoice.toString())) {
					String form = entity.getForm();
					String name = StringUtils.parseResource(form);
					viewHolder.tvUserName.setText(name);
				} else {
					String form = entity.getForm();
					String name = StringUtils.parseName(form);
					viewHolder.tvUserName.setText(name);
				}
			} else if (flag == Constants.SENDMESSAGE
					&& DBservice.getUser().getAccount() != null
					&& !TextUtils.isEmpty(DBservice.getUser().getAccount())) {
				viewHolder.tvUserName.setText(DBservice.getUser()
						.getAccount());
			} else {
				viewHolder.tvUserName.setText(Util.getLeftString(
						entity.getForm(), "@"));
			}
			if (entity.getType() != null
					&& (entity.getType().equals(Message.Type.file.toString()) || entity
							.getType().equals(Message.Type.groupfile.toString()))) {
				Log.e("ChatMsgViewAdapter",
						"getView GetTransferflag=" + entity.getTransferflag());
				// realName and originName are read from the body with HtmlUtil.matchAttribute under the
				// "file" tag.
				String realbody = entity.getBody();
				entity.getForm();
				String realName = HtmlUtil.matchAttribute(realbody, "file", "realName");
				String originName = HtmlUtil.matchAttribute(realbody, "file",
						"originName");
				final String mime = entity.getFiletype();

				String filepath = null;
				viewHolder.file.setVisibility(View.VISIBLE);
				// The local path depends on the transfer flag: Initial to SendError use originName and
				// Save uses realName. Any other flag leaves filepath null, so image files also get
				// the default icon.
				if ((entity.getTransferflag() == TransferFlag.Initial)
						|| (entity.getTransferflag() == TransferFlag.In_Progress)
						|| (entity.getTransferflag() == TransferFlag.Complete)
						|| (entity.getTransferflag() == TransferFlag.SendError)) {
					filepath = originName;
				} else if (entity.getTransferflag() == TransferFlag.Save) {
					filepath = realName;
				}
				// The file frame is shown only here and hidden in the text branch, so recycled
				// rows switch cleanly.
				viewHolder.fileview.setVisibility(View.VISIBLE);
				if (entity.getFiletype() != null
						&& entity.getFiletype().startsWith("image/")) {
					if (!TextUtils.isEmpty(filepath)) {
						// Images with a known local path are loaded through AQuery with a target
						// width of 200; otherwise the default file icon is used.
						aq.id(viewHolder.file).image(new File(filepath), 200);
					} else {
						viewHolder.file.setImageResource(R.drawable.file_defult);
					}
				} else {
					viewHolder.file.setImageResource(R.drawable.file_defult);
				}
				if ((entity.getTransferflag() == TransferFlag.Save)
						|| (entity.getTransferflag() == TransferFlag.Initial)
						|| (entity.getTransferflag() == TransferFlag.In_Progress)
						|| (entity.getTransferflag() == TransferFlag.Complete)
						|| (entity.getTransferflag() == TransferFlag.SendError)) {

					String path = null;
					if (entity.getTransferflag() == TransferFlag.Save) {
						path = realName;
					} else {
						path = originName;
					}
					// The path is kept on the view's tag so the listener reads the path of the
					// message currently bound, even after recycling; mime is captured per bind.
					viewHolder.fileview.setTag(path);
					viewHolder.fileview.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String path = (String) v.getTag();
							File file = new File(path);
							Uri uri = Uri.fromFile(file);
							Intent installIntent = new Intent(
									Intent.ACTION_VIEW);
							// NEW_TASK lets the view intent start from the plain Context held by
							// the adapter.
							installIntent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							installIntent.setDataAndType(uri, mime);
							// With no app for this type, ActivityNotFoundException is caught and a
							// toast is shown.
							try {
								ctx.startActivity(installIntent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(ctx, "无法打开此文件！\n没找到能打开这个文件的程序！", Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					// Other transfer flags clear the listener so a recycled row can't open a
					// previous message's file.
					viewHolder.fileview.setOnClickListener(null);
				}
				// The error marker shows for a failed send or a failed receive.
				if ((entity.getTransferflag() == TransferFlag.SendError)
						|| (entity.getTransferflag() == TransferFlag.ReceiveError)) {
					viewHolder.iv_error.setVisibility(View.VISIBLE);
				} else {
					viewHolder.iv_error.setVisibility(View.GONE);
				}
				// File rows show realName as their text, in black.
				viewHolder.tvContent.setText(realName);
				viewHolder.tvContent.setTextColor(Color.BLACK);

			} else {
				// Text messages have HTML tags stripped before emotion codes are rendered as
				// images.
				String body = HtmlUtil.stripHtmlTags(entity.getBody());
				viewHolder.tvContent.setEmotionsText(body);

				viewHolder.tvContent.setOnClickImageSpan(imageSpanClick);
				viewHolder.tvContent
						.setMovementMethod(movementMethod);
				viewHolder.fileview.setVisibility(View.GONE);
				viewHolder.iv_error.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Tapping an inline image opens ImageShowActivity with that image's path in the "path"
		 * extra.
		 */
		EmotionsClickImageSpan imageSpanClick = new EmotionsClickImageSpan() {

			@Override
			public void onClick(String imagePath) {
				// 点击图片回调
				Intent i = new Intent(ctx, ImageShowActivity.class);
				i.putExtra("path", imagePath);
				ctx.startActivity(i);
			}
		};

		/**
		 * LinkMovementMethod keeps links clickable; canSelectArbitrarily returning true also
		 * allows free text selection.
		 */
		class MyMovementMethod extends LinkMovementMethod {
			@Override
			public boolean canSelectArbitrarily() {
				return true;
			}
		}

		class ViewHolder {
			public TextView tvSendTime;
			public TextView tvUserName;
			public EmotionsTextView tvContent;
			public ImageView file;
			public ImageView iv_error;
			public LinearLayout messagelayout;
			public FrameLayout fileview;

			public int isComMsg = 0;
		}
	}
}
