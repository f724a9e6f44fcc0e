/*
 * Robolectric tests of whole exercise sessions. Each one opens a word-list editor, fills its rows,
 * picks exercise types with Session.profile and starts a session with Session.start, then drives
 * the Exercises activity. It checks the portion, the dialogs, the saved lists and the revision
 * metadata. passCard taps the card and waits until the portion's learnt count rises, and message
 * reads the text of the newest dialog. Tests that switch mode on the editor's spinner first wait
 * until CommonValues.mode and the learning table's count show the switch, and only then start a
 * session.
 */
package com.cyrivio.draico.jlex;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.jl_dict.JL_Dictionary;
import com.cyrivio.draico.jlex.jl_reference.KanaReference;
import com.cyrivio.draico.jlex.jl_reference.Reference;
import com.cyrivio.draico.metadata.RevisionMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static com.cyrivio.draico.jlex.WordListsTest.lef;
import static com.cyrivio.draico.jlex.WordListsTest.list;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A session as a whole: points and learnt words, portions, the drawer, the word menu, leaving, the ad. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseSessionTest {

    /**
     * The learnt count is read before the tap so the first wait has something to compare against.
     * The extra idle of 1 lets a follow-up, such as the portion-learnt dialog, appear before the
     * caller checks for it.
     */
    static void passCard(Exercises ex) throws Exception {
        int learnt = ex.portion.getLearntCount();
        ex.findViewById(R.id.card_frame).performClick();
        Device.idleUntil(() -> ex.portion.getLearntCount() > learnt, 3);
        Device.idleUntil(() -> false, 1);
    }

    static String message() {
        // Reads the system message view of the newest dialog; with no dialog shown,
        // getLatestDialog gives null and this throws NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void learntWordsAreCheckedInTheListAndScheduledForRevisionUntilAllAreLearnt() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Card");
        Exercises ex = Session.start(editor);
        // Five passes learn all five words of n4_nouns_1: the first dialog ends the portion, and
        // the second ends the session because nothing is left to learn.
        for (int i = 0; i < 5; i++) passCard(ex);
        assertEquals(app().getString(R.string.portion_learnt), message());
        Ui.answer(app().getString(R.string.ok));
        assertEquals(app().getString(R.string.you_have_learnt_all_the_elements), message());
        Ui.answer(app().getString(R.string.ok));
        assertTrue(ex.isFinishing());
        SFiles.clearAllData();
        // Read after clearAllData, the learnt marks show that they were saved with the list and
        // not only held in memory.
        for (int i = 0; i < 5; i++) assertTrue(list("n4_nouns_1.xlsx").get(i).getLearnt());
        RevisionMetadata rm = new RevisionMetadata(app(), CommonValues.REVISIONLIST);
        // Every learnt word enters revision group 0, and its date lies in the future.
        assertEquals(5, rm.size(0));
        assertTrue(rm.get(0, 0).getDate().after(new Date()));
    }

    @Test
    public void revisionAdvancesARightWordAndSendsAWrongOneBack() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        // Two words are made due for revision with a mistake limit of 0; spinner position 2 is
        // revision mode, awaited as mode 2 with two rows in the table.
        WordTableTest.dueForRevision("n4_nouns_1.xlsx", 2);
        SFiles.getRevision().setMistakeLimit(0);
        ((Spinner) editor.findViewById(R.id.mode_switch)).setSelection(2);
        Device.idleUntil(() -> CommonValues.mode == 2 && lef(editor).sa.getCount() == 2, 3);
        Session.profile("Choose translation");
        Exercises ex = Session.start(editor);
        Word wrong = ex.portion.getCurrentWord();
        // First a wrong pick, then the right one: the word still counts as failed. The second word
        // is answered right at once, so it is the one found first in revision group 1.
        for (Button b : ExerciseTypesTest.options(ex)) if (!b.getText().toString().equals(wrong.getMeaning())) { b.performClick(); break; }
        for (Button b : ExerciseTypesTest.options(ex)) if (b.getText().toString().equals(wrong.getMeaning())) b.performClick();
        Device.idleUntil(() -> ex.portion.getCurrentWord() != wrong, 3);
        Word right = ex.portion.getCurrentWord();
        for (Button b : ExerciseTypesTest.options(ex)) if (b.getText().toString().equals(right.getMeaning())) b.performClick();
        Device.idleUntil(() -> false, 1);
        RevisionMetadata rm = SFiles.getListsMetaData(app()).getRevisionMetadata();
        assertEquals(right.getKana(), rm.get(1, 0).getKana());
    }

    @Test
    public void crammingChangesNothing() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        // Only the first word is learnt, so cramming mode, spinner position 1, has exactly that
        // word in its table.
        list("n4_nouns_1.xlsx").get(0).setLearnt(true);
        ((Spinner) editor.findViewById(R.id.mode_switch)).setSelection(1);
        Device.idleUntil(() -> CommonValues.mode == 1 && lef(editor).sa.getCount() == 1, 3);
        Session.profile("Card");
        Exercises ex = Session.start(editor);
        passCard(ex);
        assertEquals(app().getString(R.string.portion_learnt), message());
        Ui.answer(app().getString(R.string.ok));
        assertTrue(ex.isFinishing());
        // Passing a word while cramming puts nothing into revision and leaves its learnt mark as
        // it was.
        assertEquals(0, SFiles.getListsMetaData(app()).getRevisionMetadata().size());
        assertTrue(list("n4_nouns_1.xlsx").get(0).getLearnt());
    }

    @Test
    public void withNothingToLearnTheSessionSaysSoAndEnds() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        // With all five words learnt and the learning table rebuilt, the session has nothing to
        // learn and shows both dialogs at once.
        for (int i = 0; i < 5; i++) list("n4_nouns_1.xlsx").get(i).setLearnt(true);
        lef(editor).createLearningTable();
        Session.profile("Card");
        Exercises ex = Session.start(editor);
        assertEquals(app().getString(R.string.portion_learnt), message());
        Ui.answer(app().getString(R.string.ok));
        assertEquals(app().getString(R.string.you_have_learnt_all_the_elements), message());
        Ui.answer(app().getString(R.string.ok));
        assertTrue(ex.isFinishing());
    }

    @Test
    public void theDrawerSwitchesSoundAndKanaAndOpensTheOtherScreens() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Audio timer card", "Choose word");
        SFiles.getSettings().soundEnabled = true;
        Exercises ex = Session.start(editor);
        ExpandableListView elv = ex.findViewById(R.id.expandable_list_view);
        // Drawer entries are clicked by flat position. Position 1 switches kana off and position 0
        // switches sound off. Expanding a group shifts the later positions: after expanding group
        // 2, positions 3 to 5 open Reference, KanaReference and the dictionary.
        ScreensTest.click(elv, 1);
        assertFalse(SFiles.getSettings().showKana);
        // Kana is read again after clearAllData to show that the choice was stored.
        SFiles.clearAllData();
        assertFalse(SFiles.getSettings().showKana);
        ScreensTest.click(elv, 0);
        assertFalse(SFiles.getSettings().soundEnabled);
        elv.expandGroup(2);
        ScreensTest.click(elv, 3);
        Intent ref = shadowOf(ex).getNextStartedActivity();
        assertEquals(Reference.class.getName(), ref.getComponent().getClassName());
        // The reference opens on the current word's kanji.
        assertEquals(ex.portion.getCurrentWord().getKanji(), ref.getStringExtra("chars"));
        ScreensTest.click(elv, 4);
        assertEquals(KanaReference.class.getName(), shadowOf(ex).getNextStartedActivity().getComponent().getClassName());
        ScreensTest.click(elv, 5);
        assertEquals(JL_Dictionary.class.getName(), shadowOf(ex).getNextStartedActivity().getComponent().getClassName());
        elv.expandGroup(3);
        ScreensTest.click(elv, 4);
        // After group 3 is expanded as well, positions 4 and 5 open the two settings screens.
        assertEquals(CommonSettings.class.getName(), shadowOf(ex).getNextStartedActivity().getComponent().getClassName());
        ScreensTest.click(elv, 5);
        assertEquals(SystemSettings.class.getName(), shadowOf(ex).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTestAsksBeforeShowingTheReference() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Choose word");
        Exercises ex = Session.start(editor);
        Word w = ex.portion.getCurrentWord();
        ExpandableListView elv = ex.findViewById(R.id.expandable_list_view);
        elv.expandGroup(2);
        // In a test exercise, opening the reference first asks whether to count the question as
        // wrong; yes shows the answer, opens Reference and leaves the word at 0 points.
        ScreensTest.click(elv, 3);
        assertEquals(app().getString(R.string.wrong_answer), message());
        Ui.answer(app().getString(R.string.yes));
        assertEquals(View.VISIBLE, ex.findViewById(R.id.choices_answer).getVisibility());
        assertEquals(Reference.class.getName(), shadowOf(ex).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, w.getPoints(0));
    }

    @Test
    public void theWordMenuSendsAWordAndLeavesItOut() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1", "n3_part_2");
        rows(editor);
        // recipientListFileName chooses the list that send_item copies into; n3_part_2 held three
        // words, so the sent word becomes its fourth.
        SFiles.getSettings().recipientListFileName = "n3_part_2.xlsx";
        Session.profile("Card");
        Exercises ex = Session.start(editor);
        Word w = ex.portion.getCurrentWord();
        Ui.contextMenu(ex.findViewById(R.id.card_frame), app().getString(R.string.send_item));
        assertEquals(4, list("n3_part_2.xlsx").size());
        assertEquals(w.getKana(), list("n3_part_2.xlsx").get(3).getKana());
        // no_learning drops the current word from the portion, so another word comes up and four
        // of the five remain.
        Ui.contextMenu(ex.findViewById(R.id.card_frame), app().getString(R.string.no_learning));
        assertTrue(ex.portion.getCurrentWord() != w);
        assertEquals(4, ex.portion.size());
    }

    @Test
    public void aWordLeftOutOfACrammingMosaicIsHiddenAndTheOthersStay() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        // Three learnt words give a cramming table of three, all in one mosaic; leaving the first
        // out hides only its left button.
        for (int i = 0; i < 3; i++) list("n4_nouns_1.xlsx").get(i).setLearnt(true);
        ((Spinner) editor.findViewById(R.id.mode_switch)).setSelection(1);
        Device.idleUntil(() -> CommonValues.mode == 1 && lef(editor).sa.getCount() == 3, 3);
        Session.profile("Mosaic");
        Exercises ex = Session.start(editor);
        java.util.ArrayList<Button> lefts = ExerciseTypesTest.mosaic(ex, R.id.mos_left);
        Ui.contextMenu(lefts.get(0), app().getString(R.string.no_cramming));
        assertEquals(View.INVISIBLE, lefts.get(0).getVisibility());
        assertEquals(View.VISIBLE, lefts.get(1).getVisibility());
        assertEquals(View.VISIBLE, lefts.get(2).getVisibility());
    }

    @Test
    public void aMosaicEndedByTheWordMenuIsFollowedByANewOne() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Mosaic", "Mosaic");
        Exercises ex = Session.start(editor);
        // The first mosaic is cleared by matching every pair, after which the profile's second
        // mosaic starts.
        for (Button left : ExerciseTypesTest.mosaic(ex, R.id.mos_left)) {
            left.performClick();
            ExerciseTypesTest.partner(ex, left, true).performClick();
            Device.idleUntil(() -> false, 1);
        }
        Device.idleUntil(() -> false, 1);
        // The second mosaic: leave every word out but one through the menu, then match that one.
        assertEquals("Mosaic", ex.currentExercise);
        java.util.ArrayList<Button> lefts = ExerciseTypesTest.mosaic(ex, R.id.mos_left);
        for (int i = 1; i < lefts.size(); i++) Ui.contextMenu(lefts.get(i), app().getString(R.string.no_learning));
        lefts.get(0).performClick();
        ExerciseTypesTest.partner(ex, lefts.get(0), true).performClick();
        // With the other words left out, matching the one remaining pair ends the portion, and its
        // dialog has to show up within the wait.
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3);
        assertEquals(app().getString(R.string.portion_learnt), message());
    }

    @Test
    public void backAsksBeforeLeavingAndTheAdStaysHidden() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Card");
        // The start's billing check: the store answers that nothing was bought.
        com.cyrivio.draico.common.CommonOps.billingCheck(editor);
        Device.idleUntil(() -> false, 1);
        Exercises ex = Session.start(editor);
        // Ads are on once the store reports no purchase, yet the banner stays GONE during a
        // session.
        assertTrue(CommonValues.adsOn);
        assertEquals(View.GONE, ex.findViewById(R.id.simple_banner).getVisibility());
        ex.onBackPressed();
        assertEquals(app().getString(R.string.are_you_sure), message());
        Ui.answer(app().getString(R.string.yes));
        assertTrue(ex.isFinishing());
        // Confirming the exit broadcasts removeRevisionItems; the stream looks for it among every
        // intent broadcast so far.
        assertNotNull(shadowOf(app()).getBroadcastIntents().stream().filter(i -> "removeRevisionItems".equals(i.getAction())).findFirst().orElse(null));
    }
}
