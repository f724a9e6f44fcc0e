/*
 * Drives handwriting recognition end to end under Robolectric: strokes drawn on a DrawingView in
 * the list editor or in the character reference go to InputRecognizer, whose candidates appear as
 * buttons or as a status mark. The helpers copy the device's model file under each requested name
 * into the RModels folder, turn point lists into finger touch sequences, and read candidate labels
 * back from buttons. Each recognition test copies the models and calls initInputRecognizer before
 * any drawing happens. Asynchronous results are awaited with Device.idleUntil, and Reference
 * activities are built directly from an intent.
 */
package com.cyrivio.draico.jlex;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.jl_reference.DrawingView;
import com.cyrivio.draico.jlex.jl_reference.InputRecognizer;
import com.cyrivio.draico.jlex.jl_reference.KanaReference;
import com.cyrivio.draico.jlex.jl_reference.Reference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static com.cyrivio.draico.jlex.WordListsTest.lef;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hand writing input, the character reference's practice and animation, and the model the recognizer opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurface.class)
public class HandwritingTest {

    /** The models the main expansion file carries, as unpacked into RModels. */
    static void models(String... names) throws Exception {
        // The directory must exist before copying; Files.copy without REPLACE_EXISTING throws if
        // the target is already there, so a name can be requested only once per test.
        new File(CommonValues.BASE_RMODELS).mkdirs();
        for (String name : names)
            Files.copy(new File(Device.MODEL).toPath(), new File(CommonValues.BASE_RMODELS, name + ".model").toPath());
    }

    /** Draws a stroke through the points with a finger. */
    static void stroke(View dv, float... xy) {
        // Every event shares down time t, and event times rise by 10 ms per coordinate index; for
        // five points (ten floats) that gives DOWN at t, MOVEs at t+20, t+40, t+60, t+80 and UP at
        // t+100. xy holds x,y pairs, at least one.
        long t = SystemClock.uptimeMillis();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2)
            dv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        // UP is placed on the last point, so the stroke ends where the last move left it.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /**
     * Five points 50 px apart, from x=40 to x=240 at height y, make one left-to-right bar.
     */
    static void horizontal(View dv, float y) {
        stroke(dv, 40, y, 90, y, 140, y, 190, y, 240, y);
    }

