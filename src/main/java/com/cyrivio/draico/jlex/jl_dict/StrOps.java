/*
 * Static helpers for Japanese dictionary text. They classify chars by Unicode range (kanji, kana,
 * CJK punctuation), strip markup tags and escape sequences from entry strings, split translation
 * strings into lookup words, remove name-breaking characters, and convert between romaji and kana.
 * The only shared state is three index-parallel lists, built lazily on the first romaji or kana
 * lookup. kanaOnly and isMixed depend on cleanStringFromTags, which uses containsBracketsTag for
 * its last sweep. splitTrnString runs removeValuesInBrackets first and pushes each piece to the
 * dictionary header on the UI thread.
 */
package com.cyrivio.draico.jlex.jl_dict;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static members; the kana tables below are its only state.
 */
public class StrOps
{
	
	/**
	 * Lookup tables aligned by index, null until the first conversion call fills them through
	 * initKanaRomajiStrings.
	 */
	private static List<String> hiraganas;
	private static List<String> katakanas;
	private static List<String> romajis;

	
	public static boolean isKanji(char ch)
	{
		// Bounds are code points parsed from hex on every call, and both ends are inclusive.
		int lowerBorder = Integer.parseInt("4e00", 16);
		int upperBorder = Integer.parseInt("9faf", 16);
		return (ch >= lowerBorder && ch <= upperBorder);
	}
	
	
	public static boolean isHiragana(char ch)
	{
		// Inclusive range U+3041..U+3097; the katakana range starts at U+30A1, so a char never
		// counts as both.
		int hirLowerBorder = Integer.parseInt("3041", 16);
		int hirUpperBorder = Integer.parseInt("3097", 16);
		return (ch >= hirLowerBorder && ch <= hirUpperBorder);
	}
	
	
	public static boolean isKatakana(char ch)
	{
		// The range runs to U+30FF, so the long-vowel mark ー (U+30FC) counts as katakana.
		int katLowerBorder = Integer.parseInt("30a1", 16);
		int katUpperBorder = Integer.parseInt("30ff", 16);
		return (ch >= katLowerBorder && ch <= katUpperBorder);
	}
	
	
	public static boolean isKana(char ch)
	{
		return (isHiragana(ch) || isKatakana(ch));
	}
	
	
	public static boolean isJunk(char ch)
	{
		// Besides the listed ASCII and symbol chars, every char in U+3000..U+303F, such as the
		// ideographic space, 、 and 「, is junk.
		return (ch == '\t' || ch == ' ' || ch == ',' || ch == '.' || ch == '!' || ch == ':' || ch == ';' || ch == '\'' || ch == '～' || ch == '…' || ch == '◇' || isJPunctuation(ch));
	}
	
	
	public static boolean isJPunctuation(char ch)
	{
		int katLowerBorder = Integer.parseInt("3000", 16);
		int katUpperBorder = Integer.parseInt("303f", 16);
		return (ch >= katLowerBorder && ch <= katUpperBorder);
	}
	
	
	/**
	 * Stops at the first kanji; an empty string gives false.
	 */
	public static boolean hasKanji(String str)
	{	
		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if(isKanji(ch)) return true;
		}
		return false;
	}
	
	
	public static boolean hasKana(String str)
	{	
		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if(isKana(ch)) return true;
		}
		return false;
	}
	
	
	public static boolean kanaOnly(String str)
	{
		// Tags are stripped first so that markup such as [p]...[/p] does not make the check fail.
		String s = cleanStringFromTags(str);
		
		boolean hasKana = false;
		for(int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if(isKana(ch))  hasKana = true;
			else if(!isJunk(ch)) return false;
		}
		// At least one kana is required, so empty or junk-only input gives false; any kanji or
		// Latin letter ends the scan with false.
		return hasKana;
	}
	
	
	/**
	 * Looks only at the first 【 and first 】. The string must be more than that bracketed span, and
	 * the text before 【 or after 】 must pass kanaOnly: お【兄ちゃ】ん passes through "お", while 【うれく】
	 * fails.
	 */
	public static boolean isMixed(String str)
	{
		//e.g. お兄ちゃん【に】like: お【兄ちゃ】ん, 位【く】, 【うれく】, んな【す】れた【くる】, 悩まさ【せる】, う【ざく】 but cool: 【on as is】かる【on as is】
		return
			str.contains("【") &&
			str.contains("】") && str.indexOf('【') < str.indexOf('】') &&
			!str.equals(str.substring(str.indexOf('【'), str.indexOf('】') + 1)) &&
				( 
					kanaOnly(str.substring(0, str.indexOf('【'))) || 
					kanaOnly(str.substring(str.indexOf('】') + 1))
				);
	}
	
	
	//returns start and end index of first bracket term
	public static int[] containsBracketsTag(String str)
	{
		// Returns {start, end exclusive}; a '[' or ']' right after a backslash is skipped as
		// escaped. E.g. "a\[b[c]d" gives {4, 7}.
		int fStart = -1; int fEnd = -1;
		
		//find '['
		for(int i = 0; i < str.length(); i++)
		{
			if(str.charAt(i) == '[' && (i == 0 || str.charAt(i-1) != '\\')) { fStart = i; break; }
		}
				
		//find matching ']'
		if(fStart != -1)
		{
			for(int i = fStart; i < str.length(); i++)
			{
				if(str.charAt(i) == ']' && (i == 0 || str.charAt(i-1) != '\\')) { fEnd = i + 1; break;  }
			}
			// A '[' with no unescaped ']' after it yields {start, -1}, so callers must check both
			// entries.
			return (new int[] {fStart, fEnd });
		}
		
		return (new int[] {-1, -1});
	}
	
	
	public static String removeValuesInBrackets(String str)
	{	
		//remove junk, punctuations, numbers
		while(str.length() > 0 && isJunk(str.charAt(0))) str = str.substring(1);
		// Anchored at the start, this removes the shortest run of digits or backslashes that ends
		// in ')' or '.', so "2) pen" and "12. pen" both become " pen".
		Pattern p = Pattern.compile("^[0-9\\\\]*?[).]");
		str = p.matcher(str).replaceAll("");
		
		// Deletes only the backslash and paren of each escape, keeping the content: "\(n\)"
		// becomes "n".
		str = str.replaceAll("\\\\[\\(\\)]", "");
		str = str.replaceAll("\\\\[\\[\\]]", "");
		// Drops the literal markers ['] and [/'] but keeps the text between them.
		str = str.replaceAll("\\['\\]", "");
		str = str.replaceAll("\\[/'\\]", "");
		while(str.contains("  "))  str = str.replaceAll("  ", " ");
		
		return str;
	}
	
	
	public static String cleanStringFromTags(String str)
	{
	
        // The [ref] passes run before the [p] passes, and the bare [p] and [lang] tags are handled
        // after them, so the final bracket sweep sees only what is left. The lazy [0-9]*? also
        // matches "()", so empty parens vanish here.
        String s = str.
        //remove numbered entries, e.g. (1)
        replaceAll("\\([0-9]*?\\)", "")
        //remove escaped bracket entries containing [ref]
        .replaceAll("\\\\\\([^\n)(]*?\\[ref\\][^\n)(]*?\\\\\\)", "")
        //remove plain bracket entries containing [ref]
        .replaceAll("\\([^\n)(]*?\\[ref\\][^\n)(]*?\\)", "");
        
        
        //remove brackets with [p] -> : はたと (p)suddenly
        Pattern p = Pattern.compile("\\\\\\([^\\)]*?\\[p\\].*?\\[/p\\][^\\)]*?\\\\\\)");
        String s1 = p.matcher(s).replaceAll("");
        
        //special case: single braces for text inside braces, e.g. (4) (junk)(\([ab])\[p\409\][/p]\) > (junk) (on-yomi; kun-yomi\())
        Pattern p2 = Pattern.compile("\\([^\\)]*?\\[p\\].*?\\(.*?\\).*?\\[/p\\][^\\)]*?\\)");
        String s2 = p2.matcher(s1).replaceAll("");
        
        //remove brackets with [p] -> : はたと (p)suddenly
        Pattern p3 = Pattern.compile("\\([^\\)]*?\\[p\\].*?\\[/p\\][^\\)]*?\\)");
        String s3 = p3.matcher(s2).replaceAll("");
        
        //remove left over [p] with closing tag, e.g. [p]お兄ちゃん[/p], [p]おくっちゃんに[/p]
        while(s3.contains("[p]") && s3.indexOf("[/p]", s3.indexOf("[p]")) >= 0)  s3 = s3.substring(0, s3.indexOf("[p]")) + s3.substring(s3.indexOf("[/p]", s3.indexOf("[p]")) + 4);
        
        //remove leftover tags that open and close, e.g. [lang dot=para]cats[/lang]
        while(s3.contains("[lang") && s3.indexOf("[/lang]", s3.indexOf("[lang")) >= 0) s3 = s3.substring(0, s3.indexOf("[lang")) + s3.substring(s3.indexOf("[/lang]", s3.indexOf("[lang")) + 7);
        //remove leftover tags that open, e.g. "[lang dot=para]"; one without its "]" stays
        while(s3.contains("[lang") && s3.indexOf("]", s3.indexOf("[lang")) >= 0)
        {
            s3 = s3.replaceAll("\\[lang[^\\]]*?\\]", "");
        }
        
        //remove all seperators, e.g. ( ; ), ( .), ( ,), 【 】
        //could lead to case of ( )
        String s4 = Pattern.compile("\\([ ,.;【】]*?\\)").matcher(s3).replaceAll("");
        
        //remove all reoccuring leading spaces
        while (s4.length() > 0 && s4.charAt(0) == ' ') s4 = s4.substring(1);
        
        //remove all other tags (referring to other dicts), like: [↑ねる], [p]たれもくれず　[/p]
        while(true)
        {
        	// Loops until no unescaped '[' with a ']' after it remains; each pass removes the
        	// first tag from '[' through its ']'.
        	int[] pair = containsBracketsTag(s4);
        	if(pair[0] < 0 || pair[1] < 0) break;
        	// Cuts from '[' through its ']' and keeps the surrounding spaces: "eat [↑たべる] now"
        	// becomes "eat  now".
        	s4 = s4.substring(0, pair[0]) + s4.substring(pair[1]);
        }
        
    	return s4;
	}
	
	
	
	/**
	 * Returns each non-empty piece, plus a copy without a leading "to ", "a " or "the "; these
	 * stripped copies come first. E.g. "to write; a pencil (n)" gives [write, pencil, to write, a
	 * pencil].
	 */
	public static ArrayList<String> splitTrnString(String str, final JlexDictionary dict)
	{
		str = removeValuesInBrackets(str);
		
		//sections are seperated by ';', but there is also ',' that we split by
		//example: "(first pen.; pencil.); (2) writing; printing;\", "boeken(n)",
		//furthermore: "days before yesterday, the day before yesterday"
		String fix = str.replaceAll("\\(.*?\\)", "");
		// Parenthesized parts are deleted before splitting, so a ';' inside them cannot split a
		// piece. The separators are ';', comma plus space, the double quote and the guillemets.
		String[] strs = fix.split(";|, |\"|»|«");
		
		ArrayList<String> arr = new ArrayList<String>();
		for(int i = 0; i < strs.length; i++)
		{
			
			//remove trailing and leading junk
			while(strs[i].length() > 0 && (isJunk(strs[i].charAt(0)) || isKanji(strs[i].charAt(0)) || isKana(strs[i].charAt(0))))  strs[i] = strs[i].substring(1);
			// Both ends lose junk, kanji and kana, which trims Japanese headwords stuck to the
			// gloss; kanji or kana in the middle stay. The length is re-read after each cut, and
			// the loop stops at an empty string.
			for(int lngth = strs[i].length(); lngth > 0; lngth = strs[i].length()) { if((isJunk(strs[i].charAt(strs[i].length()-1)) || isKanji(strs[i].charAt(strs[i].length()-1)) || isKana(strs[i].charAt(strs[i].length()-1)))) strs[i] = strs[i].substring(0, strs[i].length()-1); else break; }
			
			strs[i] = strs[i].replaceAll("  ", " ");
			// Runs before toLowerCase, so only a lowercase "the " is removed here; "The pen" is
			// caught by the startsWith check after lowercasing.
			strs[i] = strs[i].replaceAll("^the ", "");
			strs[i] = strs[i].toLowerCase();
			
			// strs[i] is updated in place because the final loop reads the same array to add the
			// full pieces.
			if(strs[i].startsWith("to ")) arr.add(strs[i].substring(3));
			else if(strs[i].startsWith("a ")) arr.add(strs[i].substring(2));
			else if(strs[i].startsWith("the ")) arr.add(strs[i].substring(4));
			
			if(strs[i].length() > 0)
			{
				final String s = strs[i];
				// Each non-empty piece gets its own UI-thread task with its own final copy; they
				// run in order, so the header ends on the last non-empty piece.
				dict.actHolder.activity.runOnUiThread(new Runnable(){public void run(){dict.curHeader.setText(s);}});
			}
		}
		
		for(String s : strs) if(s.length() > 0)  arr.add(s);
		
		return arr;
	}
	
	
	//e.g. creates "bab" for "baa" or "num" for "nul"
	public static String createLexicographicallyNextStringOfTheSameLenght(String str)
	{
		if(str.length() > 0)
		{
			String beginning = str.substring(0, str.length() - 1);
			char last = str.charAt(str.length() - 1);
			char lastPlus = (char)(last + 1);
			
			str = beginning + lastPlus;
		}
		
		return str;
	}
	
	
	public static String createFileNameString(String str)
	{	
		// Removes each of < > : " / \ | ? * and keeps every other char.
		Pattern p = Pattern.compile("[<>:\"/\\\\\\|\\?\\*]");		
		return p.matcher(str).replaceAll("");
	}	
	
	
	public static String createSheetNameString(String str)
	{	
		// Removes each of : \ / ? * [ ] and keeps every other char.
		Pattern p = Pattern.compile("[:\\\\/\\?\\*\\[\\]]");		
		return p.matcher(str).replaceAll("");
	}
	
	
	public static String getHiragana(char character)
	{
		// A one-char key can match only the one-letter romaji: the five vowels and "n".
		return getHiragana("" + character);
	}
	
	
	public static String getHiragana(String romaji)
	{
		// The null check covers all three lists; the first conversion call of any kind builds
		// them.
		if(hiraganas == null || katakanas == null || romajis == null) initKanaRomajiStrings();
		
		int idx = romajis.indexOf(romaji);
		// romajis has 140 entries but hiraganas has only 124, since the 16 foreign syllables exist
		// only in katakana. Their indices fail the size check, so "vu" gives null, as does any
		// unknown romaji.
		return (idx >= 0 && idx < hiraganas.size() ? hiraganas.get(idx) : null);
	}
	
	
	public static String getKatakana(char character)
	{
		return getKatakana("" + character);
	}
	
	
	public static String getKatakana(String romaji)
	{
		if(hiraganas == null || katakanas == null || romajis == null) initKanaRomajiStrings();
		
		int idx = romajis.indexOf(romaji);
		// Covers all 140 romaji: "vu" gives ヴ, and "si" and "shi" both give シ.
		return (idx >= 0 && idx < katakanas.size() ? katakanas.get(idx) : null);
	}
	
	public static String getRomaji(char character)
	{
		return getRomaji("" + character);
	}	
	
	
	public static String getRomaji(String kana)
	{
		if(hiraganas == null || katakanas == null || romajis == null) initKanaRomajiStrings();
		
		// Several romaji share a kana, and indexOf returns the first match, so し gives "shi", つ
		// gives "tsu", ふ gives "fu", じ gives "ji" and ら gives "ra".
		int idx1 = hiraganas.indexOf(kana);
		int idx2 = katakanas.indexOf(kana);
		
		// Hiragana is tried first; katakana is checked only when the kana is not in the hiragana
		// list.
		if(idx1 >= 0) { if(idx1 < romajis.size()) return romajis.get(idx1);}
		else if(idx2 >= 0) { if(idx2 < romajis.size()) return romajis.get(idx2);}
		
		return null;
	}
	
	
	/**
	 * Builds the lists from 55 basic, 69 extended and 16 foreign tokens, giving 140 romaji, 140
	 * katakana and 124 hiragana. Position i of each list names the same syllable, so a token added
	 * to one string needs a matching token at the same place in the others.
	 */
	private static void initKanaRomajiStrings()
	{
		String basicRomaji = "a i u e o ka ki ku ke ko sa shi si su se so ta chi ti tsu tu te to na ni nu ne no ha hi fu hu he ho ma mi mu me mo ya yu yo ra la ri li ru lu re le ro lo wa wo n"; 
		String basicHiragana = "あ い う え お か き く け こ さ し し す せ そ た ち ち つ つ て と な に ぬ ね の は ひ ふ ふ へ ほ ま み む め も や ゆ よ ら ら り り る る れ れ ろ ろ わ を ん";
	    String basicKatakana = "ア イ ウ エ オ カ キ ク ケ コ サ シ シ ス セ ソ タ チ チ ツ ツ テ ト ナ ニ ヌ ネ ノ ハ ヒ フ フ ヘ ホ マ ミ ム メ モ ヤ ユ ヨ ラ ラ リ リ ル ル レ レ ロ ロ ワ ヲ ン";
	    
	    String extendedRomaji = "ga gi gu ge go za ji zi zu ze zo da di du de do ba bi bu be bo pa pi pu pe po kya kyu kyo gya gyu gyo nya nyu nyo hya hyu hyo bya byu byo pya pyu pyo mya myu myo rya lya ryu lyu ryo lyo ja jya ju jyu je jye jo jyo cha chu che cho sha shu she sho";
	    String extendedHiragana = "が ぎ ぐ げ ご ざ じ じ ず ぜ ぞ だ ぢ づ で ど ば び ぶ べ ぼ ぱ ぴ ぷ ぺ ぽ きゃ きゅ きょ ぎゃ ぎゅ ぎょ にゃ にゅ にょ ひゃ ひゅ ひょ びゃ びゅ びょ ぴゃ ぴゅ ぴょ みゃ みゅ みょ りゃ りゃ りゅ りゅ りょ りょ じゃ じゃ じゅ じゅ じぇ じぇ じょ じょ ちゃ ちゅ ちぇ ちょ しゃ しゅ しぇ しょ";
	    String extendedKatakana = "ガ ギ グ ゲ ゴ ザ ジ ジ ズ ゼ ゾ ダ ヂ ヅ デ ド バ ビ ブ ベ ボ パ ピ プ ペ ポ キャ キュ キョ ギャ ギュ ギョ ニャ ニュ ニョ ヒャ ヒュ ヒョ ビャ ビュ ビョ ピャ ピュ ピョ ミャ ミュ ミョ リャ リャ リュ リュ リョ リョ ジャ ジャ ジュ ジュ ジェ ジェ ジョ ジョ チャ チュ チェ チョ シャ シュ シェ ショ";
	    
	    String foreignRomaji = "wi we who fa fi fe fo va vi vu ve vo thi dhi twu dwu";
	    String foreignKatakana = "ウィ ウェ ウォ ファ フィ フェ フォ ヴァ ヴィ ヴ ヴェ ヴォ ティ ディ トゥ ドゥ";
	    
	    //init romaji list
	    romajis = new ArrayList<String>();
	    for(String s : basicRomaji.split(" "))
	    	romajis.add(s);
	    for(String s : extendedRomaji.split(" "))
	    	romajis.add(s);
	    for(String s : foreignRomaji.split(" "))
	    	romajis.add(s);
	    
	    //init hiragana list
	    hiraganas = new ArrayList<String>();
	    for(String s : basicHiragana.split(" "))
	    	hiraganas.add(s);
	    for(String s : extendedHiragana.split(" "))
	    	hiraganas.add(s);
	    
	    //init katakana list
	    katakanas = new ArrayList<String>();
	    for(String s : basicKatakana.split(" "))
	    	katakanas.add(s);
	    for(String s : extendedKatakana.split(" "))
	    	katakanas.add(s);
	    for(String s : foreignKatakana.split(" "))
	    	katakanas.add(s);
	}
	

	/**
	 * True when every char is lowercase or whitespace, so an empty string gives true and any digit
	 * or punctuation gives false.
	 */
	public static boolean isLowerCase(String sString)
	{
	       for (int i=0; i<sString.length(); i++)
	       {
	           if (!Character.isLowerCase(sString.charAt(i))
	               && !Character.isWhitespace(sString.charAt(i))) {
	          return false;
	           }
	       }
	         return true;
	}
	
	
	/**
	 * Same rule as isLowerCase but for uppercase: empty gives true, and any digit gives false.
	 */
	public static boolean isUpperCase(String sString)
	{
		  for (int i=0; i<sString.length(); i++)
	     {
	         if (!Character.isUpperCase(sString.charAt(i))
	             && !Character.isWhitespace(sString.charAt(i))) {
	        return false;
	         }
	     }
	       return true;
	}
	
	
}
