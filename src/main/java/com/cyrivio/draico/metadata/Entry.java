/*
 * Holds a study entry (learnt flag, kanji, kana and per-language meanings) in mutable holders and
 * builders. Callers can share these objects through the getters that take a boolean, which return
 * them rather than copies. Subclasses supply the setters, numbering, due state and syncing.
 * Meaning lookup picks a language from the app settings and the locales, then falls back to "",
 * then "en", then any stored language. Ordering, validity and duplicate checks all compare kanji,
 * kana and meanings.
 */
package com.cyrivio.draico.metadata;

import android.content.Context;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.SFiles;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public abstract class Entry implements Serializable, Comparable {
	private static final String TAG = "Entry";
	/**
	 * Codes returned by getType, chosen from marker strings stored in the kanji field.
	 */
	public static final int TYPE_WORD = 0;
	public static final int TYPE_HIRAGANA = 1;
	public static final int TYPE_KATAKANA = 2;

	protected String id;
	protected BooleanHolder learnt;
	protected StringBuilder kanji;
	protected StringBuilder kana;
	protected Map<String, String> meaning;

	public Entry(String id, BooleanHolder learnt,
			StringBuilder kanji, StringBuilder kana,
			Map<String, String> meaning) {
		this.id = id;
		this.learnt = learnt;
		this.kanji = kanji;
		// trimToSize works on the caller's own builder, so it shrinks that builder's capacity in
		// place.
		this.kanji.trimToSize();
		this.kana = kana;
		this.kana.trimToSize();
		this.meaning = meaning;
	}

	public abstract Metadata getMetadata();

	public abstract void setLearnt(boolean lrnt);

	public boolean getLearnt() {
		return learnt.value;
	}

	/**
	 * Returns the holder itself, so writing to it changes this entry and any other entry sharing
	 * it; the argument only selects this overload.
	 */
	public BooleanHolder getLearnt(boolean orig) {
		return learnt;
	}

	public abstract void setKanji(String kj);

	public String getKanji() {
		return kanji.toString();
	}

	public StringBuilder getKanji(boolean orig) {
		return kanji;
	}

	public abstract void setKana(String kn);

	public String getKana() {
		return kana.toString();
	}

	public StringBuilder getKana(boolean orig) {
		return kana;
	}

	public abstract int getNumber();

	public abstract IntegerHolder getNumber(boolean orig);

	public abstract void setNumber(int number);

	public abstract int getRevision();

	public Map<String, String> getMeanings() {
		return meaning;
	}

	public abstract void setMeaning(String mn);

	public abstract void setMeaning(String lang, String mn);

	public String getMeaning() {
		String lcl = getCurMeaningLanguage();
		return lcl != null ? meaning.get(lcl) : null;
	}

	/**
	 * With the settings locale "en" or "ru" only the current locale's language is tried; otherwise
	 * the real locale's language comes first, then the current one. When a meaning is found, the
	 * result is a key of the map. For example, meanings {"en": "cat"} with neither locale language
	 * present returns "en" through the fallback.
	 */
	public String getCurMeaningLanguage() {
		String lcl;
		String mng;

		switch (SFiles.getSettings().curLocale) {
		case "en":
		case "ru":
			lcl = CommonOps.curLocale().getLanguage();

			mng = getMeaning(lcl);

			break;
		default:
			lcl = CommonOps.realLocale().getLanguage();
			mng = getMeaning(lcl);

			if (mng == null) {
				lcl = CommonOps.curLocale().getLanguage();

				mng = getMeaning(lcl);
			}

			break;
		}

		// no meaning in the preferred languages: fall back to "", then "en", then any
		if (mng == null) {
			Set<String> set = meaning.keySet();

			// An entry with no meanings at all cannot pick a language, so this throws
			// IllegalStateException instead of returning one.
			if (set.size() == 0)
				throw new IllegalStateException("No meaning!");

			if (set.contains(""))
				lcl = "";
			else if (set.contains("en"))
				lcl = "en";
			else
				lcl = set.iterator().next();
		}

		return lcl;
	}

	public String getMeaning(String lang) {
		return meaning.get(lang);
	}

	public int getType() {
		switch (kanji.toString()) {
		case "<hiragana>":
			return TYPE_HIRAGANA;
		case "<katakana>":
			return TYPE_KATAKANA;
		default:
			return TYPE_WORD;
		}
	}

	public String getId() {
		return id;
	}

	public abstract boolean isDue();

	/**
	 * Kanji list entries need exactly one kanji character. Other entries need non-empty kana and
	 * at least one non-empty meaning in any language. For example, {"en": "", "ru": "кот"} is
	 * valid.
	 */
	public boolean isValid() {
		boolean valid = true;

		if (this instanceof KanjiListEntry) {
			if (getKanji() == null || getKanji().length() != 1)
				valid = false;
		} else {
			if (kana == null || meaning == null || kana.length() == 0)
				valid = false;

			// allow empty meaning if language is different
			if (valid) {
				valid = false;

				for (String lang : getMeanings().keySet()) {
					if (getMeanings().get(lang).length() > 0)
						valid = true;
				}
			}
		}

		return valid;
	}

	/**
	 * Every entry returns the one lock from ListsMetadata, so setters on entries of different
	 * lists serialize against each other.
	 */
	public Object lock() {
		return ListsMetadata.getLock();
	}

	@Override
	public int compareTo(Object another) {
		int comp = 0;

		if (another instanceof Entry) {
			Entry le = (Entry) another;

			comp = getKanji().compareTo(le.getKanji());

			if (comp == 0) {
				comp = getKana().compareTo(le.getKana());

				// Kanji entries keep no meanings, so two with the same kanji and comment are equal.
				if (comp == 0 && meaning != null && le.meaning != null)
					comp = getMeaning().compareTo(le.getMeaning());
			}
		}

		return comp;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;

		if (o instanceof Entry) {
			Entry e = (Entry) o;

			// Equal entries need the same id and must also be duplicates by content.
			if (e.id.equals(id)) {
				if (isDuplicate(e))
					equal = true;
			}
		}

		return equal;
	}

	/**
	 * Ignores the id and compares the whole meaning map, so a difference in any language makes the
	 * entries distinct.
	 */
	public boolean isDuplicate(Entry e) {
		return (e.getKanji().equals(getKanji())
				&& e.getKana().equals(getKana()) && e.getMeanings().equals(
				getMeanings()));
	}

	public abstract boolean outOfSync(Context context);

	public abstract boolean sync(Context context);
}
