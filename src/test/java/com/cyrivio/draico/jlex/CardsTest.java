/*
 * Runs each card exercise on the bundled list n4_nouns_1 under Robolectric, and checks what the
 * card shows and how answering scores its first word. Each test opens the editor, picks an
 * exercise profile, starts the session and drives the main looper with Device.idleUntil. Its
 * return value is ignored, so a timeout shows up as the next assertion failing. Points are read at
 * index 0: 3 after a correct pass and 0 after clear.
 */
package com.cyrivio.draico.jlex;

import android.view.View;

import com.cyrivio.draico.common.SFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import static com.cyrivio.draico.jlex.Session.text;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card exercises: Card, Timer card and Audio timer card. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void aCardShowsTheWordAndATapPassesIt() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        Session.profile("Card");
        Exercises ex = Session.start(editor);
        assertEquals("Card", ex.currentExercise);
        Word first = ex.portion.getCurrentWord();
        assertEquals(first.getKanjiDisplay(), text(ex, R.id.card_kanji));
        assertEquals(first.getMeaning(), text(ex, R.id.card_meaning));
        ex.findViewById(R.id.card_frame).performClick();
        // Polls for up to 3 s, so a move to the next word that comes through posted work is also
        // seen.
        Device.idleUntil(() -> ex.portion.getCurrentWord() != first, 3);
        assertEquals(3, first.getPoints(0));
        assertNotEquals(first, ex.portion.getCurrentWord());
    }

    @Test
    public void aTimerCardCountsDownThenRevealsForRightOrWrong() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        // Sound is switched on so the word is spoken, which the spoken-text checks below rely on.
        SFiles.getSettings().soundEnabled = true;
        Session.profile("Timer card");
        Exercises ex = Session.start(editor);
        Word first = ex.portion.getCurrentWord();
        assertEquals(View.VISIBLE, ex.findViewById(R.id.card_timer).getVisibility());
        assertNotEquals(View.VISIBLE, ex.findViewById(R.id.card_meaning).getVisibility());
        // The answer buttons appear once the countdown has run, and up to 15 s is allowed for it.
        Device.idleUntil(() -> ex.findViewById(R.id.card_buttons).getVisibility() == View.VISIBLE, 15);
        // A condition that never holds makes idleUntil run the full 3 s, a fixed wait for the
        // reveal to settle.
        Device.idleUntil(() -> false, 3);
        assertEquals(View.VISIBLE, ex.findViewById(R.id.card_meaning).getVisibility());
        // One countdown, so the word is spoken once when it ends.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The spoken list goes into the message, so a failure shows what was said.
        assertEquals(tts.getSpokenTextList() + " " + first.getKana(), 1, java.util.Collections.frequency(tts.getSpokenTextList(), first.getKana()));
        ex.findViewById(R.id.clear_button).performClick();
        Device.idleUntil(() -> ex.portion.getCurrentWord() != first, 3);
        assertEquals(0, first.getPoints(0));
    }

    @Test
    public void anAudioTimerCardSpeaksTheWordAndHidesItsText() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        SFiles.getSettings().soundEnabled = true;
        Session.profile("Audio timer card");
        Exercises ex = Session.start(editor);
        Word first = ex.portion.getCurrentWord();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The session of an earlier test may speak on the same engine, so the word is looked for among what was spoken.
        Device.idleUntil(() -> tts.getSpokenTextList().contains(first.getKana()), 3);
        assertTrue(tts.getSpokenTextList() + " " + first.getKana(), tts.getSpokenTextList().contains(first.getKana()));
        // Until the card is tapped its text stays hidden behind "???".
        assertEquals("???", text(ex, R.id.card_kanji));
        ex.findViewById(R.id.card_frame).performClick();
        // A fixed second of looper time for the tap's reveal.
        Device.idleUntil(() -> false, 1);
        assertEquals(first.getKanjiDisplay(), text(ex, R.id.card_kanji));
        ex.findViewById(R.id.correct_button).performClick();
        Device.idleUntil(() -> ex.portion.getCurrentWord() != first, 3);
        assertEquals(3, first.getPoints(0));
        assertTrue(tts.getSpokenTextList().size() >= 1);
    }
}
