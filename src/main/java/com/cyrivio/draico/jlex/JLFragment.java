/*
 * Base fragment that lets a screen switch its text input between romaji, kana and handwritten
 * kanji. switchTypeReplace moves the mode through that cycle and updates one or two toggle
 * buttons; for kanji it asks the subclass, through setContent, to show the handwriting row.
 * initHinput builds that row: a drawing surface plus ten candidate buttons that all report to the
 * ButtonListener, which also tracks the active text field. onDestroy drops the held views and
 * activity and unregisters the drawing surface's receiver.
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrivio.draico.jlex.jl_reference.DrawingView;
import com.cyrivio.draico.jlex.jl_reference.InputRecognizer;

/* Base class for fragments with switchable romaji/kana/kanji input and a handwriting input panel */

public abstract class JLFragment extends Fragment {
	
	/* different rows in view */
	public static final int CONTENT_MAIN = 0;
	public static final int CONTENT_INPUT = 1;
	
	/* currently input mode */
	public static final int TYPE_ROMAJI = 0;
	public static final int TYPE_KANA = 1;
	public static final int TYPE_KANJI = 2;
	
	public int typeReplace = TYPE_ROMAJI;
	protected int content = CONTENT_MAIN;
	
	/* other necessities */
	protected View parentView = null;
	protected Activity activity = null;
	protected ButtonListener bl = null;
	
	/**
	 * Caches the activity on first use; onDestroy clears the cache.
	 */
	protected Activity getAct() {
		if (activity == null)
			activity = getActivity();
		return activity;
	}
	
	/**
	 * True once a subclass has assigned parentView, and false again after onDestroy.
	 */
	public boolean isInitialized() {
		return parentView != null;
	}
	
	/* handling of the different modes and their icons */
	public ImageButton switchInput, switchInput2;
	
	/**
	 * switchInput must be set before this is called, while switchInput2 is optional. The cycle
	 * goes romaji to kana, then kana to kanji only when InputRecognizer.isReady returns true
	 * (otherwise straight back to romaji), then kanji to romaji.
	 */
	protected void switchTypeReplace() {
		switch (typeReplace) {
			case TYPE_ROMAJI:
				switchInput.setImageResource(R.drawable.btn_kana_input);
				if (switchInput2 != null)
					switchInput2.setImageResource(R.drawable.btn_kana_input);
				typeReplace = TYPE_KANA;
				break;
			case TYPE_KANA: 
				if (InputRecognizer.isReady()) {
					switchInput.setImageResource(R.drawable.btn_kanji_input);
					if (switchInput2 != null)
						switchInput2.setImageResource(R.drawable.btn_kanji_input);
					setContent(CONTENT_INPUT);
					typeReplace = TYPE_KANJI;
					// The soft keyboard is hidden while drawing, and only when some view holds
					// focus to supply a window token.
					if (getAct().getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getAct().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getAct().getCurrentFocus().getWindowToken(), 0);
					}
				} else {
					switchInput.setImageResource(R.drawable.btn_romaji_input);
					if (switchInput2 != null)
						switchInput2.setImageResource(R.drawable.btn_romaji_input);
					typeReplace = TYPE_ROMAJI;
				}
				break;
			case TYPE_KANJI:
				switchInput.setImageResource(R.drawable.btn_romaji_input);
				if (switchInput2 != null)
					switchInput2.setImageResource(R.drawable.btn_romaji_input);
				typeReplace = TYPE_ROMAJI;
				setContent(CONTENT_MAIN);
				// The view is cleared and the recognizer finished only if initHinput has created
				// the drawing view.
				if (dv != null) {
					dv.clearView();
					InputRecognizer.finishRecornizer();
				}
				break;
		}
	}
	
	/* handling of the hinput popup */
	protected LinearLayout hinputShell;
	public DrawingView dv;
	
	protected void initHinput() {
		// bl must be set before this call, because each candidate button takes it as its click
		// listener when the button is created.
		hinputShell = (LinearLayout) getAct().getLayoutInflater().inflate(R.layout.hinput_layout, null);
		LinearLayout kjpane = (LinearLayout) hinputShell.findViewById(R.id.kanjis);
		for (int i=0;i<10;i++) {
			Button b = new Button(getAct());
			b.setBackgroundResource(R.drawable.btn_no_padding_black);
			b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
			// Each side is 60 dp converted to pixels plus 5 px, truncated, so at density 2.0 it
			// comes to 125 px.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) (60 * getResources().getDisplayMetrics().density + 5.0f), (int) (60 * getResources().getDisplayMetrics().density + 5.0f));
			b.setLayoutParams(lp);
			b.setPadding(0, 0, 0, 0);
			b.setText("-");
			b.setOnClickListener(bl);
			b.setTag("Kanji");
			kjpane.addView(b);
		}
		InputRecognizer.newChar(getAct());	
		dv = new DrawingView(getAct(), false);
		LinearLayout ll = (LinearLayout) hinputShell.findViewById(R.id.drawing_layout);
		ll.addView(dv);
		// The size is set after addView, because the view's layout params exist only once it has a
		// parent.
		dv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		dv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		ImageButton ib = (ImageButton) hinputShell.findViewById(R.id.back_button);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null checks cover clicks that arrive after onDestroy has cleared dv; the
				// clear button below has the same check.
				if (dv != null)
					dv.stepBack();
			}
		});
		ImageButton ib1 = (ImageButton) hinputShell.findViewById(R.id.clear_button);
		ib1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dv != null)
					dv.clearView();
			}
		});
	}
	
	protected AutoCompleteTextView searchBox;
	
	protected void setActiveTextField(EditText et) {
		// Without a ButtonListener the call does nothing, not even a focus request.
		if (bl != null) {
			bl.setActiveTextField(et);
			try {
				et.requestFocus();
			} catch (Exception e) {
				Log.e("FOCUS_REQUEST", Log.getStackTraceString(e));
			}
		}
	}
	
	protected EditText getActiveTextField() {
		return (bl != null) ? bl.getActiveTextField() : null;
	}
	
	protected abstract void setContent(int content);
	
	@Override
	public void onDestroy() {
		activity = null;
		parentView = null;
		hinputShell = null;
		// dv is unregistered before it is dropped, and only if initHinput created it.
		if (dv != null) {
			dv.unregisterReciever();
			dv = null;
		}
		super.onDestroy();
	}
	
}
