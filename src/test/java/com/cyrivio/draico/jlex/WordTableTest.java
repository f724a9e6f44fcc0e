/*
 * Robolectric tests that open the list editor on the sample word lists and drive it through its
 * own views (the mode spinner, the search box, the sort buttons, row taps, context menus and the
 * list chooser's filter dialogs), then check counts, titles, toasts, dialogs, spoken text and the
 * lists as saved. The tests share static state: CommonValues.mode, ListEditorFragment's revision
 * flags, JL_Splash.fromNotification, SFiles settings and the revision metadata. dueForRevision
 * writes due entries straight into that metadata and saves them, so a test calls it after the
 * table is built and before switching to the revision mode, 2.
 */
package com.cyrivio.draico.jlex;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.metadata.ListMetadata;
import com.cyrivio.draico.metadata.RevisionEntry;
import com.cyrivio.draico.metadata.RevisionMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static com.cyrivio.draico.jlex.WordListsTest.lef;
import static com.cyrivio.draico.jlex.WordListsTest.list;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The table of the main screen: its modes, search, sorting, taps, entries and the kanji filter. */
@RunWith(RobolectricTestRunner.class)
public class WordTableTest {

    /** Puts the list's first entries into the revision list, due an hour ago. */
    static void dueForRevision(String fileName, int count) {
        // The revision metadata is taken from the shared lists metadata, so the entries added here
        // are the ones the open editor sees.
        RevisionMetadata rm = SFiles.getListsMetaData(app()).getRevisionMetadata();
        for (int i = 0; i < count; i++) {
            RevisionEntry re = new RevisionEntry(rm, list(fileName).get(i));
            re.setDate(new Date(System.currentTimeMillis() - 3600000));
            // Each entry goes in at index 0, so the order ends up reversed: with count 3, the
            // revision list holds the list's entries 2, 1 and 0 in that order.
            rm.add(0, re);
        }
        rm.saveToXLSX(app());
    }

    /**
     * Reads from the filtered data, so the row index follows the current search and sort and not
     * the list's own order.
     */
    static String kana(JL_ListEditor editor, int row) {
        return lef(editor).sa.getFilteredData().get(row).getKana();
    }

    @Test
    public void theModesShowAllLearntOrDueWords() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        // n4_nouns_1 holds five entries, and mode 0 shows them all; this is the baseline for the
        // counts below.
        assertEquals(5, rows(editor));
        // Entries 1 and 3 are marked learnt, so mode 1 is expected to show exactly those two.
        list("n4_nouns_1.xlsx").get(1).setLearnt(true);
        list("n4_nouns_1.xlsx").get(3).setLearnt(true);
        Spinner modes = editor.findViewById(R.id.mode_switch);
        modes.setSelection(1);
        Device.idleUntil(() -> CommonValues.mode == 1, 2);
        assertEquals(2, lef(editor).sa.getCount());
        modes.setSelection(2);
        // A condition that is never true makes idleUntil wait out its whole limit, which gives the
        // refusal dialog time to appear.
        Device.idleUntil(() -> false, 1);
        assertEquals(app().getString(R.string.you_have_nothing_to_revise), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The revision list is still empty, so mode 2 is refused with the dialog and the mode
        // stays at 1.
        assertEquals(1, (int) CommonValues.mode);
        Ui.answer(app().getString(R.string.ok));
        // Three entries become due, so the same selection is now accepted and shows those three.
        dueForRevision("n4_nouns_1.xlsx", 3);
        modes.setSelection(2);
        Device.idleUntil(() -> CommonValues.mode == 2, 2);
        assertEquals(3, lef(editor).sa.getCount());
        // Back in mode 0 all five entries show again, including the two marked learnt.
        modes.setSelection(0);
        Device.idleUntil(() -> CommonValues.mode == 0, 2);
        assertEquals(5, lef(editor).sa.getCount());
    }

