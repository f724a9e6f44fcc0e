/*
 * Loads and indexes dictionary files from the base dictionary folder on a background thread, and
 * keeps the indexes in static maps that every instance shares. It then looks up words and shows
 * the matching articles in a WebView as HTML. A lookup gets byte ranges from an index, reads those
 * bytes from the dictionary file and decodes them with the index's encoding. The article text is
 * then turned from DSL markup or kanji-dictionary XML into styled HTML with buttons and links. The
 * WebView client catches the jllookup and jlkjvg links in that HTML and turns them into new
 * lookups or a Reference activity launch. Past searches are kept as word and scroll-position
 * pairs, and backTrack counts how far from the end of searchStory the shown page sits.
 */
package com.cyrivio.draico.jlex.jl_dict;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.DictionaryFragment;
import com.cyrivio.draico.jlex.RomajiToKanaConverter;
import com.cyrivio.draico.jlex.jl_reference.Reference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JlexDictionary {

	private final static String TAG = "JlexDictionary";
	
	/**
	 * Shared with the JavaScript bridge, so the bridge sees whatever activity and views
	 * setActivity last stored.
	 */
	public ActivityHolder actHolder;
	
	/**
	 * Set once the indexing thread has finished and the indexes have been handed to the dictionary
	 * settings, or at once when there is nothing to index.
	 */
	public boolean initFinished = false;
	
	
	/**
	 * Page-load percentage from the WebChromeClient. It starts at 100 so that scrollToPosition
	 * does not wait when no page is loading.
	 */
	public int progress = 100;
	
	
    /**
     * Static counters for element ids and article ids in generated HTML. transformDictToHTML
     * resets both, so ids are unique only within one rendered page.
     */
    private static int id = 0;
    private static int articleid = 0;
	
	/**
	 * Static, so the first instance builds the indexes and later instances reuse them. Keyed by
	 * dictionary file path, and holds only dictionary types 1 and 2.
	 */
	public static TreeMap<String, Index> indexes;
	/**
	 * Translation indexes keyed by content language, for dictionary types 4 and 5 respectively.
	 */
	public static TreeMap<String, Index> kjTranslations;
	public static TreeMap<String, Index> rdTranslations;
	
	public static Index clRadIndex;
	public static Index kanjiDicIndex;
	public static Index kRadIndex;
	public static Index radKIndex;
	
	/**
	 * The word on screen and the scroll position saved for it. It is null after a failed lookup.
	 */
	public android.util.Pair<String, Point> curSearch;
	/**
	 * Earlier searches, oldest first. While backTrack is above zero, the shown entry is at index
	 * size minus backTrack.
	 */
	public ArrayList<android.util.Pair<String, Point>> searchStory = new ArrayList<android.util.Pair<String, Point>>();
	public int backTrack = 0;
	
	// Indexing threads add and remove names while others list them.
	static List<String> curIndNames = new CopyOnWriteArrayList<String>();
	
	TextView curDicts;
	TextView curHeader;

	public JlexDictionary(Activity act)
	{
		actHolder = new ActivityHolder();
		actHolder.activity = act;
		// Static indexes are built only once per process, on the first construction.
		if(indexes == null) init();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public JlexDictionary(Activity act, WebView wv, EditText kanji, EditText kana, EditText meaning)
	{
		actHolder = new ActivityHolder();
		setActivity(act, wv, kanji, kana, meaning);
		if(indexes == null) init();
	}
	
	public void setActivity(Activity act, WebView wv, EditText kanji, EditText kana, EditText meaning)
	{
		actHolder.setElements(act, wv, kanji, kana, meaning);
		
		// JavaScript is needed because the generated buttons call sendString and the bridge is
		// exposed as "app".
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
		    wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		}
		
		wv.addJavascriptInterface(new JavaScriptBridgeApp(actHolder), "app");
		
		
		wv.setWebChromeClient(new WebChromeClient() {
	        
			@Override
			public void onProgressChanged (WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Recorded so scrollToPosition can wait until a page reaches 100 before scrolling.
				progress = newProgress;
				
			}
	     });
		
		wv.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            
	        	String urlDecoded;
	        	String urlArg;
	        	String protocol;
	        	try{
	        		urlDecoded = URLDecoder.decode(url, "UTF-8");
		        	Log.d(TAG, urlDecoded);
		        	
		        	urlArg = urlDecoded.substring(url.lastIndexOf("/") + 1);
		        	protocol = urlDecoded.substring(0, urlDecoded.indexOf(":"));
	        	}catch (Exception exc) {
		        	Log.e(TAG, Log.getStackTraceString(exc));
	            	// A URL that cannot be decoded or has no colon falls back to normal WebView
	            	// loading.
	            	return false;
				}
            	
            	switch (protocol) {
				case "jllookup":
					
					// Before leaving the page, its current scroll offset is stored in the history
					// entry being shown, or in curSearch when not stepped back, so returning can
					// restore it.
					if(searchStory.size() > 0 && backTrack > 0){
					
						int indPosition = searchStory.size() - backTrack;
						
						android.util.Pair<String, Point> curPair = searchStory.get(indPosition);
						curPair.second.setXY(actHolder.webView.getScrollX(), actHolder.webView.getScrollY());
					}
					else{
						if(curSearch != null){
							curSearch.second.setXY(actHolder.webView.getScrollX(), actHolder.webView.getScrollY());
						}
					}
					
					DictionaryFragment dfr = (DictionaryFragment) actHolder.activity.getFragmentManager().findFragmentByTag("dict");

					
					if(dfr != null)
						dfr.lookUp(urlArg);
	            	break;
				case "jlkjvg":
					StringBuilder chars = new StringBuilder();

					
					int count = 0;
					
					// The argument may carry a count after "$$". For example, "日本$$3" gives the
					// text "日本" and count 3.
					String[] kjWithCount = urlArg.split("\\$\\$");
					if(kjWithCount.length > 1) count = Integer.valueOf(kjWithCount[1]);
					
					for (int i = 0; i < kjWithCount[0].length(); i++) {
						// Keeps each kanji once, in order of first appearance, and drops kana and
						// other characters.
						if(StrOps.isKanji(kjWithCount[0].charAt(i)) && chars.indexOf("" + kjWithCount[0].charAt(i)) < 0)
							chars.append(kjWithCount[0].charAt(i));
					}					
					
					if(chars.length() > 0)
					{
						if(searchStory.size() > 0 && backTrack > 0){
							
							int indPosition = searchStory.size() - backTrack;
							
							android.util.Pair<String, Point> curPair = searchStory.get(indPosition);
							
							// Reloads the current search page, then saves its scroll offset,
							// before the Reference activity opens over it.
							lookUp(curPair.first);
							
							curPair.second.setXY(actHolder.webView.getScrollX(), actHolder.webView.getScrollY());
						}
						else{
							if(curSearch != null){
								android.util.Pair<String, Point> curPair = curSearch;
								
								lookUp(curPair.first);
								
								curPair.second.setXY(actHolder.webView.getScrollX(), actHolder.webView.getScrollY());
							}
						}
						
						Intent intt = new Intent(actHolder.activity.getApplicationContext(), Reference.class);
						intt.putExtra("chars", chars.toString());
						intt.putExtra("count", count);
						actHolder.activity.startActivity(intt);
					}
					
					break;
				default:
					break;
				}
            	
	        	
	            // Every URL that parsed is consumed here, including unknown schemes, so the
	            // WebView itself never navigates.
	            return true;
	        }
	    });	
	}
	
	/**
	 * On a timer thread, waits up to about two seconds for the page, which the UI thread loads,
	 * then scrolls on the UI thread 500 ms later.
	 */
	public void scrollToPosition(final Point position){
		
		final Timer t = new Timer();      
        t.schedule(new TimerTask(){
            @Override
            public void run() {
            	int cnt = 0;
            	
            	// Wait up to about two seconds for the page to finish loading
            	while (progress != 100 && cnt < 20) {
            		try {
            			Thread.sleep(100);
            		} catch (InterruptedException e) {
            			Log.e(TAG, Log.getStackTraceString(e));
            		}
            		cnt++;
            	}
            	try {
            		Thread.sleep(500);
            	} catch (InterruptedException e) {
            		Log.e(TAG, Log.getStackTraceString(e));
            	}
            	// The scroll is skipped when no activity is attached.
            	if(actHolder.activity != null)
	            	actHolder.activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							actHolder.webView.scrollTo(position.getX(), position.getY());							
						}
					});
            }
        }, 0);
	}
	
	static AtomicInteger curIndexing = new AtomicInteger();
	/**
	 * While this is non-null, the init thread keeps waiting, even after curIndexing reaches zero.
	 */
	Dialog indexingDialog;
	
	private void init()
	{
		indexes = new TreeMap<String, Index>();
		kjTranslations = new TreeMap<String, Index>();
		rdTranslations = new TreeMap<String, Index>();
		
		File dir = new File(CommonValues.BASE_DICTS);
		// Creates the base folder if it is missing. If creation fails, the later isDirectory check
		// marks init as finished with no indexes.
		if(!dir.isDirectory()) dir.mkdir();
		
		if(dir.isDirectory()){
		
			final ArrayList<File> files = listFiles(dir);
			
			// listFiles returns null only when the top folder cannot be listed. In that case there
			// is nothing to index and init completes at once.
			if(files == null){
				Log.e(TAG, "No list files! Init finished!");
				initFinished = true;
				curIndexing.set(0);
			}
			else{
			
				Thread initt = new Thread(new Runnable() {
					
					
					
					@Override
					public void run() {
						
						
						
						for (File f : files) {
							// The counter is raised before each indexFile call, and indexFile
							// waits while it is above 3.
							curIndexing.incrementAndGet();
							Log.e(TAG, curIndexing + "");
							indexFile(f);
						}
	
						// Polls every 100 ms while indexingDialog is set or curIndexing is above
						// zero. Only after that are the collected indexes passed to the dictionary
						// settings.
						while(indexingDialog != null || curIndexing.get() > 0){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								Log.e(TAG, Log.getStackTraceString(e));
							}
						}
						
						SFiles.getDictSettings(actHolder.activity).updateIndexes(indexes);
						
						Log.e(TAG, "INIT_FINISHED!");
						
						initFinished = true;
					}
				});
				
				initt.start();
			}
		}else initFinished = true;
	}
	
	private void indexFile(File f) {

		try {
			
			// Blocks the indexing thread in 100 ms steps while more than three indexing jobs are
			// counted.
			while(curIndexing.get() > 3){
				try {
					Thread.sleep(100);
				} catch (Exception exc) {
					Log.e(TAG, Log.getStackTraceString(exc));
				}
			}
			
			Index indFile = IndexBuilder.buildIndex(this, f.getPath());
			// The dictionary type decides where the index goes. Types 1 and 2 go into indexes and
			// so take part in lookups, and type 2 also becomes kanjiDicIndex. Types 3, 6 and 7
			// fill single radical slots. Types 4 and 5 are keyed by content language.
			switch (indFile.getDictType()) {
			
			case 1:
				indexes.put(indFile.getDictFilePath(), indFile);
				break;
			case 2:
				indexes.put(indFile.getDictFilePath(), indFile);
				kanjiDicIndex = indFile;
				break;
			case 3:
				clRadIndex = indFile;
				break;
			case 4:
				// Busy-waits until the index reports its content language, because that language
				// is the map key.
				while(indFile.getContentLanguage() == null){
					try {
						Thread.sleep(100);
					} catch (Exception exc) {
						Log.e(TAG, Log.getStackTraceString(exc));
					}
				}
				kjTranslations.put(indFile.getContentLanguage(), indFile);
				break;
			case 5:
				while(indFile.getContentLanguage() == null){
					try {
						Thread.sleep(100);
					} catch (Exception exc) {
						Log.e(TAG, Log.getStackTraceString(exc));
					}
				}
				rdTranslations.put(indFile.getContentLanguage(), indFile);
				break;
				
			case 6:
				kRadIndex = indFile;
				break;
			case 7:
				radKIndex = indFile;
				break;
				
			default:
				break;
			}
			
		} catch (IOException exc) {
			Log.e(TAG, Log.getStackTraceString(exc));
		}
		
		
		
		
	}
	
	
	/**
	 * Walks the folder tree depth first. It keeps files ending in ".dsl" or ".xml" and files with
	 * no dot in the name.
	 */
	private static ArrayList<File> listFiles(File dir){
		ArrayList<File> files = new ArrayList<File>();
		
		File[] dirFiles = dir.listFiles();
		if(dirFiles == null){
			files = null;
		}
		else{
			for (File f : dirFiles) {
				if(f.isDirectory()){
					ArrayList<File> filesa = listFiles(f);
					// An unreadable subfolder is skipped rather than failing the whole listing.
					if(filesa != null)
						files.addAll(filesa);
				}
				else if(f.isFile())
				{
					if(f.getName().contains(".")){
						if(f.getName().endsWith(".dsl") || f.getName().endsWith(".xml"))
							files.add(f);
					}
					else files.add(f);
				}
			}
		}
		
		return files;
	}

	public boolean lookUp(String word) {
		boolean successful = false;

		if(actHolder.webView == null) {
			System.out.println("Output not set!!!"); 
		}else
		{
			
			// The literal "<title>" shows the bundled manual instead of a search.
			if(!word.equals("<title>")){

			
				Map<String,ArrayList<String>> articles = getArticles(word);
				// The lookup counts as successful when at least one dictionary returned one or
				// more articles.
				for (String iName : articles.keySet()) {
					if(articles.get(iName).size() > 0){
						successful = true;
						break;
					}
				}
				if(successful){
					String webpage = transformDictToHTML(actHolder.activity.getApplicationContext(), articles, true);
					actHolder.webView.loadDataWithBaseURL(null, webpage, "text/html", "utf-8", null);
				}
				else{
					try{
						actHolder.webView.loadUrl("file:///android_asset/failed.html");
					}catch (Exception exc) {
						Log.e(TAG, Log.getStackTraceString(exc));
					}
				}
			
			}else{
				try {
					String cLoc = Locale.getDefault().getLanguage();
					
					// The Russian manual is used when the app locale is "ru", or when the app
					// locale is unset and the device language is "ru". It is also used when the
					// device language is "be" or "uk". Everything else gets the English manual.
					if(SFiles.getSettings().curLocale.equals("ru") || 
							(SFiles.getSettings().curLocale.equals("") && cLoc.equals("ru")) ||
							cLoc.equals("be") || cLoc.equals("uk")){
						actHolder.webView.loadUrl("file:///android_asset/manual_ru.html");
					}else
						actHolder.webView.loadUrl("file:///android_asset/manual_en.html");

					successful = true;
				} catch (Exception exc) {
					Log.e(TAG, Log.getStackTraceString(exc));
				}
			}
		}
		return successful;
	}
	

	public void lookUpWithHistory(String word) {
		
		// When the user has stepped back, the entries ahead of the shown one are dropped. For
		// example, with 5 entries and backTrack 3, two are removed, leaving the shown entry last.
		// curSearch is cleared so that entry is not pushed twice.
		if(backTrack > 0){
			
			curSearch = null;
			for(int i = backTrack; i > 1; i--){
				searchStory.remove(searchStory.size() - 1);
			}
			backTrack = 0;
		}
		
		// The page being left is pushed onto the history together with its scroll offset.
		if(curSearch != null){
			curSearch.second.setXY(actHolder.webView.getScrollX(), actHolder.webView.getScrollY());
			searchStory.add(curSearch);
		}
		
		boolean success = lookUp(word);
		
		if(success)
			curSearch = new android.util.Pair<String, Point>(word, new Point(0, 0));
		else
			curSearch = null;
		
		// A new search starts at the top, so its position (0, 0) is applied after the page loads.
		if(curSearch != null) scrollToPosition(curSearch.second);

	}
	
	private Map<String, ArrayList<String>> getArticles(String word) {

		// Keyed by index name, not by file path, which is the name addIndexArticles uses to find
		// each list.
		Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		
		try{
			Iterable<String> set;
			
			ArrayList<String> activeInds = SFiles.getDictSettings(actHolder.activity).getActiveIndexes();
			
			// With no active indexes chosen, all indexes are used, but only those whose content
			// language matches the app locale or, if that is unset, the device locale.
			if(activeInds.size() > 0)
				set = activeInds;
			else
				set = indexes.keySet();
			
			for (String curInd : set) {
				Index ind = indexes.get(curInd);
				// An active name without an index, as in getSearchVariants, is skipped.
				if(ind == null) continue;
				
				if(set == indexes.keySet()){
					
					String curLang;
					
					if(SFiles.getSettings().curLocale.equals(""))
						curLang = actHolder.activity.getResources().getConfiguration().locale.getLanguage();
					else
						curLang = SFiles.getSettings().curLocale;
	        		
					if(!ind.getContentLanguage().equals(curLang)) continue;
				}
				
				String name = ind.getName();
				
				File f = new File(ind.getDictFilePath());
				RandomAccessFile rf = new RandomAccessFile(f, "r");
				if(f.exists())
				{
					
					ArrayList<String> arr = new ArrayList<String>();
					// Each Pair gives byte offsets into the dictionary file. For example, start
					// 1000 and end 1250 read 250 bytes from offset 1000.
					ArrayList<Pair> parr = ind.lookUp(word);
					
					
					for (Pair p : parr) {
						
						
						long start = p.getStrat();
						long end = p.getEnd();
						
						byte b[] = new byte[(int) (end-start)];
						
						rf.seek(start);
						rf.read(b);
						
						String s = new String(b, Charset.forName(ind.getEncodingName()));
						Log.d("DSL", s);
						arr.add(s);
					}
					map.put(name, arr);
				}
				rf.close();
			}
		}catch (Exception exc) {
			Log.e(TAG, Log.getStackTraceString(exc));
		}
		return map;
	}
	
	/**
	 * Same byte-range reading as getArticles but for one index, and with no language filtering. It
	 * returns null when the file cannot be opened, and an empty list when it does not exist.
	 */
	public static ArrayList<String> getArticlesFromIndex(Index ind, String word) {

		
		
		File f = new File(ind.getDictFilePath());
		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(f, "r");
		} catch (FileNotFoundException exc) {
			Log.e(TAG, Log.getStackTraceString(exc));
		}
		
		if(rf == null) return null;
		
		ArrayList<String> arr = new ArrayList<String>();
		
		if(f.exists())
		{

			ArrayList<Pair> parr = ind.lookUp(word);
			
			
			for (Pair p : parr) {
				
				
				long start = p.getStrat();
				long end = p.getEnd();
				
				byte b[] = new byte[(int) (end-start)];
				
							
				try {
					rf.seek(start);
					rf.read(b);
				} catch (IOException exc) {
					Log.e(TAG, Log.getStackTraceString(exc));
				}
				
				String s = new String(b, Charset.forName(ind.getEncodingName()));

				arr.add(s);
			}

		}
		try {
			rf.close();
		} catch (IOException exc) {
			Log.e(TAG, Log.getStackTraceString(exc));
		}

		
		return arr;
	}
	

	
	/**
	 * Searches the word as typed and its romaji-to-kana forms, each added once. It collects every
	 * match from the chosen indexes into a sorted set with no duplicates.
	 */
	public Set<String> getSearchVariants(String word) {
		
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(word);

		String conv = RomajiToKanaConverter.convert(word);
		if(conv != null && !arr.contains(conv)) arr.add(conv);
		
		conv = RomajiToKanaConverter.convertToHiragana(word);
		if(conv != null && !arr.contains(conv)) arr.add(conv);
		
		conv = RomajiToKanaConverter.convertToKatakana(word);
		if(conv != null && !arr.contains(conv)) arr.add(conv);
		
		ArrayList<String> activeInds = SFiles.getDictSettings(actHolder.activity).getActiveIndexes();
		Iterable<String> set;
		
		if(activeInds.size() > 0)
			set = activeInds;
		else
			set = indexes.keySet();
	
		
		TreeSet<String> vars = new TreeSet<>();
		for (String curInd : set){
			Index ind = indexes.get(curInd);
			
			if(ind == null) continue;
			
			// The language filter applies only when falling back to all indexes, as in
			// getArticles.
			if(set == indexes.keySet()){
				
				String curLang;
				
				if(SFiles.getSettings().curLocale.equals(""))
					curLang = actHolder.activity.getResources().getConfiguration().locale.getLanguage();
				else
					curLang = SFiles.getSettings().curLocale;
            		
				if(!ind.getContentLanguage().equals(curLang)) continue;
			}
			
			for (String boof : arr) {
				vars.addAll(ind.lookUpSet(boof));
			}
		}
		
		
		return vars;
	}
	
	public String transformDictToHTML(Context context, Map<String,ArrayList<String>> articles, boolean links){
		
		String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
				"<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/art_style.css\" /><html>" +
				"<head>\n";
		
		html = html +  "\n<script src=\"file:///android_asset/scripts.js\" type=\"text/javascript\"></script>\n";		
				
		html = html + "</head>\n<body>\n";
		
		// Restarting the counters here keeps element ids in the page unique and starting from
		// zero. The buttons pass these ids to sendString.
		id = 0;
		articleid = 0;
		
		ArrayList<String> activeInds = SFiles.getDictSettings(actHolder.activity).getActiveIndexes();
		Iterable<String> set;
		
		if(activeInds.size() > 0)
			set = activeInds;
		else
			set = indexes.keySet();
		
		// Articles are output in the order of the active list, or of the sorted index keys.
		// Indexes with no entry in the articles map add nothing.
		for (String curInd : set){
			Index ind = indexes.get(curInd);
			if(ind == null) continue;
			html = addIndexArticles(context, html, ind, articles, links);
		}
		
		html = html + "</body></html>";
		return html;
	}
	
	/**
	 * Escapes &, <, > and double quotes. DSL square-bracket tags pass through unchanged, so they
	 * can still be converted afterwards.
	 */
	private static String escapeHtmlText(String text) {
		if(text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	private String transformDSLtoHTML(String article, Index ind) {
		String name = escapeHtmlText(ind.getName());
		// The article is escaped before any DSL tag becomes HTML, so only the markup produced
		// below reaches the page as tags.
		article = escapeHtmlText(article);
		String html = "<div class=\"article\" name=\"article\" id=\"article_" + articleid +"\">\n" +
				"<div class=\"dictname\">" + ind.getIconHTMLTag() + "<span align=\"middle\"> " + name + "</span></div>\n" + article;
		
		// Wraps each line that has no brackets or angle brackets in a "junk" div. It runs twice
		// because a match uses up the newline shared with the next line. For example, in
		// "\nA\nB\n" the first pass wraps A and the second wraps B.
		html = html.replaceAll("\n([^\\[\\]<>\n]*?)\n", "\n<div class=\"junk\">$1</div>\n");
		html = html.replaceAll("\n([^\\[\\]<>\n]*?)\n", "\n<div class=\"junk\">$1</div>\n");
		
		// [m1] to [m9] become indented divs, and every [/m] closes one.
		html = html.replaceAll("\\[(m[1-9])\\]", "<div class=\"dsl_$1\">");
		html = html.replaceAll("\\[/m\\]", "</div>");
		
		Pattern p;		

		p = Pattern.compile("\\[ex\\](.*?)\\[/ex\\]");
		html = insertTypeValues(html, p, "span", "dsl_ex", false);


		p = Pattern.compile("\\[c ([^\\]]*)\\](.*?)\\[/c\\]");
		html = insertTypeValues(html, p, "font", "dsl_c", true);

		
		p = Pattern.compile("\\[i\\](.*?)\\[/i\\]");
		html = insertTypeValues(html, p, "i", "dsl_i", false);
		p = Pattern.compile("\\[b\\](.*?)\\[/b\\]");
		html = insertTypeValues(html, p, "b", "dsl_b", false);
		
		p = Pattern.compile("\\[u\\](.*?)\\[/u\\]");
		html = insertTypeValues(html, p, "span", "dsl_u", false);
		
		p = Pattern.compile("\\[trn\\](.*?)\\[/trn\\]");
		html = insertTypeValues(html, p, "span", "dsl_trn", false);
		
		// [lang ...] tags may carry attributes. They are matched up to the first closing bracket
		// and the attributes are dropped.
		p = Pattern.compile("\\[lang[^]]*?\\](.*?)\\[/lang\\]");
		html = insertTypeValues(html, p, "span", "dsl_lang", false);

		html = html.replaceAll("\\[p\\]", "<span class=\"dsl_p\">");
		html = html.replaceAll("\\[/p\\]", "</span>");
		
		html = html.replaceAll("\\[com\\]", "<span class=\"dsl_com\">");
		html = html.replaceAll("\\[/com\\]", "</span>");
		
		// A stressed span ends with a combining acute accent, so the accent lands on the last
		// letter inside it.
		html = html.replaceAll("\\['\\]", "<span class=\"dsl_stress\">");
		html = html.replaceAll("\\[/'\\]", "&#769;</span>");
		
		html = html.replaceAll("\\[t\\]", "<span class=\"dsl_t\">");
		html = html.replaceAll("\\[/t\\]", "</span>");

		
		html = html.replaceAll("\\[\\*\\]", "<span class=\"dsl_opt\">");
		html = html.replaceAll("\\[/\\*\\]", "</span>");
		
		// Reference links use the jllookup scheme, which the WebViewClient routes to
		// DictionaryFragment.lookUp.
		html = html.replaceAll("\\[ref\\](.*?)\\[/ref\\]", "<a class=\"dsl_ref\" href=\"jllookup://localhost/$1\">$1</a>");
		
		
		// Removes every backslash, which DSL uses as an escape character, after all tag
		// conversion.
		html = html.replaceAll("\\\\", "");
		
		// Each article ends with a button that passes its element id, "article_" plus articleid,
		// to the page's sendString function.
		html += "<div align=\"middle\"><input type=\"button\" value=\" \" id=\"article\" onclick=\"sendString('article', 'article_" + articleid + "')\"/></div>";
		return html + "</div>";
		
	}
	
	private String transformXMLtoHTML(Context context, String article, Index ind, boolean links){
		String name = ind.getName();
		
		KanjiDicArticle kjArt = new KanjiDicArticle(this, article);
		
		String html = "<div class=\"article\" name=\"article\" id=\"article_" + articleid +"\">\n";
		// The dictionary name header is added only when links are on, and KanjiDicArticle gets the
		// same flag.
		if(links) html = html + "<div class=\"dictname\">" + ind.getIconHTMLTag() + "<span align=\"middle\"> " + name + "</span></div>\n";
				
		html = html + kjArt.getHTMLArticle(context, links);
		
		return html + "</div>";
		
	}

	private String addIndexArticles(Context context, String html, Index ind, Map<String,ArrayList<String>> articles, boolean links) {
		
		String name = ind.getName();
		ArrayList<String> arr = articles.get(name);
		
		// Only types 1 and 2 are rendered, as DSL text and kanji-dictionary XML respectively. Each
		// rendered article raises articleid by one.
		if(arr != null && arr.size() != 0)
		{
			// articleid advances with each article, so each has an id of its own.
			if(ind.getDictType() == 1){
				for (String article : arr) {
					article = transformDSLtoHTML(article, ind);
					html = html + article;
	
		        	articleid++;
				}
			}
			
			else if(ind.getDictType() == 2){
				for (String article : arr) {
					article = transformXMLtoHTML(context, article, ind, links);
					html = html + article;
					articleid++;
				}
			}
		}
		
		return html;
	}

	/**
	 * Rewrites matches of p one at a time, first match first, into HTML elements with a running id
	 * and a name that classifies the text. A trailing button is added whenever that class is set.
	 */
	private String insertTypeValues(String html, Pattern p, String replacingTagName, String className, 
			boolean withColor) {
		Matcher m = p.matcher(html);
		//While we have new matches
		while(m.find()){

			String type = "";
			if(className.equals("dsl_ex") || className.equals("dsl_lang")){
				type = "";
			}
			else if(className.equals("dsl_trn")){
				type = "meaning";
			}
			else if((withColor && StrOps.isMixed(m.group().replaceFirst(p.pattern(), "$2"))) || !withColor && StrOps.isMixed(m.group().replaceFirst(p.pattern(), "$1")))
				type = "mixed";
			else if(StrOps.hasKanji(m.group()))
				type = "kanji";
			else if(StrOps.kanaOnly(m.group()))
				type = "kana";
			
			// Drops only the outer opening "[" and closing "]". For example, "[b]x[/b]" becomes
			// "b]x[/b", so inner tags can be converted without the outer tag being matched.
			String s = m.group().substring(1, m.group().length() - 1);
			
			if(s.contains("dsl_ex"))
				type = "";
			
			s = s.replaceAll("\\[i\\]", "<i class=\"dsl_i\">");
			s = s.replaceAll("\\[/i\\]", "</i>");
			
	
			s = s.replaceAll("\\[b\\]", "<b class=\"dsl_b\">");
			s = s.replaceAll("\\[/b\\]", "</b>");
			
			s = s.replaceAll("\\[u\\]", "<span class=\"dsl_u\">");
			s = s.replaceAll("\\[/u\\]", "</span>");
			
			s = s.replaceAll("\\[c ([^\\]]*)\\]", "<font class=\"dsl_c\" color=\"$1\">");
			s = s.replaceAll("\\[/c\\]", "</font>");
			
			// Puts the edited text back between the outer brackets at the first occurrence of the
			// match. The outer tag stays matchable while its inner tags are now HTML.
			html = html.substring(0, html.indexOf(m.group()) + 1) + s + html.substring(html.indexOf(m.group()) + m.group().length() - 1);
			
			// A fresh matcher is needed because html changed, and its first match is the same
			// outer tag.
			m = p.matcher(html);
			
			// The button sends the class and this element's id, for example sendString('meaning',
			// '4') for a [trn] tag when id is 4. Text inside an example gets no button.
			if(type.length() > 0 && !s.contains("dsl_ex")) s = "<input type=\"button\" value=\" \" id=\"" + type + "\" onclick=\"sendString('" + type + "', '" + id + "')\"/>";
			else s = "";
			
			// Kanji and mixed text become jlkjvg links only when a kanji dictionary is loaded. The
			// WebViewClient turns those links into a Reference launch.
			if(kanjiDicIndex != null && (type.equals("kanji") || type.equals("mixed"))){
				if(withColor)
					html = m.replaceFirst("<" + replacingTagName +
						" id=\"" + id + 
						"\" class=\"" + className
					+ "\" color=\"$1\" name=\"" + type + "\"><a class=\"kjdict\" href=\"jlkjvg://localhost/$2\">$2</a></" + replacingTagName + ">" + s);
				else
					html = m.replaceFirst("<" + replacingTagName +
							" id=\"" + id + 
							"\" class=\"" + className
						+ "\" name=\"" + type + "\"><a class=\"kjdict\" href=\"jlkjvg://localhost/$1\">$1</a></" + replacingTagName + ">" + s);
			}
			else{
				if(withColor)
					html = m.replaceFirst("<" + replacingTagName +
						" id=\"" + id + 
						"\" class=\"" + className
					+ "\" color=\"$1\" name=\"" + type + "\">$2</" + replacingTagName + ">" + s);
				else
					html = m.replaceFirst("<" + replacingTagName +
							" id=\"" + id + 
							"\" class=\"" + className
						+ "\" name=\"" + type + "\">$1</" + replacingTagName + ">" + s);
			}
	    	// Each replaced tag uses one id. Since the match was replaced with HTML, the next
	    	// search finds the following tag, and the loop ends when none are left.
	    	id++;
	    	m = p.matcher(html);
	    }
		
		return html;

	}
	
	/**
	 * Holds the activity and views that the WebView handlers and the JavaScript bridge need.
	 * setElements can swap them without replacing the holder.
	 */
	public static class ActivityHolder
	{
		public Activity activity;
		public WebView webView;
		public EditText kanji;
		public EditText kana;
		public EditText meaning;
		
		ActivityHolder(){}
		
		public void setElements(Activity act, WebView wv, EditText kanji, EditText kana, EditText meaning){
			this.activity = act;
			this.webView = wv;
			this.kanji = kanji;
			this.kana = kana;
			this.meaning = meaning;
		}
	}

	/**
	 * Returns the shared static map itself, so changes made through it affect every instance.
	 */
	public Map<String, Index> getIndexes() {
		return indexes;
	}
}
