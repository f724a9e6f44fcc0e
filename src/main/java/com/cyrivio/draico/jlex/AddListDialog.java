/*
 * A dialog for creating a new list: the user types a list name, a file name is derived from it,
 * and saving registers list metadata for an .xlsx file under CommonValues.BASE_LISTS. An existing
 * file with the same name is deleted only after the user confirms. The new list then becomes
 * either the current list, announced by a createLearningTable broadcast, or the recipient list
 * shown in the TextView passed to the second constructor.
 */
package com.cyrivio.draico.jlex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.metadata.ListMetadata;

import java.io.File;

public class AddListDialog extends Dialog{
	
	private static final String TAG = "AddListDialog";
	private Context mContext;
	/**
	 * Null when the dialog is built with the first constructor; saveList uses that to choose
	 * between setting the current list and setting the recipient list.
	 */
	private TextView recipientList;

	AddListDialog(Context cnt, ChooseListDialog cfd) {
		super(cnt);
		// The chooser dialog is closed as soon as this one is built.
		cfd.dismiss();
		this.mContext = cnt;
	}

	AddListDialog(Context cnt, ChooseListDialog cfd, TextView recipList) {
		super(cnt);
		cfd.dismiss();
		this.mContext = cnt;
		this.recipientList = recipList;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_list_dialog_layout);
		
		final EditText listName = (EditText) findViewById(R.id.list_name);
		final EditText fileName = (EditText) findViewById(R.id.file_name); 
		
		listName.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// After lowercasing, each character that is not a letter or digit becomes an
				// underscore, so "My List 2" gives "my_list_2". The file name is rewritten on
				// every change, replacing anything typed there by hand.
				String temp = s.toString().toLowerCase();
				String result = "";
				for (int i=0; i<temp.length(); i++) {
					if (Character.isLetterOrDigit(temp.charAt(i)))
						result += temp.charAt(i);
					else
						result += "_";
				}
				fileName.setText(result, TextView.BufferType.EDITABLE);
			}
		});
		
		final Button b = (Button) findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AddListDialog.this.dismiss();
			}
		});
		
		final Button b1 = (Button) findViewById(R.id.save);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listName.getText().toString().length() > 0 && fileName.getText().toString().length() > 0) {
					String fName = fileName.getText().toString();
					// The extension is added only once, so "verbs" and "verbs.xlsx" name the same
					// file.
					if(!fName.endsWith(".xlsx")) {
						fName += ".xlsx";
					}
					File listFile = new File(CommonValues.BASE_LISTS + fName);
					if(listFile.exists()) {
						AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
						ab.setMessage(R.string.file_exists);
						// The yes choice sits on the negative button and the no choice on the
						// positive one; no only closes the alert and leaves this dialog open for
						// another name.
						ab.setNegativeButton(R.string.yes, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The old list goes, entries and name, before the new one is made.
								listFile.delete();
								SFiles.getListsMetaData(mContext).checkFiles(mContext);
								saveList(fileName.getText().toString(), listName.getText().toString());
								AddListDialog.this.dismiss();
							}
						});
						ab.setPositiveButton(R.string.no, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						ab.show();
					} else {
						saveList(fileName.getText().toString(), listName.getText().toString());
						AddListDialog.this.dismiss();
					}
				} else {
					Toast.makeText(mContext, R.string.both_fields_are_mandatory, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Blocks the calling thread, checking every 100 ms with no time limit, until a file exists at
	 * the metadata path, and then records the list in the settings.
	 */
	public void saveList(String fname, String lname) {		
		ListMetadata lm = createNewListMetadata(fname, lname);
		File f = new File(lm.getPath());
		while(!f.isFile()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		if(recipientList == null) {
			SFiles.getSettings().curListFileName = f.getName();
			SFiles.saveSettings();
			Intent intent = new Intent("createLearningTable");
			mContext.sendBroadcast(intent);
		} else {
			SFiles.getSettings().recipientListFileName = f.getName();
			recipientList.setText(lname);
			SFiles.saveSettings();
		}
	} 
	
	/**
	 * Applies the same .xlsx rule as the save button, so the path matches the one checked for
	 * existence. The new entry is added to the lists metadata and saved at once.
	 */
	public ListMetadata createNewListMetadata(String fname, String lname) {
		String s;
		if(!fname.endsWith(".xlsx")) {
			s = fname + ".xlsx";
		} else {
			s = fname;
		}
		String path = CommonValues.BASE_LISTS + s;
		ListMetadata lm = SFiles.getListsMetaData(getContext()).addListMetadata(getContext(), path, lname);
        SFiles.saveListsMetadata(getContext(), SFiles.getListsMetaData(getContext()));
        return lm;
	}
}
