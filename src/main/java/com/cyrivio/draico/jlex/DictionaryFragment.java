/*
 * Hosts a dictionary screen whose content pane switches between a web-view dictionary shell and a
 * handwriting input shell. It also holds a search box and a form for adding words to the current
 * list. The dictionary object returned by SFiles.getDictionary is shared state: this fragment
 * binds its views to it through actHolder. The back and forward buttons move through that object's
 * searchStory list using its backTrack counter, where 0 shows curSearch and k shows
 * searchStory[size - k]. The shell is built lazily by setContent(CONTENT_MAIN) through
 * initDictionary, and onDestroyView unbinds the views and drops the shell so the next view
 * rebuilds it.
 */
package com.cyrivio.draico.jlex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.jl_dict.DictDDAdapter;
import com.cyrivio.draico.jlex.jl_dict.DictSettings;
import com.cyrivio.draico.jlex.jl_dict.Point;
import com.cyrivio.draico.jlex.jl_reference.InputRecognizer;
import com.cyrivio.draico.metadata.ListEntry;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

public class DictionaryFragment extends JLFragment
{
    /**
     * Inflated by initDictionary and reset to null when parentView is first inflated or the view
     * is destroyed; that null is the signal setContent uses to rebuild it.
     */
    public FrameLayout dictionaryShell;

    private WebView webView;
    private ImageButton prev;
    private ImageButton next;
    private ImageButton settings;
    private ImageButton zoomIn;
    private ImageButton zoomOut;

    /**
     * Kanji, kana and meaning fields of the add-word form. They are found in parentView, not in
     * the dictionary shell, and are also handed to the shared dictionary in setDictionaryOutput.
     */
    private EditText kjText, knText, mnText;
    /**
     * Search box watcher assigned in initButtons; the form fields get a separate local watcher in
     * initDictionary.
     */
    private TextWatcher tw;

