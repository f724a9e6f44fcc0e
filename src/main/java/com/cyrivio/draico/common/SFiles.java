/*
 * Holds the app's persisted state in static fields and moves it between memory and serialized
 * files: settings, exercise profiles, the revision schedule, dictionary settings and lists
 * metadata. Each getter loads its object lazily on first use. Each loader falls back to a fresh
 * default, and usually deletes the file, when the file is missing, unreadable or holds null. Save
 * methods write to a ".tmp" sibling and then swap it into place, while uploadSettings and
 * getUploadData hand file paths to the sync task. Profiles and revision call each other's getters
 * while loading, and clearAllData drops all cached state so the next getter call reloads from
 * disk.
 */
package com.cyrivio.draico.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyrivio.draico.db_v2.DBClientFactory;
import com.cyrivio.draico.db_v2.UploadFileTask;
import com.cyrivio.draico.jlex.ListTableRow;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.jl_dict.JlexDictionary;
import com.cyrivio.draico.metadata.ListsMetadata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SFiles {
	private static String TAG = "SFiles";
	/**
	 * Must be set before getProfiles or getRevision is first called, because those getters pass it
	 * to the loaders, which read the default profile names from its resources.
	 */
	public static Context context;
	private static SettingsClass Settings;
	private static ArrayList<ProfileClass> Profiles;  //Contains all exercise profiles
	private static RevisionClass Revision;
	private static DSettingsClass DictSettings;
	private static ListsMetadata listsMetaData;
	/**
	 * Shared by getDictionary and setDictionary, and read directly by loadDictSettings when a
	 * stored settings object turns out to be null.
	 */
	private static JlexDictionary dictionary;
	/**Default list of lists*/
	public static ArrayList<ListTableRow> originalData;
	/**Filtered list of lists*/
	public static ArrayList<ListTableRow> filteredData;
	/**List of lists for revision*/
	public static ArrayList<ListTableRow> hmRevisionData;
	
	/**
	 * Returns the cached settings, reading them from disk on the first call or after clearAllData
	 * has reset the field.
	 */
	public static SettingsClass getSettings() {
		if (Settings == null) {
			loadSettings();
    	}
		return Settings;
	}
	
	public static ArrayList<ProfileClass> getProfiles() {
		if (Profiles == null) {
			loadProfiles(context);
    	}
		return Profiles;
	}
	
	public static RevisionClass getRevision() {
		if (Revision == null) {
			loadRevision(context);
    	}
		return Revision;
	}
	
	public static DSettingsClass getDictSettings(Activity dictActivity) {
		if (DictSettings == null) {
			loadDictSettings(dictActivity);
    	}
		return DictSettings;
	}
	
	/**
	 * When the metadata is loaded anew, every row already held in the three shared lists has its
	 * entry synced with pcontext; once the metadata is cached, later calls skip both the load and
	 * the syncing.
	 */
	public static ListsMetadata getListsMetaData(Context pcontext) {
		if (listsMetaData == null) {
			loadListsMetadata(pcontext);
			// Any of these lists may still be null if it has not been built yet, so each is
			// checked before iterating.
			if (originalData != null)
				for (ListTableRow ltr : originalData)
					ltr.getEntry().sync(pcontext);
			if (filteredData != null)
				for (ListTableRow ltr : filteredData)
					ltr.getEntry().sync(pcontext);
			if (hmRevisionData != null)
				for (ListTableRow ltr : hmRevisionData)
					ltr.getEntry().sync(pcontext);
    	}
		return listsMetaData;
	}
	
	/**Loads the settings of the app*/
	private static void loadSettings() {
		
		// isFile rather than exists, so a directory at this path is treated like a missing file
		// and defaults are used.
		File fl = new File(CommonValues.SETTINGS);
		if (fl.isFile()){
			FileInputStream fileIn = null;
			ObjectInputStream in = null;
			boolean failed = false;
			try {
				fileIn =  new FileInputStream(fl);
				in = new ObjectInputStream(fileIn);
				// A file that deserializes to null is deleted and replaced by defaults, the same
				// outcome as a read failure below.
				Settings = (SettingsClass) in.readObject();
				if (Settings == null) {
					fl.delete();
					Settings = new SettingsClass();
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
				failed = true;
			} finally {
				// Cleanup runs after the catch, so on any exception (corrupt stream, class
				// mismatch, failed cast) the file is deleted and Settings becomes a new default
				// object; exceptions raised during this cleanup are ignored.
				try {
					if (fileIn != null) fileIn.close();
					if (in != null) in.close();
					if (failed) {
						fl.delete();
						Settings = new SettingsClass();
					}
				} catch (Exception e) {}
			}
		} else {
			Settings = new SettingsClass();
		}
	}
	
	/**Loads the categories for the exercises*/
	public static void loadProfiles(Context context) {
		// Ensures Profiles holds at least one profile. A null or empty list, a read failure and a
		// missing file all produce the same three defaults built from templates 0, 1 and 2.
		// Profile 1 is then registered as the cramming profile in the revision schedule.
		File fl = new File(CommonValues.PROFILES);
		if (fl.exists()){
			FileInputStream fileIn = null;
			BufferedInputStream bufIn = null;
			ObjectInputStream in = null;
			boolean failed = false;
			try {
				fileIn = new FileInputStream(fl);
				bufIn =  new BufferedInputStream(fileIn);
				in = new ObjectInputStream(bufIn);
				Profiles = (ArrayList<ProfileClass>) in.readObject();
				if (Profiles == null || Profiles.size() == 0) {
					fl.delete();
					Profiles = new ArrayList<ProfileClass>();
					Profiles.add(createProfile(context.getResources().getString(R.string.prof_default), 0));
					Profiles.add(createProfile(context.getResources().getString(R.string.prof_cramming), 1));
					Profiles.add(createProfile(context.getResources().getString(R.string.prof_revision), 2));
					// Profiles is assigned before getRevision runs. If Revision is still unloaded,
					// loadRevision's fallback then sees these three profiles through getProfiles
					// and builds a schedule sized 3 instead of calling back into this loader.
					getRevision().setCrammingProfile(Profiles, 1);
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
				failed = true;
			} finally {
				try {
					if (fileIn != null) fileIn.close();
					if (bufIn != null) bufIn.close();
					if (in != null) in.close();
					if (failed) {
						fl.delete();
						Profiles = new ArrayList<ProfileClass>();
						Profiles.add(createProfile(context.getResources().getString(R.string.prof_default), 0));
						Profiles.add(createProfile(context.getResources().getString(R.string.prof_cramming), 1));
						Profiles.add(createProfile(context.getResources().getString(R.string.prof_revision), 2));
						getRevision().setCrammingProfile(Profiles, 1);
					}
				} catch (Exception e) {}
			}
		} else {
			Profiles = new ArrayList<ProfileClass>();
			Profiles.add(createProfile(context.getResources().getString(R.string.prof_default), 0));
			Profiles.add(createProfile(context.getResources().getString(R.string.prof_cramming), 1));
			Profiles.add(createProfile(context.getResources().getString(R.string.prof_revision), 2));
			getRevision().setCrammingProfile(Profiles, 1);
		}
	}
	
	/**
	 * Any failure or a missing file gives a new RevisionClass sized by the current profile count,
	 * so loading the schedule can trigger loadProfiles through getProfiles when Profiles is still
	 * null.
	 */
	public static void loadRevision(Context context) {
		File fl = new File(CommonValues.REVISION);
		if (fl.exists()){
			FileInputStream fileIn = null;
			ObjectInputStream in = null;
			boolean failed = false;
			try {
				fileIn =  new FileInputStream(fl);
				BufferedInputStream bufIn = new BufferedInputStream(fileIn);
				in = new ObjectInputStream(bufIn);
				Revision = (RevisionClass) in.readObject();
				if (Revision == null) {
					fl.delete();
					Revision = new RevisionClass(getProfiles().size());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
				failed = true;
			} finally {
				try {
					if (fileIn != null) fileIn.close();
					if (in != null) in.close();
					if (failed) {
						fl.delete();
						Revision = new RevisionClass(getProfiles().size());
					}
				} catch (Exception e) {}
			}
		} else {
			Revision = new RevisionClass(getProfiles().size());
		}
	}
	
	/**Check if the files are present*/
	@SuppressWarnings({ "unchecked" })
	private static void loadDictSettings(Activity dictActivity) {
		Log.d("DICT", "Loading dict settings...");
		// For a stored settings object, the base dictionary and index directories are created if
		// absent. Every ordered index path whose file no longer exists is marked inactive and
		// removed from the list returned by getOrderedIndexes.
		File fl = new File(CommonValues.DICTSETTINGS);
		if (fl.exists()){
			FileInputStream fileIn = null;
			ObjectInputStream in = null;
			
			try {
				fileIn =  new FileInputStream(fl);
				in = new ObjectInputStream(fileIn);
				DictSettings = (DSettingsClass) in.readObject();
				if (DictSettings == null) {
					fl.delete();
					DictSettings = new DSettingsClass(dictionary.getIndexes());
				} else {
					File basedicts = new File(CommonValues.BASE_DICTS);
					File baseindexes = new File(CommonValues.BASE_INDEXES);
					if (!basedicts.isDirectory())
						basedicts.mkdir();
					if (!baseindexes.isDirectory())
						baseindexes.mkdir();
					ArrayList<String> orderedIndexes = DictSettings.getOrderedIndexes();
					// Removal goes through the iterator, since removing from the list inside a
					// for-each loop would throw ConcurrentModificationException.
					for (Iterator<String> it = orderedIndexes.iterator(); it.hasNext(); ) {
						String idx = it.next();
						File id = new File(idx);
						if (!id.exists()) {
							DictSettings.setActive(idx, false);
							it.remove();
						}
					}
				}
			} catch (Exception exc) {
				// Unlike the other loaders, recovery happens right in the catch. Defaults are
				// built from the dictionary's indexes via getDictionary, which creates the
				// dictionary from dictActivity when none is cached.
				Log.e(TAG, Log.getStackTraceString(exc));
				fl.delete();
				DictSettings = new DSettingsClass(getDictionary(dictActivity).getIndexes());
			} finally {
				try {
					fileIn.close();
					in.close();
				} catch (Exception e) {}
			}
		} else {
			Log.d("DICT", "No dict settings file!");
			DictSettings = new DSettingsClass(getDictionary(dictActivity).getIndexes());
		}
	}
	
	/**Creates an exercise profile with the given name and a default list of exercises.
	 * @param name the name of the profile to create
	 * @param template the default exercise set to use (0, 1 or 2)*/
	public static ProfileClass createProfile(String name, int template) {
		// Builds ten parallel slots per profile: an exercise name plus three int arrays at
		// matching positions, with "-----" and zeros filling unused slots. For template 2, slot 0
		// is "Timer card" with values 3, 2 and 3, and slot 2, "Hand writing", has 6 in plim. A
		// template other than 0, 1 or 2 leaves all four arrays null when they are passed to
		// ProfileClass.
		String[] exercises = null;
		int[] padd = null;
		int[] psbs = null;
		int[] plim = null;
		switch (template) {
		case 0:
			exercises = new String[] {"Card", "Mosaic", "Choose translation", "Choose word", "Audio test", "Writing (combined)", "Hand writing", "-----", "-----", "-----"};
			padd = new int[] {3, 3, 3, 3, 3, 3, 3, 0, 0, 0};
			psbs = new int[] {2, 2, 2, 2, 2, 2, 2, 0, 0, 0};
			plim = new int[] {3, 3, 3, 3, 3, 3, 6, 0, 0, 0};
			break;
		case 1:
			exercises = new String[] {"Audio timer card", "-----", "-----", "-----", "-----", "-----", "-----", "-----", "-----", "-----"};
			padd = new int[] {3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			psbs = new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			plim = new int[] {3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			break;
		case 2:
			exercises = new String[] {"Timer card", "Writing (combined)", "Hand writing", "-----", "-----", "-----", "-----", "-----", "-----", "-----"};
			padd = new int[] {3, 3, 3, 0, 0, 0, 0, 0, 0, 0};
			psbs = new int[] {2, 2, 2, 0, 0, 0, 0, 0, 0, 0};
			plim = new int[] {3, 3, 6, 0, 0, 0, 0, 0, 0, 0};
			break;
		}
		// The trailing 10 equals the length of each array built above.
		return new ProfileClass(name, exercises, padd, psbs, plim, 10);
	}
	
	/**Backs up the language settings*/
	public synchronized static void saveSettings() {
		File dir = new File(CommonValues.BASE_SETTINGS);
    	if (!dir.isDirectory())
    		dir.mkdirs();
		if (Settings != null) {
			try{
				// Writing to a ".tmp" sibling first means a failed serialization leaves the
				// previous settings file untouched. Only after the stream closes is the old file
				// deleted and the temporary one renamed into its place.
				File f = new File(CommonValues.SETTINGS + ".tmp");
				FileOutputStream fos = new FileOutputStream(f);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(Settings);
				oos.close();
				File ff = new File(CommonValues.SETTINGS);
				ff.delete();
				f.renameTo(ff);
			} catch(Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}
		}
	}
	
	/**Backs up the profile*/
	public synchronized static void saveProfiles() {
		// Same temporary-file swap as saveSettings; while Profiles is null, as after clearAllData,
		// nothing is written.
		File dir = new File(CommonValues.BASE_SETTINGS);
    	if (!dir.isDirectory())
    		dir.mkdirs();
		if (Profiles != null) {
			try{
				File f = new File(CommonValues.PROFILES + ".tmp");
				FileOutputStream fos = new FileOutputStream(f);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(Profiles);
				oos.close();
				File ff = new File(CommonValues.PROFILES);
				ff.delete();
				f.renameTo(ff);
			} catch(Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}
		}
	}
	
	/**Backs up the revision schedule*/
	public synchronized static void saveRevision() {
		// Same swap as saveSettings, but without a buffered stream; nothing is written while
		// Revision is null.
		File dir = new File(CommonValues.BASE_SETTINGS);
    	if (!dir.isDirectory())
    		dir.mkdirs();
		if (Revision != null) {
			try{
				File f = new File(CommonValues.REVISION + ".tmp");
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(Revision);
				oos.close();
				File ff = new File(CommonValues.REVISION);
				ff.delete();
				f.renameTo(ff);
			} catch(Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}
		}
	}
	
	/**
	 * Unlike the other save methods, this one neither creates a directory nor catches errors, so
	 * any I/O failure reaches the caller, and a null DictSettings is still serialized.
	 */
	public synchronized static void saveDictSettings() throws Exception {
		File f = new File(CommonValues.DICTSETTINGS + ".tmp");
		FileOutputStream fos = new FileOutputStream(f);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(DictSettings);
		oos.close();
		File ff = new File(CommonValues.DICTSETTINGS);
		ff.delete();
		f.renameTo(ff);
	}
	
	/**
	 * Creates the dictionary from the given activity only when none is cached; setDictionary can
	 * replace it, and clearAllData resets it to null.
	 */
	public static JlexDictionary getDictionary(Activity dictActivity) {
		if (dictionary == null)
			dictionary = new JlexDictionary(dictActivity);
		return dictionary;
	}
	
	public static void setDictionary(JlexDictionary dict) {
		dictionary = dict;
	}
	
	/**
	 * Uploads only the revision and profiles files, not the settings or dictionary settings. The
	 * paths go to an UploadFileTask as its single argument.
	 */
	public static void uploadSettings(Context context) {
		String[] filestosave = new String[] {CommonValues.REVISION, CommonValues.PROFILES};
		List<String> list = new ArrayList<String>();
		for (String s : filestosave)
			list.add(s);
		UploadFileTask sft = new UploadFileTask(context, null, null, "Uploading settings...");
		sft.execute(list);
	}
	
	/**
	 * The three saves run synchronously, so the revision and profiles files are written before the
	 * upload task is started.
	 */
	public static void saveAndUploadAllSettings(Context context) {
		saveSettings();
		saveProfiles();
		saveRevision();
		uploadSettings(context);
	}
	
	/**Caches a file for later use*/
	public static void cacheFile(Context context, Object file, String filename) {
		// Cache files live directly in the app data directory as the filename plus ".tmp", the
		// pattern that getCachedFile, deleteFileCache and deleteCachedFiles expect.
		File f = new File(context.getApplicationInfo().dataDir + File.separator + filename + ".tmp");
		try{
			FileOutputStream fos = new FileOutputStream(f);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			
			oos.writeObject(file);
			oos.close();
			
		} catch (IOException exc) {
			Log.e(TAG, Log.getStackTraceString(exc));
		}
	}
	
	/**
	 * Reading is one-shot: an existing cache file is deleted afterwards whether or not
	 * deserialization succeeded, so a second call with the same name returns null. Null is also
	 * returned when no file exists or reading fails.
	 */
	public static Object getCachedFile(Context context, String filename) {
		Object file = null;
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		File f = new File(context.getApplicationInfo().dataDir + File.separator + filename + ".tmp");
		if (f.isFile()) {
			try {
				fileIn = new FileInputStream(f);
				in = new ObjectInputStream(fileIn);
				file = in.readObject();
			} catch (Exception exc) {
	    		Log.e(TAG, Log.getStackTraceString(exc));
			} finally {
				try {
					fileIn.close();
					in.close();
				} catch (Exception e) {}
			}
			deleteFileCache(context, filename);
		}
		return file;
	}
	
	/**
	 * Deletes every ".tmp" file in the data directory, which covers all entries written by
	 * cacheFile.
	 */
	public static void deleteCachedFiles(Context context) {
		File dataDir = new File(context.getApplicationInfo().dataDir);
		File[] files = dataDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
               return name.endsWith(".tmp");
            }
         } );
		for (File f : files)
			f.delete();
	}
	
	public static void deleteFileCache(Context context, String filename) {
		File f = new File(context.getApplicationInfo().dataDir + File.separator + filename + ".tmp");
		if (f.isFile()) {
			f.delete();
		}
	}
	
	/**
	 * Follows the same recovery as loadSettings, except that a successfully read object is checked
	 * with checkFiles against the context before use.
	 */
	private static void loadListsMetadata(Context context) {
		File fl = new File(CommonValues.LISTS_METADATA);
		if (fl.isFile()){
			FileInputStream fileIn = null;
			BufferedInputStream bufIn = null;
			ObjectInputStream in = null;
			boolean failed = false;
			try {
				fileIn = new FileInputStream(fl);
				bufIn =  new BufferedInputStream(fileIn);
				in = new ObjectInputStream(bufIn);
				listsMetaData = (ListsMetadata) in.readObject();
				if (listsMetaData == null) {
					fl.delete();
					listsMetaData = new ListsMetadata(context);
				} else {
					listsMetaData.checkFiles(context);
				}
				
			} catch (Exception exc) {
				System.out.println("Caught exception:");
	    		Log.e(TAG, Log.getStackTraceString(exc));
	    		failed = true;
			} finally {
				try {
					if (fileIn != null) fileIn.close();
					if (bufIn != null) bufIn.close();
					if (in != null) in.close();
					if (failed) {
						fl.delete();
						listsMetaData = new ListsMetadata(context);
					}
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
		} else {
			listsMetaData = new ListsMetadata(context);
		}
	}
	
	public static void saveListsMetadata(final Context context, final ListsMetadata md) {
		if (md != null) {
			Thread thread = new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	// Serialization runs on a new thread and only when saveChanges returns true.
			    	// Holding md's monitor blocks any other code synchronized on md while the
			    	// object is written, and the temp-file swap keeps the previous file if writing
			    	// fails.
			    	if (md.saveChanges(context)) {
			    		synchronized (md) {
				    		try{
								File f = new File(CommonValues.LISTS_METADATA + ".tmp");
								FileOutputStream fos = new FileOutputStream(f);
								BufferedOutputStream bos = new BufferedOutputStream(fos);
								ObjectOutputStream oos = new ObjectOutputStream(bos);
								oos.writeObject(md);
								oos.close();
								File ff = new File(CommonValues.LISTS_METADATA);
								ff.delete();
								f.renameTo(ff);
							} catch(IOException exc) {
								Log.e(TAG, Log.getStackTraceString(exc));
							}
			    		}
			    	}
			    }
			});
			thread.start();
		}
	}
	
	/**
	 * Returns null when DBClientFactory gives no client for the context or when nothing was found.
	 * Otherwise the list holds every entry of the lists directory plus the matching files in the
	 * settings directory.
	 */
	public static List<String> getUploadData(Context context) {
		if (DBClientFactory.getClient(context) != null) {
			List<String> list = new ArrayList<String>();
			File f = new File(CommonValues.BASE_LISTS);
			if (f.exists() && !f.isFile()) {
				for (File file : f.listFiles())
					list.add(file.getPath());
			}
			f = new File(CommonValues.BASE_SETTINGS);
			if (f.exists() && !f.isFile()) {
				for (File file : f.listFiles()) {
					// Only these three file names are picked from the settings directory; any
					// other file there is left out of the list.
					switch (file.getName()) {
					case "revision.xlsx":
					case "revision.jlex":
					case "profiles.jlex":
						list.add(file.getPath());
						break;
					}
				}
			}
			if (list.size() > 0)
				return list;
		}
		return null;
	}
	
	/**
	 * Drops every cached object so the next getter call reloads from disk. Lists are cleared
	 * before being nulled, and each open dictionary index and translation table is closed before
	 * its map is discarded.
	 */
	public static void clearAllData() {
		Settings = null;
		if (Profiles != null) {
			Profiles.clear();
			Profiles = null;
		}
		Revision = null;
		DictSettings = null;
		listsMetaData = null;
		CommonOps.TTSShutDown(true);
		if (originalData != null) {
			originalData.clear();
			originalData = null;
		}
		if (filteredData != null) {
			filteredData.clear();
			filteredData = null;
		}
		if (hmRevisionData != null) {
			hmRevisionData.clear();
			hmRevisionData = null;
		}
		if (dictionary != null)
			dictionary.actHolder.setElements(null, null, null, null, null);
		if (JlexDictionary.indexes != null) {
			for (String key : JlexDictionary.indexes.keySet())
				JlexDictionary.indexes.get(key).close();
			JlexDictionary.indexes.clear();
			JlexDictionary.indexes = null;
			JlexDictionary.kanjiDicIndex = null;
		}
		if (JlexDictionary.kjTranslations != null) {
			for (String key : JlexDictionary.kjTranslations.keySet())
				JlexDictionary.kjTranslations.get(key).close();
			JlexDictionary.kjTranslations.clear();
			JlexDictionary.kjTranslations = null;
		}
		if (JlexDictionary.rdTranslations != null) {
			for (String key : JlexDictionary.rdTranslations.keySet())
				JlexDictionary.rdTranslations.get(key).close();
			JlexDictionary.rdTranslations.clear();
			JlexDictionary.rdTranslations = null;
		}
		if (JlexDictionary.clRadIndex != null) {
			JlexDictionary.clRadIndex.close();
			JlexDictionary.clRadIndex = null;
		}
		if (JlexDictionary.kRadIndex != null) {
			JlexDictionary.kRadIndex.close();
			JlexDictionary.kRadIndex = null;
		}
		if (JlexDictionary.radKIndex != null) {
			JlexDictionary.radKIndex.close();
			JlexDictionary.radKIndex = null;
		}
		dictionary = null;
		// Marks the app as no longer running once all state has been released.
		CommonValues.appIsRunning = false;
	}
	
}