    /**
     * Every child of the row is cast to Button, so anything else in it would throw.
     */
    static ArrayList<String> candidates(LinearLayout kanjis) {
        ArrayList<String> texts = new ArrayList<String>();
        for (int i = 0; i < kanjis.getChildCount(); i++)
            texts.add(((Button) kanjis.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void strokesDrawnInTheEditorGiveCandidatesThatGoIntoTheField() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        // Models must be in place before the recognizer is initialised, which happens on the next
        // line.
        models("Tomoe");
        com.cyrivio.draico.common.CommonOps.initInputRecognizer();
        editor.findViewById(R.id.input).performClick();
        editor.findViewById(R.id.input).performClick();
        DrawingView dv = lef(editor).dv;
        LinearLayout kanjis = editor.findViewById(R.id.kanjis);
        // Two bars at y=100 and y=200 are expected to give 二 among the candidates.
        horizontal(dv, 100);
        horizontal(dv, 200);
        Device.idleUntil(() -> candidates(kanjis).contains("二"), 5);
        assertTrue(candidates(kanjis).toString(), candidates(kanjis).contains("二"));
        // After back, 一 is expected among the candidates, so back is tested as dropping the second
        // bar.
        editor.findViewById(R.id.back_button).performClick();
        assertTrue(candidates(kanjis).toString(), candidates(kanjis).contains("一"));
        // The button is found by its label's index, which relies on candidates() reading children
        // in order.
        Button one = (Button) kanjis.getChildAt(candidates(kanjis).indexOf("一"));
        one.performClick();
        // Picking a candidate should empty the recognizer's result list, not null it, and copy the
        // character into the searchbox.
        Device.idleUntil(() -> InputRecognizer.getResult() != null && InputRecognizer.getResult().isEmpty(), 3);
        assertEquals("一", ((EditText) editor.findViewById(R.id.searchbox)).getText().toString());
        assertTrue(InputRecognizer.getResult().isEmpty());
    }

    @Test
    public void practiceInTheReferenceShowsTheCorrectMarkForAMatchingCharacter() throws Exception {
        Device.prepare();
        models("Tomoe");
        com.cyrivio.draico.common.CommonOps.initInputRecognizer();
        // Without a count extra, the test expects the single bar drawn below to match the
        // character shown first.
        Reference ref = Robolectric.buildActivity(Reference.class, new Intent().putExtra("chars", "一二")).setup().get();
        ref.findViewById(R.id.tab_trainer).performClick();
        // The drawing view exists only once the trainer tab is shown.
        Device.idleUntil(() -> ref.dv != null, 2);
        ImageView status = ref.findViewById(R.id.input_status);
        horizontal(ref.dv, 140);
        // A condition that is never true makes idleUntil idle for its whole time, letting
        // recognition finish.
        Device.idleUntil(() -> false, 1);
        assertEquals(View.VISIBLE, status.getVisibility());
        // Drawable instances differ, so the resource ids they were created from are compared.
        assertEquals(shadowOf(app().getDrawable(R.drawable.btn_correct)).getCreatedFromResId(),
                shadowOf(status.getDrawable()).getCreatedFromResId());
        ref.findViewById(R.id.clear_button).performClick();
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void aKanaFromTheChartIsAnimatedAndSpoken() throws Exception {
        Device.openEditor();
        // Sound is enabled before the chart opens so the reference speaks.
        SFiles.getSettings().soundEnabled = true;
        ShadowTextToSpeech tts = Ui.speech();
        KanaReference chart = Robolectric.buildActivity(KanaReference.class).setup().get();
        ((android.widget.GridView) chart.findViewById(R.id.hiragana)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(chart).getNextStartedActivity();
        Reference ref = Robolectric.buildActivity(Reference.class, intent).setup().get();
        ref.findViewById(R.id.tab_trainer).performClick();
        Device.idleUntil(() -> ref.dv != null, 2);
        ((ShadowDrawingSurface.Holder) ((ShadowDrawingSurface) Shadow.extract(ref.dv)).getFakeSurfaceHolder()).create();
        Device.idleUntil(() -> "い".equals(tts.getLastSpokenText()), 5);
        assertEquals("い", tts.getLastSpokenText());
        assertTrue(ref.dv.dt.isRunning());
        ref.findViewById(R.id.play_button).performClick();
        assertTrue(ref.dv.dt.isPaused());
    }

    @Test
    public void theWordsTabListsTheListsWordsWithTheCharacter() throws Exception {
        Device.openEditor("n4_nouns_1", "n3_part_1").finish();
        Reference ref = Robolectric.buildActivity(Reference.class, new Intent().putExtra("chars", "山")).setup().get();
        ref.findViewById(R.id.tab_words).performClick();
        Device.idleUntil(() -> false, 1);
        ListView words = ref.findViewById(R.id.listview);
        assertEquals(3, words.getAdapter().getCount());
        ShadowTextToSpeech tts = Ui.speech();
        // Either row may come first, so the spoken reading may start with やま or かざん.
        words.performItemClick(null, 0, 0);
        words.performItemClick(null, 0, 0);
        Device.idleUntil(() -> tts.getLastSpokenText() != null, 3);
        assertTrue(tts.getLastSpokenText().startsWith("やま") || tts.getLastSpokenText().startsWith("かざん"));
    }

    @Test
    public void theModelChosenInSystemSettingsIsTheOneRecognizing() throws Exception {
        Device.prepare();
        models("Tomoe");
        // A zero-byte model next to Tomoe gives the spinner two entries, one of which cannot
        // recognise.
        new File(CommonValues.BASE_RMODELS, "Broken.model").createNewFile();
        SystemSettings screen = Robolectric.buildActivity(SystemSettings.class).setup().get();
        Spinner models = screen.findViewById(R.id.recognition_model);
        int broken = 0;
        while (!"Broken".equals(models.getAdapter().getItem(broken))) broken++;
        // Choosing an entry is expected to store its name in recognitionModelFile.
        models.setSelection(broken);
        Device.idleUntil(() -> false, 1);
        assertEquals("Broken", SFiles.getSettings().recognitionModelFile);
        ArrayList<com.cyrivio.draico.jlex.jl_reference.Point> line = new ArrayList<>();
        // Same bar as horizontal(…, 140), given as points straight to the recognizer: x = 40, 90,
        // 140, 190, 240.
        for (int x = 40; x <= 240; x += 50) line.add(new com.cyrivio.draico.jlex.jl_reference.Point(x, 140));
        // newChar starts a fresh character so strokes of the earlier run don't mix in.
        InputRecognizer.newChar(app());
        InputRecognizer.addStroke(app(), line);
        assertTrue(InputRecognizer.getResult().isEmpty());
        // With exactly two entries, 1 - broken is the other index: 0 becomes 1, 1 becomes 0.
        models.setSelection(1 - broken);
        Device.idleUntil(() -> false, 1);
        InputRecognizer.newChar(app());
        InputRecognizer.addStroke(app(), line);
        // Each result row is a map whose "result" key holds the character; 一 is expected first.
        assertEquals("一", InputRecognizer.getResult().get(0).get("result"));
        assertFalse(InputRecognizer.getResult().isEmpty());
    }
}
