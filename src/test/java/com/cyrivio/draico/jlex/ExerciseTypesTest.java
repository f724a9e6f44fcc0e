/*
 * Robolectric tests of single exercise types, each started through Session from a word list and a
 * profile of one or a few types, with ShadowDrawingSurface in place of the real drawing view. The
 * static helpers read the exercise layouts so that the tests can answer like a user. Mosaic rows
 * are paired through their list-order tags, choice tests through button text, and writing tests
 * through the edit fields and the enter button. A right answer shows as 3 points in the exercise's
 * slot of Word.getPoints and a penalised one as 0. Tests that loop until a word comes round again
 * depend on answer() waiting for the portion to move on.
 */
package com.cyrivio.draico.jlex;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.jl_reference.Reference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static com.cyrivio.draico.jlex.Session.text;
import static com.cyrivio.draico.jlex.WordListsTest.lef;
import static com.cyrivio.draico.jlex.WordListsTest.list;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mosaic, the choice tests, the writing tests and hand writing, each run from the Start button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurface.class)
public class ExerciseTypesTest {

    static ArrayList<Button> options(Exercises ex) {
        LinearLayout l = ex.findViewById(R.id.choices_options);
        ArrayList<Button> buttons = new ArrayList<Button>();
        for (int i = 0; i < l.getChildCount(); i++) buttons.add((Button) l.getChildAt(i));
        return buttons;
    }

    /**
     * Each child of shell is one row holding a left and a right button; side chooses which one,
     * and a row without that id adds null to the list.
     */
    static ArrayList<Button> mosaic(Exercises ex, int side) {
        LinearLayout shell = ex.findViewById(R.id.shell);
        ArrayList<Button> buttons = new ArrayList<Button>();
        for (int i = 0; i < shell.getChildCount(); i++) buttons.add((Button) shell.getChildAt(i).findViewById(side));
        return buttons;
    }

    /**
     * Buttons of one word carry equal ATTR_LIST_ORDER tags. Hidden right buttons are skipped, and
     * an AssertionError is thrown if no visible one fits, as when a mismatch is asked for with one
     * pair left.
     */
    static Button partner(Exercises ex, Button left, boolean matching) {
        for (Button right : mosaic(ex, R.id.mos_right))
            if (right.getVisibility() == View.VISIBLE && left.getTag(R.string.ATTR_LIST_ORDER).equals(right.getTag(R.string.ATTR_LIST_ORDER)) == matching)
                return right;
        throw new AssertionError();
    }

