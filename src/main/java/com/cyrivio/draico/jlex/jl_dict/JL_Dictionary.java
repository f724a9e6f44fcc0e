/*
 * Hosts a single DictionaryFragment under a tag, so a recreated activity reuses the restored
 * fragment instead of adding another. A receiver registered from onCreate to onDestroy opens the
 * dictionary input on "showDictInput" and clears the drawing view on "clear_drawing_view". Back
 * closes the input first when it is open.
 */
package com.cyrivio.draico.jlex.jl_dict;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.DictionaryFragment;
import com.cyrivio.draico.jlex.R;

/**
 * The dictionary on its own screen, opened from the exercises' menu.
 */
public class JL_Dictionary extends Activity {
	private static final String DICTIONARY = "dict";
	private DictionaryFragment dictionary;
	private BroadcastReceiver broadcast_reciever;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CommonOps.updateBaseCotextLocale(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SFiles.context == null)
			SFiles.context = getApplicationContext();
		setContentView(R.layout.activity_jl_dictionary);
		dictionary = (DictionaryFragment) getFragmentManager().findFragmentByTag(DICTIONARY);
		if (dictionary == null) {
			dictionary = new DictionaryFragment();
			getFragmentManager().beginTransaction().add(R.id.content, dictionary, DICTIONARY).commit();
		}
		broadcast_reciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter lets in only two actions, so anything other than showDictInput is
				// clear_drawing_view. The drawing view may not exist yet.
				if ("showDictInput".equals(intent.getAction()))
					dictionary.showDictInput();
				else if (dictionary.dv != null)
					dictionary.dv.clearView();
			}
		};
		IntentFilter intf = new IntentFilter("showDictInput");
		intf.addAction("clear_drawing_view");
		registerReceiver(broadcast_reciever, intf);
	}

	@Override
	public void onBackPressed() {
		if (dictionary.isInitialized() && dictionary.isEditing())
			dictionary.hideDictInput();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcast_reciever);
		super.onDestroy();
	}
}
