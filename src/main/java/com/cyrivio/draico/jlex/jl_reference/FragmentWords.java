/*
 * Lists the entries from the user's word lists that contain the current reference character and
 * lets the user act on them. Rows are built from SFiles list metadata and shown through a
 * SearchableAdapter, and three header buttons sort them and show each column's sort mode by color.
 * A tap toggles a row's checked state after a 200 ms delay, while a second tap on the same row
 * within that window cancels the toggle and speaks the entry instead. A context menu offers a
 * writing reference for the row's characters, sending the entry to the recipient list, and
 * pronunciation.
 */
package com.cyrivio.draico.jlex.jl_reference;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.ListEditorFragment;
import com.cyrivio.draico.jlex.ListTableRow;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.SearchableAdapter;
import com.cyrivio.draico.jlex.jl_dict.StrOps;
import com.cyrivio.draico.metadata.ListEntry;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentWords extends Fragment implements AdapterView.OnItemClickListener {

    private static String TAG = "FragmentWord";
    /**
     * The displayed positions differ from those in getOriginalData, so every handler converts them
     * with getOriginalRowPosition before indexing.
     */
    private SearchableAdapter sa;
    /**
     * The row handled by the previous tap, compared with the current row to detect a double tap.
     */
    private ListTableRow pltr;
    /**
     * The pending single-tap timer, which is non-null only while a tap's 200 ms window is open.
     */
    private Timer t;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.editor_table_layout, null);
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.header_shell);
        ll.removeAllViews();
        LinearLayout hdr = (LinearLayout) getLayoutInflater().inflate(R.layout.header_reg, null);
        char kanji = ((Reference)getActivity()).curChar.getCharacter();
        ArrayList<ListTableRow> arr = new ArrayList<>();
        for(ListEntry e: SFiles.getListsMetaData(getContext()).getEntriesByKanji(kanji, false))
            arr.add(new ListTableRow(e,true));
        sa = new SearchableAdapter(getActivity().getApplicationContext(), arr, R.layout.listrow);
        ListView lv = (ListView) v.findViewById(R.id.listview);
        lv.setAdapter(sa);
        registerForContextMenu(lv);
        lv.setOnItemClickListener(this);
        final ArrayList<Button> btns = new ArrayList<>();
        btns.add((Button)hdr.findViewById(R.id.kjsort));
        btns.add((Button)hdr.findViewById(R.id.knsort));
        btns.add((Button)hdr.findViewById(R.id.mnsort));
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sa.sort(v);
                // Every button is reset to black; then a column whose sort mode is 1 turns blue
                // and one whose mode is -1 turns red, and other values leave it black. The three
                // modes are read in the same order as the buttons.
                for(Button b:btns)b.setBackgroundColor(Color.BLACK);
                int[] smode = sa.getSortMode();
                for(int i=0;i<3;i++){
                    switch(smode[i]){
                    case 1:
                        btns.get(i).setBackgroundColor(Color.BLUE);
                        break;
                    case -1:
                        btns.get(i).setBackgroundColor(Color.RED);
                    }
                }
            }
        };
        for(Button b:btns) b.setOnClickListener(ocl);
        ll.addView(hdr);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> ad, View v, int pos, long id) {
        int newPos = sa.getOriginalRowPosition(pos);
        ListTableRow pltr = this.pltr;
        final ListTableRow ltr = sa.getOriginalData().get(newPos);
        // On a first tap the toggle is scheduled 200 ms ahead. If the task fires with t still set,
        // it clears t and toggles on the UI thread; if a second tap cleared t meanwhile, the task
        // does nothing.
        if(t == null){
            t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(t!=null){
                        t = null;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(ltr.isChecked()){
                                    ltr.setChecked(false);
                                    // sa.count moves with each toggle, except when
                                    // CommonValues.mode is 2.
                                    if(CommonValues.mode!=2) sa.count--;
                                }
                                else{
                                    ltr.setChecked(true);
                                    if(CommonValues.mode!=2) sa.count++;
                                }
                                
                                sa.notifyDataSetChanged();
                            }
                        });
                    }
                }
            },200);
        }
        else{
            // On a second tap within the window, the same row has its pending toggle cancelled by
            // nulling t and is spoken. A different row is toggled at once, and the earlier timer
            // still toggles the first row.
            if(ltr == pltr){
                t = null;
                CommonOps.speak(getActivity(), ltr.getEntry(), true);
            }
            else{
                if(ltr.isChecked()){
                    ltr.setChecked(false);
                    if(CommonValues.mode!=2) sa.count--;
                }
                else{
                    ltr.setChecked(true);
                    if(CommonValues.mode!=2) sa.count++;
                }
                sa.notifyDataSetChanged();
            }
        }
        // Recorded after every tap, so a third tap is compared with the second one.
        this.pltr = ltr;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int num = ((android.widget.AdapterView.AdapterContextMenuInfo) menuInfo).position;
        ArrayList<ListTableRow> arr = sa.getOriginalData();
        int oldPos = sa.getOriginalRowPosition(num);
        ListTableRow row = arr.get(oldPos);
        // The kanji display is preferred, and the kana is used only when the cleaned kanji text is
        // empty; the writing-reference item is offered only if some text remains.
        String text = CommonOps.cleanString(row.getKanjiDisplay(), false);
        if (text.length() == 0)
            text = CommonOps.cleanString(row.getKana(), false);

        menu.clear();
        
        if (text.length() > 0)
            menu.add(0, v.getId(), 0, R.string.h_writing_reference);
        
        // Send is offered only when a recipient list file is configured and the row's list
        // metadata is not the recipient list itself.
        if (SFiles.getSettings().recipientListFileName.length() != 0 && row.getEntry().getMetadata()!=SFiles.getListsMetaData(getContext()).getRecepientListMetadata())
            menu.add(0, v.getId(), 0, R.string.send_item);
        
        menu.add(0, v.getId(), 0, R.string.pron);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int num = info.position;
        int oldPos = sa.getOriginalRowPosition(num);
        ArrayList<ListTableRow> arr = sa.getOriginalData();
        ListTableRow ltr = arr.get(oldPos);
        // Menu items are told apart by their title strings, so the three titles must stay
        // distinct.
        if (item.getTitle().equals(getResources().getString(R.string.send_item))) {
            ListEditorFragment.sendItem(getActivity(), ltr.getEntry());
            // In mode 0, when the list in use is the recipient list, an addListItem broadcast
            // follows the send.
            if (CommonValues.mode == 0 && SFiles.getListsMetaData(getContext()).getCurListMetadata()==SFiles.getListsMetaData(getContext()).getRecepientListMetadata()) {
                Intent intent = new Intent("addListItem");
                getActivity().sendBroadcast(intent);
            }
        }
        else if (item.getTitle().equals(getResources().getString(R.string.h_writing_reference))) {
            StringBuilder chars = new StringBuilder();
            // Kanji from the display text are collected first, and the kana are used only if that
            // yields nothing.
            putChars(getActivity(), ltr.getKanjiDisplay(), chars, true);
            if (chars.length() == 0)
                putChars(getActivity(), ltr.getKana(), chars, true);

            if (chars.length() != 0) {
                ((Reference)getActivity()).initChars(new RefState(chars.toString(), 0));
            }
        }
        else if (item.getTitle().equals(getResources().getString(R.string.pron))) {
            CommonOps.speak(getActivity(), ltr.getEntry(), true);
        }
        return true;
    }

    /**
     * Appends characters from the cleaned text for which SVGChar reports valid data. With
     * includeKana true, both kanji and kana qualify and repeats are appended; with it false, only
     * kanji not already in chars are appended.
     */
    private static void putChars(Context cont, String text, StringBuilder chars, boolean includeKana) {
        String cleaned = CommonOps.cleanString(text, false);
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            if (includeKana && (StrOps.isKanji(c) || StrOps.isKana(c)) || StrOps.isKanji(c) && chars.lastIndexOf("" + c) < 0) {
                // A new SVGChar is built for each candidate only to test isValid.
                SVGChar svgch = new SVGChar(cont, c, null);
                if (svgch.isValid())
                    chars.append(c);
            }
        }
    }
}
