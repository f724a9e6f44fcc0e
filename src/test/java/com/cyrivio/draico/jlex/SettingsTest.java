/*
 * Checks that the settings screens change what the rest of the app then reads through SFiles:
 * common options and the recipient list used by a session, profile editing and deletion with the
 * revision's profile references, revision stages and mode, language and first screen, and revision
 * reminders. Where a screen saves on leaving, the test drives its controller through pause, stop
 * and destroy before reading the stored values. The reminder test follows the AlarmManager
 * schedule, the MyReceiver broadcast, the posted notification and the intent it opens, then boot
 * rescheduling and switching reminders off.
 */
package com.cyrivio.draico.jlex;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static com.cyrivio.draico.jlex.WordListsTest.lef;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens and the revision reminders. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void commonSettingsAreWhatTheSessionThenUses() throws Exception {
        // Two lists are opened so the recipient chooser has a list other than the current one.
        JL_ListEditor editor = Device.openEditor("n4_nouns_1", "n3_part_2");
        rows(editor);
        ActivityController<CommonSettings> c = Robolectric.buildActivity(CommonSettings.class).setup();
        CommonSettings screen = c.get();
        ((CheckBox) screen.findViewById(R.id.tts_enabled)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.show_kana)).setChecked(false);
        ((EditText) screen.findViewById(R.id.portion)).setText("2");
        ((EditText) screen.findViewById(R.id.portion_rev)).setText("0");
        screen.findViewById(R.id.choose_recip_list).performClick();
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listoflists);
        // The chooser's order isn't fixed, so the position is taken from the first entry's file
        // name; with two lists the other is at 1.
        int pos = ((com.cyrivio.draico.metadata.ListMetadata) lists.getAdapter().getItem(0)).getFileName().equals("n3_part_2.xlsx") ? 0 : 1;
        lists.performItemClick(null, pos, 0);
        assertEquals("N3: part 2", ((TextView) screen.findViewById(R.id.recipient_list)).getText().toString());
        // Values are read only after the screen has gone through pause, stop and destroy.
        c.pause().stop().destroy();
        assertTrue(SFiles.getSettings().soundEnabled);
        assertFalse(SFiles.getSettings().showKana);
        // The revision portion was entered as 0 but is expected back as 1.
        assertEquals(1, SFiles.getSettings().getRevisionPortSize());
        assertEquals("n3_part_2.xlsx", SFiles.getSettings().recipientListFileName);
        Session.profile("Card");
        Exercises ex = Session.start(editor);
        // A session of the Card exercise is expected to take the portion of 2 entered above.
        assertEquals(2, ex.portion.size());
    }

    @Test
    public void theProfileEditorChangesAddsAndDeletesProfiles() throws Exception {
        Device.prepare();
        ActivityController<LSettings> c = Robolectric.buildActivity(LSettings.class).setup();
        LSettings screen = c.get();
        LinearLayout rowsOf = screen.findViewById(R.id.ex_list);
        Spinner first = rowsOf.getChildAt(0).findViewById(R.id.ex_ex);
        // Index 4 is expected to be Mosaic, saved to profile 0 when another profile is chosen.
        first.setSelection(4);
        Spinner profiles = screen.findViewById(R.id.prof_list);
        int count = SFiles.getProfiles().size();
        // Going to another profile keeps the rows of the one left.
        profiles.setSelection(1);
        Device.idleUntil(() -> false, 1);
        assertEquals("Mosaic", SFiles.getProfiles().get(0).getExercise(0));
        String secondName = SFiles.getProfiles().get(1).getProfileName();
        String secondFirst = SFiles.getProfiles().get(1).getExercise(0);
        // A new profile, from the spinner's last entry.
        profiles.setSelection(count);
        Device.idleUntil(() -> false, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.profile_name)).setText("Mine");
        ShadowDialog.getLatestDialog().findViewById(R.id.save_profile_name).performClick();
        Device.idleUntil(() -> false, 1);
        assertEquals(count + 1, SFiles.getProfiles().size());
        assertEquals("Mine", SFiles.getProfiles().get(count).getProfileName());
        // Deleting the first profile leaves the next one as it was.
        profiles.setSelection(0);
        Device.idleUntil(() -> false, 1);
        screen.findViewById(R.id.prof_delete).performClick();
        Ui.answer(app().getString(R.string.yes));
        c.pause().stop().destroy();
        assertEquals(count, SFiles.getProfiles().size());
        assertEquals(secondName, SFiles.getProfiles().get(0).getProfileName());
        assertEquals(secondFirst, SFiles.getProfiles().get(0).getExercise(0));
    }

    @Test
    public void aRevisionOfTheDeletedLastProfileMovesToTheNewLastOne() throws Exception {
        Device.prepare();
        int last = SFiles.getProfiles().size() - 1;
        // Revision stage 0 uses the last profile; deleting it should move the stage to the profile
        // before it.
        SFiles.getRevision().setProfile(last, 0);
        LSettings screen = Robolectric.buildActivity(LSettings.class).setup().get();
        ((Spinner) screen.findViewById(R.id.prof_list)).setSelection(last);
        Device.idleUntil(() -> false, 1);
        screen.findViewById(R.id.prof_delete).performClick();
        Ui.answer(app().getString(R.string.yes));
        assertEquals(last - 1, SFiles.getRevision().getProfile(0));
    }

    @Test
    public void theLastProfileCannotBeDeleted() throws Exception {
        Device.prepare();
        while (SFiles.getProfiles().size() > 1) SFiles.getProfiles().remove(1);
        LSettings screen = Robolectric.buildActivity(LSettings.class).setup().get();
        screen.findViewById(R.id.prof_delete).performClick();
        assertEquals(app().getString(R.string.you_need_to_have_at_least_one_profile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void revisionSettingsSwitchRevisionOffAndBoundTheNumberOfStages() throws Exception {
        JL_ListEditor editor = Device.openEditor("n4_nouns_1");
        rows(editor);
        // Two words are made due so the revision mode, index 2 of the mode switch, has something
        // to show.
        WordTableTest.dueForRevision("n4_nouns_1.xlsx", 2);
        ((Spinner) editor.findViewById(R.id.mode_switch)).setSelection(2);
        Device.idleUntil(() -> CommonValues.mode == 2, 3);
        RSettings screen = Robolectric.buildActivity(RSettings.class).setup().get();
        screen.findViewById(R.id.set_rev_quantity).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.rev_num)).setText("0");
        Ui.answer(app().getString(R.string.ok));
        Ui.answer(app().getString(R.string.yes));
        assertEquals(1, SFiles.getRevision().getNumOfRevisions());
        assertEquals(1, SFiles.getListsMetaData(app()).getRevisionMetadata().numRevisions());
        screen.findViewById(R.id.set_rev_quantity).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rev_num)).setText("8");
        Ui.answer(app().getString(R.string.ok));
        LinearLayout stages = screen.findViewById(R.id.rev_revs);
        for (int i = 0; i < 8; i++) {
            // Stage rows sit at even child indices 0, 2, … 14, and each row's third child is its
            // profile spinner; all eight must be enabled.
            Spinner profile = (Spinner) ((LinearLayout) stages.getChildAt(2 * i)).getChildAt(2);
            assertTrue("stage " + (i + 1), profile.isEnabled());
            profile.setSelection(1);
            Device.idleUntil(() -> false, 1);
        }
        ((CheckBox) screen.findViewById(R.id.rev_enabled)).setChecked(false);
        // Switching revision off is expected to return the mode to 0.
        Device.idleUntil(() -> CommonValues.mode == 0, 3);
        assertEquals(0, (int) CommonValues.mode);
        assertFalse(SFiles.getRevision().revisionEnabled);
    }

    @Test
    public void theLanguageSwitchesTheTextsAndTheFirstScreenIsChosen() throws Exception {
        Device.openEditor("n4_nouns_1").finish();
        SystemSettings screen = Robolectric.buildActivity(SystemSettings.class).setup().get();
        ((Spinner) screen.findViewById(R.id.language)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.first_screen)).setSelection(1);
        Device.idleUntil(() -> false, 1);
        CommonSettings common = Robolectric.buildActivity(CommonSettings.class).setup().get();
        // The button's Russian text shows that activities built after the change use the new
        // locale.
        assertEquals("Выбрать список", ((Button) common.findViewById(R.id.choose_recip_list)).getText().toString());
        // The static unpacking flag is set before the editor is built, and the editor then opens
        // on the dictionary chosen as first screen.
        ListEditorFragment.unpacking = true;
        JL_ListEditor editor = Robolectric.buildActivity(JL_ListEditor.class).setup().get();
        Device.idleUntil(() -> false, 1);
        assertTrue(lef(editor).isDetached());
        assertFalse(editor.getFragmentManager().findFragmentByTag("dict").isDetached());
    }

    @Test
    public void remindersAreScheduledPostedAndOpenTheRevision() throws Exception {
        Application app = Device.prepare();
        // The start has read the revision list, which the entries below go into, once the table is built.
        JL_ListEditor first = Device.openEditor("n4_nouns_1");
        rows(first);
        first.finish();
        WordTableTest.dueForRevision("n4_nouns_1.xlsx", 3);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // enableNotifications reports true and schedules a repeating alarm every 10 * 60 * 1000 =
        // 600000 ms, ten minutes.
        assertTrue(RSettings.enableNotifications(app));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());

        // The receiver is run with appIsRunning cleared, and a notification is then expected.
        CommonValues.appIsRunning = false;
        new MyReceiver().onReceive(app, new Intent(app, MyReceiver.class).setAction("CheckRevision"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Device.idleUntil(() -> shadowOf(nm).getNotification(4117) != null, 10));
        Notification n = shadowOf(nm).getNotification(4117);
        // The text counts the three words made due above.
        assertEquals("You have 3 words to revise.", shadowOf(n).getContentText().toString());
        // Tapping the notification is expected to open the splash screen with FromNotification
        // set.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(JL_Splash.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("FromNotification", false));

        // With the alarm cancelled, a boot broadcast is expected to schedule it again.
        am.cancel(alarm.operation);
        new MyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());

        // The stored flag starts false, so the box is checked and then unchecked to trigger
        // switching reminders off.
        app.getSharedPreferences(app.getString(R.string.JLEX_SETTINGS), 0).edit().putBoolean("notifications enabled", false).commit();
        RSettings screen = Robolectric.buildActivity(RSettings.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.notifications_enabled)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.notifications_enabled)).setChecked(false);
        // Switching off is expected to remove the alarm and disable the MyReceiver component.
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MyReceiver.class)));
    }
}
