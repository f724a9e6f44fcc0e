/*
 * Hosts the list editor and dictionary fragments in one content area, with one of them detached.
 * switchContent swaps them, and Back first closes any editing open in the attached one. A
 * broadcast receiver that lives from onCreate to onDestroy lets other screens ask it to save
 * settings and list metadata, rebuild the table for CommonValues.mode, refresh the title or clear
 * a drawing view. The drawer's expandable menu opens the list chooser, the reference and settings
 * screens and the about notice, or clears all data and closes. The list chooser uses openFManager
 * and findLists to copy an .xlsx file from external storage into the Lists folder and register it.
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.common.SettingsClass;
import com.cyrivio.draico.jlex.jl_dict.DictSettings;
import com.cyrivio.draico.jlex.jl_reference.KanaReference;
import com.cyrivio.draico.metadata.ListMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen: the list editor and the dictionary, one shown at a time, with the main menu in a drawer.
 */
public class JL_ListEditor extends Activity {
	private static final String TAG = "JL_ListEditor";
	/**
	 * Fragment tags. onCreate looks the fragments up by them, so a recreated activity reuses the
	 * fragments the FragmentManager restored instead of adding second copies.
	 */
	private static final String EDITOR = "editor";
	private static final String DICTIONARY = "dict";
	private static final String SHOWING = "showing";

	/** True while the version change notice is open; the editor waits for it before offering the bundled lists. */
	public static volatile boolean showingversionchange = false;
	/** The current list before the last choice in the list chooser. */
	public static String tempDir;