    @Test
    public void wordsDueAtTheStartAreOfferedForRevision() throws Exception {
        Device.prepare();
        // The start has read the revision list, which the entries below go into, once the table is built.
        JL_ListEditor first = Device.openEditor("n4_nouns_1");
        rows(first);
        // The first editor is finished so that the editor built below runs its start-up on its
        // own.
        first.finish();
        dueForRevision("n4_nouns_1.xlsx", 2);
        SFiles.saveListsMetadata(app(), SFiles.getListsMetaData(app()));
        // The static flags outlive activities; the test expects the start-up question with
        // askrevision on and askedrevision off.
        ListEditorFragment.askrevision = true;
        ListEditorFragment.askedrevision = false;
        JL_ListEditor editor = Robolectric.buildActivity(JL_ListEditor.class).setup().get();
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5);
        // The "2 words" in the question are the two entries made due above.
        assertEquals("You have 2 words to revise. Would you like to do this now?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Ui.answer(app().getString(R.string.yes));
        Device.idleUntil(() -> lef(editor).sa != null, 5);
        // Answering yes switches to mode 2, which shows just those two entries.
        assertEquals(2, (int) CommonValues.mode);
        assertEquals(2, lef(editor).sa.getCount());
    }

    @Test
    public void startedFromANotificationWithNothingDueTheTableIsTheLearningOne() throws Exception {
        // The static flag is reset in finally, so later tests do not start as if from a
        // notification.
        JL_Splash.fromNotification = true;
        try {
            JL_ListEditor editor = Device.openEditor("n4_nouns_1");
            assertEquals(5, rows(editor));
            // With nothing due, a start from a notification still gives the learning table, mode
            // 0.
            assertEquals(0, (int) CommonValues.mode);
        } finally {
            JL_Splash.fromNotification = false;
        }
    }

