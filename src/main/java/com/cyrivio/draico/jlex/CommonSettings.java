/*
 * Runs the app-wide settings screen. Each checkbox, radio button, text field and spinner is bound
 * to a field of the shared settings or revision objects reached through SFiles, and changes are
 * written back as soon as the user makes them. onCreate inflates the layout and wires the controls
 * through loadSettings. onResume refills the learning and cramming profile spinners, and a
 * broadcast receiver re-runs both steps when "load_common_settings" arrives. onDestroy turns the
 * two portion-size fields into numbers no smaller than 1, saves and uploads all settings, and
 * unregisters the receiver.
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.ProfileClass;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.metadata.ListMetadata;

import java.util.ArrayList;

public class CommonSettings extends Activity {

	/**
	 * Static, so one reference is shared by every instance of this screen; onDestroy sets it back
	 * to null.
	 */
	static ProgressDialog pd;
	BroadcastReceiver broadcast_reciever;
	/**
	 * onDestroy unbinds scon only when this is non-null, so the two must be set together.
	 */
	IInAppBillingService mBillService;
	ServiceConnection scon;
	
	private void registerBroadcastReciever()
	{
		// Lives from onCreate to onDestroy and rebuilds every control binding when the reload
		// broadcast arrives.
		broadcast_reciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction(); 
				// A switch on a null String throws NullPointerException, so intents without an
				// action are skipped here.
				if ( null != action )
		        	switch ( action ) {
		        		case "load_common_settings":
		        			loadSettings();
		        			loadProfileSpinners(); // Spinners for learning and cramming profiles
		        			break;
		            default:
		        		break;
		        	}
				}
			};
		IntentFilter intf = new IntentFilter();
		intf.addAction("load_common_settings");
		registerReceiver(broadcast_reciever, intf);
	}

	
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context before the activity uses it, so its resources are loaded through
		// the context CommonOps returns.
		super.attachBaseContext(CommonOps.updateBaseCotextLocale(base));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first activity to run sets the shared context; later ones leave it as it is.
		if ( null == SFiles.context )
			SFiles.context = getApplicationContext();
		setContentView(R.layout.activity_csettings);
		registerBroadcastReciever();
		if ( null != getActionBar() ) {
				getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.glass_bar_cropped));
				getActionBar().setTitle(R.string.common_settings);
		}
		loadSettings();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so profile changes made on a screen opened from here show up on
		// return.
		loadProfileSpinners(); // Spinners for learning and cramming profiles
	}
	
	/**
	 * Both spinners share one list of names in SFiles.getProfiles() order, so a spinner position
	 * is the same index that the revision getters and setters take. Each listener is attached
	 * after setSelection, so the first selection callback writes back the position that was just
	 * read.
	 */
	private void loadProfileSpinners() // Spinners for learning and cramming profiles
	{
		Spinner spn = (Spinner) findViewById(R.id.learning_profile);
		final ArrayList<String> profNames = new ArrayList<String>();
		for ( ProfileClass p : SFiles.getProfiles() )
			profNames.add(p.getProfileName());
		spn.setAdapter(new ArrayAdapter(this.getApplicationContext(), R.layout.my_spinner_layout, profNames));
		spn.setSelection(SFiles.getRevision().getLearningProfile( SFiles.getProfiles() ));
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				SFiles.getRevision().setLearningProfile( SFiles.getProfiles(), position );
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}});

		Spinner spn1 = (Spinner) findViewById(R.id.cramming_profile);
		spn1.setAdapter(new ArrayAdapter(this.getApplicationContext(), R.layout.my_spinner_layout, profNames));
		spn1.setSelection(SFiles.getRevision().getCrammingProfile( SFiles.getProfiles() ));
		spn1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				SFiles.getRevision().setCrammingProfile( SFiles.getProfiles(), position );
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}});
	}
	
	/**
	 * Called from onCreate and again by the reload broadcast; each call replaces the listeners
	 * with new ones.
	 */
	public void loadSettings()
	{
		loadTTSSettings();
		loadProfilesSettings();
		loadExercisesSettings();
		loadListsSettings();
	}
	
	private void loadTTSSettings()
	{
		Button b = (Button) findViewById(R.id.tts_settings);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens the system text-to-speech settings through their intent action; NEW_TASK
				// starts them in a task of their own.
				intent.setAction("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		CheckBox cb = (CheckBox)findViewById(R.id.tts_enabled);
		cb.setChecked(SFiles.getSettings().soundEnabled);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // Enable or disable TTS
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SFiles.getSettings().soundEnabled = isChecked;
			}
		});
		
		// Shared by both radio buttons. Each button's tag holds the value speakKanji takes when
		// that button becomes checked. Only the checked branch acts, because the button losing its
		// check fires too. For example, tapping the kana button sets speakKanji to false from its
		// tag, and the kanji button's unchecked callback does nothing.
		CompoundButton.OnCheckedChangeListener kjTTS = new CompoundButton.OnCheckedChangeListener() { // Speak kanji or kana
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ( isChecked ) {
					SFiles.getSettings().speakKanji = (Boolean)buttonView.getTag(); 
				}
			}
		};
		RadioButton rb = (RadioButton)findViewById(R.id.tts_kj);
		rb.setChecked(SFiles.getSettings().speakKanji);
		rb.setTag(Boolean.valueOf(true));
		rb.setOnCheckedChangeListener(kjTTS);
		
		RadioButton rb1 = (RadioButton)findViewById(R.id.tts_kn);
		rb1.setChecked(!SFiles.getSettings().speakKanji);
		rb1.setTag(Boolean.valueOf(false));
		rb1.setOnCheckedChangeListener(kjTTS);
		
		CheckBox cb1 = (CheckBox)findViewById(R.id.tts_brackets);
		cb1.setChecked(SFiles.getSettings().speakBrackets);
		cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // Speak text in brackets or not
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SFiles.getSettings().speakBrackets = isChecked;
			}
		});
	}
	
	private void loadProfilesSettings()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.profile_settings);
		// While Exercises.learning is true, the portion-size and profile controls are hidden.
		if ( Exercises.learning )
			ll.setVisibility(View.GONE);
		else
			ll.setVisibility(View.VISIBLE);
		EditText portion = (EditText)findViewById(R.id.portion); 
		portion.setText(String.valueOf(SFiles.getSettings().getLearningPortSize()), TextView.BufferType.EDITABLE);
		portion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, only an empty or "0" entry is acted on: it becomes 1 and that
				// value is stored. Any other text is parsed and stored in onDestroy.
				if ( !hasFocus ) {
					String str = ((EditText)v).getText().toString();
					if ( 1 > str.length() || str.equals("0") ) {
						((EditText)v).setText(String.valueOf(1), TextView.BufferType.EDITABLE);
						SFiles.getSettings().setLearningPortSize(Integer.valueOf(((EditText)v).getText().toString()));
					}
				}
			}});
		EditText portion1 = (EditText)findViewById(R.id.portion_rev);
		portion1.setText(String.valueOf(SFiles.getSettings().getRevisionPortSize()), TextView.BufferType.EDITABLE);
		portion1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same rule as the learning portion, applied to the revision portion size.
				if ( !hasFocus ) {
					String str = ((EditText)v).getText().toString();
					if ( 1 > str.length() || str.equals("0") ) {
						((EditText)v).setText(String.valueOf(1), TextView.BufferType.EDITABLE);
						SFiles.getSettings().setRevisionPortSize(Integer.valueOf(((EditText)v).getText().toString()));
					}
				}
			}});
		
		Button b = (Button) findViewById(R.id.profile_editor);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommonSettings.this.getApplicationContext(), com.cyrivio.draico.jlex.LSettings.class);
				startActivity(intent);
			}
		});
		
		Button b1= (Button) findViewById(R.id.revision_settings);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommonSettings.this.getApplicationContext(), com.cyrivio.draico.jlex.RSettings.class);
				startActivity(intent);
			}
		});
	}
	
	private void loadExercisesSettings()
	{
		CheckBox cb = (CheckBox)findViewById(R.id.hybrid_mode);
		// When hidden, no listener is attached, so hybridMode keeps its stored value.
		if ( Exercises.learning ) {
			cb.setVisibility(View.GONE);
		}
		else {
			cb.setChecked(SFiles.getSettings().hybridMode);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SFiles.getSettings().hybridMode = isChecked;
					// Only when CommonValues.mode is 0 does toggling also build the hybrid
					// revision data at once, or drop it by setting it to null. In other modes only
					// the flag changes.
					if ( 0 == CommonValues.mode.intValue() ) {
						if ( isChecked )
							SFiles.hmRevisionData = ListEditorFragment.createDataNew(CommonSettings.this.getApplicationContext(), true);
						else
							SFiles.hmRevisionData = null;
					}
				}
			});
		}
		
		CheckBox cb1 = (CheckBox)findViewById(R.id.hw_auto);
		cb1.setChecked(SFiles.getSettings().hwAutoMode);
		cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SFiles.getSettings().hwAutoMode = isChecked;
			}
		});
		
		CheckBox cb2 = (CheckBox)findViewById(R.id.show_kana);
		cb2.setChecked(SFiles.getSettings().showKana);
		cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SFiles.getSettings().showKana = isChecked;
			}
		});
		
		// Reuses cb for the input-replacement checkbox.
		cb = (CheckBox)findViewById(R.id.input_replacement);
		cb.setChecked(SFiles.getSettings().typeReplace);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SFiles.getSettings().typeReplace = isChecked;
			}
		});
	}
	
	private void loadListsSettings()
	{
		TextView tv = (TextView)findViewById(R.id.recipient_list);
		ListMetadata lm = SFiles.getListsMetaData(getApplicationContext()).getRecepientListMetadata();
		// Without recipient metadata the label keeps the text set in the layout.
		if ( null != lm )
			tv.setText(lm.getName(getApplicationContext()));

		Button b = (Button) findViewById(R.id.choose_recip_list);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView)findViewById(R.id.recipient_list);
				// The dialog is given the recipient label, looked up again by id.
				ChooseListDialog cfd = new ChooseListDialog(CommonSettings.this, tv);
				cfd.setTitle(R.string.choose_list);
				cfd.show();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the locale update to the application context after a configuration change.
		CommonOps.updateBaseCotextLocale(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		// Unbinds only if the billing service was set.
		if ( null != mBillService )
			unbindService(scon);
		
		EditText et = (EditText)findViewById(R.id.portion);
		String str = et.getText().toString();
		int port;
		// Empty text or "0" gives 1, and other text is parsed: "" gives 1, "0" gives 1, "15" gives
		// 15.
		if ( 1 > str.length() || str.equals("0") )
			port = 1;
		else
			port = Integer.valueOf(str);
		SFiles.getSettings().setLearningPortSize(port);
		EditText et1 = (EditText)findViewById(R.id.portion_rev);
		str = et1.getText().toString();
		if ( 1 > str.length() || str.equals("0") )
			port = 1;
		else
			port = Integer.valueOf(str);
		SFiles.getSettings().setRevisionPortSize(port);
		
		// Runs after both portion sizes are stored, so the saved settings include them.
		SFiles.saveAndUploadAllSettings(getApplicationContext()); 
		
		pd = null;
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcast_reciever);
			
		super.onDestroy();
	}
}
