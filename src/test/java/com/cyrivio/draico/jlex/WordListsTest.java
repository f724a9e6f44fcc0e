/*
 * Word lists on the main screen: unpacking the bundled lists on a first run, the chooser dialog,
 * new lists and the chooser's context menu. Each test opens the editor, acts through the latest
 * dialog from ShadowDialog and the Ui helpers, then checks the files under BASE_LISTS and the
 * metadata SFiles holds. The sync tests import the static helpers lef, rows, list and app, so any
 * change to them reaches those tests too.
 */
package com.cyrivio.draico.jlex;

import android.app.Application;
import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.metadata.ListMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The word lists on the main screen: the bundled ones, the chooser, new lists and their context menu. */
@RunWith(RobolectricTestRunner.class)
public class WordListsTest {

    static ListEditorFragment lef(JL_ListEditor editor) {
        return ScreensTest.getEditor(editor);
    }

    /** The rows of the table once it is built. */
    static int rows(JL_ListEditor editor) throws Exception {
        // If the wait ends with the value still null, the next line throws NullPointerException
        // instead of returning.
        Device.idleUntil(() -> lef(editor).sa != null, 10);
        return lef(editor).sa.getCount();
    }

    static ListMetadata list(String fileName) {
        // Looked up by full path; the delete test expects null once the file is gone.
        return SFiles.getListsMetaData(SFiles.context).getList(CommonValues.BASE_LISTS + fileName);
    }

