/*
 * Screen for editing the revision schedule: one row per revision with a profile spinner and day,
 * hour and minute fields, plus a mistake-point limit, a revision on/off box and a notifications
 * box. Rows and fields are filled from SFiles.getRevision() when built, edits stay in the views,
 * and onDestroy writes them all back before saving and uploading. The notifications box stores a
 * preference, and enableNotifications then turns MyReceiver and its repeating alarm on or off to
 * match. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * rebuilds the screen on request, and the revision-count dialog rebuilds the table after changing
 * the count.
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.ProfileClass;
import com.cyrivio.draico.common.SFiles;

import java.util.ArrayList;

public class RSettings extends Activity{
	
	//preference key of the flag enabling/disabling notifications
	private static final String NOTIFICATIONS_ENABLED = "notifications enabled";

	/**
	 * One inflated row per revision, where index i is revision i; the spinner listeners and
	 * onDestroy reach rows through this array, so it must be rebuilt whenever the count changes.
	 */
	LinearLayout[] revs;

	/**
	 * Shared scratch fields reused by several methods and listeners; each holds only the view most
	 * recently looked up, so no code may rely on their value between calls.
	 */
	Spinner spinner;
	EditText et;
	private static final String TAG = "RSettings";
	/**
	 * Minutes between revision checks; enableNotifications turns it into 10*60*1000 = 600000 ms.
	 */
	private static final int CHECK_INTERVAL = 10; 
	
	/**
	 * Opened in onCreate under the JLEX_SETTINGS name, the same file enableNotifications reads the
	 * flag from.
	 */
	SharedPreferences shpref;
	
	@Override
	protected void attachBaseContext(Context newBase) {		
		// Wraps the incoming context with the locale from CommonOps before the activity loads any
		// resources.
		super.attachBaseContext(CommonOps.updateBaseCotextLocale(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the shared static context only when it is still unset.
		if (SFiles.context == null)
			SFiles.context = this.getApplicationContext();
		// Its only action rebuilds the screen, and onDestroy unregisters it, so the two stay
		// paired.
		registerBroadcastReciever();
		setContentView(R.layout.activity_rsettings);
		// Must be set before initRevisionSettings, which reads the notification flag from it.
		shpref = this.getSharedPreferences(this.getResources().getString(R.string.JLEX_SETTINGS), Context.MODE_PRIVATE);
		if (this.getActionBar() != null)
			this.getActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.glass_bar_cropped));
		initRevisionSettings();
	} 
	
	/**
	 * Also run from the broadcast receiver, so each call rebuilds the table and attaches fresh
	 * listeners to the checkboxes and buttons.
	 */
	private void initRevisionSettings() {
		initRevisionTable();
		LinearLayout revshell = (LinearLayout) this.findViewById(R.id.rev_revs);
		
		EditText mistPtsLimit = (EditText) findViewById(R.id.mistake_points_limit);
		mistPtsLimit.setText(String.valueOf(SFiles.getRevision().getMistakeLimit()), BufferType.EDITABLE);
		
		CheckBox cb = (CheckBox) findViewById(R.id.rev_enabled);
		// Set before this listener is attached, so loading the stored state on the first call
		// sends no broadcast.
		cb.setChecked(SFiles.getRevision().revisionEnabled);
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				SFiles.getRevision().revisionEnabled = isChecked;
				
				// Toggling revision unchecks notifications; if the box was checked, its own
				// listener then stores false and cancels the alarm through enableNotifications.
				CheckBox chb = (CheckBox) findViewById(R.id.notifications_enabled);
				chb.setEnabled(isChecked);
				chb.setChecked(false);
				
				if (!isChecked) {
					// Sent only when revision is switched off, not when it is switched on.
					Intent intent = new Intent("switchSel_0");
					sendBroadcast(intent);
				}
				
			}
			
		});
		
		CheckBox cb1 = (CheckBox) findViewById(R.id.notifications_enabled);
		cb1.setEnabled(SFiles.getRevision().revisionEnabled);
		// An absent key counts as enabled, the same default enableNotifications uses.
		cb1.setChecked(shpref.getBoolean(NOTIFICATIONS_ENABLED, true));
		cb1.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// commit writes synchronously, so the flag is stored before enableNotifications
				// reads it back on the next line.
				if (isChecked) 
					shpref.edit().putBoolean(NOTIFICATIONS_ENABLED, true).commit();
				else
					shpref.edit().putBoolean(NOTIFICATIONS_ENABLED, false).commit();
				enableNotifications(getApplicationContext());
				
			}
			
		});
		
		//deselecting enabiling checkbox (just in case)
		((LinearLayout) revshell.getChildAt(0)).getChildAt(4).requestFocus();
		
		//profile editor
		Button b =  (Button) findViewById(R.id.profile_editor);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the profile editor; nothing here reloads profile names, so the spinners
				// keep the list from the last table build.
				Intent intent = new Intent(getApplicationContext(), LSettings.class);
		    	startActivity(intent);
			}
			
		});
		
		//sets the number of revisions
		Button b1 = (Button) findViewById(R.id.set_rev_quantity);
		b1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				changeRevQuantity();
				
			}
			
		});
	}

	private void initRevisionTable() {
		int height;
		LinearLayout revshell = (LinearLayout) this.findViewById(R.id.rev_revs);
		revshell.removeAllViews();
		
		ArrayList<String> profNames = new ArrayList<String>();
		// Placeholder at position 0 means spinner position = profile index + 1: profile -1 maps to
		// "-----" and profile 2 to position 3.
		profNames.add("-----");
		for (ProfileClass p : SFiles.getProfiles())
			profNames.add(p.getProfileName());
		ArrayAdapter<String> aa =  new ArrayAdapter<String>(this.getApplicationContext(), R.layout.my_spinner_layout, profNames);
		
		// One dp in pixels for the divider height, e.g. 2 px at density 2.0.
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		
		// Puts "0" back into a time field left empty when it loses focus.
		final OnFocusChangeListener fl = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (((EditText) v).getText().toString().length()==0)
						((EditText) v).setText("0", BufferType.EDITABLE);
				}
			}
			
		};
		
		
		// Sized from the stored count, so it must run after setNumOfRevisions when the count
		// changes.
		revs = new LinearLayout[SFiles.getRevision().getNumOfRevisions()];
		for (int i=0; i<SFiles.getRevision().getNumOfRevisions(); i++) {
			// Final copy of i captured by this row's spinner listener.
			final int num = i;
			revs[i] = (LinearLayout) this.getLayoutInflater().inflate(R.layout.rev_settings_row, null, false);
			
			et = (EditText) revs[i].findViewById(R.id.rev_days);
			et.setOnFocusChangeListener(fl);
			et = (EditText) revs[i].findViewById(R.id.rev_hours);
			et.setOnFocusChangeListener(fl);
			et = (EditText) revs[i].findViewById(R.id.rev_minutes);
			et.setOnFocusChangeListener(fl);
			revshell.addView(revs[i]);
			
			// Divider added after each row.
			View v = new View(this);
			revshell.addView(v);
			v.setBackgroundColor(Color.parseColor("#555555"));
			v.setLayoutParams(lp);
			
			TextView tv = (TextView) revs[i].findViewById(R.id.rev_num);
			tv.setText(String.valueOf(i+1)+".");
			spinner = (Spinner) revs[i].findViewById(R.id.rev_profile);
			
			spinner.setAdapter(aa);
			
			spinner.setSelection(SFiles.getRevision().getProfile(i)+1);
			
			// This listener sets the enabled states: the placeholder locks the row and all later
			// rows, and a profile unlocks the row and only the next spinner.
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos,
						long id) {
					if (pos==0) {
						et = (EditText) revs[num].findViewById(R.id.rev_days);
						et.setText("0", BufferType.EDITABLE);
						et.setEnabled(false);
						et = (EditText) revs[num].findViewById(R.id.rev_hours);
						et.setText("0", BufferType.EDITABLE);
						et.setEnabled(false);
						et = (EditText) revs[num].findViewById(R.id.rev_minutes);
						et.setText("0", BufferType.EDITABLE);
						et.setEnabled(false);
						// E.g. with 5 rows and row index 1 set to "-----", the spinners at indices
						// 2, 3 and 4 are reset and disabled.
						for (int i=num+1; i<SFiles.getRevision().getNumOfRevisions(); i++) {
							spinner = (Spinner) revs[i].findViewById(R.id.rev_profile);
							spinner.setSelection(0);
							spinner.setEnabled(false);
						}
					}
					else {
						// A real profile re-enables only this row's time fields; their values are
						// kept.
						et = (EditText) revs[num].findViewById(R.id.rev_days);
						et.setEnabled(true);
						et = (EditText) revs[num].findViewById(R.id.rev_hours);
						et.setEnabled(true);
						et = (EditText) revs[num].findViewById(R.id.rev_minutes);
						et.setEnabled(true);
						// Only the next row's spinner is unlocked.
						if (num+1<revs.length) {
							spinner = (Spinner) revs[num+1].findViewById(R.id.rev_profile);
							spinner.setEnabled(true);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
				
			});
			
			
			// Stored values are written after the listener is attached, one field per unit.
			et = (EditText) revs[i].findViewById(R.id.rev_days);
			et.setText(String.valueOf(SFiles.getRevision().getDays(i)), BufferType.EDITABLE);
			
			et = (EditText) revs[i].findViewById(R.id.rev_hours);
			et.setText(String.valueOf(SFiles.getRevision().getHours(i)), BufferType.EDITABLE);
			
			et = (EditText) revs[i].findViewById(R.id.rev_minutes);
			et.setText(String.valueOf(SFiles.getRevision().getMinutes(i)), BufferType.EDITABLE);
			
		}
	}
	
	/**
	 * Method sets enabled/disabled MyReceiver as well as restarts its repeated alarm
	 */
	public static boolean enableNotifications(Context mContext) {
		
		// Reads the same preference file and key as the checkbox, with the same default true.
		boolean isEnabled = mContext.getSharedPreferences(mContext.getResources().getString(R.string.JLEX_SETTINGS), Context.MODE_PRIVATE)
				.getBoolean(NOTIFICATIONS_ENABLED, true);
		ComponentName receiver = new ComponentName(mContext.getApplicationContext(), MyReceiver.class);
		PackageManager pm = mContext.getPackageManager();
		
		//restarting alarm regardless of isEnabled -> will be stopped
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, MyReceiver.class).setAction("CheckRevision");
		// The same action, target and request code 0 are used on every call, so this pending
		// intent matches one scheduled earlier and cancel removes it.
		PendingIntent pIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, 0);
		
		// Enabled: the receiver component is turned on and the alarm cancelled then rescheduled.
		// Disabled: the component is turned off and the alarm only cancelled.
		if (isEnabled) {
			//notifications enabled
			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			
			//restarting alarm
			am.cancel(pIntent);
			// First firing 10 minutes from now, then about every 10 minutes, measured in elapsed
			// time and waking the device.
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CHECK_INTERVAL*60*1000, CHECK_INTERVAL*60*1000, pIntent);
		}
		else {
			//not enabled
			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			//restarting alarm
			am.cancel(pIntent);
			
		}
		
		return isEnabled;
		
	}


	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the locale to the application context after a configuration change.
		CommonOps.updateBaseCotextLocale(getApplicationContext());
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if (this.getActionBar() != null)
			getActionBar().setTitle(R.string.revision_settings);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Writes each row back into the revision object; an empty time field is stored as 0.
		for (int i=0; i<SFiles.getRevision().getNumOfRevisions(); i++) {

			spinner = (Spinner) revs[i].findViewById(R.id.rev_profile);
			// Position minus 1 undoes the placeholder offset, so "-----" is stored as profile -1.
			SFiles.getRevision().setProfile(spinner.getSelectedItemPosition()-1, i);
			
			et = (EditText) revs[i].findViewById(R.id.rev_days);
			if (et.getText().toString().length()== 0)
				SFiles.getRevision().setDays(0, i);
			else
				SFiles.getRevision().setDays(Integer.parseInt(et.getText().toString()), i);
			
			et = (EditText) revs[i].findViewById(R.id.rev_hours);
			if (et.getText().toString().length()== 0)
				SFiles.getRevision().setHours(0, i);
			else
				SFiles.getRevision().setHours(Integer.parseInt(et.getText().toString()), i);
			et = (EditText) revs[i].findViewById(R.id.rev_minutes);
			if (et.getText().toString().length()== 0)
				SFiles.getRevision().setMinutes(0, i);
			else
				SFiles.getRevision().setMinutes(Integer.parseInt(et.getText().toString()), i);
		}
		
		EditText mistPtsLimit = (EditText) findViewById(R.id.mistake_points_limit);
		// Starts at -1 so a failed parse, such as an empty field, is logged and leaves the stored
		// limit unchanged; only values of 0 and above are saved.
		int lim = -1;
		
		try {
			lim = Integer.valueOf(mistPtsLimit.getText().toString());
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		};
		
		
		if (lim >= 0)
			SFiles.getRevision().setMistakeLimit(lim);
		
		
		// Saving and uploading run only after every row and the limit are written back.
		SFiles.saveRevision();
		SFiles.uploadSettings(getApplicationContext());
		unregisterReceiver(broadcast_reciever);
	}
	
	/**
	 * Dialog for the number of revisions. The field is clamped to 1..99 when it loses focus and
	 * when OK is pressed.
	 */
	protected void changeRevQuantity() {
		// The dialog edits its own field; the stored count changes only when OK is pressed, and
		// the table is rebuilt then.
		View v = this.getLayoutInflater().inflate(R.layout.set_rev_quant_layout, null); 

		final EditText et = (EditText) v.findViewById(R.id.rev_num);
		et.setText(String.valueOf(SFiles.getRevision().getNumOfRevisions()), BufferType.EDITABLE);
		et.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String s = ((EditText) v).getText().toString();
				// Focus-loss clamp: "" or a value of 0 or less becomes 1, and anything above 99
				// becomes 99.
				if (s.length()==0 || Integer.valueOf(s)<=0)
					((EditText) v).setText(String.valueOf(1), BufferType.EDITABLE);
				else {
					if (Integer.valueOf(s) > 99)
						((EditText) v).setText(String.valueOf(99), BufferType.EDITABLE);
				}
					
			}
		});
		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		// OK sits in the negative button slot and Cancel in the positive one.
		ab.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int num;
				try {
					num = Integer.valueOf(et.getText().toString());
				} catch (NumberFormatException e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return;
				}
				// The same bounds as when the field loses focus, for a number confirmed at once.
				num = Math.max(1, Math.min(99, num));
				// The clamped number is written back because both apply paths below read the count
				// from the field again.
				et.setText(String.valueOf(num), BufferType.EDITABLE);
				// Confirmation is asked only when shrinking drops a row that has a profile. E.g. 5
				// rows and num 3: revs[3], the first dropped row, is checked through its third
				// child, the spinner.
				if (revs.length > num && ((Spinner) revs[num].getChildAt(2)).getSelectedItemPosition()!=0) {
					AlertDialog.Builder ab = new AlertDialog.Builder(RSettings.this);
					ab.setMessage(R.string.are_you_sure);
					
					ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SFiles.getRevision().setNumOfRevisions(Integer.valueOf(et.getText().toString()));
							
							// The count is set before correctRevisionQuantity and
							// initRevisionTable because the rebuild sizes revs from it. The
							// rebuild reloads rows from stored values, replacing row edits not yet
							// written back.
							SFiles.getListsMetaData(getApplicationContext())
									.getRevisionMetadata()
										.correctRevisionQuantity(RSettings.this);
							initRevisionTable();
							SFiles.saveRevision();
							SFiles.uploadSettings(RSettings.this);
						}
					});
					ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					ab.show();
				}
				else {
					SFiles.getRevision().setNumOfRevisions(Integer.valueOf(et.getText().toString()));
					
					SFiles.getListsMetaData(getApplicationContext())
							.getRevisionMetadata()
								.correctRevisionQuantity(RSettings.this);
					initRevisionTable();
					SFiles.saveRevision();
					SFiles.uploadSettings(RSettings.this);
				}
			}
		});
		ab.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		// The custom view is set on the created dialog before it is shown.
		AlertDialog d = ab.create();
		d.setView(v);
		d.show();
		};
	
		BroadcastReceiver broadcast_reciever;
		/**
		 * Only "load_revision_settings" is handled, and it rebuilds the whole screen; a null or
		 * other action is ignored.
		 */
		private void registerBroadcastReciever() {
			broadcast_reciever = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action == null)
						return;
					else switch (action) {
					case "load_revision_settings": {
						initRevisionSettings();
						break;
					}
					default: return;
					}
				}
			};
			IntentFilter intf = new IntentFilter();
			intf.addAction("load_revision_settings");
			// Registered on the activity itself, so it receives only while this screen exists
			// between onCreate and onDestroy.
			this.registerReceiver(broadcast_reciever, intf);
}
}
