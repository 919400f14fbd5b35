package org.elvovex.utils;

/**
 * A context menu item: its id and a title given as text or as a string resource.
 */
public class MenuItemInfo {

	private int id;
	private String title;
	private int titleResource;

	public MenuItemInfo(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public MenuItemInfo(int id, int titleResource) {
		this.id = id;
		this.titleResource = titleResource;
	}

	public int getId() {
		return id;
	}

	/**
	 * null when the title is a string resource.
	 */
	public String getTitle() {
		return title;
	}

	public int getTitleResource() {
		return titleResource;
	}
}