    @Test
    public void mosaicHidesAMatchedPairAndPenalisesAMismatch() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Mosaic");
        Exercises ex = Session.start(editor);
        assertEquals("Mosaic", ex.currentExercise);
        ArrayList<Button> lefts = mosaic(ex, R.id.mos_left);
        assertEquals(5, lefts.size());
        Button left = lefts.get(0);
        Button wrong = partner(ex, left, false);
        left.performClick();
        wrong.performClick();
        Device.idleUntil(() -> false, 1);
        // A mismatch keeps the left button visible, and both of its words are penalised.
        assertEquals(View.VISIBLE, left.getVisibility());
        left.performClick();
        partner(ex, left, true).performClick();
        Device.idleUntil(() -> false, 1);
        assertNotEquals(View.VISIBLE, left.getVisibility());
        for (Button l : mosaic(ex, R.id.mos_left)) {
            if (l.getVisibility() != View.VISIBLE) continue;
            l.performClick();
            partner(ex, l, true).performClick();
            Device.idleUntil(() -> false, 1);
        }
        // Two words were passed at once, the two of the mismatch were not.
        Device.idleUntil(() -> ex.portion.getLearntCount() == 3, 5);
        assertEquals(3, ex.portion.getLearntCount());
    }

    @Test
    public void aMosaicKeptThroughARecreationIsPlayedOnTheNewScreen() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Mosaic", "Mosaic");
        Session.start(editor);
        // recreate destroys and rebuilds the activity; the new screen has to rebuild the same
        // five-row mosaic and then go on to the second one.
        Exercises ex = Session.controller.recreate().get();
        Device.idleUntil(() -> mosaic(ex, R.id.mos_left).size() == 5, 5);
        for (Button l : mosaic(ex, R.id.mos_left)) {
            l.performClick();
            partner(ex, l, true).performClick();
            Device.idleUntil(() -> false, 1);
        }
        // The new screen goes on to the next mosaic.
        assertTrue(Device.idleUntil(() -> mosaic(ex, R.id.mos_left).get(0).getVisibility() == View.VISIBLE, 5));
    }

    @Test
    public void choiceTestsOfferTheRightAnswerOnceAndPenaliseAWrongPick() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        // A sorted table: its rows are no longer in the list's order.
        editor.findViewById(R.id.knsort).performClick();
        Session.profile("Choose translation", "Choose word");
        Exercises ex = Session.start(editor);
        for (int round = 0; round < 2; round++) {
            Word word = ex.portion.getCurrentWord();
            // Choose translation expects the meaning and Choose word the kanji display; exactly
            // one option may carry that text, even with the table sorted.
            String right = ex.currentExercise.equals("Choose translation") ? word.getMeaning() : word.getKanjiDisplay();
            int rights = 0;
            Button wrong = null;
            for (Button b : options(ex)) {
                if (b.getText().toString().equals(right)) rights++;
                else wrong = b;
            }
            assertEquals(ex.currentExercise, 1, rights);
            wrong.performClick();
            assertEquals(View.VISIBLE, ex.findViewById(R.id.choices_answer).getVisibility());
            for (Button b : options(ex)) if (b.getText().toString().equals(right)) b.performClick();
            Device.idleUntil(() -> false, 1);
            // A wrong first pick leaves the word at 0 in that exercise's slot: slot 0 in the first
            // round and slot 1 in the second.
            assertEquals(0, word.getPoints(round == 0 ? 0 : 1));
            // The next word's turn.
            while (ex.portion.getCurrentWord() == word) Device.idleUntil(() -> false, 1);
        }
    }

    @Test
    public void theAudioTestSpeaksAndHidesTheQuestion() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        SFiles.getSettings().soundEnabled = true;
        Session.profile("Audio test");
        Exercises ex = Session.start(editor);
        Word word = ex.portion.getCurrentWord();
        // The audio test shows ??? instead of the question; a right pick still scores 3.
        assertEquals("???", text(ex, R.id.choices_question));
        for (Button b : options(ex)) if (b.getText().toString().equals(word.getMeaning())) b.performClick();
        Device.idleUntil(() -> ex.portion.getCurrentWord() != word, 3);
        assertEquals(3, word.getPoints(0));
    }

    @Test
    public void writingChecksKanjiKanaAndBoth() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Writing (kanji)", "Writing (kana)", "Writing (combined)");
        Exercises ex = Session.start(editor);
        Word word = ex.portion.getCurrentWord();
        assertEquals("Writing (kanji)", ex.currentExercise);
        EditText field = ex.findViewById(R.id.kj_edit);
        field.setText(word.getKana());
        ex.findViewById(R.id.enter).performClick();
        Device.idleUntil(() -> text(ex, R.id.kwr_answer).length() > 0, 3);
        // Kana typed into the kanji field is refused with a prompt for kanji and is not scored.
        assertEquals(ex.getString(R.string.enter_kanji_please), text(ex, R.id.kwr_answer));
        field.setText(word.getKanji());
        ex.findViewById(R.id.enter).performClick();
        Device.idleUntil(() -> word.getPoints(0) == 3, 3);
        assertEquals(3, word.getPoints(0));
        // The word's next exercise, once its turn comes round again.
        while (!(ex.portion.getCurrentWord() == word && ex.currentExercise.equals("Writing (kana)"))) answer(ex);
        EditText kana = ex.findViewById(R.id.kj_edit);
        // The field turns romaji into kana as it is typed, so the romaji is appended one letter at
        // a time with the cursor kept at the end, and the field has to end up holding the kana.
        for (char c : RomajiOf.romaji(word.getKana()).toCharArray()) {
            kana.append(String.valueOf(c));
            kana.setSelection(kana.length());
        }
        assertEquals(word.getKana(), kana.getText().toString());
        ex.findViewById(R.id.enter).performClick();
        Device.idleUntil(() -> word.getPoints(1) == 3, 3);
        assertEquals(3, word.getPoints(1));
        while (!(ex.portion.getCurrentWord() == word && ex.currentExercise.equals("Writing (combined)"))) answer(ex);
        ((EditText) ex.findViewById(R.id.kj_edit)).setText(word.getKanji());
        ((EditText) ex.findViewById(R.id.kn_edit)).setText(word.getKana());
        ex.findViewById(R.id.enter).performClick();
        Device.idleUntil(() -> word.getPoints(2) == 3, 3);
        assertEquals(3, word.getPoints(2));
        // The next exercise is launched from a timer: it runs here, not in the next test.
        Device.idleUntil(() -> false, 1);
    }

    @Test
    public void aWrongWritingAnswerShowsTheReferenceButtonThatOpensTheWordsCharacters() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Writing (kana)");
        Exercises ex = Session.start(editor);
        Word word = ex.portion.getCurrentWord();
        ((EditText) ex.findViewById(R.id.kj_edit)).setText("ぬ");
        ex.findViewById(R.id.enter).performClick();
        View reference = ex.findViewById(R.id.reference_button);
        Device.idleUntil(() -> reference.getVisibility() == View.VISIBLE, 3);
        reference.performClick();
        Intent intent = shadowOf(ex).getNextStartedActivity();
        assertEquals(Reference.class.getName(), intent.getComponent().getClassName());
        // The reference button opens Reference on the word's kanji.
        assertEquals(word.getKanji(), intent.getStringExtra("chars"));
    }

    /** Answers the current writing exercise rightly. */
    static void answer(Exercises ex) throws Exception {
        // Only the kana exercise wants kana in kj_edit, and the others want kanji; the combined
        // one also needs kana in kn_edit. The method waits up to 3 for another word to come up, so
        // callers loop until the word and exercise they want come round.
        Word w = ex.portion.getCurrentWord();
        ((EditText) ex.findViewById(R.id.kj_edit)).setText(ex.currentExercise.equals("Writing (kana)") ? w.getKana() : w.getKanji());
        if (ex.currentExercise.equals("Writing (combined)")) ((EditText) ex.findViewById(R.id.kn_edit)).setText(w.getKana());
        ex.findViewById(R.id.enter).performClick();
        Device.idleUntil(() -> ex.portion.getCurrentWord() != w, 3);
    }

    /** The romaji of the sample words' kana. */
    static class RomajiOf {
        static String romaji(String kana) {
            // Covers only the five sample words; any other kana throws an AssertionError naming
            // it.
            String[][] t = {{"やま", "yama"}, {"かわ", "kawa"}, {"き", "ki"}, {"ひ", "hi"}, {"みず", "mizu"}};
            for (String[] p : t) if (p[0].equals(kana)) return p[1];
            throw new AssertionError(kana);
        }
    }

    @Test
    public void handWritingTakesTheDrawnCharacter() throws Exception {
        JL_ListEditor editor = Device.openEditor("n5_time_numbers");
        rows(editor);
        HandwritingTest.models("Tomoe");
        // Only 一 is left to learn.
        for (int i = 1; i < 5; i++) list("n5_time_numbers.xlsx").get(i).setLearnt(true);
        lef(editor).createLearningTable();
        Session.profile("Hand writing");
        Exercises ex = Session.start(editor);
        assertEquals("Hand writing", ex.currentExercise);
        assertEquals("一", ex.portion.getCurrentWord().getKanji());
        // A horizontal stroke of 140 is drawn on the drawing view. Recognition has to put 一 into
        // kjWrText before enter is pressed, and that answer scores 3.
        HandwritingTest.horizontal(ex.dv, 140);
        Device.idleUntil(() -> "一".equals(ex.kjWrText.getText().toString()), 5);
        assertEquals("一", ex.kjWrText.getText().toString());
        Word word = ex.portion.getCurrentWord();
        ex.findViewById(R.id.enter).performClick();
        Device.idleUntil(() -> word.getPoints(0) == 3, 3);
        assertEquals(3, word.getPoints(0));
    }
}
