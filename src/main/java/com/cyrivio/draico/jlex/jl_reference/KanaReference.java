/*
 * Builds two tappable grids, hiragana and katakana, from one list of romaji syllables converted
 * through StrOps. Each grid cell is one character of the converted string with its romaji beneath.
 * A tap starts Reference with that whole string as "chars" and the cell's index as "count", so the
 * reference opens on the tapped kana and can step through the rest of its script.
 */
package com.cyrivio.draico.jlex.jl_reference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.jl_dict.StrOps;

/**
 * The kana chart: hiragana and katakana with their romaji. A tap opens the reference on that kana, with the rest
 * of its script to browse.
 */
public class KanaReference extends Activity {
	private static final String[] ROMAJI = ("a i u e o ka ki ku ke ko sa shi su se so ta chi tsu te to na ni nu ne no "
			+ "ha hi fu he ho ma mi mu me mo ya yu yo ra ri ru re ro wa wo n").split(" ");

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CommonOps.updateBaseCotextLocale(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the shared context only when nothing has set it yet, so an existing value stays.
		if (SFiles.context == null)
			SFiles.context = getApplicationContext();
		setContentView(R.layout.activity_kana_reference);
		StringBuilder hiragana = new StringBuilder(), katakana = new StringBuilder();
		for (String r : ROMAJI) {
			hiragana.append(StrOps.getHiragana(r));
			katakana.append(StrOps.getKatakana(r));
		}
		initChart(R.id.hiragana, hiragana.toString());
		initChart(R.id.katakana, katakana.toString());
	}

	private void initChart(int id, final String kana) {
		// There is one cell per character, so a grid position is also the index of its kana in the
		// string, which Reference reads back as "count".
		String[] cells = new String[kana.length()];
		for (int i = 0; i < cells.length; i++)
			cells[i] = kana.charAt(i) + "\n" + StrOps.getRomaji(kana.charAt(i));
		GridView grid = (GridView) findViewById(id);
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.kana_cell, cells));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(KanaReference.this, Reference.class);
				intent.putExtra("chars", kana);
				intent.putExtra("count", position);
				startActivity(intent);
			}
		});
	}
}