	/**
	 * Both fragments live as long as the activity. At any time one is detached, and isDetached()
	 * is how the code tells which one is on screen.
	 */
	private ListEditorFragment editor;
	private DictionaryFragment dictionary;
	private DrawerLayout dl;
	private BroadcastReceiver broadcast_reciever;
	/**
	 * The locale the texts were built in; onResume compares it with the current one.
	 */
	private Locale locale;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CommonOps.updateBaseCotextLocale(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set only if no other screen has set it already.
		if (SFiles.context == null)
			SFiles.context = getApplicationContext();
		locale = CommonOps.curLocale();
		CommonOps.initInputRecognizer();
		CommonOps.initTTS(getApplicationContext());
		setContentView(R.layout.activity_jl_list_editor);
		if (getActionBar() != null) {
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.glass_bar_cropped));
			getActionBar().setCustomView(R.layout.exercises_actionbar_layout);
		}
		// Skipped when the activity is recreated from saved state, so the notice is not opened
		// again.
		if (savedInstanceState == null)
			showVersionChange();

		FragmentManager fm = getFragmentManager();
		editor = (ListEditorFragment) fm.findFragmentByTag(EDITOR);
		dictionary = (DictionaryFragment) fm.findFragmentByTag(DICTIONARY);
		// With no saved fragments, both are created and added. The one not chosen as the first
		// screen is detached at once. For example, with DEFAULT_DICTIONARY, second is the editor,
		// so the dictionary shows.
		if (editor == null) {
			editor = new ListEditorFragment();
			dictionary = new DictionaryFragment();
			Fragment second = SFiles.getSettings().defaultStage == SettingsClass.DEFAULT_DICTIONARY ? editor : dictionary;
			fm.beginTransaction().add(R.id.content, editor, EDITOR).add(R.id.content, dictionary, DICTIONARY)
					.detach(second).commit();
		}
		initDrawer();
		registerBroadcastReciever();
	}

	/** Shows the version change notice once for each new version name. */
	private void showVersionChange() {
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			SharedPreferences sp = getSharedPreferences(getString(R.string.JLEX_SETTINGS), MODE_PRIVATE);
			// The key is the version name itself and the default is true. Each new version name
			// therefore shows the notice once and then stores false. A failure to read the package
			// info is only logged.
			if (sp.getBoolean(version, true)) {
				showingversionchange = true;
				new AboutDialog(this, R.string.version_change).show();
				sp.edit().putBoolean(version, false).apply();
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	private void initDrawer() {
		dl = (DrawerLayout) findViewById(R.id.drawer_layout);
		NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
		final ExpandableListView elv = (ExpandableListView) findViewById(R.id.expandable_list_view);
		final MainMenuListAdapter mmla = new MainMenuListAdapter(this);
		nv.bringToFront();
		elv.setAdapter(mmla);
		elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Only one group stays open.
				for (int i = 0; i < mmla.getGroupCount(); i++)
					if (i != groupPosition && elv.isGroupExpanded(i))
						elv.collapseGroup(i);
			}
		});
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Groups 0, 3 and 4 act on a tap and close the drawer. Every case returns false,
				// so the list still expands or collapses the group as usual.
				switch (groupPosition) {
					case 0:
						openFile();
						break;
					case 3:
						new AboutDialog(JL_ListEditor.this, R.string.about).show();
						break;
					case 4:
						SFiles.clearAllData();
						finish();
						break;
					default:
						return false;
				}
				dl.closeDrawer(Gravity.END);
				return false;
			}
		});
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Class<?> screen = null;
				// In group 1, the first child opens the editor's reference window, but only once
				// the editor is initialized; any other child opens KanaReference. In group 2, the
				// child position indexes the settings array directly, so the array's order follows
				// the menu's children.
				if (groupPosition == 1) {
					if (childPosition == 0) {
						if (editor.isInitialized()) editor.showReferenceWindow();
					} else
						screen = KanaReference.class;
				} else if (groupPosition == 2) {
					Class<?>[] settings = {CommonSettings.class, RSettings.class, DictSettings.class, SystemSettings.class};
					screen = settings[childPosition];
				}
				if (screen != null)
					startActivity(new Intent(getApplicationContext(), screen));
				dl.closeDrawer(Gravity.END);
				return false;
			}
		});
		ImageButton menu = (ImageButton) findViewById(R.id.menu_button);
		// The menu button may be absent from the layout.
		if (menu != null) {
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dl.isDrawerOpen(Gravity.END))
						dl.closeDrawer(Gravity.END);
					else
						dl.openDrawer(Gravity.END);
				}
			});
		}
	}

	private void registerBroadcastReciever() {
		// Registered from onCreate to onDestroy: the senders run while other screens are in front.
		broadcast_reciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null) return;
				switch (action) {
					// Both spellings are registered and handled alike. The new current file name
					// comes from the "newCurFile" extra, and settings and list metadata are saved
					// before the table is rebuilt.
					case "saveMetaData":
					case "saveMetadata":
						SFiles.getSettings().curListFileName = intent.getStringExtra("newCurFile");
						SFiles.saveSettings();
						SFiles.saveListsMetadata(JL_ListEditor.this, SFiles.getListsMetaData(JL_ListEditor.this));
						rebuildTable();
						break;
					case "createTable":
					case "addListItem":
						rebuildTable();
						break;
					case "createLearningTable":
					case "switchSel_0":
						// Ignored until the editor is initialized.
						if (editor.isInitialized()) editor.createLearningTable();
						break;
					case "saveData":
						SFiles.saveListsMetadata(JL_ListEditor.this, SFiles.getListsMetaData(JL_ListEditor.this));
						// editor.sa is null until the editor has a table, so the counts are
						// refreshed only then.
						if (editor.sa != null) editor.sa.update();
						updateActionBar();
						break;
					case "removeRevisionItems":
						if (editor.sa != null) editor.removeRevisionItems();
						break;
					case "updateActionBar":
						updateActionBar();
						break;
					case "showDictInput":
						if (dictionary.isInitialized()) dictionary.showDictInput();
						break;
					case "clear_drawing_view":
						// Clears the drawing view of whichever fragment is attached, if that
						// fragment has one.
						JLFragment shown = editor.isDetached() ? dictionary : editor;
						if (shown.dv != null) shown.dv.clearView();
						break;
				}
			}
		};
		IntentFilter intf = new IntentFilter();
		// Each action handled in onReceive has to be listed here, or the receiver never gets it.
		for (String action : new String[]{"createTable", "createLearningTable", "saveMetaData", "saveMetadata", "addListItem",
				"updateActionBar", "removeRevisionItems", "saveData", "showDictInput", "switchSel_0", "clear_drawing_view"})
			intf.addAction(action);
		registerReceiver(broadcast_reciever, intf);
	}

	/** Builds the table of the current mode anew from the lists. */
	private void rebuildTable() {
		// Does nothing before the editor is initialized. Mode 1 builds the cramming table, 2 the
		// revision table, and any other value the learning table.
		if (!editor.isInitialized()) return;
		switch (CommonValues.mode) {
			case 1:
				editor.createCrammingTable();
				break;
			case 2:
				editor.createRevisionTable();
				break;
			default:
				editor.createLearningTable();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The language may have been changed in the system settings screen.
		if (!locale.equals(CommonOps.curLocale())) {
			// Both fragments, the drawer and the title are refreshed, so their texts use the new
			// language without recreating the activity.
			locale = CommonOps.curLocale();
			CommonOps.updateBaseCotextLocale(getBaseContext());
			editor.updateText();
			dictionary.updateText();
			initDrawer();
			updateActionBar();
		}
	}

	/** Swaps the list editor and the dictionary; both keep their instances and rebuild their views. */
	public void switchContent() {
		// For example, with the editor shown, its isDetached() is false, so the editor is detached
		// and the dictionary attached.
		Fragment shown = editor.isDetached() ? dictionary : editor;
		Fragment hidden = shown == editor ? dictionary : editor;
		getFragmentManager().beginTransaction().detach(shown).attach(hidden).commit();
	}

	/** Opens the list chooser. */
	public void openFile() {
		new ChooseListDialog(this).show();
	}

	/** The Start button: exercises on the current table. */
	public void startExercises(View v) {
		startActivity(new Intent(this, Exercises.class));
	}

	/** The current list's name with the checked and total counts of the table. */
	public void updateActionBar() {
		TextView title = (TextView) findViewById(R.id.title);
		// The custom title view exists only if the action bar took the custom layout in onCreate.
		if (title == null) return;
		ListMetadata lm = SFiles.getListsMetaData(this).getCurListMetadata();
		String text = lm != null ? lm.getName(this) : "";
		// For example, 12 checked out of 40 gives "Name: 12/40".
		if (editor.sa != null)
			text += ": " + editor.sa.count + "/" + editor.sa.getOriginalData().size();
		title.setText(text);
	}

	@Override
	public void onBackPressed() {
		// Back first closes editing in whichever fragment is shown; only when nothing is open does
		// it leave the screen.
		if (!editor.isDetached() && editor.isInitialized() && editor.isEditing())
			editor.cancelEditing();
		else if (!dictionary.isDetached() && dictionary.isInitialized() && dictionary.isEditing())
			dictionary.hideDictInput();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcast_reciever);
		super.onDestroy();
	}

	/**
	 * The list chooser's file manager: offers the .xlsx files found on the device outside the app's folders, copies
	 * the one picked into the Lists folder and shows it in the chooser.
	 */
	public static void openFManager(View v, final Activity act, final ChooseListDialog dlg) {
		final ArrayList<File> files = new ArrayList<File>();
		// Searches all of external storage on the calling thread before the dialog is built.
		findLists(Environment.getExternalStorageDirectory(), files);
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = files.get(i).getName();
		AlertDialog.Builder ab = new AlertDialog.Builder(act);
		// When no file is found, the dialog shows a message with only Cancel.
		if (names.length == 0)
			ab.setMessage(R.string.no_lists_found);
		ab.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				File src = files.get(which);
				// The copy keeps the source file name, so a list with the same name in the Lists
				// folder is overwritten.
				String dst = CommonValues.BASE_LISTS + src.getName();
				try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
					byte[] buf = new byte[8192];
					// read returns -1 at the end, which stops the loop. The streams close through
					// try-with-resources. On failure the error is logged and nothing is
					// registered.
					for (int n; (n = in.read(buf)) > 0; )
						out.write(buf, 0, n);
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return;
				}
				// Registers the copied file in the lists metadata, then writes that metadata to
				// disk.
				SFiles.getListsMetaData(act).addListMetadata(act, dst, null);
				SFiles.saveListsMetadata(act, SFiles.getListsMetaData(act));
				// Lays the chooser out anew, with the list just copied.
				dlg.onCreate(null);
			}
		});
		ab.setNegativeButton(R.string.cancel, null);
		ab.show();
	}

	private static void findLists(File dir, ArrayList<File> found) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				// Skips the app's own data folder, so lists already imported are not offered
				// again. Also skips any folder named Android.
				if (!f.getAbsolutePath().startsWith(new File(CommonValues.BASE).getAbsolutePath()) && !f.getName().equals("Android"))
					findLists(f, found);
			} else if (f.getName().toLowerCase().endsWith(".xlsx"))
				found.add(f);
		}
	}
}
