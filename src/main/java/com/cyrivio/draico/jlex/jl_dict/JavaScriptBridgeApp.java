package com.cyrivio.draico.jlex.jl_dict;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

// Note: tf = TextField.

public class JavaScriptBridgeApp {

	private JlexDictionary.ActivityHolder actHolder;
	
	public JavaScriptBridgeApp(JlexDictionary.ActivityHolder actH){
		actHolder = actH;
	}
	
	// Support for () in first nested degree only; turns the outer brackets into separators.
	private String[] getCurElements(String curText){
		int i, opbr = 0;
		for(i = 0; i < curText.length(); ++i){
			if(curText.charAt(i) == '(') {
				if(opbr == 0){
					curText = curText.substring(0, i) + ";" + curText.substring(i + 1);
				}
				++opbr;
			} else if (curText.charAt(i) == ')'){
				if(opbr == 1){
					curText = curText.substring(0, i) + ";" + curText.substring(i + 1);
				}
				--opbr;
				opbr = opbr < 0 ? 0 : opbr;
			}
		}
		String[] result = curText.split(";");

		for(i = 0; i < result.length; ++i){
			result[i] = cleanString(result[i]);
		}

		return result;
	}

	/**
	 * Appends str to the field's current text, then rebuilds the whole field as "first (second;
	 * third)", dropping empty and repeated items. Example: field "a" plus "b;a" becomes "a (b)". A
	 * single item gets no brackets.
	 */
	public void setTF(final EditText tf, String str){
		// Sent on every call, including calls that add nothing.
		Intent intent = new Intent("showDictInput");
		actHolder.activity.sendBroadcast(intent);

		String raw = tf.getText().toString();
		int i;
		if(tf.equals(actHolder.kanji)){
			String[] strs = str.split("･");
			for(String s: strs){
				s = cleanString(s);
				while(s.endsWith("I") || s.endsWith("V")){
					s = s.substring(0, s.length()-1);
				}

				if(s.length() > 0){
					raw += "; " + s;
				}
			}
		} else {
			String[] ss = str.split(";");
			for(String s: ss){
				raw += "; " + cleanString(s);
			}
		}
		String[] elems = getCurElements(raw);
		String newText = "";

		Map<String, Object> map = new HashMap<String, Object>();
		boolean openBrackets = false;
		boolean semicolumn = false;
		for(i = 0; i < elems.length; ++i){
			// The map serves as a set. The first occurrence keeps its position and later
			// duplicates are skipped.
			if(elems[i].length() == 0 || map.containsKey(elems[i]))
				continue;
			else{
				if(newText.length() == 0){
					newText = elems[i];
					openBrackets = true;
				} else {
					if(openBrackets){
						newText += " (";
						openBrackets = false;
					} else {
						if(semicolumn){
							newText += "; ";
						}
					}
					newText += elems[i];
					semicolumn = true;
				}
				map.put(elems[i], null);
			}
		}
		if(semicolumn)
			newText += ")";

		final String result = newText;
		// The text is set on the UI thread because @JavascriptInterface methods are called on a
		// WebView background thread; the setters above already run there, so it is set at once.
		actHolder.activity.runOnUiThread(new Runnable(){public void run(){ tf.setText(result, TextView.BufferType.EDITABLE); }});
	}

	// The field is read and set on the UI thread, so each call sees the text the one before set.
	@JavascriptInterface
	public void setKanjiTF(final String str){
		actHolder.activity.runOnUiThread(new Runnable(){public void run(){ setTF(actHolder.kanji, str); }});
	}

	@JavascriptInterface
	public void setKanaTF(final String str){
		actHolder.activity.runOnUiThread(new Runnable(){public void run(){ setTF(actHolder.kana, str); }});
	}

	@JavascriptInterface
	public void setMeaningTF(final String str){
		actHolder.activity.runOnUiThread(new Runnable(){public void run(){ setTF(actHolder.meaning, str); }});
	}

	// Splits concatenated Kanji and Kana; parts containing 】 go to the kanji field
	@JavascriptInterface
	public void setKanjiKanaTFs(String str){
		// Example: "x【y】" splits into "x" for kana and "y】" for kanji. cleanString then drops the
		// bracket.
		String[] strs = str.split("【");
		for(String s: strs)
			if(s.contains("】")) setKanjiTF(s);
			else setKanaTF(s);
	}

	@JavascriptInterface
	public void setAllTFs(final String[] kanjis, final String[] kanas, final String[] meanings, final String[] mixed){
		actHolder.activity.runOnUiThread(new Runnable(){public void run(){
			// Each field is cleared first because setTF appends to whatever the field already
			// holds.
			actHolder.kanji.setText("", TextView.BufferType.EDITABLE); setTFElements(actHolder.kanji, kanjis);
			actHolder.kana.setText("", TextView.BufferType.EDITABLE); setTFElements(actHolder.kana, kanas);
			actHolder.meaning.setText("", TextView.BufferType.EDITABLE); setTFElements(actHolder.meaning, meanings);

			setMixedElements(mixed);

			// Passing "" adds nothing. It only re-normalises each field and sends the broadcast.
			// Since this already runs on the UI thread, runOnUiThread applies each setText
			// immediately.
			setTF(actHolder.kanji, "");
			setTF(actHolder.kana, "");
			setTF(actHolder.meaning, "");
		}});
	}

	// In case of dubious data
	private String cleanString(String text){
		String cleaned = text.replace("【", "").replace("】", "");
		// remove numbers before dots or )
		cleaned = cleaned.replaceAll("^[0-9 \\\\]*?[.)]", "");
		// remove numbers in brackets
		cleaned = cleaned.replaceAll("\\([0-9 ]*?\\)", "");
		if(cleaned.length() != 0){
			// remove spaces, commas, dots and semicolons from start
			while(cleaned.length() > 0 && (cleaned.charAt(0) == ' ' || cleaned.charAt(0) == ',' || cleaned.charAt(0) == '.' || cleaned.charAt(0) == ';'))
				cleaned = cleaned.substring(1);

			// and from the end
			int lngth = cleaned.length();
			while(lngth > 0 && (cleaned.charAt(lngth-1) == ' ' || cleaned.charAt(lngth-1) == ',' || cleaned.charAt(lngth-1) == '.' || cleaned.charAt(lngth-1) == ';')) {
				cleaned = cleaned.substring(0, cleaned.length() - 1);
				lngth = cleaned.length();
			}
		}

		return cleaned;
	}

	private void setTFElements(EditText tf, String[] arr){
		// An empty array changes nothing and sends no broadcast.
		if(arr.length == 0) return;
		for(int i = 0; i < arr.length; ++i) {
			setTF(tf, arr[i]);
		}
	}

	// Each element holds concatenated Kanji and Kana
	private void setMixedElements(String[] arr){
		if(arr.length == 0) return;
		for(int i = 0; i < arr.length; ++i) {
			String[] strs = arr[i].split("【");
			for(String s: strs)
				if(s.contains("】")) setTF(actHolder.kanji, s);
				else setTF(actHolder.kana, s);
		}
	}


	@JavascriptInterface
	public void testFnct(){
		Log.d("TEST", "Test successful!");
	}

	@JavascriptInterface
	public void testFnct1(String str){
		Log.d("TEST", str);
	}
}
