/*
 * Builds three spinners for the language, the handwriting model file and the first screen. Each
 * choice writes into the shared SettingsClass and saves it. initSpinner sets each spinner's items
 * and starting position, then routes selections to a Choice that applies one setting. Changing the
 * language recreates the screen; changing the model reinitializes the recognizer.
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.common.SettingsClass;
import com.cyrivio.draico.jlex.jl_reference.InputRecognizer;

import java.util.ArrayList;

/**
 * System settings: the language of the app, the hand writing model and the screen the main screen shows first.
 * Each choice is saved at once.
 */
public class SystemSettings extends Activity {

	/** True while the bundled lists or the kanji filters are being copied. */
	public static volatile boolean unpacking = false;

	/** "" follows the system language. */
	private static final String[] LOCALES = {"", "en", "ru"};

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CommonOps.updateBaseCotextLocale(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null == SFiles.context)
			SFiles.context = getApplicationContext();
		setContentView(R.layout.activity_ssettings);
		if (null != getActionBar()) {
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.glass_bar_cropped));
			getActionBar().setTitle(R.string.system);
		}
		final SettingsClass settings = SFiles.getSettings();

		String[] languages = {getString(R.string.system_language), "English", "Русский"};
		// The position of the saved locale in LOCALES, or 0, the system language, when none
		// matches.
		int pos = 0;
		for (int i = 0; i < LOCALES.length; i++)
			if (LOCALES[i].equals(settings.curLocale)) pos = i;
		initSpinner(R.id.language, languages, pos, new Choice() {
			@Override
			public void chosen(int position) {
				// A spinner reports its initial selection once it is laid out, and recreate() runs
				// onCreate again. Without this check, an unchanged language would recreate the
				// screen over and over.
				if (settings.curLocale.equals(LOCALES[position])) return;
				settings.curLocale = LOCALES[position];
				SFiles.saveSettings();
				// The screen is built anew in the chosen language.
				recreate();
			}
		});

		final ArrayList<String> models = InputRecognizer.getModelFileList();
		// A saved model file that is not in the list gives index -1, which becomes 0, the first
		// model.
		initSpinner(R.id.recognition_model, models.toArray(new String[0]), Math.max(0, models.indexOf(settings.recognitionModelFile)), new Choice() {
			@Override
			public void chosen(int position) {
				settings.recognitionModelFile = models.get(position);
				SFiles.saveSettings();
				// Reinitialized so handwriting uses the new model at once.
				CommonOps.initInputRecognizer();
			}
		});

		String[] stages = {getString(R.string.list_editor), getString(R.string.dictionary)};
		initSpinner(R.id.first_screen, stages, settings.defaultStage, new Choice() {
			@Override
			public void chosen(int position) {
				// Position 1 is the dictionary, any other the list editor. JL_ListEditor reads
				// this only when it creates fresh fragments.
				settings.defaultStage = position == 1 ? SettingsClass.DEFAULT_DICTIONARY : SettingsClass.DEFAULT_EDITOR;
				SFiles.saveSettings();
			}
		});
	}

	/**
	 * Lets each spinner supply only how its choice is stored.
	 */
	private interface Choice {
		void chosen(int position);
	}

	private void initSpinner(int id, String[] items, int selection, final Choice choice) {
		Spinner spn = (Spinner) findViewById(id);
		spn.setAdapter(new ArrayAdapter<String>(this, R.layout.my_spinner_layout, items));
		// false: the starting selection is set without animation, before the listener is attached.
		spn.setSelection(selection, false);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				choice.chosen(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
