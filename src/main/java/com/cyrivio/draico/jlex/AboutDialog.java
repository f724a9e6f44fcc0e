/*
 * Shows an HTML string resource in a WebView inside a dialog, and a second button switches between
 * the about text and the version-changes text. Closing it with the ok button or by cancelling
 * resets JL_ListEditor.showingversionchange.
 */
package com.cyrivio.draico.jlex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class AboutDialog extends Dialog{

	/**
	 * Resource id of the text on screen; the toggle button swaps it between R.string.about and
	 * R.string.version_change.
	 */
	private int text_identifier;
	private Context context;

	AboutDialog(Context cnt, int text_id) {
		super(cnt);
		this.context = cnt;
		this.text_identifier = text_id;

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		final WebView tv = (WebView) findViewById(R.id.about);
		
		tv.loadData(context.getResources().getString(text_identifier), "text/html; charset=utf-8", null);

		Button b = (Button) findViewById(R.id.ok);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JL_ListEditor.showingversionchange = false;
				dismiss();
			}
		});
		
		final Button v_changes = (Button) findViewById(R.id.v_changes);	
		// When the dialog opens on the version changes, the toggle is hidden, so switching is only
		// possible from another starting text.
		if (text_identifier == R.string.version_change){
			v_changes.setVisibility(View.GONE);
		}
		v_changes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any other id leaves the text and the label as they were and just reloads the
				// same text.
				switch(text_identifier){
					case R.string.about:
						text_identifier = R.string.version_change;
						v_changes.setText(R.string.action_about);
						break;
					case R.string.version_change:
						text_identifier = R.string.about;
						v_changes.setText(R.string.v_changes);
						break;
				}
				tv.loadData(context.getResources().getString(text_identifier), "text/html; charset=utf-8", null);
			}
		});

		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// dismiss() from the ok button does not run this listener, so the flag is reset in
				// both places.
				JL_ListEditor.showingversionchange = false;
			}
		});
	}
}
