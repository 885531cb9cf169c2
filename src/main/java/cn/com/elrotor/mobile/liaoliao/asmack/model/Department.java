/*
 * Stores one department for a User in the Departments table, and keeps in memory its parent's name
 * and its child rows for the tree view. parent_id refers to another department's dp_id.
 * parent_name and childs are not columns, so they stay empty after a load until code fills them.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

import java.util.ArrayList;
import java.util.List;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Departments")
public class Department extends Element {
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(foreign = true, columnName = "user_id")
	private User user;

	@DatabaseField
	private String dp_id;

	/**
	 * "0" for a department at the top of the tree.
	 */
	@DatabaseField
	private String parent_id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String pinyin;

	@DatabaseField
	private int sort;

	/**
	 * Not a column, and null until setParent_name fills it.
	 */
	private String parent_name;

	/**
	 * Each instance starts with its own empty list. addChidsItem appends without checking for
	 * repeats, and getChilds hands out this same list, not a copy.
	 */
	private List<Element> childs = new ArrayList<Element>();

	public String getDp_id() {
		return dp_id;
	}

	public String getParent_id() {
		return parent_id;
	}

	public String getName() {
		return name;
	}

	public String getParent_name() {
		return parent_name;
	}

	public void setParent_name(String parent_name) {
		this.parent_name = parent_name;
	}

	public List<Element> getChilds() {
		return childs;
	}

	public void addChidsItem(Element element) {
		childs.add(element);
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setDp_id(String dp_id) {
		this.dp_id = dp_id;
	}

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
