package com.cyrivio.draico.jlex;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.cyrivio.draico.common.ProfileClass;
import com.cyrivio.draico.common.SFiles;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** An exercise session as the user starts it from the main screen, with profiles that put one exercise first. */
public class Session {

    /** The learning, cramming and revision profiles run the given exercises in turn; each is passed by one right answer. */
    static void profile(String... exercises) {
        for (ProfileClass p : SFiles.getProfiles()) {
            for (int i = 0; i < 10; i++) {
                p.setExercise(i < exercises.length ? exercises[i] : "-----", i);
                p.setPadd(i < exercises.length ? 3 : 0, i);
                p.setPsbs(i < exercises.length ? 2 : 0, i);
                p.setPlim(i < exercises.length ? 3 : 0, i);
            }
        }
    }

    /** The controller of the last session started. */
    static org.robolectric.android.controller.ActivityController<Exercises> controller;

    /** Presses Start on the main screen and lets the speech engine come up. */
    static Exercises start(JL_ListEditor editor) throws Exception {
        editor.findViewById(R.id.start).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        controller = Robolectric.buildActivity(Exercises.class, intent).setup();
        Exercises ex = controller.get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Device.idleUntil(() -> ex.currentExercise != null, 5);
        Device.idleUntil(() -> false, 1);
        return ex;
    }

    static String text(Exercises ex, int id) {
        return ((TextView) ex.findViewById(id)).getText().toString();
    }
}
