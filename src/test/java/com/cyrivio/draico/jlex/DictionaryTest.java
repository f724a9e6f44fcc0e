/*
 * Robolectric tests of the dictionary screen. Each test copies the sample dictionaries into the
 * dictionaries folder and opens the dictionary activity, waiting until the shared dictionary
 * reports initFinished. It then drives the search box, the history buttons, links in the web view
 * or the settings list, and checks what the web view was last given. The static helpers are shared
 * with the other test classes, and dictionaries() has to run before open(). search() wipes the web
 * view's record first, so page() afterwards reports only what that search produced. Settings
 * changed in DictSettings are read back through SFiles.getDictSettings on the open dictionary, and
 * the next search on that screen follows them without reopening it.
 */
package com.cyrivio.draico.jlex;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.jl_dict.DictSettings;
import com.cyrivio.draico.jlex.jl_dict.JL_Dictionary;
import com.cyrivio.draico.jlex.jl_dict.JavaScriptBridgeApp;
import com.cyrivio.draico.jlex.jl_dict.JlexDictionary;
import com.cyrivio.draico.jlex.jl_reference.Reference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static com.cyrivio.draico.jlex.WordListsTest.list;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dictionary: indexing, look-ups, suggestions, history, links, kanji articles, adding words and its settings. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    /** The sample dictionaries, as UnzipTask unpacks them from the patch expansion file. */
    static void dictionaries() throws Exception {
        // The folder may not exist on a prepared device, so it is created first. Files.copy
        // without options throws FileAlreadyExistsException for a name already in the folder, so
        // this may run only once for each prepared device.
        File dicts = new File(CommonValues.BASE_DICTS);
        dicts.mkdirs();
        // The path is relative, so the tests depend on the module folder being the working
        // directory; listFiles returns null if it is not a directory there.
        for (File f : new File("src/main/dicts").listFiles())
            Files.copy(f.toPath(), new File(dicts, f.getName()).toPath());
    }

    /**
     * Fails the test if initFinished is not set within the limit of 60. The second wait, for a
     * page mentioning "manual", is not asserted, so a start page without it only costs that wait's
     * limit of 5.
     */
    static JL_Dictionary open() throws Exception {
        JL_Dictionary dict = Robolectric.buildActivity(JL_Dictionary.class).setup().get();
        assertTrue(Device.idleUntil(() -> SFiles.getDictionary(dict).initFinished, 60));
        Device.idleUntil(() -> page(dict).contains("manual"), 5);
        return dict;
    }

    /** Switches every dictionary on in the dictionary settings. */
    static void activateAll() {
        // Ticks every row's checkbox on a fully set-up settings screen, then takes the activity
        // through pause, stop and destroy so that it does not outlive the call.
        ActivityController<DictSettings> controller = Robolectric.buildActivity(DictSettings.class).setup();
        ListView dicts = controller.get().findViewById(R.id.dict_list);
        for (int i = 0; i < dicts.getAdapter().getCount(); i++)
            ((CheckBox) Ui.row(dicts, i).findViewById(R.id.name)).setChecked(true);
        controller.pause().stop().destroy();
    }

    static WebView web(android.app.Activity act) {
        return act.findViewById(R.id.web_view);
    }

    /** What the web view was given last: the generated page, or else the address of a page of the assets. */
    static String page(android.app.Activity act) {
        // Generated HTML takes precedence over a loaded address: once anything came through
        // loadDataWithBaseURL, its data is returned even if a URL was loaded afterwards, which is
        // why search() calls forget() first. With neither, "" is returned, so contains checks fail
        // instead of throwing.
        ShadowWebView wv = shadowOf(web(act));
        if (wv.getLastLoadDataWithBaseURL() != null) return wv.getLastLoadDataWithBaseURL().data;
        return wv.getLastLoadedUrl() == null ? "" : wv.getLastLoadedUrl();
    }

    /** Forgets what the web view was given, so that the next page is the only one it knows of. */
    static void forget(WebView wv) throws Exception {
        // These names must match private fields of ShadowWebView, or getDeclaredField throws
        // NoSuchFieldException and every test that searches fails.
        for (String field : new String[]{"lastUrl", "lastLoadDataWithBaseURL"}) {
            java.lang.reflect.Field f = ShadowWebView.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(shadowOf(wv), null);
        }
    }

    /**
     * Types the word, gives the box focus and fires the search action as the keyboard's search key
     * would. The web view's record is wiped just before the action, so the page read afterwards
     * belongs to this look-up.
     */
    static void search(android.app.Activity act, String word) throws Exception {
        AutoCompleteTextView box = act.findViewById(R.id.searchbox);
        box.setText(word);
        // The user typed into the box, so it has the focus.
        box.requestFocus();
        // The shadow's focus record is set too, so code that asks the activity for its focused
        // view gets the box.
        shadowOf(act).setCurrentFocus(box);
        forget(web(act));
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The condition never holds, so this waits out its whole limit of 1, giving the look-up
        // time to finish and load its page.
        Device.idleUntil(() -> false, 1);
    }

    @Test
    public void theFirstUseIndexesEveryDictionaryAndLaterUsesOpenTheIndexes() throws Exception {
        Device.prepare();
        dictionaries();
        JL_Dictionary dict = open();
        String[] idx = new File(CommonValues.BASE_INDEXES).list();
        // The first open builds the indexes on disk. These counts fit the sample set in
        // src/main/dicts and change if a sample file is added or removed.
        assertEquals(7, idx.length);
        assertEquals(2, JlexDictionary.indexes.size());
        assertNotNull(JlexDictionary.kjTranslations.get("ru"));
        // A word added to a dictionary file afterwards is not indexed: the existing index is opened, not rebuilt.
        Files.write(new File(CommonValues.BASE_DICTS, "sample_ja_en.dsl").toPath(),
                "いぬ\n\t[m1][trn]dog[/trn][/m]\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        dict.finish();
        SFiles.clearAllData();
        JL_Dictionary again = open();
        search(again, "かわ");
        assertTrue(page(again).contains("river"));
        search(again, "いぬ");
        // いぬ exists only in the text appended after indexing, so the failed page shows that the
        // stored index was opened; the かわ search shows that the index still works.
        assertEquals("file:///android_asset/failed.html", page(again));
    }

    @Test
    public void aWordIsLookedUpInEveryDictionaryOrGivesTheFailedPage() throws Exception {
        Device.prepare();
        dictionaries();
        JL_Dictionary dict = open();
        search(dict, "山");
        // Before activateAll, KanjiDic2 is not an active dictionary, so none of its articles
        // appear.
        assertFalse(page(dict).contains("KanjiDic2"));
        activateAll();
        // A dictionary still named in the settings after its file was removed is left out.
        SFiles.getDictSettings(dict).getOrderedIndexes().add(0, "removed.dsl");
        SFiles.getDictSettings(dict).setActive("removed.dsl", true);
        // The look-up still shows the other dictionaries' articles, so an active name with no
        // file, placed first in the order, does not stop the search.
        search(dict, "山");
        String html = page(dict);
        assertTrue(html.contains("mountain"));
        assertTrue(html.contains("Sample JA-EN"));
        assertTrue(html.contains("KanjiDic2 (2016-04-26)"));
        search(dict, "ぬこ");
        // ぬこ is in none of the sample dictionaries, so the web view is sent to the failed.html
        // asset instead of being given generated HTML.
        assertEquals("file:///android_asset/failed.html", page(dict));
    }

    @Test
    public void suggestionsComeFromKanaRomajiAndEnglishKeys() throws Exception {
        Device.prepare();
        dictionaries();
        JL_Dictionary dict = open();
        AutoCompleteTextView box = dict.findViewById(R.id.searchbox);
        // Setting the text alone fills the adapter: the romaji yama brings up the kana keys やま and
        // やまだ, and mou puts the English key mountain first.
        box.setText("yama");
        ArrayList<String> shown = new ArrayList<String>();
        for (int i = 0; i < box.getAdapter().getCount(); i++) shown.add((String) box.getAdapter().getItem(i));
        assertTrue(shown.toString(), shown.contains("やま") && shown.contains("やまだ"));
        box.setText("mou");
        assertEquals("mountain", box.getAdapter().getItem(0));
    }

    @Test
    public void historyGoesBackAndForwardAndLinksLookUpOrOpenTheReference() throws Exception {
        Device.prepare();
        dictionaries();
        JL_Dictionary dict = open();
        search(dict, "やま");
        search(dict, "かわ");
        // The record is wiped before each history step, so the page read afterwards can only come
        // from that step: back gives the mountain article, forward the river one.
        forget(web(dict));
        dict.findViewById(R.id.prev_button).performClick();
        Device.idleUntil(() -> false, 1);
        assertTrue(page(dict).contains("mountain"));
        forget(web(dict));
        dict.findViewById(R.id.next_button).performClick();
        Device.idleUntil(() -> false, 1);
        assertTrue(page(dict).contains("river"));
        // The zoom buttons are only clicked; nothing on the page is checked afterwards.
        dict.findViewById(R.id.zoom_in).performClick();
        dict.findViewById(R.id.zoom_out).performClick();

        search(dict, "にほん");
        assertTrue(page(dict).contains("jllookup://localhost/日本人"));
        forget(web(dict));
        // The URL is handed to the web view client just as a tap on the link in the にほん article
        // would hand it, and it has to look up 日本人.
        shadowOf(web(dict)).getWebViewClient().shouldOverrideUrlLoading(web(dict), "jllookup://localhost/日本人");
        Device.idleUntil(() -> false, 1);
        assertTrue(page(dict).contains("Japanese person"));
        // A jlkjvg link opens Reference instead: the text before $$ becomes the chars extra and
        // the number after it the count extra, so 日本$$1 gives chars 日本 and count 1.
        shadowOf(web(dict)).getWebViewClient().shouldOverrideUrlLoading(web(dict), "jlkjvg://localhost/日本$$1");
        Intent ref = shadowOf(dict).getNextStartedActivity();
        assertEquals(Reference.class.getName(), ref.getComponent().getClassName());
        assertEquals("日本", ref.getStringExtra("chars"));
        assertEquals(1, ref.getIntExtra("count", 0));
    }

    @Test
    public void aKanjiArticleShowsItsReadingsRadicalAndRelatedKanji() throws Exception {
        Device.openEditor("n4_nouns_1").finish();
        dictionaries();
        JL_Dictionary dict = open();
        activateAll();
        search(dict, "山");
        String html = page(dict);
        // Each string has to appear somewhere in the generated article for 山; the failure message
        // carries the whole page.
        for (String part : new String[]{"サン", "やま", "mountain", "46 : 山", "131", "出", "JLPT"})
            assertTrue(part + " in " + html, html.contains(part));
        dict.finish();
        SFiles.clearAllData();
        // The locale is set after clearAllData, so the clearing cannot undo it, and the reopened
        // dictionary uses the Russian kanji translations checked in the first test.
        SFiles.getSettings().curLocale = "ru";
        JL_Dictionary ru = open();
        activateAll();
        search(ru, "山");
        assertTrue(page(ru).contains("гора"));
    }

    @Test
    public void aWordFromAnArticleIsAddedToTheCurrentList() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        dictionaries();
        // switch_content brings up the editor's dictionary view, which starts its own dictionary
        // initialisation, hence the wait for initFinished before searching.
        editor.findViewById(R.id.switch_content).performClick();
        Device.idleUntil(() -> SFiles.getDictionary(editor).initFinished, 60);
        Device.idleUntil(() -> false, 1);
        search(editor, "かわ");
        // The page's script reaches the app through the interface registered as "app"; calling its
        // setters directly acts like tapping fields of the article.
        JavaScriptBridgeApp bridge = (JavaScriptBridgeApp) shadowOf(web(editor)).getJavascriptInterface("app");
        bridge.setKanjiTF("川");
        bridge.setKanaTF("かわ");
        Device.idleUntil(() -> false, 1);
        // Kanji and kana are enough to show the add controls, but adding is refused with a toast
        // until a meaning is set as well.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.add_item_controls).getVisibility());
        editor.findViewById(R.id.add).performClick();
        assertEquals(app().getString(R.string.kana_and_meaning_fields_are_mandatory), ShadowToast.getTextOfLatestToast());
        // The page's script calls from the web view's own thread, one call right after another.
        Thread script = new Thread(() -> { bridge.setMeaningTF("river; stream"); bridge.setMeaningTF("creek"); });
        script.start();
        script.join();
        Device.idleUntil(() -> false, 1);
        // Two meaning calls in a row are merged: the first text before its semicolon becomes the
        // head, and the rest of it, followed by the second call's text, goes in brackets, so
        // "river; stream" then "creek" gives "river (stream; creek)".
        assertEquals("river (stream; creek)", ((EditText) editor.findViewById(R.id.mn_tf)).getText().toString());
        editor.findViewById(R.id.add).performClick();
        // The list held five words, so the added word is the sixth, at index 5, and the add
        // controls are hidden again.
        assertEquals(6, list("n4_nouns_1.xlsx").size());
        assertEquals("川", list("n4_nouns_1.xlsx").get(5).getKanji());
        assertEquals(View.GONE, editor.findViewById(R.id.add_item_controls).getVisibility());
    }

    @Test
    public void dictionarySettingsLeaveOutAndOrderTheDictionaries() throws Exception {
        Device.prepare();
        dictionaries();
        JL_Dictionary dict = open();
        ActivityController<DictSettings> controller = Robolectric.buildActivity(DictSettings.class).setup();
        ListView dicts = controller.get().findViewById(R.id.dict_list);
        for (int i = 0; i < dicts.getAdapter().getCount(); i++)
            ((CheckBox) Ui.row(dicts, i).findViewById(R.id.name)).setChecked(true);
        // Finds KanjiDic2's row by its checkbox label, since its position depends on the stored
        // order.
        int kanjiDic = 0;
        while (!((CheckBox) Ui.row(dicts, kanjiDic).findViewById(R.id.name)).getText().toString().startsWith("KanjiDic2")) kanjiDic++;
        Ui.row(dicts, kanjiDic).findViewById(R.id.up).performClick();
        // The two up clicks have to leave KanjiDic2 above Sample JA-EN, which the order of the
        // articles on the page then shows.
        Ui.row(dicts, 0).findViewById(R.id.up).performClick();
        search(dict, "山");
        String html = page(dict);
        assertTrue(html, html.indexOf("KanjiDic2") < html.indexOf("Sample JA-EN"));
        // After the move, Sample JA-EN is expected in row 1, so unticking that row turns it off.
        int sample = 1;
        ((CheckBox) Ui.row(dicts, sample).findViewById(R.id.name)).setChecked(false);
        controller.pause().stop().destroy();
        // Of the first and last index keys, the one ending in .dsl is taken as the sample
        // dictionary's; it has to be inactive once the settings screen is gone.
        assertFalse(SFiles.getDictSettings(dict).isActive(JlexDictionary.indexes.firstKey().endsWith(".dsl") ? JlexDictionary.indexes.firstKey() : JlexDictionary.indexes.lastKey()));
        search(dict, "山");
        assertFalse(page(dict).contains("Sample JA-EN"));
    }

    @Test
    public void theReferencesDictionaryTabShowsTheKanjiArticle() throws Exception {
        Device.prepare();
        dictionaries();
        open().finish();
        Reference ref = Robolectric.buildActivity(Reference.class, new Intent().putExtra("chars", "水")).setup().get();
        // Reference is started with chars 水 as a link would start it. Its dictionary tab fills the
        // page only after setup, so the wait checks both that the web view exists and that it has
        // been given data.
        Device.idleUntil(() -> web(ref) != null && shadowOf(web(ref)).getLastLoadDataWithBaseURL() != null, 5);
        assertTrue(shadowOf(web(ref)).getLastLoadDataWithBaseURL().data.contains("water"));
    }
}
