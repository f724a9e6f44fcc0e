/*
 * Lets the user edit learning profiles. A spinner lists every profile from SFiles followed by a
 * "new profile" entry, and ten rows below it each pick an exercise and three numbers for the
 * profile shown. profPos tracks which profile the rows belong to: choosing another profile first
 * saves the rows into profPos, then loads the new one into them, and onDestroy saves once more.
 * Exercises are stored by fixed English keys but shown by localized labels, linked only by spinner
 * position, so ex_names and the two switch statements must keep the same order. A
 * "load_profiles_editor" broadcast rebuilds the whole screen, and the inner dialog adds or renames
 * profiles.
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.ProfileClass;
import com.cyrivio.draico.common.SFiles;

import java.util.ArrayList;

public class LSettings extends Activity implements OnClickListener, OnItemSelectedListener {
    private Spinner profiles;
    private ArrayAdapter<String> profileAdapter;
    private ArrayAdapter<String> exerciseAdapter;
    /**
     * Static, so it is shared by every instance of this activity; it is replaced as a whole each
     * time the profile spinner's adapter is rebuilt.
     */
    private static ArrayList<String> prof_names;
    /**
     * Localized exercise labels indexed by spinner position, with index 0 as the empty slot.
     */
    private String[] ex_names;
    private Button delete;
    /**
     * The ten inflated exercise rows; row i edits exercise slot i of the profile at profPos.
     */
    private View[] rows;
    /**
     * Per row, the exercise position recorded at load time or on a change to or from the empty
     * slot; the row's selection listener checks it to decide whether to fill in default numbers.
     */
    private int[] initPos;
    /**
     * Index of the profile whose values the rows currently hold, and so the profile saveSettings
     * writes into.
     */
    private int profPos;
    BroadcastReceiver broadcast_reciever;

    /**
     * Rebuilds the whole screen from current SFiles data whenever a "load_profiles_editor"
     * broadcast arrives; the receiver is kept in a field so onDestroy can unregister it.
     */
    private void registerBroadcastReciever() {
        broadcast_reciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "load_profiles_editor":
                            loadSettings();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        IntentFilter intf = new IntentFilter();
        intf.addAction("load_profiles_editor");
        registerReceiver(broadcast_reciever, intf);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CommonOps.updateBaseCotextLocale(newBase));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SFiles gets the application context only if none is set yet, and this happens before
        // loadSettings reads profiles through it.
        if(SFiles.context == null) {
            SFiles.context = getApplicationContext();
        }
        registerBroadcastReciever();
        loadSettings();
    }

    /**
     * Inflates the layout afresh, so a second call drops every earlier view and listener, then
     * builds the profile spinner and the ten rows and loads profile 0 into them. profPos is reset
     * to 0 here to stay in step with that load.
     */
    private void loadSettings() {

        setContentView(R.layout.activity_lsettings);
        profPos = 0;

        //prepare exercise names

        String NULL = "-----";
        String CARD = getResources().getString(R.string.card);
        String TIMER_CARD = getResources().getString(R.string.timer_card);
        String AUDIO_TIMER_CARD = getResources().getString(R.string.audio_timer_card);
        String MOSAIC = getResources().getString(R.string.mosaic);
        String MAUDIOTEST = getResources().getString(R.string.mosaic_audio_test);
        String WTRANS = getResources().getString(R.string.ch_trans);
        String TWORD = getResources().getString(R.string.ch_word);
        String ATRANS = getResources().getString(R.string.audio_test);
        String KJWRITING = getResources().getString(R.string.kj_writing);
        String KNWRITING = getResources().getString(R.string.kn_writing);
        String CBWRITING = getResources().getString(R.string.cb_writing);
        String HWRITING = getResources().getString(R.string.h_writing);

        // Position i here must match case i in saveSettings and the matching key in loadProfile;
        // for example position 4 is the Mosaic label and the "Mosaic" key.
        ex_names = new String[] { NULL, CARD, TIMER_CARD, AUDIO_TIMER_CARD, MOSAIC, WTRANS, TWORD, ATRANS, KJWRITING, KNWRITING, CBWRITING, HWRITING };
        if(getActionBar() != null) {
            getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.glass_bar_cropped));
        }

        //profile spinner

        profiles = (Spinner) findViewById(R.id.prof_list);
        delete = (Button) findViewById(R.id.prof_delete);

        // getProfileNames appends the "new profile" entry, so with n profiles the spinner has n +
        // 1 items and position n opens the create dialog.
        prof_names = getProfileNames();
        profileAdapter = new ArrayAdapter<>(this, R.layout.my_spinner_layout, prof_names);
        profiles.setAdapter(profileAdapter);
        profiles.setSelection(0);

        // A long press opens the rename dialog for the selected profile; cancelling it with back
        // puts the spinner back on profPos.
        profiles.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                Dialog dialog = new EnterProfileName(LSettings.this, SFiles.getProfiles().get(profiles.getSelectedItemPosition()).getProfileName());
                dialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        profiles.setSelection(profPos);
                    }
                });
                dialog.show();
                return true;
            }
        });
        profiles.setOnItemSelectedListener(this);
        delete.setOnClickListener(this);

        LinearLayout ll = (LinearLayout) findViewById(R.id.ex_list);

        // Ten rows, matching the ten exercise slots that saveSettings and loadProfile walk.
        rows = new View[10];
        initPos = new int[10];
        LayoutInflater infl = LayoutInflater.from(this);
        // One dp converted to pixels for the divider lines, e.g. 2 px on a display with density
        // 2.0; the same LayoutParams is reused for every divider.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        // One listener serves the three number fields of all ten rows.
        OnFocusChangeListener fl = new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus == false) {
                    if(((EditText)v).getText().toString().length() == 0) {      // keep the field from being left blank
                        ((EditText)v).setText("0", BufferType.EDITABLE);
                    }
                }
            }
        };

        for (int i = 0; i < 10; i++) {

            // Each row is inflated without a parent and followed by a grey divider view of that 1
            // dp height.
            final View row = infl.inflate(R.layout.expointsrow, null, false);

            ((EditText) row.findViewById(R.id.ex_add)).setOnFocusChangeListener(fl);
            ((EditText) row.findViewById(R.id.ex_sbs)).setOnFocusChangeListener(fl);
            ((EditText) row.findViewById(R.id.ex_cmp)).setOnFocusChangeListener(fl);

            rows[i] = row;
            ll.addView(rows[i]);
            View v = new View(this);
            ll.addView(v);
            v.setBackgroundColor(Color.parseColor("#555555"));
            v.setLayoutParams(lp);

        }

        // Fills the rows with profile 0 to match profPos, so a selection report for position 0
        // saves those same values back to it.
        loadProfile(0);
    }

    @Override
    protected void onResume() {

        super.onResume();
        if(getActionBar() != null) {
            getActionBar().setTitle(R.string.learning_settings);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CommonOps.updateBaseCotextLocale(this.getApplicationContext());
    }

    /**
     * Saves the rows into profPos before the receiver is unregistered and the views go away.
     */
    public void onDestroy() {
        saveSettings();
        unregisterReceiver(broadcast_reciever);
        super.onDestroy();
    }

    /**
     * Reads each row back into the profile at profPos, then saves and uploads all settings once.
     * It must run before profPos changes, or the rows would be written into the wrong profile.
     */
    public void saveSettings() {

        // the last spinner position is the "new profile" entry, which has nothing to save
        if(profPos == SFiles.getProfiles().size()) { return; }

        int num;
        for (int i = 0; i < 10; i++) {

            Spinner s = (Spinner) rows[i].findViewById(R.id.ex_ex);
            // The position is turned into the stored English key rather than the shown label, so
            // the saved value does not depend on the app language.
            num = s.getSelectedItemPosition();

            String str;
            switch (num) {
                case 0:
                    str = "-----";
                    break;
                case 1:
                    str = "Card";
                    break;
                case 2:
                    str = "Timer card";
                    break;
                case 3:
                    str = "Audio timer card";
                    break;
                case 4:
                    str = "Mosaic";
                    break;
                case 5:
                    str = "Choose translation";
                    break;
                case 6:
                    str = "Choose word";
                    break;
                case 7:
                    str = "Audio test";
                    break;
                case 8:
                    str  = "Writing (kanji)";
                    break;
                case 9:
                    str = "Writing (kana)";
                    break;
                case 10:
                    str = "Writing (combined)";
                    break;
                case 11:
                    str = "Hand writing";
                    break;
                default:
                    str = "-----";
            }

            ProfileClass prof = SFiles.getProfiles().get(profPos);
            prof.setExercise(str, i);

            // The three fields go to padd, psbs and plim in that order.
            EditText e;
            e = (EditText) rows[i].findViewById(R.id.ex_add);
            // An empty field stores 0; any other text goes to Integer.parseInt as it is.
            if(e.getText().toString().length() == 0) { num = 0; }
            else { num = Integer.parseInt(e.getText().toString()); }
            prof.setPadd(num, i);

            e = (EditText) rows[i].findViewById(R.id.ex_sbs);
            if(e.getText().toString().length() == 0) { num = 0; }
            else { num = Integer.parseInt(e.getText().toString()); }
            prof.setPsbs(num, i);

            e = (EditText) rows[i].findViewById(R.id.ex_cmp);
            if(e.getText().toString().length() == 0) { num = 0; }
            else { num = Integer.parseInt(e.getText().toString()); }
            prof.setPlim(num, i);
        }

        SFiles.saveAndUploadAllSettings(getApplicationContext());
    }

    /**
     * Shows profile pos in the rows: re-enables the fields, gives each exercise spinner a fresh
     * adapter, selects the stored exercise, then writes the three stored numbers. It does not
     * change profPos, so callers set it to match.
     */
    public void loadProfile(int pos) {
        TextView t;
        Spinner s;
        EditText e;
        EditText e1;
        EditText e2;
        ProfileClass prof = SFiles.getProfiles().get(pos);

        // Children 1 to 8 of every row are enabled again, so fields disabled for an empty slot in
        // the previously shown profile do not carry over; each row's root must be a LinearLayout
        // with at least nine children.
        for(int i = 0; i < 10; i++) {
            for(int j = 1; j < 9; j++) {
                ((LinearLayout) rows[i]).getChildAt(j).setEnabled(true);
            }
        }

        for (int i = 0; i < 10; i++) {
            final int num = i;
            t = (TextView) rows[i].findViewById(R.id.ex_num);
            t.setText((i + 1) + ".");

            s = (Spinner) rows[i].findViewById(R.id.ex_ex);
            exerciseAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.my_spinner_layout, ex_names);
            s.setAdapter(exerciseAdapter);
            int x = 0;
            // Each stored key maps to its spinner position and is recorded in initPos; the empty
            // key also disables the row's three fields. A key matching no case selects position 0.
            switch(prof.getExercise(i)) {
                case "-----":
                    x = 0;
                    initPos[i] = 0;
                    ((EditText) rows[num].findViewById(R.id.ex_add)).setEnabled(false);
                    ((EditText) rows[num].findViewById(R.id.ex_sbs)).setEnabled(false);
                    ((EditText) rows[num].findViewById(R.id.ex_cmp)).setEnabled(false);
                    break;
                case "Card":
                    x = 1;
                    initPos[i] = 1;
                    break;
                case "Timer card":
                    x = 2;
                    initPos[i] = 2;
                    break;
                case "Audio timer card":
                    x = 3;
                    initPos[i] = 3;
                    break;
                case "Mosaic":
                    x = 4;
                    initPos[i] = 4;
                    break;
                case "Choose translation":
                    x = 5;
                    initPos[i] = 5;
                    break;
                case "Choose word":
                    x = 6;
                    initPos[i] = 6;
                    break;
                case "Audio test":
                    x = 7;
                    initPos[i] = 7;
                    break;
                case "Writing (kanji)":
                    x = 8;
                    initPos[i] = 8;
                    break;
                case "Writing (kana)":
                    x = 9;
                    initPos[i] = 9;
                    break;
                case "Writing (combined)":
                    x = 10;
                    initPos[i] = 10;
                    break;
                case "Hand writing":
                    x = 11;
                    initPos[i] = 11;
                    break;
            }
            s.setSelection(x);
            // Picking the empty slot zeroes and disables the fields. Picking an exercise while
            // initPos[num] is 0 fills in defaults 3, 2 and 3 and enables the fields. Any other
            // report keeps the numbers: a row loaded as Mosaic (initPos 4) that reports position 4
            // keeps its stored values, and so does a switch from Card to Mosaic.
            s.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View entryList, int pos, long id) {

                    if (pos == 0) {
                        initPos[num] = 0;
                        EditText e = (EditText) rows[num].findViewById(R.id.ex_add);
                        e.setText(String.valueOf(0), BufferType.EDITABLE);
                        e.setEnabled(false);

                        e = (EditText) rows[num].findViewById(R.id.ex_sbs);
                        e.setText(String.valueOf(0), BufferType.EDITABLE);
                        e.setEnabled(false);


                        e = (EditText) rows[num].findViewById(R.id.ex_cmp);
                        e.setText(String.valueOf(0), BufferType.EDITABLE);
                        e.setEnabled(false);
                    } else if (initPos[num] == 0) {
                        initPos[num] = pos;
                        EditText e = (EditText) rows[num].findViewById(R.id.ex_add);
                        e.setText(String.valueOf(3), BufferType.EDITABLE);
                        e.setEnabled(true);

                        e = (EditText) rows[num].findViewById(R.id.ex_sbs);
                        e.setText(String.valueOf(2), BufferType.EDITABLE);
                        e.setEnabled(true);

                        e = (EditText) rows[num].findViewById(R.id.ex_cmp);
                        e.setText(String.valueOf(3), BufferType.EDITABLE);
                        e.setEnabled(true);
                    }
                    return;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    return;
                }
            });

            // The stored numbers are written after the listener is attached and replace whatever
            // the fields held.
            e = (EditText) rows[i].findViewById(R.id.ex_add);
            e.setText(String.valueOf(prof.getPadd(i)), BufferType.EDITABLE);
            e1 = (EditText) rows[i].findViewById(R.id.ex_sbs);
            e1.setText(String.valueOf(prof.getPsbs(i)), BufferType.EDITABLE);
            e2 = (EditText) rows[i].findViewById(R.id.ex_cmp);
            e2.setText(String.valueOf(prof.getPlim(i)), BufferType.EDITABLE);

        }
    }

    public void onClick(View v) {

        if(v.getId() == R.id.prof_delete) {

            // Two items mean one profile plus the "new profile" entry, so the last remaining
            // profile cannot be deleted.
            if(profiles.getAdapter().getCount() == 2) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.you_need_to_have_at_least_one_profile), Toast.LENGTH_LONG).show();
                return;
            }
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage(R.string.are_you_sure);
            // The "yes" label sits on the negative button, so the removal runs from this callback
            // and the positive "no" button does nothing.
            ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The position is read when the user confirms, not when the dialog opened.
                    int num = profiles.getSelectedItemPosition();

                    SFiles.getProfiles().remove(num);

                    // shift down the profile indexes of revisions that pointed past the removed profile

                    for(int i = 0; i < SFiles.getRevision().getNumOfRevisions(); i++) {

                        int revNum = SFiles.getRevision().getProfile(i);
                        // Revisions pointing above the removed index are shifted. For example,
                        // removing profile 1 turns 2 into 1 and 3 into 2. A revision equal to the
                        // removed index keeps it, the next profile, unless the removed profile was
                        // the last: then it moves to the new last one.
                        if(revNum >= num+1 || revNum == SFiles.getProfiles().size()) {
                            SFiles.getRevision().setProfile((revNum - 1), i);
                        }
                    }

                    prof_names = getProfileNames();
                    profileAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.my_spinner_layout, prof_names);
                    profiles.setAdapter(profileAdapter);

                    // If the last profile was removed, the selection moves to the new last one;
                    // e.g. removing index 2 of three profiles leaves two, so num becomes 1.
                    if(num == SFiles.getProfiles().size()) {
                        num -= 1;
                    }

                    // The rows still show the removed profile: the selected one is loaded first, so
                    // that the save on selection writes it back unchanged.
                    profPos = num;
                    loadProfile(num);
                    profiles.setSelection(num);
                }
            });

            ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // DO NOTHING
                }
            });

            ab.show();
        }
    }

    /**
     * Position equal to the profile count is the trailing "new profile" entry: it opens the create
     * dialog without saving or moving profPos, and a back cancel returns the spinner to profPos.
     * Any other position saves the rows into the old profPos, then switches profPos and loads the
     * chosen profile.
     */
    public void onItemSelected(AdapterView arg0, View arg1, int pos, long arg3) {

        if(pos == SFiles.getProfiles().size()) {
            Dialog dialog = new EnterProfileName(LSettings.this);
            dialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    profiles.setSelection(profPos);
                }
            });
            dialog.show();
        } else {
            saveSettings();
            profPos = pos;
            loadProfile(pos);
        }
    }

    public void onNothingSelected(AdapterView arg0) { }

    /**
     * Profile names in list order with the localized "new profile" label appended, so this list is
     * always one longer than the profile list.
     */
    public ArrayList<String> getProfileNames() {

        ArrayList<String> arr = new ArrayList<>();

        for (ProfileClass p : SFiles.getProfiles()) {
            arr.add(p.getProfileName());
        }

        arr.add(getResources().getString(R.string.new_profile));
        return arr;
    }

    /**
     * Dialog that asks for a profile name and works directly on the activity's spinner and fields.
     * Built without an old name it creates a profile; built with one it renames the selected
     * profile.
     */
    class EnterProfileName extends Dialog implements OnClickListener {

        private EditText name;
        private String oldName;

        EnterProfileName(Context context) {
            super(context);
            this.setTitle(R.string.enter_name_);
        }

        EnterProfileName(Context context, String oldName) {
            super(context);
            this.oldName = oldName;
            this.setTitle(R.string.rename_profile_);
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.enter_profile_name);

            Button save = (Button) findViewById(R.id.save_profile_name);
            Button cancel = (Button) findViewById(R.id.cancel_spn);

            save.setOnClickListener(this);
            cancel.setOnClickListener(this);

            name = (EditText) findViewById(R.id.profile_name);
            if (this.oldName != null) {
                name.setText(this.oldName, BufferType.EDITABLE);
                name.setSelection(this.oldName.length());
            }
        }

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.save_profile_name:
                    // An empty name shows a toast and leaves the dialog open.
                    if (name.getText().toString().length() < 1) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.the_field_cannot_be_blank), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (oldName == null) {
                        // The new profile goes to the end of the list, and selecting size - 2
                        // picks it because the last item is the "new profile" entry. With two
                        // profiles, the names become three profiles plus the entry, and position 2
                        // is the new one. When the spinner reports that selection, onItemSelected
                        // saves the rows into the previous profPos before loading the new profile.
                        SFiles.getProfiles().add(SFiles.createProfile(name.getText().toString(), 0));

                        prof_names = getProfileNames();
                        profileAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.my_spinner_layout, prof_names);
                        profiles.setAdapter(profileAdapter);

                        profiles.setSelection(prof_names.size() - 2);

                        dismiss();
                        return;
                    } else {
                        String str = name.getText().toString();
                        // The rename targets the spinner's current position, the profile whose
                        // name was preloaded into the field.
                        int selection = profiles.getSelectedItemPosition();

                        ProfileClass prof = SFiles.getProfiles().get(selection);
                        prof.setProfileName(str);

                        prof_names = getProfileNames();
                        profileAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.my_spinner_layout, prof_names);
                        // Reselecting the same position after replacing the adapter keeps the
                        // spinner on the renamed profile.
                        profiles.setAdapter(profileAdapter);
                        profiles.setSelection(selection);
                        dismiss();
                        return;
                    }
                case R.id.cancel_spn:
                    // Only the create dialog was opened from the "new profile" entry, so only it
                    // moves the spinner back to profPos; dismiss does not fire the caller's
                    // OnCancelListener, hence the explicit reset here.
                    if(oldName == null) {
                        profiles.setSelection(profPos);
                    }
                    dismiss();
                    break;
            }
        }
    }
}
