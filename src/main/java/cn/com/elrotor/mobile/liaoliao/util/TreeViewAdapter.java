/*
 * List adapter that draws a flattened tree of Element nodes as rows, indenting each row by its
 * level. Department rows get an arrow showing whether they are expanded, and Contact rows get an
 * avatar loaded through AQuery or a default face. The adapter keeps the caller's list by
 * reference, so the rows shown follow whatever that list holds when the list view asks for them.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.R;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Element;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class TreeViewAdapter extends BaseAdapter{

	/**
	 * Held by reference, not copied; getCount and getView read it on every call.
	 */
	private ArrayList<Element> nodelist;
	
	private LayoutInflater mInflater;
	private Context context;
	
	private AQuery aq;
	public TreeViewAdapter(Context context, ArrayList<Element> data) {
		this.context = context;
		this.nodelist = data;
		mInflater = LayoutInflater.from(context);
		aq = new AQuery(context);
	}

	@Override
	public int getCount() {
		return nodelist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Element, so code that needs the node must read the
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not used.
		View view = mInflater.inflate(R.layout.treeitem, null);
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView)view.findViewById(R.id.treetext);
		holder.icon = (ImageView)view.findViewById(R.id.icon);
		holder.emptyview = (ImageView)view.findViewById(R.id.emptyview);
		view.setTag(holder);
	
		Element node = nodelist.get(position);
		// Integer division happens before multiplying by level, so level 0 gets zero padding and
		// each deeper level adds the same fixed step.
		int level =  node.getLevel();
		// indent by half an icon width per tree level
		holder.emptyview.setPadding(DensityUtil.dip2px(context, 30)/2*level, 0, 0, 0);
		// INVISIBLE keeps the spacer's layout space, so its padding still pushes the icon and text
		// right.
		holder.emptyview.setVisibility(View.INVISIBLE);

		holder.icon.setVisibility(View.VISIBLE);
		
		// Departments use a 30dp icon and Contacts a 36dp one; any other Element subclass keeps
		// the inflated icon and text, with only the indent applied.
		if(node instanceof Department){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 30),DensityUtil.dip2px(context, 30));
			holder.icon.setLayoutParams(lp);
			if (!node.isExpanded()) {
				holder.icon.setImageResource(R.drawable.arrow_normal);
			} else {
				holder.icon.setImageResource(R.drawable.arrow_expend);
			}
			holder.text.setText(((Department) node).getName());
		}else if(node instanceof Contact){
			Contact contact = (Contact)node;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 36),DensityUtil.dip2px(context, 36));
			holder.icon.setLayoutParams(lp);
			// AQuery fetches the avatar URL with memory and file caching; a null or empty avatar
			// falls back to the bundled default face.
			if(!TextUtils.isEmpty(contact.getAvatar()))
				aq.id(holder.icon).image(contact.getAvatar(),true,true,0,0);
			else
				holder.icon.setImageResource(R.drawable.default_face_s);
			holder.text.setText(contact.getUsername());
		}
		return view;
	}
	class ViewHolder {
		TextView text;
		ImageView icon;
		ImageView emptyview;
	}
}
