package com.cyrivio.draico.jlex;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

class ButtonListener implements View.OnClickListener {

	private Context context;
	/**
	 * Null until setActiveTextField is called; clicks before that are only logged.
	 */
	private EditText activeTextField;
	
	public ButtonListener(Context cnt) {
		this.context = cnt;
	}
	
	public void setActiveTextField(EditText et) {
		this.activeTextField = et;
	}
	
	public EditText getActiveTextField() {
		return activeTextField;
	}
	
	@Override
	public void onClick(View v) {
		
		if (activeTextField == null) {
			Log.d("TAG", "No active text field set!");
		} else {
			Button b = (Button) v;
			if (!b.getText().toString().equals("-")) {		//"-" is not inserted here
				// With no selection both ends are the cursor, so the label is inserted there. For
				// example, "abc" with 1..2 selected and a button "X" gives "aXc", with the cursor
				// at 2.
				int pos1 = activeTextField.getSelectionStart();
				int pos2 = activeTextField.getSelectionEnd();
				activeTextField.setText(
						activeTextField.getText().toString().substring(0, pos1) + 
						b.getText() + 
						activeTextField.getText().toString().substring(pos2),
						TextView.BufferType.EDITABLE);


				activeTextField.setSelection(b.getText().length() + pos1);
				pos1 = activeTextField.getSelectionStart();
				String text = activeTextField.getText().toString();

				//if the same ideograph is typed twice in a row, replace the second one with the repetition mark \u3005
				if (pos1>1 && (text.charAt(pos1-2) >= Integer.parseInt("3400", 16)) && (text.charAt(pos1-1) <= Integer.parseInt("9faf", 16))) {
					if (text.charAt(pos1-2) == text.charAt(pos1-1)) {
						activeTextField.setText(text.substring(0, pos1-1) + "\u3005" + text.substring(pos1), TextView.BufferType.EDITABLE);
						// The mark has the same length as the character it replaces, so the cursor
						// stays right after it.
						activeTextField.setSelection(pos1);
					}
				}
				// clear drawing canvas
				Intent intent = new Intent("clear_drawing_view");
				context.sendBroadcast(intent);
			}
		}
	}

}
