package com.cyrivio.draico.common;

import android.os.Environment;

/** The app's shared state: the data folders under external storage, the settings files and the current mode. */
public class CommonValues {
	public static final String BASE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex/";
	public static final String BASE_SETTINGS = BASE + "Settings/";
	public static final String BASE_LISTS = BASE + "Lists/";
	/** Kanji filters are kept here, apart from the word lists, and are not uploaded. */
	public static final String BASE_FILTERS = BASE + "Filters/";
	public static final String BASE_DICTS = BASE + "Dicts/";
	public static final String BASE_INDEXES = BASE + "Indexes/";
	public static final String BASE_RMODELS = BASE + "RModels/";
	public static final String SETTINGS = BASE_SETTINGS + "settings.jlex";
	public static final String PROFILES = BASE_SETTINGS + "profiles.jlex";
	public static final String REVISION = BASE_SETTINGS + "revision.jlex";
	public static final String REVISIONLIST = BASE_SETTINGS + "revision.xlsx";
	public static final String DICTSETTINGS = BASE_SETTINGS + "dsettings.jlex";
	public static final String LISTS_METADATA = BASE_SETTINGS + "lists.jlex";

	public static volatile boolean appIsRunning;
	public static boolean adsOn;
	/** 0 learning, 1 cramming, 2 revision; null until the editor or the exercises set it. */
	public static Integer mode;
	public static Integer prevMode;
}
