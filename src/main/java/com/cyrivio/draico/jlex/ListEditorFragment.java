/*
 * Shows the current word list as a sortable, filterable table in one of three modes (learning,
 * cramming and revision), and lets the user add, edit, delete and send entries or open character
 * references. onCreate picks the starting mode and starts a background thread that saves settings
 * and then offers the unpack dialog. onResume starts another thread that waits on the static
 * unpacking and askrevision flags, may ask whether to revise now, and then calls initList on the
 * UI thread. initList picks one of the create*Table methods; each fills SFiles.originalData
 * through createDataNew, and createTable then builds the header, a new adapter and the list view.
 * The mode lives in the static CommonValues.mode, shared with other code, and the spinner's tag is
 * kept equal to it so that setting the selection from code does not rebuild the table again.
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.db_v2.SyncFileTask;
import com.cyrivio.draico.jlex.jl_dict.StrOps;
import com.cyrivio.draico.jlex.jl_reference.InputRecognizer;
import com.cyrivio.draico.jlex.jl_reference.Reference;
import com.cyrivio.draico.jlex.jl_reference.SVGChar;
import com.cyrivio.draico.metadata.Entry;
import com.cyrivio.draico.metadata.KanjiListEntry;
import com.cyrivio.draico.metadata.KanjiListMetadata;
import com.cyrivio.draico.metadata.ListEntry;
import com.cyrivio.draico.metadata.ListMetadata;
import com.cyrivio.draico.metadata.RevisionEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Handles row taps itself. A single tap toggles the row's check mark after a short delay, and a
 * quick second tap on the same row speaks the entry instead.
 */
public class ListEditorFragment extends JLFragment implements AdapterView.OnItemClickListener {
    private static String TAG = "ListEditorFragment";

    /**
     * Static flag that the onResume thread polls, together with SystemSettings.unpacking, before
     * it loads the list. In the shown code it is cleared when the unpack preference is off or when
     * the fragment is rebuilt from saved state.
     */
    static boolean unpacking = true;

    private Spinner switchMode;
    private RelativeLayout tableShell;
    public ListView editorList;
    public SearchableAdapter sa;

    private EditText kjText;
    private EditText knText;
    private EditText mnText;

    /**
     * Target index for a new entry and index of the entry being edited; -1 means no add or edit is
     * in progress. isEditing and the save button both read these, and the save button prefers
     * editPos when both are set.
     */
    private int addPos = -1;
    private int editPos = -1;
    /**
     * Non-null only while a single tap is waiting out its 300 ms delay; onItemClick reads it to
     * tell a double tap from a single one.
     */
    private Timer t;

    public static final String SHOW_UNPACK_DIALOG = "unpack";

    /**
     * Static so that the background threads started in onCreate can read it; onDestroy sets it
     * back to null.
     */
    public static SharedPreferences sp;

