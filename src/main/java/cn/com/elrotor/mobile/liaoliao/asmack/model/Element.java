/*
 * The base of Contact and Department, so both kinds can share one tree list with its depth and
 * open state.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.model;

/**
 * A row of the department tree: its depth and whether its children are shown. Neither is stored.
 */
public class Element {
	private int level;

	private boolean expanded;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
