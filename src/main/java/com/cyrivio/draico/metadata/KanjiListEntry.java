/*
 * Holds one kanji of a kanji list, with a comment kept in the inherited kana builder and an
 * optional number, and no meanings. Each setter takes the shared lock, changes the value in place
 * only if it differs, and flags the owning list as needing an update. setLearnt also keeps the
 * list's learnt count in step. sync rebinds the entry to the list currently registered under its
 * path and adopts that list's holders.
 */
package com.cyrivio.draico.metadata;

import android.content.Context;

import com.cyrivio.draico.common.SFiles;

// the inherited kana field holds the comment of a kanji entry
public class KanjiListEntry extends Entry implements Comparable {
	/**
	 * Owning list; its learnt count and update flag are changed by the setters.
	 */
	private KanjiListMetadata listMetadata;
	private IntegerHolder number;

	public KanjiListEntry(String id, KanjiListMetadata listMetadata,
			boolean learnt, String kanji, String comment, Integer number) {
		// Wraps the plain values in fresh holders and builders that this entry alone owns at
		// first.
		this(id, listMetadata, new BooleanHolder(learnt), new StringBuilder(
				kanji), new StringBuilder(comment), new IntegerHolder(number));
	}

	public KanjiListEntry(String id, KanjiListMetadata listMetadata,
			BooleanHolder learnt, StringBuilder kanji, StringBuilder comment,
			IntegerHolder number) {
		// Passing the comment as kana and a null meaning map makes compareTo skip meanings.
		super(id, learnt, kanji, comment, null);

		this.listMetadata = listMetadata;
		this.number = number;
	}

	@Override
	public void setLearnt(boolean lrnt) {
		synchronized (lock()) {
			// The count changes only when the flag actually flips. For example, a count of 5
			// becomes 6 on the first setLearnt(true) and stays 6 on a repeat call.
			if (learnt.value != lrnt) {
				if (lrnt)
					listMetadata.setLearntCount(listMetadata.getLearntCount() + 1);
				else
					listMetadata.setLearntCount(listMetadata.getLearntCount() - 1);
				
				learnt.value = lrnt;
				listMetadata.setNeedUpdate(true);
			}
		}
	}

	@Override
	public void setKanji(String kj) {
		// An empty string passes this check; it runs before the lock is taken.
		if (kj.length() > 1)
			throw new IllegalStateException("Kanji has to be 1 character only!");
		
		synchronized (lock()) {
			if (!kanji.toString().equals(kj)) {
				// Edits the builder in place, so holders of getKanji(true) see the new value.
				kanji.delete(0, kanji.length());
				kanji.append(kj);
				kanji.trimToSize();
				listMetadata.setNeedUpdate(true);
			}
		}
	}

	@Override
	public String getKana() {
		return kana.toString();
	}
	
	@Override
	public void setKana(String kn) {
		synchronized (lock()) {
			if (!kana.toString().equals(kn)) {
				kana.delete(0, kana.length());
				kana.append(kn);
				kana.trimToSize();
				listMetadata.setNeedUpdate(true);
			}
		}
	}

	@Override
	public int getNumber() {
		// Returns -1 when there is no holder or no value.
		return (number != null && number.value != null) ? number.value : -1;
	}

	@Override
	public IntegerHolder getNumber(boolean orig) {
		return number;
	}

	@Override
	public void setNumber(int number) {
		synchronized (lock()) {
			this.number.value = number;
			listMetadata.setNeedUpdate(true);
		}
	}

	@Override
	public int getRevision() {
		// Kanji entries have no revision and report -1.
		return -1;
	}
	
	@Override
	public void setMeaning(String mn) {
		throw new IllegalStateException("Cannot set meaning for KanjiListEntry!");
	}

	@Override
	public void setMeaning(String lang, String mn) {
		throw new IllegalStateException("Cannot set meaning for KanjiListEntry!");
	}

	public String getComment() {
		return kana.toString();
	}
	
	public StringBuilder getComment(boolean orig) {
		return kana;
	}
	
	public void setComment(String comment) {
		synchronized (lock()) {
			if (!kana.toString().equals(comment)) {
				kana.delete(0, kana.length());
				kana.append(comment);
				kana.trimToSize();
				listMetadata.setNeedUpdate(true);
			}
		}
	}

	@Override
	public boolean isDue() {
		return true;
	}
	
	public KanjiListMetadata getListMetadata() {
		return listMetadata;
	}

	@Override
	public Metadata getMetadata() {
		return listMetadata;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality here uses only the kanji, ignoring id and comment, unlike Entry.equals.
		return (o instanceof KanjiListEntry) && ((KanjiListEntry) o).getKanji().equals(getKanji());
	}

	@Override
	public boolean outOfSync(Context context) {
		// Identity check: true once the registry holds a different list object for this path, for
		// example after a reload.
		return SFiles.getListsMetaData(context).getList(getMetadata().getPath()) != getMetadata();
	}
	
	@Override
	public boolean sync(Context context) {
		// listMetadata is rebound before the id lookup, so it stays rebound even when false is
		// returned.
		listMetadata = SFiles.getListsMetaData(context).getKanjiList(getMetadata().getPath());
				
		Integer index = (Integer) listMetadata.indexById(getId());
		
		if (index == null)
			return false;
		else {
			KanjiListEntry le = listMetadata.get(index);
			
			// Adopts the found entry's holders and builders, so both entries share state from now
			// on.
			learnt = le.learnt;
	        kanji = le.kanji;
	        kana = le.kana;
	        meaning = le.meaning;
	        number = le.number;
			
	        return true;
		}
	}
}
