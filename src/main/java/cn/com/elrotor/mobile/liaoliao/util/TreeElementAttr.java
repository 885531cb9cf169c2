/*
 * Plain data holder for one tree node, with string fields and an ItemType saying whether it is a
 * user, roster group or group.
 */
package cn.com.elrotor.mobile.liaoliao.util;

/**
 * tree结构属性类
 *
 */
public class TreeElementAttr {

	public enum ItemType{
		user, //用户
		rostergroup, //名册组
		group //群组
	}
	public String gid;
	public String group;
	public String name;
	public String pinyin;
	public String parent_id;
	public String status;
	public String type;
	public String sort;
	public String username;
	public String user;
	public ItemType itemtype;
}
