/*
 * Works out, for one kanji, its component radicals and the other kanji related to it, using the
 * kanji-to-radicals and radical-to-kanji indexes of JlexDictionary. The constructor first fills
 * the full and filtered radical strings, then looks up the kanji list of each filtered radical.
 * Kanji found under several of those radicals go into similars, keyed by how many later lists
 * share them. When there are only one or two lists, or the kanji is itself a radical, candidates
 * go into compounds, keyed by radical-count difference. A shared picked set keeps the kanji itself
 * and already grouped kanji out of later groups, and the getters join groups up to a requested
 * depth.
 */
package com.cyrivio.draico.jlex.jl_dict;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.metadata.ListMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Radicals {
	
	private static final String TAG = "Radicals";
	
	private String kanji;
	
	private String kradicals;

	private String allowed_kradicals;
	
	/**
	 * Null unless at least two radicals yielded a non-empty kanji list; keys are shared-occurrence
	 * counts.
	 */
	private Map<Integer,String> similars;
	
	/**
	 * Null unless accumulateCompounds ran; keys are differences in allowed radical count, which
	 * may be negative.
	 */
	private Map<Integer,String> compounds;
	
	/**
	 * Read in parallel with RADICALS by getFrequency, so entry n belongs to character n of
	 * RADICALS; editing either one means keeping both aligned.
	 */
	private static final int[] RAD_FREQUENCES = {
		991,646,267,626,65,162,476,452,242,285,246,322,21,542,393,260,229,127,106,97,
		119,105,90,252,206,67,418,123,81,189,241,242,31,34,15,13,381,145,1340,107,463,103,
		134,75,307,171,71,220,133,352,106,17,160,21,149,22,31,92,59,104,66,264,
		122,23,104,26,72,132,12,75,69,132,225,364,57,405,46,73,10,21,7,7,47,161,148,
		38,30,18,122,23,15,73,72,10,593,13,312,601,54,167,31,50,54,18,44,7,73,103,320,
		84,22,16,41,8,51,30,37,218,15,20,56,10,14,9,19,23,13,19,54,19,42,461,43,73,25,106,23,
		90,385,23,51,79,46,30,132,49,198,58,14,9,27,23,109,14,11,124,134,207,25,78,44,22,
		13,72,26,3,28,28,61,21,30,56,4,45,161,6,19,97,49,41,36,20,194,22,60,50,17,219,12,
		15,71,13,88,60,20,58,33,61,15,4,160,28,67,19,132,65,17,24,7,6,13,5,7,35,15,32,67,13,2,47,5,3,27,65,16,15,19,
		6,2,6,24,4,11,81,89,5,19,13,8,7,11,19,5,3,7,17,6,1,4,7,4,14,3};	
	
	
	private static final String RADICALS = "\u4e00\uff5c\u4e36\u30ce\u4e59\u4e85\u4e8c\u4ea0\u4eba\u5316\u4e2a\u513f\u5165\u30cf\u5e76\u5182\u5196\u51ab\u51e0\u51f5\u5200\u5208\u529b\u52f9\u5315\u531a\u5341\u535c\u5369\u5382\u53b6\u53c8\u30de\u4e5d\u30e6\u4e43\u4e5e\u8fbc\u53e3\u56d7\u571f\u58eb\u5902\u5915\u5927\u5973\u5b50\u5b80\u5bf8\u5c0f\u5c1a\u5c22\u5c38\u5c6e\u5c71\u5ddd\u5ddb\u5de5\u5df2\u5dfe\u5e72\u5e7a\u5e7f\u5ef4\u5efe\u5f0b\u5f13\u30e8\u5f51\u5f61\u5f73\u5fd9\u624e\u6c41\u72af\u827e\u90a6\u9621\u4e5f\u4ea1\u53ca\u4e45\u8001\u5fc3\u6208\u6238\u624b\u652f\u6535\u6587\u6597\u65a4\u65b9\u65e0\u65e5\u66f0\u6708\u6728\u6b20\u6b62\u6b79\u6bb3\u6bd4\u6bdb\u6c0f\u6c14\u6c34\u706b\u6770\u722a\u7236\u723b\u723f\u7247\u725b\u72ac\u793c\u738b\u5143\u4e95\u52ff\u5c24\u4e94\u5c6f\u5df4\u6bcb\u7384\u74e6\u7518\u751f\u7528\u7530\u758b\u7594\u7676\u767d\u76ae\u76bf\u76ee\u77db\u77e2\u77f3\u793a\u79b9\u79be\u7a74\u7acb\u521d\u4e16\u5de8\u518a\u6bcd\u8cb7\u7259\u74dc\u7af9\u7c73\u7cf8\u7f36\u7f8a\u7fbd\u800c\u8012\u8033\u807f\u8089\u81ea\u81f3\u81fc\u820c\u821f\u826e\u8272\u864d\u866b\u8840\u884c\u8863\u897f\u81e3\u898b\u89d2\u8a00\u8c37\u8c46\u8c55\u8c78\u8c9d\u8d64\u8d70\u8db3\u8eab\u8eca\u8f9b\u8fb0\u9149\u91c6\u91cc\u821b\u9ea6\u91d1\u9577\u9580\u96b6\u96b9\u96e8\u9752\u975e\u5944\u5ca1\u514d\u6589\u9762\u9769\u97ed\u97f3\u9801\u98a8\u98db\u98df\u9996\u9999\u54c1\u99ac\u9aa8\u9ad8\u9adf\u9b25\u9b2f\u9b32\u9b3c\u7adc\u97cb\u9b5a\u9ce5\u9e75\u9e7f\u9ebb\u4e80\u6ef4\u9ec4\u9ed2\u9ecd\u9ef9\u7121\u6b6f\u9efd\u9f0e\u9f13\u9f20\u9f3b\u9f4a\u9fa0";
	
	private static final String KANJI_RADICALS = "\u4e00\u4e59\u4e8c\u4eba\u513f\u5165\u5182\u5196\u51ab\u51e0\u51f5\u5200\u529b\u52f9\u5315\u531a\u5341\u535c\u5369\u5382\u53b6\u53c8\u30de\u4e5d\u30e6\u4e43\u53e3\u56d7\u571f\u58eb\u5902\u5915\u5927\u5973\u5b50\u5b80\u5bf8\u5c0f\u5c22\u5c38\u5c6e\u5c71\u5ddd\u5ddb\u5de5\u5df2\u5dfe\u5e72\u5e7a\u5e7f\u5ef4\u5efe\u5f0b\u5f13\u30e8\u5f51\u5f61\u5f73\u4e5f\u4ea1\u53ca\u4e45\u5fc3\u6208\u6238\u624b\u652f\u6535\u6587\u6597\u65a4\u65b9\u65e0\u65e5\u66f0\u6708\u6728\u6b20\u6b62\u6b79\u6bb3\u6bd4\u6bdb\u6c0f\u6c14\u6c34\u706b\u722a\u7236\u723b\u723f\u7247\u725b\u72ac\u738b\u5143\u4e95\u52ff\u5c24\u4e94\u5c6f\u5df4\u6bcb\u7384\u74e6\u7518\u751f\u7528\u7530\u758b\u7676\u767d\u76ae\u76bf\u76ee\u77db\u77e2\u77f3\u793a\u79be\u7a74\u7acb\u4e16\u5de8\u518a\u6bcd\u7259\u74dc\u7af9\u7c73\u7cf8\u7f36\u7f8a\u7fbd\u800c\u8012\u8033\u807f\u8089\u81ea\u81f3\u81fc\u820c\u821f\u826e\u8272\u864d\u866b\u8840\u884c\u8863\u897f\u81e3\u898b\u89d2\u8a00\u8c37\u8c46\u8c55\u8c78\u8c9d\u8d64\u8d70\u8db3\u8eab\u8eca\u8f9b\u8fb0\u9149\u91c6\u91cc\u821b\u9ea6\u91d1\u9577\u9580\u96b6\u96b9\u96e8\u9752\u975e\u5944\u5ca1\u514d\u6589\u9762\u9769\u97ed\u97f3\u9801\u98a8\u98db\u98df\u9996\u9999\u54c1\u99ac\u9aa8\u9ad8\u9adf\u9b25\u9b2f\u9b32\u9b3c\u7adc\u97cb\u9b5a\u9ce5\u9e75\u9e7f\u9ebb\u4e80\u9ec4\u9ed2\u9ecd\u9ef9\u7121\u6b6f\u9efd\u9f0e\u9f13\u9f20\u9f3b\u9f4a\u9fa0";
	
	/**
	 * Characters stripped by filterRadicals when it is not in pairs-only mode.
	 */
	private static final String ODD_RADS = "\u4e00\uff5c\u4e36\u30ce\u4e59\u4e85\u30cf\u5e76\u5182\u4e8c";
	
	/**
	 * parseKradFile must run before parseSimilars, because the latter reads allowed_kradicals.
	 */
	public Radicals (String kj) {
		kanji = kj;
		parseKradFile();
		parseSimilars();
	}
	
	public String get (boolean allowed) {
		return (allowed ? allowed_kradicals : kradicals);
	}
	
	/**
	 * Joins the radicals of every article found for the kanji, dropping newlines and the first
	 * four characters of each article and splitting the rest on spaces. Returns an empty string
	 * when the index has no entry.
	 */
	public static String getKradString (String kanji, boolean allowed) {
		String kradicals = "";
		ArrayList<String> a_kradicals = JlexDictionary.getArticlesFromIndex(JlexDictionary.kRadIndex, kanji);
		if (a_kradicals != null) {
			StringBuilder radicals = new StringBuilder();
			for (String text : a_kradicals) {
				Log.e(TAG,text);
				String [] krads = text.replaceAll("\\n", "").substring(4).split(" ");
				for (String x : krads) {
					if (x.length() > 0) radicals.append(x);
				}
			}
			kradicals = (allowed ? filterRadicals(radicals.toString(),false) : radicals.toString());
		}	
		return kradicals;
	}
	
	/**
	 * Only the first article is used; its first line is skipped and the remaining lines are
	 * concatenated into one string of kanji.
	 */
	public static String getRadkString (String radical) {
		String kanjis = "";
		ArrayList<String> a_kanjis = JlexDictionary.getArticlesFromIndex(JlexDictionary.radKIndex, "" + radical);
		if (a_kanjis == null || a_kanjis.size() == 0) {
			return kanjis;
		} else {
			String [] t_kanjis = a_kanjis.get(0).split("\n");
			StringBuilder skanjis = new StringBuilder();
			for (int i = 1; i < t_kanjis.length; i++) {
				skanjis.append(t_kanjis[i]);
			}
			kanjis = skanjis.toString().replaceAll("\\n", "");
		}
		return kanjis;
	}
	
	/**
	 * When a string contains the first character of a pair, every occurrence of the pair's second
	 * character is removed. For example, if p is "XY" and the input is "XYZ", the result is "XZ".
	 * The ODD_RADS characters are then removed too, unless pairsOnly is set.
	 */
	private static String filterRadicals (String radicals, boolean pairsOnly) {
		String temp = radicals;
		for (String p : PAIRS) {
			if (temp.contains(p.substring(0,1))) {
				temp = temp.replace(p.substring(1), "");
			}
		}
		if (pairsOnly) return temp;
		for (int i = 0; i < ODD_RADS.length(); i++) temp = temp.replace("" + ODD_RADS.charAt(i), "");
		return temp;
	}
	
	private void parseKradFile () {
		kradicals = getKradString(kanji,false);
		allowed_kradicals = filterRadicals(kradicals,false);
		// If filtering removed every radical, or all but one of three or more, keep the
		// unfiltered list.
		if (allowed_kradicals.length() == 0 || 
			(allowed_kradicals.length() == 1 && kradicals.length() - allowed_kradicals.length() > 1)) {
			allowed_kradicals = kradicals;
		}
	}
	
	private void parseSimilars () {
		/** Collect, for each allowed radical, the kanjis containing it **/
		ArrayList<String> similars = new ArrayList<>();
		for (int i = 0; i < allowed_kradicals.length(); i++) {
			String radkString = getRadkString("" + allowed_kradicals.charAt(i));
			if (radkString.length() > 0) similars.add(radkString);
		}
		// Shared across both accumulators, so a kanji placed in one group is not offered again,
		// and the kanji itself is never listed.
		Set<String> picked = new TreeSet<>();
		picked.add(kanji);
		if (isKanjiRadical()) compounds = accumulateCompounds(similars,picked);
		/** Now find other kanjis sharing several of the current radicals **/
		if (similars.size() > 1 ) {
			this.similars = accumulateSimilars(similars,picked);
			for (Integer i : this.similars.keySet()) {
				String radicals = this.similars.get(i);
				// Each similarity group is reordered by radical-count difference, then by summed
				// radical index.
				radicals = orderByRadNumber(radicals,allowed_kradicals.length(),true);
				this.similars.put(i, radicals);
			}
		}
		/** if there are only one or two radicals, find compound kanjis **/
		if (similars.size() <= 2) {
			compounds = accumulateCompounds(similars,picked);
		}
		/** for debugging **/
		if (this.similars != null) {
			for (Integer si : this.similars.keySet()) {
				String simList = this.similars.get(si);
				Log.e(TAG,"\nSimLevel " + si + ": " + simList);
			}
		}
		if (compounds != null) {
			for (Integer di : compounds.keySet()) {
				String difList = compounds.get(di);
				Log.e(TAG,"\nDifLevel " + di + ": " + difList);
			}
		}
	}
	
	/**
	 * The key for each kanji is its allowed radical count minus radNum, plus the sum of its
	 * radicals' RADICALS indices, where a missing radical adds -1. The TreeSet orders the keys
	 * through Comparant: with equal differences, sums of 5 and 10 put the first kanji ahead. Equal
	 * keys for the same character collapse, so duplicates disappear.
	 */
	private String orderByRadNumber (String kanjiCluster, int radNum, boolean allowed) {
		/* Order the kanjis by difference in radical count, then by the summed radical indices */
		Set<Comparant> ordSimilars = new TreeSet<>();
		for (int i = 0; i < kanjiCluster.length(); i++) {
			String ichar = "" + kanjiCluster.charAt(i);
			String t_radicals = Radicals.getKradString(ichar,allowed);
			int dif = t_radicals.length() - radNum;
			int length = 0;
			for (int j = 0; j < t_radicals.length(); j++) {
				length += RADICALS.indexOf("" + t_radicals.charAt(j));
			}
			Comparant c = new Comparant(dif,length,ichar);
			ordSimilars.add(c);
		}
		StringBuilder t_radicals = new StringBuilder();
		for (Comparant c : ordSimilars) t_radicals.append(c.toString());
		return t_radicals.toString();
	}
	
	/**
	 * The lists in similars are mutated: each matched character is cut from the later lists, so it
	 * is not counted again when those lists are scanned in turn.
	 */
	private Map<Integer,String> accumulateSimilars (ArrayList<String> similars, Set<String> picked) {
		Map<Integer,String> res = new TreeMap<>();
		for (int i = 0; i < similars.size() - 1; i++) {
			String lone = similars.get(i);
			while (lone.length() > 0) {
				String chone = "" + lone.charAt(0);
				int count = 0;
				// Decrementing k makes the same list be searched again, so every occurrence in it
				// is counted. For example, a character found once in each of two later lists gets
				// count 2 and lands in res[2].
				for (int k = i+1; k < similars.size(); k++) {
					String ltwo = similars.get(k);
					int idx = ltwo.indexOf(chone);
					if (idx < 0) continue;
					count++;
					ltwo = ltwo.substring(0,idx) + ltwo.substring(idx + 1);
					similars.set(k, ltwo);
					k--;
				}
				/* If chone occurs in later lists and is not picked yet, group it by occurrence count. */
				if (count > 0 && !picked.contains(chone)) {
					String result = res.get(count);
					if (result == null) result = "";
					result += chone;
					picked.add(chone);
					res.put(count, result);
				}
				lone = lone.substring(1);
			}
		}	
		return res;
	}
	
	/**
	 * Removes entries from the list passed in, so the caller's similars list shrinks.
	 */
	private Map<Integer,String> accumulateCompounds (ArrayList<String> compounds, Set<String> picked) {
		/** decide on which to keep in case of 2 radicals **/
		if (compounds.size() > 1) {
			int freq1 = getFrequency("" + allowed_kradicals.charAt(0));
			int freq2 = getFrequency("" + allowed_kradicals.charAt(1));
			if (freq1 - freq2 > 100) {
				compounds.remove(0); if (freq2 > 300) compounds.remove(0);
			} else if (freq2 - freq1 > 50) {
				compounds.remove(1); if (freq1 > 300) compounds.remove(0);
			}
		}
		Map<Integer,String> result = new TreeMap<>();
		for (int j = 0; j< compounds.size(); j++){
			String text = compounds.get(j);
			for (int i = 0; i < text.length(); i++) {
				String chr = "" + text.charAt(i);
				String alkrad = Radicals.getKradString(chr, true);
				// Groups each candidate by how many more or fewer allowed radicals it has than
				// this kanji. The TreeMap keeps the keys ascending, so getCompoundsString starts
				// with the smallest difference.
				int dif = alkrad.length() - allowed_kradicals.length();
				String res = result.get(dif);
				if(res == null) res = "";
				if (!picked.contains(chr)) {
					res += chr;
					result.put(dif,res);
				}
			}
		}
		for (Integer i : result.keySet()) {
			String radicals = result.get(i);
			radicals = orderByRadNumber(radicals,allowed_kradicals.length(),true);
			result.put(i, radicals);
		}
		return result;
	}
	
	/**
	 * Returns the keys in descending order, for example {1,3,2} becomes [3,2,1].
	 */
	private ArrayList<Integer> invertKeySet (Set<Integer> keys) {
		ArrayList<Integer> l = new ArrayList<>();
		l.addAll(keys);
		Collections.sort(l, new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return o2 - o1;
			}
		});
		return l;
	}
	
	/**
	 * Joins at most depth groups, starting with the highest shared count. A depth of 0 yields an
	 * empty string, and a negative depth yields every group.
	 */
	public String getSimilarsString (int depth) {
		if (similars != null) {
			StringBuilder result = new StringBuilder();
			Set<Integer> keys = similars.keySet();
			ArrayList<Integer> list = invertKeySet(keys);
			int count = 0;
			for (Integer i : list) {
				if (count == depth) break;
				result.append(similars.get(i));
				count++;
			}
			return result.toString();
		} else return "";
	}
	
	/**
	 * Returns two strings: the kanji found in any stored list, and the distinct kanji found in
	 * none. For example, "abca" with only a unknown gives {"bc","a"}.
	 */
	public static String[] filterKanjisByJLDatabase (String kanjis, Context context) {
		Set<ListMetadata> list = SFiles.getListsMetaData(context).getLists();
		Set<Character> jlKanjis = new TreeSet<>();
		for (ListMetadata lmd : list) jlKanjis.addAll(lmd.getKanjis());
		StringBuilder spareChange = new StringBuilder();
		for (int i = 0; i < kanjis.length(); i++) {
			if (!jlKanjis.contains(kanjis.charAt(i))) {
				spareChange.append(kanjis.charAt(i));
				// All occurrences are removed at once, so i steps back one position to examine the
				// character that shifted into place.
				kanjis = kanjis.replace("" + kanjis.charAt(i) , "");
				i -= 1;
			}
		}
		return new String[] {kanjis,spareChange.toString()};
	}
	
	/**
	 * Unlike getSimilarsString, groups are taken in ascending key order.
	 */
	public String getCompoundsString (int depth) {
		if (compounds != null) {
			StringBuilder result = new StringBuilder();
			int count = 0;
			for (Integer i : compounds.keySet()) {
				if (count == depth) break;
				result.append(compounds.get(i));
				count++;
			}
			return result.toString();
		} else return "";
	}
	
	/**
	 * Returns 0 for a radical not in RADICALS.
	 */
	public int getFrequency (String radical) {
		int ind = RADICALS.indexOf(radical);
		return ind < 0 ? 0 : RAD_FREQUENCES[ind];
	}
	
	/**
	 * True only when exactly one allowed radical remains and the kanji appears in KANJI_RADICALS.
	 */
	public boolean isKanjiRadical () {
		if (allowed_kradicals.length() == 1 && KANJI_RADICALS.contains(kanji)) return true;
		else return false;
	}
	
	/**
	 * The ordering key for orderByRadNumber: factor1 is the radical-count difference, factor2 the
	 * index sum, and value the kanji, which breaks ties.
	 */
	private class Comparant implements Comparable {
		
		private int factor1;
		
		private Integer factor2;
		
		private String value;
		
		public Comparant (int f1, Integer f2, String value) {
			factor1 = f1;
			factor2 = f2;
			this.value = value;
		}

		@Override
		public int compareTo(@NonNull Object o) {
			// Any non-Comparant object compares as equal.
			if (!(o instanceof Comparant)) return 0;
			int res = factor1 - ((Comparant) o).factor1;
			return (res == 0 ? (factor2 != null ? 
					(factor2 - ((Comparant) o).factor2 == 0 ? 
					value.compareTo(((Comparant) o).value) : 
					factor2 - ((Comparant) o).factor2) : 
					value.compareTo(((Comparant) o).value)) :
					res);
		}
		
		@Override
		public String toString() {
			return value;
		}
		
	}

	/**
	 * Each entry is two characters: if a radical string contains the first, filterRadicals removes
	 * the second.
	 */
	private static final String [] PAIRS = {"\u7a74\u5b80", "\u77e2\u4e5e", "\u6535\u4e5e", "\u7af9\u4e5e",
			"\u6c14\u4e5e", "\u9b5a\u7530", "\u4e80\u7530", "\u97f3\u65e5", "\u97f3\u7acb", "\u97cb\u53e3",
			"\u793a\u5c0f", "\u793a\u4e8c", "\u5e72\u4e8c", "\u5143\u4e8c", "\u514d\u513f", "\u514d\u52f9",
			"\u52ff\u52f9", "\u9b5a\u52f9", "\u52ff\u52f9", "\u8c9d\u30cf", "\u8c9d\u76ee", "\u81ea\u76ee",
			"\u898b\u76ee", "\u5927\u4eba", "\u7cf8\u5e7a", "\u7cf8\u5c0f", "\u8001\u5315", "\u91d1\u4e2a",
			"\u5c1a\u5196", "\u54c1\u53e3", "\u91cc\u9ed2"};
	
}