    @Override
    public JL_ListEditor getAct() {
        // Caches the activity on first use. The cast fails with ClassCastException if the host
        // activity is not a JL_ListEditor.
        if (activity == null) activity = getActivity();
        return (JL_ListEditor) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = getAct().getSharedPreferences(getResources().getString(R.string.JLEX_SETTINGS), Context.MODE_PRIVATE);

        // Mode 0 is learning, 1 cramming and 2 revision, matching the spinner order in
        // initSwitchMode. Starting from a notification goes straight to revision, when anything
        // is due.
        if (JL_Splash.fromNotification && SFiles.getListsMetaData(getAct()).countRevisionItems(getAct()) > 0) {
            CommonValues.mode = 2;
        } else {
            CommonValues.mode = 0;
        }
        // Starts on the main table view; restoreInstanceState may replace this with the saved
        // content.
        content = 0;
        restoreInstanceState(savedInstanceState);

        // Only a fresh start runs the settings save and the unpack offer. A recreated fragment
        // skips both and clears unpacking, so onResume is not left waiting.
        if (savedInstanceState == null) {
            Thread trd = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms until the version-change display is gone, so that the
                    // unpack dialog is not shown on top of it.
                    while (getAct().showingversionchange) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Log.e("SLEEP", Log.getStackTraceString(e));
                        }
                    }
                    // Runs on the background thread, so a slow save or upload does not block the
                    // UI. The unpack question is posted to the UI thread only after the save
                    // returns.
                    SFiles.saveAndUploadAllSettings(getAct());
                    getAct().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The preference defaults to true, so the dialog shows unless it has
                            // been turned off. When it is off, unpacking is cleared here so that
                            // the onResume thread can go on.
                            if (sp.getBoolean(SHOW_UNPACK_DIALOG, true)) {
                                Unpacker.showUnpackDialog(getAct());
                            } else {
                                unpacking = false;
                            }
                        }
                    });
                }
            });

            trd.start();
        } else {
            unpacking=false;
        }
    }

    /**
     * Volatile because the onResume thread polls it while dialog callbacks on the UI thread clear
     * it. askedrevision makes sure the question is posted only once while these statics live,
     * unless restored state resets it.
     */
    static volatile boolean askrevision = true;
    static boolean askedrevision = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated only once and kept across onCreateView calls. When it is first
        // inflated, the widget fields are reset to null so that setContent rebuilds the table
        // shell and rewires the buttons for the new view.
        if (parentView == null) {

            bl = new ButtonListener(getAct());
            parentView = inflater.inflate(R.layout.fragment_list_editor_layout, null);
            sa = null;
            tableShell = null;
            switchMode = null;
            editorList = null;
            kjText = null;
            knText = null;
            mnText = null;
        }
        // On the first pass setContent also creates the buttons, the mode spinner and the table
        // shell.
        setContent(content);

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Metadata is saved on every resume, whether or not a table exists yet.
        SFiles.saveListsMetadata(getAct(), SFiles.getListsMetaData(getAct()));
        // A non-null adapter means a table was already built, so it is only refreshed here; the
        // thread below may still rebuild it.
        if (sa != null) {
            sa.update();
            getAct().updateActionBar();
        }

        // Loading waits on a worker thread because it may have to wait for unpacking and for the
        // revision question. Only the final initList runs on the UI thread.
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both the unpack step here and the one in SystemSettings must finish before the
                // list is read.
                while (unpacking || SystemSettings.unpacking) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Log.e("SLEEP", Log.getStackTraceString(e));
                    }

                }
                // should we ask the revision?
                if (!JL_Splash.fromNotification) {
                    // The first resume posts the question. On later resumes, if the earlier
                    // question is still open, this thread returns without loading, because the
                    // thread that posted the question is still waiting and will load the list
                    // itself.
                    if (!askedrevision) {
                        askedrevision = true;
                        getAct().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                askRevision();
                            }
                        });
                    } else {
                        if (askrevision) return;
                    }
                } else {
                    askrevision = false;
                }
                // wait for the reply.
                while (askrevision) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Log.e("SLEEP", Log.getStackTraceString(e));
                    }

                }
                while (getAct() == null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Log.e("SLEEP", Log.getStackTraceString(e));
                    }

                }

                getAct().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can lose its activity between posting
                        // this runnable and running it.
                        if (getAct() != null) {
                            initList();
                            updateText();
                        }
                    }
                });
            }
        });
        trd.start();
    }

    /**
     * Sets the string resources again on the search hint, the edit-field hints, the header sort
     * buttons and the mode controls, then rebuilds the mode spinner. It does nothing until
     * isInitialized reports true.
     */
    public void updateText() {
        if (isInitialized()) {
            if (searchBox != null) {
                searchBox.setHint(R.string.search);
            }

            if (kjText != null) {
                kjText.setHint(R.string.c_kanji);
                knText.setHint(R.string.c_kana);
                mnText.setHint(R.string.c_meaning);
            }

            LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.header);

            if (ll != null) {
                // The header must hold the kanji, kana and meaning buttons at child indexes 2, 4
                // and 6. Another order makes these casts throw ClassCastException, and missing
                // children throw NullPointerException.
                Button b = (Button) ll.getChildAt(2);
                b.setText(R.string.c_kanji);
                Button b1 = (Button) ll.getChildAt(4);
                b1.setText(R.string.c_kana);
                Button b2 = (Button) ll.getChildAt(6);
                b2.setText(R.string.c_meaning);
            }

            TextView tv = (TextView) parentView.findViewById(R.id.mode);
            tv.setText(R.string.mode_);
            Button b = (Button) parentView.findViewById(R.id.start);
            b.setText(R.string.start);

            // Only the revision header has the extra column at child index 8; the null check
            // covers headers that lack it.
            if (CommonValues.mode == 2) {
                if (ll != null) {
                    tv = (TextView) ll.getChildAt(8);
                    if (tv != null)
                        tv.setText(R.string.c_rev);
                }
            }

            initSwitchMode();
        }
    }

    public void initList() {
        // initialize the table from the correct list, depending on the current mode.
        switch (CommonValues.mode) {
            case 0:
                // create the learning table.
                if ((sa == null) || SFiles.getListsMetaData(getAct()).updateListsFromXLSX(getActivity())) {
                    createLearningTable();
                }

                // create the hybrid revision table, if hybrid revision is enabled
                if (SFiles.getSettings().hybridMode) { // we also create the revision table
                    createHybridRevisionData();
                }


                break;
            case 1:
                if ((sa == null) || SFiles.getListsMetaData(getAct()).updateListsFromXLSX(getActivity())) {
                    // create a new table
                    createCrammingTable();
                } else {
                    // remove the items that are not learnt.
                    for (Iterator<ListTableRow> it = SFiles.originalData.iterator(); it.hasNext(); ) {
                        ListTableRow ltr = it.next();
                        if (!ltr.getEntry().getLearnt()) {
                            it.remove();
                        }
                    }
                    sa.update();
                    getAct().updateActionBar();
                }
                break;
            case 2:
                // Revision is rebuilt only when no table exists or when the revision metadata
                // reports a change after updateFromXLSX.
                if ((sa == null) ||
                        SFiles.getListsMetaData(getAct()).getRevisionMetadata().updateFromXLSX(getAct().getApplicationContext())) {
                    createRevisionTable();
                }
                break;
            default:
                break;
        }
        if (sa != null) {
            // Applies the current search text to the new or pruned table, so the shown rows match
            // the search box.
            sa.getFilter().filter(searchBox.getText());
        }
    }

    /**
     * In revision mode, drops rows that are no longer due or are now learnt. If nothing is left,
     * or there was no data, it falls back to the learning table. In other modes it does nothing.
     */
    public void removeRevisionItems() {
        if (CommonValues.mode == 2) {
            if (SFiles.originalData == null) {
                createLearningTable();
            } else {
                // remove the items that are not due or already learnt.
                for (Iterator<ListTableRow> it = SFiles.originalData.iterator(); it.hasNext(); ) {
                    ListTableRow ltr = it.next();
                    if (!(ltr.getEntry().isDue()) || ltr.getEntry().getLearnt()) {
                        it.remove();
                    }
                }
                sa.update();
                getAct().updateActionBar();
                if (SFiles.originalData.size() == 0) {
                    createLearningTable();
                    // Posts one more refresh of whatever adapter sa holds when the runnable runs,
                    // which is the new learning adapter if createLearningTable built one.
                    getAct().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sa.update();
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks only while no table exists, so a fragment that already shows a table is not asked
     * again; in that case askrevision is left as it is. Every path that asks nothing clears
     * askrevision, which ends the wait in the onResume thread.
     */
    public void askRevision() {
        if (sa == null) {
            if (SFiles.getRevision().revisionEnabled) {
                int num = SFiles.getListsMetaData(getAct()).getRevisionMetadata().countRevisionItems(getAct());

                if (num > 0) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(getAct());
                    String s;
                    // Picks the plural form of the word count. For example, 12 gives 12 % 100 =
                    // 12, which lies between 11 and 19, so words_to_revise is used; 21 gives 21 %
                    // 10 = 1, so word_to_revise; 23 gives words_to_revise_2; 25 and 10 fall
                    // through to words_to_revise.
                    if ((num % 100 > 10) && (num % 100 < 20)) {
                        s = getResources().getString(R.string.words_to_revise);
                    } else if ((num % 10) == 1) {
                        s = getResources().getString(R.string.word_to_revise);
                    } else if (((num % 10) > 1) && ((num % 10) < 5)) {
                        s = getResources().getString(R.string.words_to_revise_2);
                    } else {
                        s = getResources().getString(R.string.words_to_revise);
                    }
                    ab.setMessage(getResources().getString(R.string.you_have) + num + s
                            + getResources().getString(R.string.would_you_like_to_do_this_now));
                    // The negative slot carries "yes" and the positive slot "no". Choosing yes
                    // sets mode 2, so the waiting onResume thread then calls initList, which
                    // builds the revision table. The askrevision check keeps a late click from
                    // changing the mode after the question is closed.
                    ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int k) {
                            if (ListEditorFragment.askrevision) {
                                CommonValues.mode = 2;
                                ListEditorFragment.askrevision = false;
                            }
                        }
                    });
                    ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int k) {
                            ListEditorFragment.askrevision = false;
                        }
                    });
                    ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            ListEditorFragment.askrevision = false;
                        }
                    });
                    ab.show();
                } else {
                    askrevision = false;
                }
            } else {
                askrevision = false;
            }
        }
    }

    /**
     * Works on the unfiltered data, so rows hidden by the search filter are checked or cleared as
     * well. The count is then set to the full row count or to zero, instead of being recounted.
     */
    private void setSelection(boolean select) {

        for (ListTableRow ltr : sa.getOriginalData()) {
            ltr.setChecked(select);
        }
        if (select) {
            sa.count = sa.getOriginalData().size();
        } else {
            sa.count = 0;
        }
        getAct().updateActionBar();
        sa.notifyDataSetChanged();
    }

    /**
     * The row from the previous tap; onItemClick compares against it to detect a double tap.
     */
    private ListTableRow pltr;

    /**
     * The first tap schedules a toggle after 300 ms. A second tap on the same row before then sets
     * t to null, so the timer task skips its toggle, and the entry is spoken. A second tap on a
     * different row toggles that row at once, while the first row's pending toggle still fires.
     * Outside revision mode, sa.count follows every toggle.
     */
    @Override
    public void onItemClick(AdapterView<?> ad, View v, int pos, long id) {
        // The list may be filtered, so the visible position is mapped to an index in the adapter's
        // original data before the row is read.
        int newPos = sa.getOriginalRowPosition(pos);
        final ListTableRow ltr = sa.getOriginalData().get(newPos);
        if (t == null) {
            t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (t != null) {
                        t = null;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!ltr.isChecked()) {
                                    ltr.setChecked(true);
                                    if (CommonValues.mode != 2) sa.count++;
                                } else {
                                    ltr.setChecked(false);
                                    if (CommonValues.mode != 2) sa.count--;
                                }
                                sa.notifyDataSetChanged();
                                getAct().updateActionBar();
                            }
                        });
                    }
                }
            }, 300);
        } else if (ltr == pltr) {
            t = null;
            CommonOps.speak(getActivity(), ltr.getEntry(), true);

        } else {
            if (!ltr.isChecked()) {
                ltr.setChecked(true);
                if (CommonValues.mode != 2) sa.count++;
            } else {
                ltr.setChecked(false);
                if (CommonValues.mode != 2) sa.count--;
            }
            sa.notifyDataSetChanged();
            getAct().updateActionBar();
        }

        pltr = ltr;
    }


    /**
     * Which actions are offered depends on the mode, and onContextItemSelected later tells them
     * apart only by their titles. The reference action needs some text left after cleaning the
     * kanji or kana. Sending needs a recipient list, and in learning and cramming that list must
     * also differ from the current list. Pronunciation is always offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final int num = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        final ArrayList<ListTableRow> arr = sa.getOriginalData();
        int oldPos = sa.getOriginalRowPosition(num);
        final ListTableRow ltr = arr.get(oldPos);
        // Entries with no usable kanji fall back to their kana for the reference action.
        String str = CommonOps.cleanString(ltr.getKanjiDisplay(), false);
        if (str.length() == 0) {
            str = CommonOps.cleanString(ltr.getKana(), false);
        }
        menu.clear();
        switch (CommonValues.mode) {
            case 0:
                menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.add_entry);
                menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.edit_entry);
                menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.delete_entry);
                if (str.length() > 0) {
                    menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.h_writing_reference);
                }
                if (!SFiles.getSettings().curListFileName.equals(SFiles.getSettings().recipientListFileName)
                        && (SFiles.getSettings().recipientListFileName.length() != 0)) {
                    menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.send_item);
                }
                break;
            case 1:
                menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.select_all);
                menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.deselect_all);

                if (str.length() > 0) {
                    menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.h_writing_reference);
                }
                if (!SFiles.getSettings().curListFileName.equals(SFiles.getSettings().recipientListFileName)
                        && (SFiles.getSettings().recipientListFileName.length() != 0)) {
                    menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.send_item);
                }

                break;
            case 2:
                menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.remove_selected);
                if (str.length() > 0) {
                    menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.h_writing_reference);
                }

                if (SFiles.getSettings().recipientListFileName.length() != 0) {
                    menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.send_item);
                }
                break;
        }
        menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.pron);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int num = info.position;
        final int originalPosition = sa.getOriginalRowPosition(num);
        final ArrayList<ListTableRow> arr = sa.getOriginalData();
        final ListTableRow ltr = arr.get(originalPosition);

        if (item.getTitle().equals(getResources().getString(R.string.add_entry))) {
            parentView.findViewById(R.id.add_item_controls).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.main_controls).setVisibility(View.GONE);
            // A new entry goes after the pressed row. For example, a long-press on original index
            // 2 sets addPos to 3, which the save button passes to addItem as the insert index.
            addPos = originalPosition + 1;
            setActiveTextField(kjText);
        } else if (item.getTitle().equals(getResources().getString(R.string.edit_entry))) {
            kjText.setText(ltr.getKanji());
            knText.setText(ltr.getKana());
            mnText.setText(ltr.getMeaning());
            parentView.findViewById(R.id.add_item_controls).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.main_controls).setVisibility(View.GONE);
            setActiveTextField(kjText);
            // editPos is set only after the fields are filled, and the save button then replaces
            // the entry at this index.
            editPos = originalPosition;
        } else if (item.getTitle().equals(getResources().getString(R.string.delete_entry))) {
            AlertDialog.Builder ab = new AlertDialog.Builder(getAct());
            ab.setMessage(R.string.are_you_sure);
            ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int key) {
                    // The row's position is worked out again when the user confirms. The entry is
                    // removed from its own metadata and from the shared row list, the change is
                    // saved, and the adapter is refilled from SFiles.originalData.
                    int oldPos = sa.getOriginalRowPosition(num);
                    Entry e = ltr.getEntry();
                    e.getMetadata().remove(e);
                    SFiles.originalData.remove(oldPos);
                    SFiles.saveListsMetadata(getAct(), SFiles.getListsMetaData(getAct()));
                    sa.clear();
                    sa.addAll(SFiles.originalData);
                    sa.update();
                    getAct().updateActionBar();
                }
            });
            ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int key) {
                }
            });
            ab.show();
        } else if (item.getTitle().equals(getResources().getString(R.string.select_all))) {
            setSelection(true);
        } else if (item.getTitle().equals(getResources().getString(R.string.deselect_all))) {
            setSelection(false);
        } else if (item.getTitle().equals(getResources().getString(R.string.send_item))) {
            sendItem(getAct(), ltr.getEntry());

        } else if (item.getTitle().equals(getResources().getString(R.string.h_writing_reference))) {
            String str = CommonOps.cleanString(ltr.getKanjiDisplay(), false);
            if (str.length() == 0) {
                str = CommonOps.cleanString(ltr.getKana(), false);
            }
            showReferenceWindow(getAct(), str);
        } else if (item.getTitle().equals(getResources().getString(R.string.remove_selected))) {
            // Saves first, so that the rebuilt revision table no longer shows entries whose state
            // the save has changed.
            SFiles.saveListsMetadata(getAct(), SFiles.getListsMetaData(getAct()));
            createRevisionTable();
        }
        // A separate if, because pronunciation is offered in every mode along with one of the
        // actions above.
        if (item.getTitle().equals(getResources().getString(R.string.pron))) {
            CommonOps.speak(getActivity(), ltr.getEntry(), true);
        }

        // Reports every context item as handled, including titles that match none of the actions.
        return true;
    }


    /**
     * Builds table rows without touching any view. With hybridMode set, or in revision mode, the
     * rows are the current revision entries. Otherwise the source is the current list, or, when
     * filtering by kanji, every entry that uses a learnt kanji of the current kanji list. Learning
     * keeps all of these entries and cramming keeps only the learnt ones. Any other mode value
     * gives an empty list.
     */
    public static ArrayList<ListTableRow> createDataNew(Context cont, boolean hybridMode) {
        ArrayList<ListTableRow> tableData = new ArrayList<ListTableRow>();

        if ((hybridMode) || (CommonValues.mode == 2)) {
            for (RevisionEntry re : SFiles.getListsMetaData(cont).getCurrentRevisionEntries(cont)) {
                ListTableRow ltr = new ListTableRow(re);
                tableData.add(ltr);
            }
        } else {
            ArrayList<ListEntry> entries;
            if (!SFiles.getSettings().filterByKanjis) {
                ListMetadata lmd = SFiles.getListsMetaData(cont).getCurListMetadata();
                // Without a current list the result is empty, not null, so callers can check its
                // size.
                if (lmd == null) {
                    entries = new ArrayList<ListEntry>();
                } else {
                    entries = SFiles.getListsMetaData(cont).getCurListMetadata().getEntries();
                }
            } else {
                entries = new ArrayList<ListEntry>();
                KanjiListMetadata kmd = SFiles.getListsMetaData(cont).getCurKjListMetadata();

                if (kmd != null) {
                    for (KanjiListEntry kle : kmd.getEntries()) {
                        if (kle.getLearnt()) {
                            // Only the first character of the kanji string is looked up, and
                            // getKanji must be non-empty, because charAt(0) throws on an empty
                            // string.
                            Set<ListEntry> set = SFiles.getListsMetaData(cont).
                                    getEntriesByKanji(kle.getKanji().charAt(0), true);

                            for (ListEntry e : set) {
                                // An entry that contains several learnt kanji is added once, at
                                // its first position, so the table has no duplicate rows.
                                if (!entries.contains(e)) {
                                    entries.add(e);
                                }
                            }
                        }
                    }
                }
            }
            switch (CommonValues.mode) {
                case 0:
                    for (ListEntry le : entries) {
                        ListTableRow ltr = new ListTableRow(le);
                        tableData.add(ltr);
                    }
                    break;
                case 1:
                    for (ListEntry le : entries) {
                        if (le.getLearnt()) {
                            ListTableRow ltr = new ListTableRow(le);
                            tableData.add(ltr);
                        }
                    }
                    break;
            }
        }
        return tableData;
    }

    public void createHybridRevisionData() {
        SFiles.hmRevisionData = createDataNew(getAct(), true);
    }


    /**
     * True only when a current list is set and its path names an existing regular file.
     */
    public boolean checkCurList() {
        return (SFiles.getListsMetaData(getAct()).getCurListMetadata() != null)
                && (new File(SFiles.getListsMetaData(getAct()).getCurListMetadata().getPath())).isFile();
    }

    /**
     * Checks and saves the list files first. If no usable current list is left, the activity is
     * asked to open a file and the table is not touched. Otherwise the previous mode is recorded,
     * learning mode is set, the hybrid revision rows are rebuilt or cleared, and the table is
     * built from fresh rows.
     */
    public void createLearningTable() {
        SFiles.getListsMetaData(getAct()).checkFiles((getAct()).getApplicationContext());
        SFiles.saveListsMetadata(getAct()
                .getApplicationContext(), SFiles.getListsMetaData(getAct()));
        if (!checkCurList()) {
            getAct().openFile();
        } else {
            CommonValues.prevMode = CommonValues.mode;
            CommonValues.mode = 0;
            if (switchMode != null) {
                // The tag is set before the selection. The spinner listener ignores a position
                // equal to the tag, so this call does not start another table build.
                switchMode.setTag(CommonValues.mode);
                switchMode.setSelection(CommonValues.mode);
            }
            if (SFiles.getSettings().hybridMode) {
                createHybridRevisionData();
            } else {
                SFiles.hmRevisionData = null;
            }
            SFiles.originalData = createDataNew(getAct(), false);
            createTable();
        }
    }

    /**
     * Same steps as the learning table, but only learnt rows are kept, and they all start
     * unchecked. When nothing is learnt yet, the previous mode is restored and a message explains
     * why.
     */
    public void createCrammingTable() {
        SFiles.getListsMetaData(getAct()).checkFiles((getAct()).getApplicationContext());
        SFiles.saveListsMetadata(getAct()
                .getApplicationContext(), SFiles.getListsMetaData(getAct()));
        if (!checkCurList()) {
            getAct().openFile();
        } else {
            CommonValues.prevMode = CommonValues.mode;
            CommonValues.mode = 1;
            if (switchMode != null) {
                switchMode.setTag(CommonValues.mode);
                switchMode.setSelection(CommonValues.mode);
            }
            ArrayList<ListTableRow> arr = createDataNew(getAct(), false);
            // For example, switching from learning with no learnt words sets the mode to 1, finds
            // zero rows and sets it back to 0. The spinner is put back now and again when the
            // dialog is closed or cancelled.
            if (arr.size() == 0) {
                CommonValues.mode = CommonValues.prevMode;
                switchMode.setSelection(CommonValues.mode);
                final AlertDialog.Builder ab = new AlertDialog.Builder(getAct());
                ab.setMessage(R.string.no_words_learnt);
                ab.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int k) {
                        switchMode.setTag(CommonValues.mode);
                        switchMode.setSelection(CommonValues.mode);
                    }
                });
                ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        switchMode.setTag(CommonValues.mode);
                        switchMode.setSelection(CommonValues.mode);
                    }
                });
                ab.show();
            } else {
                for (ListTableRow ltr : arr) {
                    ltr.setChecked(false);
                }
                SFiles.hmRevisionData = null;
                SFiles.originalData = arr;
                createTable();
            }
        }
    }


    /**
     * With nothing to revise, the mode is left unchanged and the dialog only puts the spinner
     * back. Otherwise the files are checked and saved, mode 2 is set and the rows are built from
     * revision entries; hybrid data is cleared because revision rows are now the main table.
     */
    public void createRevisionTable() {
        if (SFiles.getListsMetaData(getAct()).countRevisionItems(getAct()) == 0) {
            final AlertDialog.Builder abb = new AlertDialog.Builder(getAct());
            abb.setMessage(R.string.you_have_nothing_to_revise);
            abb.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int k) {
                    switchMode.setTag(CommonValues.mode);
                    switchMode.setSelection(CommonValues.mode);
                }
            });
            abb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    switchMode.setTag(CommonValues.mode);
                    switchMode.setSelection(CommonValues.mode);
                }
            });
            abb.show();
        } else {

            SFiles.getListsMetaData(getAct()).checkFiles((getAct()).getApplicationContext());
            SFiles.saveListsMetadata(getAct()
                    .getApplicationContext(), SFiles.getListsMetaData(getAct()));
            CommonValues.prevMode = CommonValues.mode;
            CommonValues.mode = 2;
            if (switchMode != null) {
                switchMode.setTag(CommonValues.mode);
                switchMode.setSelection(CommonValues.mode);
            }
            SFiles.hmRevisionData = null;
            SFiles.originalData = createDataNew(getAct(), true);

            createTable();
        }
    }

    /**
     * Builds a new header and a new adapter on every call, using the revision layouts in mode 2
     * and the regular ones in any other mode. The checked count is recounted from the rows, since
     * rows can arrive already checked. The view then switches to the main table.
     */
    public void createTable() {
        LinearLayout ll = (LinearLayout) tableShell.findViewById(R.id.header_shell);
        ll.removeAllViews();

        LinearLayout hdr;

        switch (CommonValues.mode) {
            case 2:
                hdr = (LinearLayout) getAct().getLayoutInflater().inflate(R.layout.header_rev, null);
                sa = new SearchableAdapter(getAct(), null, R.layout.listrow_rev);
                break;
            default:
                hdr = (LinearLayout) getAct().getLayoutInflater().inflate(R.layout.header_reg, null);
                sa = new SearchableAdapter(getAct(), null, R.layout.listrow);
                break;
        }
        sa.count = 0;
        for (ListTableRow ltr : SFiles.originalData) {
            if (ltr.isChecked()) sa.count++;
        }

        final ArrayList<Button> btns = new ArrayList<Button>();

        btns.add((Button) hdr.findViewById(R.id.kjsort));
        btns.add((Button) hdr.findViewById(R.id.knsort));
        btns.add((Button) hdr.findViewById(R.id.mnsort));
        // Only the revision header has a revision sort button, so there are three or four buttons.
        // getSortMode must not return more entries than there are buttons, or btns.get fails.
        if (hdr.findViewById(R.id.rvsort) != null) {
            btns.add((Button) hdr.findViewById(R.id.rvsort));
        }

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sa.sort(v);
                for (Button b : btns) {
                    // Colour 0 is fully transparent, which clears the old highlight before the
                    // current sort is marked: blue for 1, red for -1, none for any other value.
                    b.setBackgroundColor(0);
                }
                int[] smode = sa.getSortMode();
                for (int i = 0; i < smode.length; i++) {
                    switch (smode[i]) {
                        case 1:
                            btns.get(i).setBackgroundColor(Color.BLUE);
                            break;
                        case -1:
                            btns.get(i).setBackgroundColor(Color.RED);
                            break;
                    }
                }
            }
        };

        for (Button b : btns) {
            b.setOnClickListener(ocl);
        }

        ll.addView(hdr);

        editorList = (ListView) tableShell.findViewById(R.id.listview);
        editorList.setAdapter(sa);
        editorList.setOnItemClickListener(this);
        registerForContextMenu(editorList);

        getAct().updateActionBar();
        setContent(CONTENT_MAIN);
    }

    /**
     * Search text from saved state. setContent applies it once, with the watcher detached so that
     * restoring the text neither filters nor converts it, and then clears it.
     */
    private String searchConstraint;

    /**
     * The first call, while tableShell is null, wires the buttons and the spinner and inflates the
     * table shell. Each call then empties the content pane and shows either the table or the
     * handwriting input.
     */
    @Override
    protected void setContent(int content) {

        RelativeLayout contentPane = (RelativeLayout) parentView.findViewById(R.id.content_pane);
        contentPane.removeAllViews();
        if (tableShell == null) {
            initButtons();
            initSwitchMode();

            tableShell = (RelativeLayout) getAct().getLayoutInflater().inflate(R.layout.editor_table_layout, null);
            editorList = (ListView) tableShell.findViewById(R.id.listview);
        }
        switch (content) {
            case CONTENT_MAIN:
                if (dv != null) {

                    dv.clearView();
                    InputRecognizer.finishRecornizer();
                }
                contentPane.addView(tableShell);
                // A threshold of Integer.MAX_VALUE means typing never reaches the number of
                // characters needed to show the autocomplete drop-down.
                searchBox.setThreshold(Integer.MAX_VALUE);
                setActiveTextField(searchBox);
                if (searchConstraint != null) {
                    searchBox.removeTextChangedListener(tw);
                    searchBox.setText(searchConstraint);
                    searchBox.addTextChangedListener(tw);
                    searchConstraint = null;
                }
                if (typeReplace == 2) {
                    switchInput.setImageResource(R.drawable.btn_romaji_input);
                    switchInput2.setImageResource(R.drawable.btn_romaji_input);
                    typeReplace = 0;
                }
                break;
            case CONTENT_INPUT:
                // The handwriting input is built on first use; later visits clear it and start a
                // new character with InputRecognizer.
                if (hinputShell == null) {
                    initHinput();
                } else {
                    dv.clearView();
                    InputRecognizer.newChar(getAct());
                }
                contentPane.addView(hinputShell);
                break;
        }
    }

    /**
     * Runs once for each table-shell build. It wires the view switch, both input-mode buttons, the
     * search box and the add/edit controls to the fragment's shared state.
     */
    private void initButtons() {
        ImageButton switchContent = (ImageButton) parentView.findViewById(R.id.switch_content);
        switchContent.setImageResource(R.drawable.btn_dictionary_black);
        switchContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().switchContent();
            }
        });

        switchInput = (ImageButton) parentView.findViewById(R.id.input);
        switchInput2 = (ImageButton) parentView.findViewById(R.id.input_2);

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTypeReplace();
            }
        };
        switchInput.setOnClickListener(l);
        switchInput2.setOnClickListener(l);


        // The input mode is shown on both input buttons.
        switch (typeReplace) {
            case TYPE_ROMAJI:
                switchInput.setImageResource(R.drawable.btn_romaji_input);
                switchInput2.setImageResource(R.drawable.btn_romaji_input);
                break;
            case TYPE_KANA:
                switchInput.setImageResource(R.drawable.btn_kana_input);
                switchInput2.setImageResource(R.drawable.btn_kana_input);
                break;
            case TYPE_KANJI:
                switchInput.setImageResource(R.drawable.btn_kanji_input);
                switchInput2.setImageResource(R.drawable.btn_kanji_input);
                break;
        }

        searchBox = (AutoCompleteTextView) parentView.findViewById(R.id.searchbox);
        // Kept in a field so that setContent can detach and reattach it while restoring text. Each
        // change filters the table when an adapter exists, and the box is passed to KListener.Swap
        // whenever typeReplace is above zero.
        tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sa != null) sa.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (typeReplace > 0) {
                    KListener.Swap(true, searchBox);
                }
            }
        };

        searchBox.addTextChangedListener(tw);

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchBox.selectAll();
                    setActiveTextField(searchBox);
                }
            }
        });

        kjText = (EditText) parentView.findViewById(R.id.kj_tf);
        knText = (EditText) parentView.findViewById(R.id.kn_tf);
        mnText = (EditText) parentView.findViewById(R.id.mn_tf);

        View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) setActiveTextField((EditText) v);
            }
        };

        // This local watcher hides the field of the same name and is shared by the three entry
        // fields; it converts whichever field getActiveTextField returns.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (typeReplace > 0) {
                    KListener.Swap(true, getActiveTextField());
                }
            }
        };

        kjText.setOnFocusChangeListener(ofcl);
        knText.setOnFocusChangeListener(ofcl);
        mnText.setOnFocusChangeListener(ofcl);

        kjText.addTextChangedListener(tw);
        knText.addTextChangedListener(tw);
        mnText.addTextChangedListener(tw);

        ImageButton b = (ImageButton) parentView.findViewById(R.id.clear);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kjText.getText().clear();
                knText.getText().clear();
                mnText.getText().clear();
            }
        });

        Button btn = (Button) parentView.findViewById(R.id.save_entry);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An edit takes precedence over an add. The editing controls close only when
                // addItem succeeds, so missing kana or meaning leaves the form open with its text.
                boolean result = false;
                if (editPos >= 0) {

                    result = addItem(editPos, kjText.getText().toString(), knText.getText().toString(), mnText.getText().toString(), true);

                } else if (addPos >= 0) {
                    result = addItem(addPos, kjText.getText().toString(), knText.getText().toString(), mnText.getText().toString(), false);
                }
                if (result) {
                    parentView.findViewById(R.id.add_item_controls).setVisibility(View.GONE);
                    parentView.findViewById(R.id.main_controls).setVisibility(View.VISIBLE);
                    addPos = -1;
                    editPos = -1;
                }
            }
        });

        Button btn1 = (Button) parentView.findViewById(R.id.cancel);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancelEditing();
            }
        });
    }

    /**
     * Clears the form, restores the main controls and resets both positions, so isEditing turns
     * false.
     */
    public void cancelEditing() {
        kjText.getText().clear();
        knText.getText().clear();
        mnText.getText().clear();
        parentView.findViewById(R.id.add_item_controls).setVisibility(View.GONE);
        parentView.findViewById(R.id.main_controls).setVisibility(View.VISIBLE);
        addPos = -1;
        editPos = -1;
    }

    public boolean isEditing() {
        return (addPos >= 0 || editPos >= 0);
    }

    /**
     * The spinner order defines the mode numbers: learning 0, cramming 1, revision 2. The tag
     * holds the mode currently shown, and the listener acts only when the chosen position differs
     * from it, setting the tag first so that a later programmatic selection is ignored.
     */
    public void initSwitchMode() {
        String[] modes = new String[]{getResources().getString(R.string.learning),
                getResources().getString(R.string.cramming),
                getResources().getString(R.string.revision),};

        ArrayAdapter<String> aa = new ArrayAdapter<String>(getAct(), R.layout.my_spinner_layout, modes);
        switchMode = (Spinner) parentView.findViewById(R.id.mode_switch);
        switchMode.setAdapter(aa);
        switchMode.setTag(CommonValues.mode);
        switchMode.setSelection(CommonValues.mode);
        switchMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Integer mode = (Integer) parent.getTag();
                if (mode != position) {
                    switch (position) {
                        case 0:
                            parent.setTag(0);
                            createLearningTable();
                            break;
                        case 1:
                            parent.setTag(1);
                            createCrammingTable();
                            break;
                        // The tag is set to 2 before revision is checked. When revision is
                        // disabled, every dialog path sets the tag and selection back to the mode
                        // actually in use; the yes path also opens RSettings.
                        case 2:                                parent.setTag(2);
                            if (SFiles.getRevision().revisionEnabled) {
                                createRevisionTable();
                            } else {
                                final AlertDialog.Builder ab = new AlertDialog.Builder(getAct());
                                ab.setMessage(R.string.revision_disabled);
                                ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getAct(), RSettings.class);
                                        startActivity(intent);
                                        switchMode.setTag(CommonValues.mode);
                                        switchMode.setSelection(CommonValues.mode);

                                    }
                                });
                                ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switchMode.setTag(CommonValues.mode);
                                        switchMode.setSelection(CommonValues.mode);
                                    }
                                });
                                ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface di) {
                                        switchMode.setTag(CommonValues.mode);
                                        switchMode.setSelection(CommonValues.mode);
                                    }
                                });
                                ab.show();
                            }
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Kana and meaning must both be non-empty, while kanji may be empty. The meaning is stored
     * under an empty key, and each save creates a fresh random id, so an edit replaces the entry
     * with a new one. Only learning mode rebuilds its table here. The fields are cleared on
     * success and kept on failure.
     */
    private boolean addItem(Integer pos, String kj, String kn, String mn, boolean edit) {
        // A null position means appending after the current list's last entry; the callers here
        // always pass an index.
        if (pos == null) pos = SFiles.getListsMetaData(getAct()).getCurListMetadata().size();
        if ((kn.length() > 0) && (mn.length() > 0)) {
            Map<String, String> mp = new TreeMap<String, String>();
            mp.put("", mn);
            String id = UUID.randomUUID().toString();
            ListEntry le = new ListEntry(id, SFiles.getListsMetaData(getAct()).getCurListMetadata(), false, kj, kn, mp);
            if (edit) {
                SFiles.getListsMetaData(getAct()).getCurListMetadata().set(pos, le);
            } else {
                SFiles.getListsMetaData(getAct()).getCurListMetadata().add(pos.intValue(), le);
            }
            SFiles.saveListsMetadata(getAct(), SFiles.getListsMetaData(getAct()));
            switch (CommonValues.mode) {
                case 0:
                    createLearningTable();
                    break;
            }
            kjText.getText().clear();
            knText.getText().clear();
            mnText.getText().clear();
            return true;
        } else {
            Toast.makeText(getAct(), R.string.kana_and_meaning_fields_are_mandatory, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Reads the keys written by onSaveInstanceState. Missing int and boolean keys give Bundle's
     * defaults, 0 and false, and a missing search string gives null. After restoring, a
     * SyncFileTask is started to sync the files in the background.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            content = savedInstanceState.getInt("content");
            askrevision = savedInstanceState.getBoolean("askrevision");
            askedrevision = savedInstanceState.getBoolean("askedrevision");
            typeReplace = savedInstanceState.getInt("TypeReplace");
            searchConstraint = savedInstanceState.getString("searchConstraint");
            // The saved mode replaces the one onCreate has just set.
            if (savedInstanceState.containsKey("mode")) {
                CommonValues.mode = savedInstanceState.getInt("mode");
            }
            // searchBox is only set by initButtons, so the text is restored here only when the
            // widgets already exist; otherwise setContent applies searchConstraint later.
            if (searchBox != null) {
                searchBox.setText(searchConstraint);
                searchBox.setSelection(savedInstanceState.getInt("SearchBoxPos"));
            }
            // sync the files asynchronously.
            Log.e("TAG", "syncing after restoring state...");
            SyncFileTask sft = new SyncFileTask(getAct(), null, null, null);
            sft.execute();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("content", content);
        outState.putBoolean("unpacking", unpacking);
        outState.putBoolean("askrevision", askrevision);
        outState.putBoolean("askedrevision", askedrevision);
        outState.putInt("TypeReplace", typeReplace);
        // The search text and cursor are saved only when the table and search box exist; otherwise
        // restoreInstanceState reads null and 0.
        if ((sa != null) && (searchBox != null)) {
            outState.putString("searchConstraint", sa.getSearchConstraint());
            outState.putInt("SearchBoxPos", searchBox.getSelectionEnd());
        }
        outState.putInt("mode", CommonValues.mode);
    }

    /**
     * Copies the entry into the recipient list under a new id, dropping an equal entry first so
     * that the list holds only one copy. If the recipient is the current list and learning mode is
     * active, an "addListItem" broadcast tells listeners that the list changed. The metadata is
     * saved in every case except a missing recipient.
     */
    public static void sendItem(Context context, Entry e) {
        ListMetadata lm = SFiles.getListsMetaData(context).getRecepientListMetadata();
        // The recipient list's file may have been deleted since it was chosen.
        if (lm == null) return;
        String id = UUID.randomUUID().toString();
        ListEntry le = new ListEntry(id, lm, false, e.getKanji(), e.getKana(), e.getMeanings());
        if (lm.contains(le)) {
            lm.remove(le);
        }
        lm.add(le);

        if ((CommonValues.mode == 0) && (SFiles.getListsMetaData(context).getCurListMetadata() ==
                SFiles.getListsMetaData(context).getRecepientListMetadata())) {
            Intent intent = new Intent("addListItem");
            context.sendBroadcast(intent);
        }
        SFiles.saveListsMetadata(context, SFiles.getListsMetaData(context));

    }

    /**
     * Collects each distinct kanji of the rows that pass the current filter and opens Reference
     * with them in the "chars" extra. When no kanji has a valid stroke image, a message is shown
     * and the spinner is put back.
     */
    public void showReferenceWindow() {
        // With no adapter yet, initList is run first so that filtered rows exist.
        if (sa == null) initList();
        StringBuilder chars = new StringBuilder();
        ArrayList<ListTableRow> arr = sa.getFilteredData();
        for (ListTableRow ltr : arr) {
            putChars(getAct(), ltr.getKanjiDisplay(), chars, false);
        }
        if (chars.length() > 0) {
            Intent intent = new Intent(getAct(), Reference.class);
            intent.putExtra("chars", chars.toString());
            startActivity(intent);
        } else {
            final AlertDialog.Builder ab = new AlertDialog.Builder(getAct());
            ab.setMessage(R.string.no_kanjis_in_your_current_list);
            ab.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int k) {
                    switchMode.setSelection(CommonValues.mode);
                }
            });
            ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    switchMode.setSelection(CommonValues.mode);
                }
            });
            ab.show();
        }
    }

    /**
     * Unlike the list-wide variant, this one takes kana as well as kanji and keeps repeats. It
     * opens nothing when no character is valid.
     */
    public static void showReferenceWindow(Activity act, String str) {
        StringBuilder chars = new StringBuilder();
        putChars(act, str, chars, true);
        if (chars.length() > 0) {
            Intent intent = new Intent(act, Reference.class);
            intent.putExtra("chars", chars.toString());
            act.startActivity(intent);
        }
    }

    /**
     * Cleans the text, then keeps each candidate character only when its SVGChar is valid. With
     * includeKana every kanji and kana counts, repeats included; without it only kanji not already
     * in chars are added. For example, "日本日" gives "日本" without kana and "日本日" with it, if all
     * three have valid images.
     */
    private static void putChars(Context cont, String string, StringBuilder chars, boolean includeKana) {
        String str = CommonOps.cleanString(string, false);
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if ((includeKana && (StrOps.isKanji(ch) || StrOps.isKana(ch))) ||
                    (StrOps.isKanji(ch) && (chars.lastIndexOf("" + ch) < 0))) {
                SVGChar svgch = new SVGChar(cont, ch, null);
                if (svgch.isValid()) {
                    chars.append(ch);
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        // The static preferences and the view references are released so they do not outlive this
        // fragment.
        sp = null;
        sa = null;
        editorList = null;
        tableShell = null;
        super.onDestroy();
    }

    /**
     * The search-box watcher that initButtons assigns and setContent detaches while restoring
     * text.
     */
    TextWatcher tw;
}
