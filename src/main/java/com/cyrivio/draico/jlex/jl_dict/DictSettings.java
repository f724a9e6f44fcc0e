/*
 * Lists the dictionary index paths in the saved order. Each row has a checkbox labelled with the
 * dictionary's name, plus up and down buttons. Checking a box sets that dictionary active in
 * DSettingsClass. Moving a row swaps neighbours in a local copy of the order and writes the whole
 * order back. Changes stay in memory until onDestroy saves them.
 */
package com.cyrivio.draico.jlex.jl_dict;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.DSettingsClass;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dictionary settings: each dictionary switched on or off and moved up or down; the order is the order of the
 * articles. Saved when the screen closes.
 */
public class DictSettings extends Activity {
	private static final String TAG = "DictSettings";
	private DSettingsClass settings;
	private ArrayList<String> order;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CommonOps.updateBaseCotextLocale(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SFiles.context == null)
			SFiles.context = getApplicationContext();
		setContentView(R.layout.activity_dsettings);
		if (getActionBar() != null) {
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.glass_bar_cropped));
			getActionBar().setTitle(R.string.dictionary);
		}
		settings = SFiles.getDictSettings(this);
		// A copy, so swaps reach the settings only through setOrderedIndexes.
		order = new ArrayList<String>(settings.getOrderedIndexes());
		((ListView) findViewById(R.id.dict_list)).setAdapter(new ArrayAdapter<String>(this, R.layout.dict_settings_row, R.id.name, order) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				final String path = order.get(position);
				// indexes may be null or lack the path; the row then shows the path itself.
				Index ind = JlexDictionary.indexes == null ? null : JlexDictionary.indexes.get(path);
				((CheckBox) row.findViewById(R.id.name)).setText(ind != null && ind.getName() != null ? ind.getName() : path);
				CheckBox cb = (CheckBox) row.findViewById(R.id.name);
				// Rows are recycled, so the old listener is removed before setChecked. Otherwise
				// setting the state would fire the previous row's listener and change another
				// dictionary.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(settings.isActive(path));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.setActive(path, isChecked);
					}
				});
				row.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						move(position, -1);
					}
				});
				row.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						move(position, 1);
					}
				});
				return row;
			}

			private void move(int position, int step) {
				// Moving the top row up or the bottom row down does nothing. For example, position
				// 0 with step -1 gives -1.
				if (position + step < 0 || position + step >= order.size()) return;
				Collections.swap(order, position, position + step);
				settings.setOrderedIndexes(order);
				// Rebinds the rows, so the click handlers capture the new positions.
				notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onDestroy() {
		try {
			// A save failure is only logged, so the screen is still destroyed.
			SFiles.saveDictSettings();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		super.onDestroy();
	}
}
