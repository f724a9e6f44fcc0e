/*
 * Checks where the main screen's drawer, the kana chart, a table row's menu and the settings
 * screens lead. Launches are read from the next intent the activity started, without running the
 * target; where a target must be inspected, it is built with Robolectric from that intent and torn
 * down afterwards. Drawer rows are clicked by flat position, so expanding a group changes which
 * row a position names. Settings spinners are checked through what they write into
 * SFiles.getSettings().
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.common.SettingsClass;
import com.cyrivio.draico.jlex.jl_dict.DictSettings;
import com.cyrivio.draico.jlex.jl_dict.JL_Dictionary;
import com.cyrivio.draico.jlex.jl_reference.KanaReference;
import com.cyrivio.draico.jlex.jl_reference.Reference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that the main screen, the kana chart and the exercises' menu open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A flat position counts group rows and the visible child rows together; the row view is built
     * from the adapter so performItemClick gets a real view and id.
     */
    static void click(ExpandableListView elv, int flatPosition) {
        View v = elv.getAdapter().getView(flatPosition, null, elv);
        elv.performItemClick(v, flatPosition, elv.getAdapter().getItemId(flatPosition));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads the next launch;
     * null means nothing was started.
     */
    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theDrawerOpensEachScreenAndTheChooser() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        ExpandableListView elv = editor.findViewById(R.id.expandable_list_view);
        // Flat position 0 is the row that opens the list chooser dialog.
        click(elv, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChooseListDialog);
        ShadowDialog.getLatestDialog().dismiss();

        elv.expandGroup(1);
        // With group 1 expanded, flat position 3 is expected to start the kana chart.
        click(elv, 3);
        assertEquals(KanaReference.class.getName(), started(editor));
        elv.expandGroup(2);
        Class<?>[] settings = {CommonSettings.class, RSettings.class, DictSettings.class, SystemSettings.class};
        // Positions 3 to 6 are paired in order with CommonSettings, RSettings, DictSettings and
        // SystemSettings.
        for (int i = 0; i < settings.length; i++) {
            click(elv, 3 + i);
            assertEquals(settings[i].getName(), started(editor));
        }
        // Position 7 is expected to show the about dialog.
        click(elv, 7);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        // Opening the about group closes the others.
        click(elv, 4);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theTableShowsTheCurrentListAndTheActionBarItsCounts() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        // The table adapter is set asynchronously, so it is awaited for up to 10.
        assertTrue(Device.idleUntil(() -> getEditor(editor).sa != null, 10));
        assertEquals(5, getEditor(editor).sa.getCount());
        // The title joins the list name with 0/5, where 5 matches the five rows counted above.
        assertEquals("N4: nouns 1: 0/5", ((TextView) editor.findViewById(R.id.title)).getText().toString());
        // Switching content is expected to detach the editor fragment and show the one tagged
        // "dict".
        editor.findViewById(R.id.switch_content).performClick();
        Device.idleUntil(() -> false, 1);
        assertTrue(getEditor(editor).isDetached());
        assertFalse(editor.getFragmentManager().findFragmentByTag("dict").isDetached());
    }

    /**
     * The editor and dictionary fragments are found by their tags "editor" and "dict".
     */
    static ListEditorFragment getEditor(JL_ListEditor editor) {
        return (ListEditorFragment) editor.getFragmentManager().findFragmentByTag("editor");
    }

    @Test
    public void systemSettingsChooseTheFirstScreenAndTheLanguage() throws Exception {
        SystemSettings screen = Robolectric.buildActivity(SystemSettings.class).setup().get();
        android.widget.Spinner first = screen.findViewById(R.id.first_screen);
        // Index 1 of the first-screen spinner is expected to store DEFAULT_DICTIONARY.
        first.setSelection(1);
        Device.idleUntil(() -> false, 1);
        assertEquals(SettingsClass.DEFAULT_DICTIONARY, SFiles.getSettings().defaultStage);
        android.widget.Spinner language = screen.findViewById(R.id.language);
        // Index 2 of the language spinner is expected to store "ru".
        language.setSelection(2);
        Device.idleUntil(() -> false, 1);
        assertEquals("ru", SFiles.getSettings().curLocale);
    }

    @Test
    public void theReferenceBrowsesTheCharactersItIsGiven() throws Exception {
        Device.prepare();
        // count 1 selects the character at index 1, so 本 is shown first.
        Reference ref = Robolectric.buildActivity(Reference.class, new Intent().putExtra("chars", "日本").putExtra("count", 1)).setup().get();
        assertEquals('本', (char) ref.curChar.getCharacter());
        assertEquals(5, ref.curChar.getStrokes().size());
        LinearLayout row = ref.findViewById(R.id.chars);
        // The first box of the row switches to 日, and both characters visited are kept in the
        // static history.
        row.getChildAt(0).performClick();
        assertEquals('日', (char) ref.curChar.getCharacter());
        assertEquals(2, Reference.history.size());
        ref.findViewById(R.id.tab_strokes).performClick();
        Device.idleUntil(() -> false, 1);
        // 日 is written in four strokes, one child each in the strokes pane.
        assertEquals(4, ((android.view.ViewGroup) ref.findViewById(R.id.strokes_pane)).getChildCount());
    }

    @Test
    public void theReferenceOpensFromARowsMenuAndFromTheDrawerWithTheTablesKanji() throws Exception {
        JL_ListEditor editor = Device.openEditor("n3_part_1");
        WordListsTest.rows(editor);
        // The menu of row 1 is expected to open the reference with that row's kanji 火山.
        Ui.contextMenu(editor.findViewById(R.id.listview), 1, editor.getString(R.string.h_writing_reference));
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Reference.class.getName(), intent.getComponent().getClassName());
        assertEquals("火山", intent.getStringExtra("chars"));
        ExpandableListView elv = editor.findViewById(R.id.expandable_list_view);
        elv.expandGroup(1);
        click(elv, 2);
        // From the drawer, the reference gets the kanji of the whole table in one string.
        assertEquals("人口火山田", shadowOf(editor).getNextStartedActivity().getStringExtra("chars"));
    }

    @Test
    public void everyKanaInTheChartOpensTheReferenceWithItsStrokes() throws Exception {
        Device.prepare();
        KanaReference chart = Robolectric.buildActivity(KanaReference.class).setup().get();
        for (int id : new int[]{R.id.hiragana, R.id.katakana}) {
            android.widget.GridView grid = chart.findViewById(id);
            // Each syllabary's grid is expected to hold 46 kana.
            assertEquals(46, grid.getAdapter().getCount());
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                grid.performItemClick(null, i, i);
                Intent intent = shadowOf(chart).getNextStartedActivity();
                assertEquals(Reference.class.getName(), intent.getComponent().getClassName());
                ActivityController<Reference> controller = Robolectric.buildActivity(Reference.class, intent).setup();
                char kana = grid.getAdapter().getItem(i).toString().charAt(0);
                assertEquals(kana, (char) controller.get().curChar.getCharacter());
                assertFalse(kana + " has no strokes", controller.get().curChar.getStrokes().isEmpty());
                // Each reference is destroyed before the next is built, so the 92 built in turn
                // don't stay alive together.
                controller.destroy();
            }
        }
    }

    @Test
    public void theDictionaryScreenHoldsTheDictionary() throws Exception {
        Device.prepare();
        JL_Dictionary dict = Robolectric.buildActivity(JL_Dictionary.class).setup().get();
        assertNotNull(dict.getFragmentManager().findFragmentByTag("dict"));
        assertNotNull(dict.findViewById(R.id.searchbox));
    }
}
