package com.cyrivio.draico.jlex.jl_reference;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The character reference: one character at a time, picked from a row of the characters given, in four tabs (its
 * dictionary article, its strokes, stroke order practice, the words of the lists that hold it). The states it
 * passed through make a history that the dictionary tab's arrows walk.
 */
public class Reference extends FragmentActivity {
	public static List<RefState> history;
	/** Steps back from the newest state; 0 shows the newest. */
	public static int backtrack;

	public SVGChar curChar;
	public DrawingView dv;
	private RefState state;
	private int tab = 0;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CommonOps.updateBaseCotextLocale(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SFiles.context == null)
			SFiles.context = getApplicationContext();
		setContentView(R.layout.activity_reference);
		int[] tabs = {R.id.tab_dict, R.id.tab_strokes, R.id.tab_trainer, R.id.tab_words};
		for (int i = 0; i < tabs.length; i++) {
			final int num = i;
			findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tab = num;
					showTab();
				}
			});
		}
		if (history == null || savedInstanceState == null) {
			history = new ArrayList<RefState>();
			backtrack = 0;
		}
		String chars = getIntent().getStringExtra("chars");
		initChars(new RefState(chars, Math.min(getIntent().getIntExtra("count", 0), chars.length() - 1)));
	}

	/** Shows the state's character; a state that is not from the history cuts the states ahead and becomes the newest. */
	public void initChars(RefState rs) {
		if (!history.contains(rs)) {
			history.subList(history.size() - backtrack, history.size()).clear();
			history.add(rs);
			backtrack = 0;
		}
		state = rs;
		curChar = new SVGChar(this, rs.chars.charAt(rs.position), null);
		LinearLayout row = (LinearLayout) findViewById(R.id.chars);
		row.removeAllViews();
		for (int i = 0; i < rs.chars.length(); i++) {
			final int pos = i;
			Button b = new Button(this);
			b.setText(String.valueOf(rs.chars.charAt(i)));
			b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			b.setTextColor(i == rs.position ? Color.RED : Color.BLACK);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pos != state.position) initChars(new RefState(state.chars, pos));
				}
			});
			row.addView(b);
		}
		findViewById(R.id.input_status).setVisibility(View.GONE);
		showTab();
	}

	/** Each tab reads the character when it is made, so a new one is made for every change. */
	private void showTab() {
		Fragment f;
		switch (tab) {
			case 1: f = new FragmentStrokes(); break;
			case 2: f = new FragmentTrainer(); break;
			case 3: f = new FragmentWords(); break;
			default: f = new FragmentDict(); break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, f).commitAllowingStateLoss();
	}
}
