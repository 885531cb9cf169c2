package cn.com.elrotor.mobile.liaoliao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Constants;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroups;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.database.DBservice;
import cn.com.elrotor.mobile.liaoliao.util.HtmlUtil;
import cn.com.elrotor.mobile.liaoliao.widget.BadgeView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.jivesoftware.smack.packet.Message;
import org.altalor.emotions.view.EmotionsTextView;

public class MessageFragment extends Fragment {
	private ListView list;
	private CustomAdapter customeAdapter;
	private ArrayList<MsgItem> listdata = new ArrayList<MsgItem>();
	private View rootView;
	private MyApplication myapp;
	private DBservice db;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myapp = (MyApplication)getActivity().getApplication();
		db = MyApplication.getInstance().getDBservice();
	}
	
	public void onResume() {
		super.onResume();
		getListData();
		if(customeAdapter != null){
			customeAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.msgfragment, container, false); // 加载布局
		list = (ListView)rootView.findViewById(R.id.listview);
		customeAdapter = new CustomAdapter(getActivity());
		list.setAdapter(customeAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int index = (int)id;
				Log.i("im调试", "index = "+index);
				if(index>=0 && index < listdata.size()){
					MsgItem item = listdata.get(index);
					Log.i("im调试", "item.type = "+item.type);
					if(item.type == MsgItem.MSG_TYPE_OA){
						Activity activiy = getActivity();
						if(activiy instanceof MainActivity){
							((MainActivity)activiy).toOaFragment();
						}
					}else if(item.type == MsgItem.MSG_TYPE_NOMAL){
						Contact contact = db.findRosterInfo(item.communicate);
						if(contact != null){
							item.unreadnum = 0;
		    				Intent intent = new Intent();
		    				intent.putExtra("roster.jid", contact.getJid());
		    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    				intent.setClass(getActivity(),
		    						ChatActivity.class);
		    				startActivity(intent);
		    				if(customeAdapter != null){
		    					customeAdapter.notifyDataSetChanged();
		    				}
						}else{
							ImGroups group = db.findImGroupByName(item.communicate);
							if(group != null){
								item.unreadnum = 0;
			    				Intent intent = new Intent();
			    				intent.putExtra("roster.jid", group.getJid());
			    				intent.putExtra("chat", "groupchat");
			    				intent.setClass(getActivity(),
			    						ChatActivity.class);
			    				startActivity(intent);
			    				if(customeAdapter != null){
			    					customeAdapter.notifyDataSetChanged();
			    				}
							}
						}
						Activity activiy = getActivity();
						if(activiy instanceof MainActivity){
							((MainActivity)activiy).setBadgeNum(getUnreadTotal());
						}
					}
				}
			}
		});
		return rootView;
	}
	
	private void getListData(){
		if(db != null && listdata != null && myapp != null){
			int total = 0;
			ArrayList<String> msgs = db.findRecordList();
			listdata.clear();
			if(msgs != null){
				for (String communicate : msgs) {
					Log.e("debug", "communicate " + communicate);
					MsgItem mi = getContainItem(communicate);
					if(mi == null){
						MsgItem item = new MsgItem();
						item.communicate = communicate;
						item.unreadnum = db.getUnreadMsgNum(communicate);
						item.latestMsg = db.findLatestMsgRecord(communicate);
						total+=item.unreadnum;
						listdata.add(item);
					}else{
						mi.communicate = communicate;
						mi.unreadnum = db.getUnreadMsgNum(communicate);
						mi.latestMsg = db.findLatestMsgRecord(communicate);
						total+=mi.unreadnum;
					}
				}
				Collections.sort(listdata, new Comparator(){   
				    public int compare(Object arg0, Object arg1) {
				    	int unread1 = ((MsgItem)arg0).unreadnum;
				    	int unread2 = ((MsgItem)arg1).unreadnum;
				    	return unread2-unread1;  
				    } 
				}); 
			}
			
			if(myapp.getOaStatus() == 1){
				if(myapp.getOaIndex().count >0){
					MsgItem item = new MsgItem();
					item.unreadnum = myapp.getOaIndex().count;
					item.type = MsgItem.MSG_TYPE_OA;
					item.time =  myapp.getOaIndex().lasttime;
					total+=item.unreadnum;
					listdata.add(0, item);
				}
			}
			
			Activity activiy = getActivity();
			if(activiy instanceof MainActivity){
				((MainActivity)activiy).setBadgeNum(total);
			}
		}
	}
	
	private int getUnreadTotal(){
		int total = 0;
		if(listdata != null){
			for (MsgItem iterable_element : listdata) {
				total+=iterable_element.unreadnum;
			}
			return total;
		}
		return total;
	}
	
	public void onNewRecord(){
		getListData();
		if(customeAdapter != null){
			customeAdapter.notifyDataSetChanged();
		}
	}
	
	private MsgItem getContainItem(String communicate){
		if(listdata != null && !TextUtils.isEmpty(communicate)){
			Iterator<MsgItem> iterator = listdata.iterator();
		    while (iterator.hasNext()) {
		    	MsgItem item = iterator.next();
		    	if(!TextUtils.isEmpty(item.communicate) && item.communicate.equals(communicate)){
		    		return item;
		    	}
		    }
		}
		return null;
	}
	
	class MsgItem{
		String communicate;
		int unreadnum;
		String time;
		String avatarurl;
		public MessageItem latestMsg;
		public static final int MSG_TYPE_NOMAL = 0;
		public static final int MSG_TYPE_OA = 1;
		int type = MSG_TYPE_NOMAL;
	}
	
	class CustomAdapter extends BaseAdapter{
		int screenWidth = 0;
		private Context context;
		private LayoutInflater linflater;
		private AQuery aq;
		public CustomAdapter(Context c) 
		{
		    context=c;
		    linflater = LayoutInflater.from(c);
		    aq = new AQuery(c);
		    DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
		}
		
		public int getCount() {
			return listdata.size();
		}

		public Object getItem(int position) {
			return listdata.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			public ImageView icon;
			public EmotionsTextView msg;
			public TextView name;
			public TextView time;
			public ImageView badgeview;
			BadgeView badge;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("debug", "CosmeticsAdapter getView position="+position);
			ViewHolder holder = null;
			MsgItem info = listdata.get(position);
			

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = linflater.inflate(R.layout.msgrecorditem, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.time=(TextView) convertView.findViewById(R.id.time);
				holder.msg = (EmotionsTextView) convertView.findViewById(R.id.msg);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.badgeview=(ImageView) convertView.findViewById(R.id.badgeview);
				holder.badge = new BadgeView(context, holder.badgeview);
				holder.badge.setBadgeBackgroundColor(Color.RED);
				holder.badge.setTextSize(12);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(info.unreadnum>0){
				holder.badge.setText(""+info.unreadnum);
				holder.badge.show();
			}else{
				holder.badge.hide();
			}
			
			if(info.type == MsgItem.MSG_TYPE_OA){
				holder.icon.setBackgroundResource(R.drawable.oaicon);
				holder.name.setText("未处理消息");
				holder.msg.setEmotionsThumbnailText(info.unreadnum+"条未处理消息");
				holder.msg.setTextColor(Color.parseColor("#e40000"));
				holder.time.setText(info.time);
			}else{
				if(!TextUtils.isEmpty(info.communicate)){
					holder.name.setText(info.communicate);
				}
				if(info.latestMsg.getType()!=null && 
						(info.latestMsg.getType().equals(Message.Type.file.toString())||info.latestMsg.getType().equals(Message.Type.groupfile.toString()))){
					if(info.latestMsg.getMessageflag() == Constants.SENDMESSAGE){
						holder.msg.setText("发送了一个文件");
					}else{
						holder.msg.setText("给您发了一个文件");
					}
				}else{
					String body = HtmlUtil.stripHtmlTags(info.latestMsg.getBody());
					holder.msg.setEmotionsThumbnailText(body);
				}
				holder.msg.setTextColor(Color.parseColor("#7e7e7e"));
				if(TextUtils.isEmpty(info.avatarurl)){
					holder.icon.setBackgroundResource(R.drawable.default_face_s);
				}else{
					aq.id(holder.icon).image(info.avatarurl);
				}
				holder.time.setText(info.latestMsg.getDivideTimeStrNoss());
			}
			
			return convertView;
		}
		
	}

}
