package com.cyrivio.draico.jlex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens: long presses with their context menus, dialog buttons, speech. */
public class Ui {

    /** The row's view, the list laid out. */
    public static View row(ListView lv, int position) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** Long-presses the row and picks the context menu item with that title. */
    public static void contextMenu(ListView lv, int position, String title) throws Exception {
        View row = row(lv, position);
        Dialog before = ShadowDialog.getLatestDialog();
        lv.showContextMenuForChild(row);
        pick(before, title);
    }

    /** Long-presses the view and picks the context menu item with that title. */
    public static void contextMenu(View v, String title) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        v.showContextMenu();
        pick(before, title);
    }

    private static void pick(Dialog before, String title) throws Exception {
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() != before, 2);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                Device.idleUntil(() -> false, 1);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Presses the latest alert's button with that label (the app puts "yes" on the negative one). */
    public static void answer(String label) throws Exception {
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (ad.getButton(which) != null && label.equals(ad.getButton(which).getText().toString())) {
                ad.getButton(which).performClick();
                Device.idleUntil(() -> false, 1);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The speech engine that the screen started, its init delivered as the host does, with Japanese available. */
    public static ShadowTextToSpeech speech() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }
}
