package com.renvavik.hexise.uninst.core;

/**
 * The sort codes below run from 0 to 5 in pairs: even values ascend and odd values descend.
 */
public interface Constants {

	// the database table name of apps
	public static final String TABLE_APP = "apps";

	// the saved preference file
	public static final String PREF_FILE = "uninst_pref.xml";

	public static final String PREF_SORT = "sort";

	public static final String PREF_SHOW_NOTIFICATION = "show_notification";

	public static final String PREF_BATCH_MODE = "batchMode";

	/**
	 * Renaming any PREF_ key orphans the values already stored under the old name.
	 */
	public static final String PREF_INIT = "initDatabaseV2";

	// sort the app list by name ascending
	public static final int NAME_ASCEND = 0;

	// sort the app list by name descending
	public static final int NAME_DESCEND = 1;

	// sort the app list by size ascending
	public static final int SIZE_ASCEND = 2;

	// sort the app list by size descending
	public static final int SIZE_DESCEND = 3;

	// sort the app list by date ascending
	public static final int DATE_ASCEND = 4;

	// sort the app list by date descending
	public static final int DATE_DESCEND = 5;

	/**
	 * Renaming this leaves existing data in the old database file.
	 */
	public static final String DATABASE_NAME = "hexise.uninst.db";

	// tag in logcat
	public static final String TAG = "hexise.uninst";
	
	// the main activity class name
	public static final String MAIN_ACTIVITY = "com.renvavik.hexise.uninst.Uninstaller";
	
	/**
	 * Column names used for the apps table.
	 */
	public static interface APPColumns {

		public static final String PACKAGE = "package";

		public static final String NAME = "name";

		public static final String ICON = "icon";

		public static final String SIZE = "size";

		public static final String DATE = "date";

		public static final String VERSION_NAME = "versionName";

		public static final String VERSION_CODE = "versionCode";

	}

}
