/*
 * Plain mutable record of one installed app's listing details; onSDCard defaults to false.
 */
package com.renvavik.hexise.uninst.core;

public class AppInfo {
	
	public boolean onSDCard = false;

	public String size;

	public String date;

	public String labelName;
	
	public String packageName;
	
	public String versionName;
	
	public int versionCode;
	
}