    private static final String TAG = "DictionaryFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebinds the shared dictionary to this activity's views in case it is bound elsewhere,
        // then restores the arrow states and the article for the current history position.
        setDictionaryOutput();
        updateDictImages();
        updateDictArticle();
    }

    /**
     * Reapplies the localized hints and does nothing until the fragment is initialized. Checking
     * kjText alone is enough because the three form fields are assigned together in
     * initDictionary.
     */
    public void updateText()
    {
        if(isInitialized()) {
            if(searchBox != null) {
                searchBox.setHint(R.string.search);
            }

            if(kjText != null) {
                kjText.setHint(R.string.c_kanji);
                knText.setHint(R.string.c_kana);
                mnText.setHint(R.string.c_meaning);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // An existing parentView is reused, so the layout is inflated only once; a fresh inflation
        // also clears dictionaryShell so the shell is rebuilt against it.
        if(parentView == null) {
            bl = new ButtonListener(getAct());
            parentView = inflater.inflate(R.layout.fragment_dictionary_layout, null);
            dictionaryShell = null;
        }

        // Fills the content pane for the current content value; for CONTENT_MAIN this triggers
        // initDictionary on first use.
        setContent(content);

        return parentView;
    }
    /**
     * Builds the dictionary shell and wires the controls: the toolbar through initButtons, the
     * shell buttons and the add-word form. It then starts a background thread that waits for the
     * dictionary to be ready before showing the first page.
     */
    public void initDictionary()
    {
        initButtons();

        if(dictionaryShell == null) {
            dictionaryShell = (FrameLayout) getAct().getLayoutInflater().inflate(R.layout.dict_layout, null);
        }
        // The search box starts as the active field, so input-mode swaps apply to it until a form
        // field gains focus.
        setActiveTextField(searchBox);
        webView = (WebView) dictionaryShell.findViewById(R.id.web_view);

        prev = (ImageButton) dictionaryShell.findViewById(R.id.prev_button);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        prevAction();
            }
        });
        next = (ImageButton) dictionaryShell.findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });

        // Returning from the settings activity runs onResume, which reloads the current article.
        settings = (ImageButton) dictionaryShell.findViewById(R.id.settings_button);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getAct(), DictSettings.class);
                startActivity(intent);
            }
        });

        zoomIn = (ImageButton) dictionaryShell.findViewById(R.id.zoom_in);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.zoomIn();
            }
        });

        zoomOut = (ImageButton) dictionaryShell.findViewById(R.id.zoom_out);
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.zoomOut();
            }
        });

        //Initialize the controls shown in edit mode.
        kjText = (EditText) parentView.findViewById(R.id.kj_tf);
        knText = (EditText) parentView.findViewById(R.id.kn_tf);
        mnText = (EditText) parentView.findViewById(R.id.mn_tf);

        //Track which of the edit texts is focused.
        View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) { setActiveTextField((EditText) v); }
            }
        };

        //Add TextChangedListener as well, to check if Swap has anything to replace.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The focused field's text is rewritten only when an input-conversion mode is
                // active, that is, typeReplace above zero.
                if(typeReplace > 0) { KListener.Swap(true, getActiveTextField()); }
            }
        };

        kjText.setOnFocusChangeListener(ofcl);
        knText.setOnFocusChangeListener(ofcl);
        mnText.setOnFocusChangeListener(ofcl);

        kjText.addTextChangedListener(tw);
        knText.addTextChangedListener(tw);
        mnText.addTextChangedListener(tw);

        //Clear button, clear the text edits underneath.
        ImageButton clearButton = (ImageButton) parentView.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same effect as hideDictInput: the three fields are emptied and the form is
                // hidden.
                kjText.getText().clear();
                knText.getText().clear();
                mnText.getText().clear();

                parentView.findViewById(R.id.add_item_controls).setVisibility(View.GONE);
            }
        });

        //Add button, add a new word to the current list.
        ImageButton addButton = (ImageButton) parentView.findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //Add item at the end of the current list.
                addItem(null, kjText.getText().toString(), knText.getText().toString(),
                        mnText.getText().toString());

                // Gives the input-mode swap back to the search box, since a form field may have
                // held it.
                setActiveTextField(searchBox);
            }
        });
        // Rebinds now that webView and the form fields exist; the holder's null webView check
        // makes this take effect even if the activity was already bound.
        setDictionaryOutput();

        //Check if the initialization of the dictionary has finished.
        Thread trd = new Thread(new Runnable()
        {
            public void run()
            {
                // Polls every 100 ms until initFinished is set; an interrupt is only logged and
                // polling goes on.
                while(!SFiles.getDictionary(getAct()).initFinished) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e("TAG", Log.getStackTraceString(e));
                    }
                }
                // View work must run on the UI thread, so loading the title page and refreshing
                // the arrows and article are queued there while this thread keeps waiting.
                getAct().runOnUiThread(new Runnable() {
                    public void run() { SFiles.getDictionary(getAct()).lookUp("<title>");
                        Log.e("TAG", "Setting visibility...");
                    updateDictImages();
                    updateDictArticle();
                }});

                    //Wait until the page has loaded (the UI thread sets the progress)
                    //and then show it to the user after a short delay.
                    try {
                        // Waits until progress is exactly 100; an interrupt ends the wait early
                        // and the view is still shown.
                        while(SFiles.getDictionary(getAct()).progress != 100) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        Log.e(DictionaryFragment.class.getSimpleName(), Log.getStackTraceString(e));
                    }

                    // Adds a 500 ms delay before revealing the web view; the timer cancels itself
                    // after its single run so its thread ends.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getAct().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.setVisibility(View.VISIBLE);
                                }
                            });
                            t.cancel();
                        }
                    }, 500);
            }
        });

        trd.start();
    }
    /**
     * Rebinds the shared dictionary only when it points at another activity or has no web view, so
     * repeated calls from onResume and initDictionary leave an existing binding alone.
     */
    private void setDictionaryOutput()
    {
        if(SFiles.getDictionary(getAct()).actHolder.activity != getAct() ||
                SFiles.getDictionary(getAct()).actHolder.webView == null) {
            SFiles.getDictionary(getAct()).setActivity(getAct(), webView, kjText, knText, mnText);
        }
    }

    /**
     * Unbinds the views only if the dictionary still points at this activity, leaving another
     * activity's binding untouched.
     */
    private void clearDictionaryOutput()
    {
        if (SFiles.getDictionary(getAct()) != null && SFiles.getDictionary(getAct()).actHolder.activity == getAct()) {
            SFiles.getDictionary(getAct()).actHolder.setElements(null, null, null, null, null);
        }
    }

    /**
     * Runs a search that is recorded in history, then refreshes the arrows because the history
     * changed.
     */
    public void lookUp(String str)
    {
        SFiles.getDictionary(getAct()).lookUpWithHistory(str);
        updateDictImages();
    }

    /**
     * Steps one entry back in history. Before moving, the scroll position of the page being left
     * is saved into its pair so updateDictArticle can restore it later. Example with three history
     * entries and curSearch set: backTrack 0 saves into curSearch and moves to 1, showing
     * searchStory[2]. At backTrack 3, showing searchStory[0], the scroll is saved but backTrack
     * stays because size is not greater than 3.
     */
    public void prevAction()
    {
        int size = SFiles.getDictionary(getAct()).searchStory.size();
        Pair<String, Point> pair;

        if( SFiles.getDictionary(getAct()).backTrack == 0 && SFiles.getDictionary(getAct()).curSearch != null)
        {
            pair = SFiles.getDictionary(getAct()).curSearch;
        }
        else
        {
            int num = size - SFiles.getDictionary(getAct()).backTrack;

            // backTrack 0 with no curSearch gives num == size, one past the end, so the last
            // history entry is treated as the page shown.
            if(num == size) { num--; }

            if(num < 0) {
                return;
            }

            pair = SFiles.getDictionary(getAct()).searchStory.get(num);
        }

        pair.second.setXY(SFiles.getDictionary(getAct()).actHolder.webView.getScrollX(), SFiles.getDictionary(getAct()).actHolder.webView.getScrollY());

        if(size > 0 && size > SFiles.getDictionary(getAct()).backTrack)
        {
            SFiles.getDictionary(getAct()).backTrack++;
            updateDictImages();
            updateDictArticle();
        }
    }

    /**
     * Steps one entry forward, mirroring prevAction. When curSearch is null the lowest reachable
     * backTrack is 1, because the newest page is then searchStory's last entry; with curSearch set
     * it can reach 0. Example: size 3, backTrack 1 and curSearch set saves the scroll into
     * searchStory[2] and sets backTrack to 0.
     */
    public void nextAction()
    {
        int size = SFiles.getDictionary(getAct()).searchStory.size();
        Pair<String, Point> pair;

        if( SFiles.getDictionary(getAct()).backTrack == 0 && SFiles.getDictionary(getAct()).curSearch != null)
        {
            pair = SFiles.getDictionary(getAct()).curSearch;
        }
        else
        {
            int num = size - SFiles.getDictionary(getAct()).backTrack;
            // backTrack 0 with no curSearch gives num == size, meaning nothing newer exists, so
            // nothing is saved or changed.
            if(num < 0 || num >= size) { return; }

            pair = SFiles.getDictionary(getAct()).searchStory.get(num);
        }

        pair.second.setXY(SFiles.getDictionary(getAct()).actHolder.webView.getScrollX(), SFiles.getDictionary(getAct()).actHolder.webView.getScrollY());

        if(size >0 && (SFiles.getDictionary(getAct()).backTrack > 1 ||
                (SFiles.getDictionary(getAct()).backTrack == 1 && SFiles.getDictionary(getAct()).curSearch != null)) )
        {
            SFiles.getDictionary(getAct()).backTrack--;
            updateDictImages();
            updateDictArticle();
        }
    }

    /**
     * Colors the arrows by the same limits prevAction and nextAction use. Forward is active when
     * backTrack is at least 2, or 1 with curSearch set; back turns gray once backTrack equals the
     * history size.
     */
    private void updateDictImages()
    {
        int size = SFiles.getDictionary(getAct()).searchStory.size();
        if( SFiles.getDictionary(getAct()).backTrack != 0 &&
                !(SFiles.getDictionary(getAct()).backTrack==1 && SFiles.getDictionary(getAct()).curSearch==null) )
        {
            next.setImageResource(R.drawable.arrow_right);
        }
        else
        {
            next.setImageResource(R.drawable.arrow_right_gray);
        }
        if(size == SFiles.getDictionary(getAct()).backTrack)
        {
            prev.setImageResource(R.drawable.arrow_left_gray);
        }
        else
        {
            prev.setImageResource(R.drawable.arrow_left);
        }

    }

    /**
     * Loads the article for the current history position and restores its saved scroll point. With
     * backTrack 0 and no curSearch, or backTrack above the history size, it returns early and
     * leaves the search box alone.
     */
    private void updateDictArticle()
    {
        int size = SFiles.getDictionary(getAct()).searchStory.size();
        Pair<String, Point> pair;
        if( SFiles.getDictionary(getAct()).backTrack == 0 )
        {
            if(SFiles.getDictionary(getAct()).curSearch == null) { return; }

            pair = SFiles.getDictionary(getAct()).curSearch;
            SFiles.getDictionary(getAct()).lookUp(pair.first);
            SFiles.getDictionary(getAct()).scrollToPosition(pair.second);
        }
        else
        {
            int num = size - SFiles.getDictionary(getAct()).backTrack;
            if (num < 0) { return; }
            pair =  SFiles.getDictionary(getAct()).searchStory.get(num);
            SFiles.getDictionary(getAct()).lookUp(pair.first);
            SFiles.getDictionary(getAct()).scrollToPosition(pair.second);
        }

        // If focus moves here, the search box's focus listener selects its text.
        searchBox.requestFocus();
        searchBox.dismissDropDown();
    }

    /**
     * Inserts a new entry into the current list at pos, or at its end when pos is null, then
     * persists the lists metadata. Example: with 5 entries in the current list and pos null, the
     * entry goes to index 5. If kana or meaning is empty, only a toast is shown and the form keeps
     * what was typed.
     */
    private void addItem(Integer pos, String kj, String kn, String mn)
    {
        if(pos == null) {
            pos = SFiles.getListsMetaData(getAct()).getCurListMetadata().size();
        }

        //Kana and meaning are mandatory, the kanji is optional.
        if(kn.length() > 0 && mn.length() > 0)
        {
            //Add entry to the list with meaning as the only reading property.
            Map<String, String> mp = new TreeMap<String, String>();
            // The meaning is the map's only entry.
            mp.put("", mn);
            // A fresh random UUID becomes the entry's id.
            String id = UUID.randomUUID().toString();
            ListEntry le = new ListEntry(id, SFiles.getListsMetaData(getAct()).getCurListMetadata(), false, kj, kn, mp);
            SFiles.getListsMetaData(getAct()).getCurListMetadata().add(pos, le);
            SFiles.saveListsMetadata(getAct(), SFiles.getListsMetaData(getAct()));

            //We added a new item to the global list, communicate this with the fragment if necessary.
            switch (CommonValues.mode)
            {
                // Only mode 0 announces the new item by broadcast; any other mode sends nothing.
                case 0:
                    Intent intent = new Intent("addListItem");
                    getAct().sendBroadcast(intent);
                    break;
                default:
                    break;
            }

            //Clear and hide the input section.
            hideDictInput();
        }
        else
        {
            Toast.makeText(getAct(), R.string.kana_and_meaning_fields_are_mandatory, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wires the toolbar around the content pane: the content switch, the input-mode button and the
     * search box. It runs from initDictionary, so these listeners are set whenever the shell is
     * built.
     */
    private void initButtons()
    {
        //If in edit mode, switch to "go to editor" button, else "disable dictionarymode".
        ImageButton switchContent = (ImageButton) parentView.findViewById(R.id.switch_content);
        // Inside JL_ListEditor the button switches back to the editor; in any other activity it
        // acts as the back key.
        if( getAct() instanceof JL_ListEditor)
        {
            switchContent.setImageResource(R.drawable.btn_editor_black);
            switchContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                { ((JL_ListEditor) getAct()).switchContent(); }
            });
        }
        else
        {
            switchContent.setImageResource(R.drawable.btn_clear_black);
            switchContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getActivity().onBackPressed();
                }
            });
        }

        //Input mode switch button.
        switchInput = (ImageButton) parentView.findViewById(R.id.input);
        switchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            { switchTypeReplace();  }
        });
        // typeReplace selects the input icon. Other values leave the icon unchanged.
        switch (typeReplace)
        {
            case TYPE_ROMAJI:
                switchInput.setImageResource(R.drawable.btn_romaji_input);
                break;
            case TYPE_KANA:
                switchInput.setImageResource(R.drawable.btn_kana_input);
                break;
            case TYPE_KANJI:
                switchInput.setImageResource(R.drawable.btn_kanji_input);
                break;
        }



        //The search bar.
        searchBox = (AutoCompleteTextView) parentView.findViewById(R.id.searchbox);

        // Each text change rebuilds the suggestion adapter from the dictionary's search variants,
        // and the dropdown opens only when there is at least one variant.
        tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //Suggest a bunch of words when the user starts typing in the data for the dictionary.
                Set<String> set = SFiles.getDictionary(getAct()).getSearchVariants(searchBox.getText().toString());
                searchBox.setAdapter(new DictDDAdapter(getAct(), android.R.layout.simple_dropdown_item_1line, set));

                if(set.size() > 0) { searchBox.showDropDown(); }
            }

            public void afterTextChanged(Editable s)
            {
                //Check if there is anything to change in the search text.
                if(typeReplace > 0) { KListener.Swap(true, searchBox); }
            }
        };

        searchBox.addTextChangedListener(tw);

        //Submit search by hitting "enter" or by selecting it from the list shown
        //by the auto-completion feature.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Submitting hides the keyboard and, if kanji input was active, switches back to
                // romaji and re-runs setContent with the current content.
                lookUp(searchBox.getText().toString());
                searchBox.dismissDropDown();

                //Hide the keyboard.
                InputMethodManager imm = (InputMethodManager) getAct().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getAct().getCurrentFocus().getWindowToken(), 0);
                if(typeReplace == TYPE_KANJI)  { switchInput.setImageResource(R.drawable.btn_romaji_input);
                    typeReplace = TYPE_ROMAJI; setContent(content);}

                // Returning false leaves the action unconsumed, so default handling still follows.
                return false;
            }
        });
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    lookUp(searchBox.getText().toString());
                    searchBox.dismissDropDown();
                    if(typeReplace == TYPE_KANJI)  { switchInput.setImageResource(R.drawable.btn_romaji_input);
                        typeReplace = TYPE_ROMAJI; setContent(content);}
                    return false; }
                return false; }
        });
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The text shown on the chosen suggestion becomes the query.
                lookUp(((TextView) view).getText().toString());
                //Hide the keyboard.

                InputMethodManager imm = (InputMethodManager) getAct().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getAct().getCurrentFocus().getWindowToken(), 0);
                if(typeReplace == TYPE_KANJI)  { switchInput.setImageResource(R.drawable.btn_romaji_input);
                    typeReplace = TYPE_ROMAJI; setContent(content);}
            }
        });

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    // Selecting all lets typing replace the previous query.
                    searchBox.selectAll();
                    setActiveTextField(searchBox);
                }
            }
        });
    }

    /**
     * Rebuilds the content pane with one child: the dictionary shell for CONTENT_MAIN or the
     * handwriting shell for CONTENT_INPUT. Any other value leaves the pane empty.
     */
    @Override
    public void setContent(int content)
    {
        RelativeLayout contentPane = (RelativeLayout) parentView.findViewById(R.id.content_pane);
        contentPane.removeAllViews();

        switch (content)
        {

            //Show dictionary.
            case CONTENT_MAIN:
                if(dictionaryShell == null) {
                    initDictionary();
                }

                // When the handwriting view exists, leaving it clears its canvas and stops the
                // recognizer.
                if(dv != null) {
                    dv.clearView();
                    InputRecognizer.finishRecornizer();
                }

                // Suggestions start after one typed character.
                searchBox.setThreshold(1);
                // Kanji input mode is not kept in the dictionary view; it reverts to romaji.
                if(typeReplace == TYPE_KANJI)  { switchInput.setImageResource(R.drawable.btn_romaji_input);
                    typeReplace = TYPE_ROMAJI; }

                contentPane.addView(dictionaryShell);
                break;

            //Show handwrite recognizer.
            case CONTENT_INPUT:
                // The handwriting shell is built once; later visits clear the canvas and start a
                // new character.
                if(hinputShell == null) {
                    initHinput();
                }
                else
                {
                    dv.clearView();
                    InputRecognizer.newChar(getAct());
                }

                contentPane.addView(hinputShell);
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Unbinds before destroying the web view so the shared dictionary no longer holds it.
        clearDictionaryOutput();
        if(webView != null) {
            webView.destroy();
            webView = null;
        }

        // Forces setContent(CONTENT_MAIN) to rebuild the shell against the new view.
        dictionaryShell = null;

        super.onDestroyView();
    }

    public void showDictInput()
    {
        parentView.findViewById(R.id.add_item_controls).setVisibility(View.VISIBLE);
    }
    /**
     * Clears the form as well as hiding it, while showDictInput only reveals it.
     */
    public void hideDictInput()
    {
        kjText.getText().clear();
        knText.getText().clear();
        mnText.getText().clear();
        parentView.findViewById(R.id.add_item_controls).setVisibility(View.GONE);
    }

    /**
     * True while the add-word form is shown.
     */
    public boolean isEditing()
    {
        return parentView.findViewById(R.id.add_item_controls).getVisibility() == View.VISIBLE;
    }
}
