/*
 * Renames one list. The text field starts with the list's current name; on save the new name is
 * stored, all list metadata is persisted, the adapter that shows the lists is refreshed, and
 * "updateActionBar" is broadcast when the renamed list is the current one. An empty name is
 * refused with a toast and the dialog stays open.
 */
package com.cyrivio.draico.jlex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.metadata.ListMetadata;

public class EditListNameDialog extends Dialog
{
    private Context context;
    private ListMetadata lm;
    private ArrayAdapter<ListMetadata> arrAdapter;
    private EditText et;

    EditListNameDialog(Context context, ListMetadata lm, ArrayAdapter<ListMetadata> arrAdapter) {
        super(context);
        this.context = context;
        this.arrAdapter = arrAdapter;
        this.lm = lm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_list_name_dialog_layout);

        et = (EditText) findViewById(R.id.new_name);
        // The cast selects the getName overload that takes a Context, passing none.
        String name = lm.getName((Context) null);
        et.setText(name);
        //Set cursor at the end of the string.
        et.setSelection(name.length());

        Button b = (Button) findViewById(R.id.cancel);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dismiss();
            }
        });

        Button b1 = (Button) findViewById(R.id.save);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nName = et.getText().toString();
                // An empty name is rejected and the dialog stays open for correction.
                if(nName.length() > 0) {
                    lm.setName(nName);
                    SFiles.saveListsMetadata(getContext(),
                    SFiles.getListsMetaData(getContext()));
                    arrAdapter.notifyDataSetChanged();
                    // Identity comparison: the broadcast goes out only when this very metadata
                    // object is the current list.
                    if(lm == SFiles.getListsMetaData(getContext()).getCurListMetadata()) {
                        Intent intent = new Intent("updateActionBar");
                        context.sendBroadcast(intent);
                    }
                    dismiss();
                }
                else {
                    Toast.makeText(context, R.string.field_cannot_be_empty, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