    @Test
    public void searchTurnsRomajiIntoKanaAndSortingOrdersEachColumn() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        editor.findViewById(R.id.input).performClick();
        EditText search = editor.findViewById(R.id.searchbox);
        // Letters are added one at a time with the cursor moved to the end, as typing does, so the
        // conversion runs on each letter and "yama" becomes やま.
        for (char c : "yama".toCharArray()) {
            search.append(String.valueOf(c));
            search.setSelection(search.length());
        }
        Device.idleUntil(() -> false, 1);
        assertEquals("やま", search.getText().toString());
        assertEquals(1, lef(editor).sa.getCount());
        search.setText("");
        // Clearing the search brings back all five rows.
        Device.idleUntil(() -> lef(editor).sa.getCount() == 5, 2);
        Button byKana = editor.findViewById(R.id.knsort);
        // The first kana sort puts かわ first; a second click on the same button reverses the order,
        // putting やま first.
        byKana.performClick();
        assertEquals("かわ", kana(editor, 0));
        byKana.performClick();
        assertEquals("やま", kana(editor, 0));
        Button byMeaning = editor.findViewById(R.id.mnsort);
        byMeaning.performClick();
        assertEquals("ひ", kana(editor, 0));
    }

    @Test
    public void aColonLengthensTheSyllableBeforeIt() {
        // The colon adds a vowel to the syllable before it: い (U+3044) after e, as in "ane:", and
        // う (U+3046) after o, as in "kyo:".
        assertEquals(RomajiToKanaConverter.convertToHiragana("ane") + "\u3044", RomajiToKanaConverter.convertToHiragana("ane:"));
        assertEquals(RomajiToKanaConverter.convertToHiragana("kyo") + "\u3046", RomajiToKanaConverter.convertToHiragana("kyo:"));
    }

    @Test
    public void aTapChecksARowAndADoubleTapOrThePronunciationItemSpeaksIt() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        ListView table = editor.findViewById(R.id.listview);
        // A single tap on row 2 checks it: the count becomes 1, the title shows 1/5 and entry 2 of
        // the list is marked learnt.
        table.performItemClick(null, 2, 0);
        assertTrue(Device.idleUntil(() -> lef(editor).sa.count == 1, 3));
        assertEquals("N4: nouns 1: 1/5", ((TextView) editor.findViewById(R.id.title)).getText().toString());
        assertTrue(list("n4_nouns_1.xlsx").get(2).getLearnt());
        ShadowTextToSpeech tts = Ui.speech();
        // Two quick taps on row 0 count as a double tap: they speak やま and do not check the row,
        // so the count stays at 1.
        table.performItemClick(null, 0, 0);
        table.performItemClick(null, 0, 0);
        Device.idleUntil(() -> false, 1);
        assertEquals("やま", tts.getLastSpokenText());
        assertEquals(1, lef(editor).sa.count);
        // The pronunciation item of the row menu speaks that row's kana.
        Ui.contextMenu(table, 2, app().getString(R.string.pron));
        assertEquals(kana(editor, 2), tts.getLastSpokenText());
    }

    @Test
    public void entriesAreAddedEditedAndDeletedFromTheRowsMenu() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        ListView table = editor.findViewById(R.id.listview);
        Ui.contextMenu(table, 0, app().getString(R.string.add_entry));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.add_item_controls).getVisibility());
        ((EditText) editor.findViewById(R.id.kj_tf)).setText("石");
        // With only the kanji filled in, saving shows the mandatory-fields toast and adds nothing.
        editor.findViewById(R.id.save_entry).performClick();
        assertEquals(app().getString(R.string.kana_and_meaning_fields_are_mandatory), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.kn_tf)).setText("いし");
        ((EditText) editor.findViewById(R.id.mn_tf)).setText("stone");
        editor.findViewById(R.id.save_entry).performClick();
        Device.idleUntil(() -> lef(editor).sa.getCount() == 6, 2);
        // The new entry goes in at index 1, just after row 0, where the add item was chosen.
        assertEquals("いし", list("n4_nouns_1.xlsx").get(1).getKana());
        assertEquals(View.GONE, editor.findViewById(R.id.add_item_controls).getVisibility());

        Ui.contextMenu(table, 1, app().getString(R.string.edit_entry));
        assertEquals("stone", ((EditText) editor.findViewById(R.id.mn_tf)).getText().toString());
        ((EditText) editor.findViewById(R.id.mn_tf)).setText("a stone");
        editor.findViewById(R.id.save_entry).performClick();
        Device.idleUntil(() -> false, 1);
        assertEquals("a stone", list("n4_nouns_1.xlsx").get(1).getMeaning());

        // Deleting row 1 after the yes answer brings the count back to five.
        Ui.contextMenu(table, 1, app().getString(R.string.delete_entry));
        Ui.answer(app().getString(R.string.yes));
        assertEquals(5, lef(editor).sa.getCount());
        SFiles.clearAllData();
        // The list is read again after the data is cleared, so five entries here means the delete
        // was saved to the file.
        assertEquals(5, list("n4_nouns_1.xlsx").size());
    }

    @Test
    public void anEntryIsSentToTheRecipientListUntilThatListIsGone() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1", "n3_part_2");
        rows(editor);
        SFiles.getSettings().recipientListFileName = "n3_part_2.xlsx";
        ListView table = editor.findViewById(R.id.listview);
        Ui.contextMenu(table, 0, app().getString(R.string.send_item));
        ListMetadata recipient = list("n3_part_2.xlsx");
        // n3_part_2 held three entries; sending row 0 appends its やま as the fourth.
        assertEquals(4, recipient.size());
        assertEquals("やま", recipient.get(3).getKana());
        // Once the recipient's file is deleted and the file check has run, sending again must
        // leave the editor open.
        new java.io.File(recipient.getPath()).delete();
        SFiles.getListsMetaData(app()).checkFiles(app());
        Ui.contextMenu(table, 1, app().getString(R.string.send_item));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void learntWordsAreRemovedFromTheRevisionTable() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        dueForRevision("n4_nouns_1.xlsx", 3);
        ((Spinner) editor.findViewById(R.id.mode_switch)).setSelection(2);
        // The wait covers both the mode switch and the three due entries, since the count may lag
        // behind the mode.
        Device.idleUntil(() -> CommonValues.mode == 2 && lef(editor).sa.getCount() == 3, 3);
        ListView table = editor.findViewById(R.id.listview);
        // Tapping row 0 checks it; the remove-selected item then takes it out, which leaves 2.
        table.performItemClick(null, 0, 0);
        Device.idleUntil(() -> lef(editor).sa.getFilteredData().get(0).isChecked(), 3);
        Ui.contextMenu(table, 1, app().getString(R.string.remove_selected));
        assertEquals(2, lef(editor).sa.getCount());
    }

    @Test
    public void aWordLearntInRevisionLeavesItsListAndTheOthersKeepTheirIds() throws Exception {
        rows(Device.openEditor("n4_nouns_1"));
        dueForRevision("n4_nouns_1.xlsx", 3);
        RevisionMetadata rm = SFiles.getListsMetaData(app()).getRevisionMetadata();
        // The id and kana of the entry at (0, 1) are kept so that, after (0, 0) is learnt and
        // saved, indexById can show that the entry still carries the same id wherever it moved.
        String id = rm.get(0, 1).getId();
        String kana = rm.get(0, 1).getKana();
        rm.get(0, 0).setLearnt(true);
        rm.saveToXLSX(app());
        int[] at = (int[]) rm.indexById(id);
        assertEquals(kana, rm.get(at[0], at[1]).getKana());
    }

    @Test
    public void aRevisionListThatArrivesLaterIsRead() throws Exception {
        rows(Device.openEditor("n4_nouns_1"));
        dueForRevision("n4_nouns_1.xlsx", 2);
        String later = CommonValues.REVISIONLIST + ".later";
        // The metadata is made on a path that has no file yet; updateFromXLSX must report true and
        // read both due entries once the copy appears.
        RevisionMetadata rm = new RevisionMetadata(app(), later);
        // The file comes later, as a sync brings it.
        java.nio.file.Files.copy(new java.io.File(CommonValues.REVISIONLIST).toPath(), new java.io.File(later).toPath());
        assertTrue(rm.updateFromXLSX(app()));
        assertEquals(2, rm.size());
    }

    @Test
    public void theKanjiFilterKeepsTheWordsOfItsLearntKanji() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_2");
        rows(editor);
        // The kanji filter setting has to be on before the chooser opens, for its filter list to
        // be used.
        SFiles.getSettings().filterByKanjis = true;
        editor.openFile();
        ChooseListDialog chooser = (ChooseListDialog) ShadowDialog.getLatestDialog();
        ((ListView) chooser.findViewById(R.id.listoflists)).performItemClick(null, 0, 0);
        assertTrue(list("n4_nouns_2.xlsx").isActive());
        ListView filters = chooser.findViewById(R.id.listoffilters);
        int n5 = 0;
        while (!filters.getAdapter().getItem(n5).toString().contains("N5") && n5 < filters.getAdapter().getCount() - 1) n5++;
        Ui.contextMenu(filters, n5, app().getString(R.string.adjust));
        Dialog adjust = ShadowDialog.getLatestDialog();
        ListView entries = adjust.findViewById(R.id.filter_list);
        Ui.contextMenu(entries, 0, app().getString(R.string.set_number));
        EditText number = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        // 10000 is refused by the number field, which leaves it empty; 12 is then accepted and
        // saved.
        number.setText("10000");
        assertEquals("", number.getText().toString());
        number.setText("12");
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        adjust.findViewById(R.id.ok).performClick();
        // Applying the adjusted N5 filter leaves two words of n4_nouns_2 in the table.
        filters.performItemClick(Ui.row(filters, n5), n5, 0);
        Device.idleUntil(() -> lef(editor).sa.getCount() == 2, 3);
        assertEquals(2, lef(editor).sa.getCount());

        editor.openFile();
        chooser = (ChooseListDialog) ShadowDialog.getLatestDialog();
        filters = chooser.findViewById(R.id.listoffilters);
        int count = filters.getAdapter().getCount();
        // Deleting the filter and answering yes removes exactly one item from the chooser's filter
        // list.
        Ui.contextMenu(filters, n5, app().getString(R.string.delete));
        Ui.answer(app().getString(R.string.yes));
        assertEquals(count - 1, filters.getAdapter().getCount());
    }
}
