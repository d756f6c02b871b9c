/*
 * One row of the app list: the app name, package and apk path texts, the app's icon, and the check
 * icon whose drawable tells whether the app is chosen. The position is the row index that the
 * adapter last recorded, which indexes the active tab's check array.
 */
package scd.app2zip;

import android.graphics.drawable.Drawable;

public class App2zip_ListItem {
	
	private String text0, text1, text2;
	private Drawable appIcon, icon;
	private int position;
	
	public App2zip_ListItem(String text0, String text1, String text2, Drawable appIcon, Drawable icon) {
		this.text0 = text0;
		this.text1 = text1;
		this.text2 = text2;
		this.appIcon = appIcon;
		this.icon = icon;
	}
	
	public String getText0() {
		return text0;
	}
	
	public String getText1() {
		return text1;
	}
	
	public String getText2() {
		return text2;
	}
	
	public Drawable getAppIcon() {
		return appIcon;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
}