    @Test
    public void firstRunUnpacksTheBundledListsBeforeTheTableIsBuilt() throws Exception {
        Application app = Device.prepare();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // False under the current version name is what makes the editor offer the unpack dialog in
        // this test.
        app.getSharedPreferences(app.getString(R.string.JLEX_SETTINGS), 0).edit().putBoolean(version, false).commit();
        JL_ListEditor editor = Robolectric.buildActivity(JL_ListEditor.class).setup().get();
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UnpackDialog, 10);
        Dialog unpack = ShadowDialog.getLatestDialog();
        unpack.findViewById(R.id.n5).performClick();
        unpack.findViewById(R.id.gnk).performClick();
        ((CheckBox) unpack.findViewById(R.id.do_not_show)).setChecked(true);
        unpack.findViewById(R.id.close).performClick();
        // The table waits for the copying; with no current list the chooser then opens by itself.
        assertTrue(Device.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ChooseListDialog, 20));
        // The two picked sets give seven list files, and the chooser lists the same seven.
        assertEquals(7, new File(CommonValues.BASE_LISTS).list().length);
        assertTrue(new File(CommonValues.BASE_FILTERS, "gnk_v1.kanji.xlsx").isFile());
        assertFalse(app.getSharedPreferences(app.getString(R.string.JLEX_SETTINGS), 0).getBoolean("unpack", true));
        assertEquals(7, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listoflists)).getAdapter().getCount());
    }

    @Test
    public void aListTappedInTheChooserBecomesTheCurrentTable() throws Exception {
        // Three lists are on the phone; the table first shows 5 rows.
        JL_ListEditor editor = Device.openEditor("n4_nouns_1", "n4_nouns_2", "n3_part_2");
        assertEquals(5, rows(editor));
        editor.openFile();
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listoflists);
        int pos = 0;
        while (!((ListMetadata) lists.getAdapter().getItem(pos)).getFileName().equals("n3_part_2.xlsx")) pos++;
        lists.performItemClick(null, pos, 0);
        Device.idleUntil(() -> lef(editor).sa.getCount() == 3, 5);
        assertEquals("n3_part_2.xlsx", SFiles.getSettings().curListFileName);
        assertEquals(3, lef(editor).sa.getCount());
    }

    @Test
    public void aNewListIsNamedSavedAndMadeCurrent() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        editor.openFile();
        ShadowDialog.getLatestDialog().findViewById(R.id.new_list).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.save).performClick();
        // Saving with both fields empty is refused with a toast and leaves the dialog open for the
        // next try.
        assertEquals(app().getString(R.string.both_fields_are_mandatory), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.list_name)).setText("My Words 1");
        // The file name follows the list name: "My Words 1" becomes "my_words_1", lower case with
        // underscores.
        assertEquals("my_words_1", ((EditText) add.findViewById(R.id.file_name)).getText().toString());
        add.findViewById(R.id.save).performClick();
        // A new list has no rows, so the wait ends at 0.
        Device.idleUntil(() -> lef(editor).sa.getCount() == 0, 5);
        assertEquals("my_words_1.xlsx", SFiles.getSettings().curListFileName);
        assertTrue(new File(CommonValues.BASE_LISTS, "my_words_1.xlsx").isFile());
        assertEquals("My Words 1", list("my_words_1.xlsx").getName(app()));
    }

    @Test
    public void overwritingAnExistingFileGivesAnEmptyListUnderTheNewName() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        editor.openFile();
        ShadowDialog.getLatestDialog().findViewById(R.id.new_list).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.list_name)).setText("Nature");
        ((EditText) add.findViewById(R.id.file_name)).setText("n4_nouns_1");
        add.findViewById(R.id.save).performClick();
        // The clash with the existing n4_nouns_1 asks for confirmation; "yes" sits on the negative
        // button, which Ui.answer finds among the three.
        Ui.answer(app().getString(R.string.yes));
        Device.idleUntil(() -> lef(editor).sa.getCount() == 0, 5);
        assertEquals(0, list("n4_nouns_1.xlsx").size());
        // The file keeps its name but is emptied and carries the new display name.
        assertEquals("Nature", list("n4_nouns_1.xlsx").getName(app()));
    }

    @Test
    public void theChoosersMenuRenamesResetsAndDeletesALists() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1", "n3_part_1");
        rows(editor);
        // One entry is marked learnt so that the reset has something to undo.
        list("n3_part_1.xlsx").get(0).setLearnt(true);
        editor.openFile();
        ChooseListDialog chooser = (ChooseListDialog) ShadowDialog.getLatestDialog();
        ListView lists = chooser.findViewById(R.id.listoflists);
        // The chooser's order is not fixed by the test; with two lists n3_part_1 is at 0 or 1.
        int pos = ((ListMetadata) lists.getAdapter().getItem(0)).getFileName().equals("n3_part_1.xlsx") ? 0 : 1;

        Ui.contextMenu(lists, pos, app().getString(R.string.edit_name));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.new_name)).setText("");
        rename.findViewById(R.id.save).performClick();
        assertEquals(app().getString(R.string.field_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.new_name)).setText("Volcanoes");
        rename.findViewById(R.id.save).performClick();
        // Renaming changes only the display name; the list is still found under n3_part_1.xlsx.
        assertEquals("Volcanoes", list("n3_part_1.xlsx").getName(app()));

        Ui.contextMenu(lists, pos, app().getString(R.string.reset_list));
        Ui.answer(app().getString(R.string.yes));
        assertFalse(list("n3_part_1.xlsx").get(0).getLearnt());

        Ui.contextMenu(lists, pos, app().getString(R.string.delete_list));
        Ui.answer(app().getString(R.string.yes));
        assertFalse(new File(CommonValues.BASE_LISTS, "n3_part_1.xlsx").exists());
        assertNull(list("n3_part_1.xlsx"));
        // The same ListView read before the delete now holds one entry, so the chooser updates the
        // view it already shows.
        assertEquals(1, lists.getAdapter().getCount());
    }

    @Test
    public void inFilterModeADeletedListLeavesTheChooser() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1", "n3_part_1");
        rows(editor);
        // Set directly before the chooser opens; both lists still appear in filter mode.
        SFiles.getSettings().filterByKanjis = true;
        editor.openFile();
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listoflists);
        assertEquals(2, lists.getAdapter().getCount());
        Ui.contextMenu(lists, 1, app().getString(R.string.delete_list));
        Ui.answer(app().getString(R.string.yes));
        assertEquals(1, lists.getAdapter().getCount());
    }

    static Application app() {
        // Valid once setup has set SFiles.context; the cast fails if it holds something other than
        // an Application.
        return (Application) SFiles.context;
    }
}
