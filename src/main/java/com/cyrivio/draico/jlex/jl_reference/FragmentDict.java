/*
 * Shows the dictionary article for the reference activity's current character in a WebView and
 * lets the user step back and forward through the activity's shared history of states. On view
 * creation a background thread polls every 100 ms until the shared dictionary reports that
 * initialisation is finished. The UI thread then builds HTML from the kanji index articles for
 * that character, loads it, and reveals the WebView about 100 ms later. Links in the page are
 * intercepted, and a jlkjvg link hands the distinct kanji of its text to the activity as a new
 * state. The prev and next buttons move the static Reference.backtrack offset over
 * Reference.history, and updateButtons greys out an arrow when there is nowhere further to go.
 */
package com.cyrivio.draico.jlex.jl_reference;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.jl_dict.JlexDictionary;
import com.cyrivio.draico.jlex.jl_dict.StrOps;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentDict extends Fragment{

    private static String TAG = "FragmentDict";
    private ImageButton prevButton, nextButton;
    /**
     * Kept as a field so the zoom buttons, the loader and onDestroyView all reach the same view;
     * it stays null until onCreateView runs.
     */
    WebView wv;
    
    @Override
    public void onResume(){
        // The arrow icons depend only on the static history and backtrack values, so they are
        // recomputed on every resume rather than cached.
        super.onResume();
        updateButtons();
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dict_layout, null);    
        ImageButton settings = (ImageButton) v.findViewById(R.id.settings_button);
        settings.setVisibility(View.GONE);
        // Captured by the loader below, which looks up this character's articles once the
        // dictionary is ready.
        SVGChar ch = ((Reference) getActivity()).curChar;
        wv = (WebView) v.findViewById(R.id.web_view);
        // Pinch zoom stays enabled while the on-screen controls are hidden; the zoom_in and
        // zoom_out buttons take their place.
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        // The NARROW_COLUMNS layout algorithm is applied only from API level 19 upward.
        if(Build.VERSION.SDK_INT>=19)wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wv.setWebViewClient(new WebViewClient() {
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String link, command;

                try {

                    link = URLDecoder.decode(url, "UTF-8");
                    Log.d(TAG, link);
                    // The command is the text before the first colon; a URL without a colon makes
                    // indexOf return -1, substring throw, and the catch return false.
                    command = link.substring(0, link.indexOf(":"));
                    link = link.substring(url.lastIndexOf("/") + 1);
                } catch (Exception exc) {
                    Log.e(TAG, Log.getStackTraceString(exc));
                    return false;
                }

                switch (command) {
                    case "jlkjvg":
                        StringBuilder chars = new StringBuilder();
                        int position = 0;
                        // The text and an optional position are separated by "$$": a link text of
                        // "X$$2" gives the text "X" and position 2, while a link without "$$"
                        // keeps position 0.
                        String[] parts = link.split("\\$\\$");
                        if (parts.length > 1)
                            position = Integer.valueOf(parts[1]);
                        // Keeps only characters that StrOps.isKanji accepts and drops repeats, so
                        // each kanji appears once, in order of first appearance.
                        for (int i = 0; i < parts[0].length(); i++) {
                            if (StrOps.isKanji(parts[0].charAt(i)) && chars.indexOf("" + parts[0].charAt(i)) < 0)
                                chars.append(parts[0].charAt(i));
                        }

                        // A link with no accepted characters leaves the current state untouched.
                        if (chars.length() > 0) {
                            if (chars.length() != 0) {
                                ((Reference)getActivity()).initChars(new RefState(chars.toString(), position));
                            }
                        }
                        break;
                }
                return true;
            }
        });
        
        ImageButton zoomIn = (ImageButton) v.findViewById(R.id.zoom_in);
        zoomIn.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v) {
                wv.zoomIn();
            }
        });
        ImageButton zoomOut = (ImageButton) v.findViewById(R.id.zoom_out);
        zoomOut.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v) {
                wv.zoomOut();
            }
        });
        prevButton = (ImageButton) v.findViewById(R.id.prev_button);
        prevButton.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v) {
                prevAction();
            }
        });
        nextButton = (ImageButton) v.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
        // The dictionary is a shared object held by SFiles; one is created here only if none
        // exists yet, and the thread below waits on its initFinished flag.
        if(SFiles.getDictionary(getActivity())==null){
            SFiles.setDictionary(new JlexDictionary(getActivity()));
        }
        
        // Polling runs off the UI thread so that onCreateView returns at once; an interrupt is
        // only logged and polling goes on.
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!SFiles.getDictionary(FragmentDict.this.getActivity()).initFinished){
                    try{
                        Thread.sleep(100l);
                    }
                    catch(InterruptedException exc){
                        Log.e(TAG, Log.getStackTraceString(exc));
                    }
                }
                // The fragment may have been detached while waiting, in which case getActivity
                // returns null and nothing is loaded.
                Activity activity = FragmentDict.this.getActivity();
                if(activity!=null){
                    JlexDictionary d = SFiles.getDictionary(FragmentDict.this.getActivity());
                    // Without a kanji index the page stays empty and the WebView is never
                    // revealed.
                    if(d.kanjiDicIndex!=null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<String> articlesList = JlexDictionary.getArticlesFromIndex(SFiles.getDictionary(FragmentDict.this.getActivity()).kanjiDicIndex, ch.getCharacter().toString());
                                // transformDictToHTML takes a map from index name to article list,
                                // so the single kanji index result is wrapped under its own name.
                                Map<String, ArrayList<String>> articles = new HashMap<>();
                                articles.put(SFiles.getDictionary(FragmentDict.this.getActivity()).kanjiDicIndex.getName(), articlesList);
                                Activity activity = FragmentDict.this.getActivity();
                                if(activity!=null){
                                    String webpage = SFiles.getDictionary(FragmentDict.this.getActivity()).transformDictToHTML(activity, articles, false);
                                    wv.loadDataWithBaseURL(null, webpage, "text/html", "utf-8", null);
                                    // The one-shot timer shows the view on the UI thread and then
                                    // cancels itself, ending its background thread.
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            Activity activity = FragmentDict.this.getActivity();
                                            if(activity!=null){
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        wv.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }
                                            timer.cancel();
                                        }
                                    },100);
                                }
                            }
                        });
                    }
                }
            }
        });

        trd.start();
        
        return v;
    }

    /**
     * History is read from the end: backtrack 0 is the newest entry,
     * history.get(size-1-backtrack). With 5 entries and backtrack 3, a press makes it 4 and loads
     * entry 0; further presses only refresh the buttons.
     */
    private void prevAction(){
        if(Reference.history!=null){
            if(Reference.history.size()>Reference.backtrack+1){
                Reference.backtrack++;
                RefState rs = Reference.history.get(Reference.history.size()-1-Reference.backtrack);
                ((Reference) getActivity()).initChars(rs);
            }
            updateButtons();
        }
    }
    
    /**
     * Moves toward the newest entry: with backtrack 1 it becomes 0 and loads history.get(size-1);
     * at 0 it only refreshes the buttons.
     */
    private void nextAction(){
        if(Reference.history!=null){
            if(Reference.backtrack>0){
                Reference.backtrack--;
                RefState rs = Reference.history.get(Reference.history.size()-1-Reference.backtrack);
                ((Reference) getActivity()).initChars(rs);
            }
            updateButtons();
        }
    }

    /**
     * Next is grey at the newest entry (backtrack 0), and prev is grey when backtrack already
     * points at the oldest entry, that is, when size equals backtrack+1.
     */
    private void updateButtons(){
        if(Reference.backtrack==0) nextButton.setImageResource(R.drawable.arrow_right_gray);
        else nextButton.setImageResource(R.drawable.arrow_right);
        if(Reference.history.size()==Reference.backtrack+1) prevButton.setImageResource(R.drawable.arrow_left_gray);
        else prevButton.setImageResource(R.drawable.arrow_left);
    }
    
    @Override
    public void onDestroyView(){
        // The WebView is destroyed before the superclass tears the view down; wv is null if
        // onCreateView never ran.
        if(wv!=null)wv.destroy();
        super.onDestroyView();
    }
}
