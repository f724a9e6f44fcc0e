/*
 * Represents a study entry placed in the revision schedule, adding a revision level and a due date
 * to the base Entry's learnt flag, kanji, kana and meanings. Setters run under the shared lock and
 * flag the owning RevisionMetadata as needing an update. setRevision also moves the entry to its
 * new level in that metadata and recomputes the due date from the SFiles revision schedule. sync
 * rebinds this object to the current revision metadata and adopts the state of the entry stored
 * there under the same id.
 */
package com.cyrivio.draico.metadata;

import android.content.Context;

import com.cyrivio.draico.common.SFiles;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class RevisionEntry extends Entry
{
	private static final String TAG = "RevisionEntry";
	
	private RevisionMetadata revisionMetadata;
	private int revision;
	private Date date;
	
	public RevisionEntry(String id, 
			RevisionMetadata revisionMetadata, 
			boolean learnt, 
			String kanji, 
			String kana, 
			Map<String, String> meanings, 
			int revision,
			Date date)
	{
		// Wraps the plain values in mutable holders so later setters can edit them in place.
		this(id, 
				revisionMetadata,
				new BooleanHolder(learnt), 
				new StringBuilder(kanji),
				new StringBuilder(kana),
				meanings,
				revision,
				date);
	}
	
	public RevisionEntry(String id,
			RevisionMetadata revisionMetadata,
			BooleanHolder learnt, 
			StringBuilder kanji,
			StringBuilder kana,
			Map<String, String> meanings, 
			int revision,
			Date date)
	{
		super(id, learnt, kanji, kana, meanings);
		
		this.revisionMetadata = revisionMetadata;
		this.revision = revision;
		this.date = date;
	}
	
	/**
	 * Takes kanji, kana and meanings from an existing entry under a fresh random id, starting
	 * unlearnt at level 0. The due date is now plus the level-0 minutes, hours and days, so 0
	 * minutes, 4 hours and 1 day gives a date one day and four hours ahead.
	 */
	public RevisionEntry(RevisionMetadata revisionMetadata, Entry entry)
	{
		super(UUID.randomUUID().toString(), 
				new BooleanHolder(false),
				new StringBuilder(entry.getKanji()),
				new StringBuilder(entry.getKana(true)), 
				entry.getMeanings());
		
		this.revisionMetadata = revisionMetadata;
		this.revision = 0;
		
		Calendar cal = Calendar.getInstance();
        
        cal.add(Calendar.MINUTE, Integer.valueOf(SFiles.getRevision().getMinutes(0)));
        cal.add(Calendar.HOUR, Integer.valueOf(SFiles.getRevision().getHours(0)));
        cal.add(Calendar.DATE, Integer.valueOf(SFiles.getRevision().getDays(0)));
        		
		this.date = new Date(cal.getTime().getTime());
	}

	@Override
	public void setLearnt(boolean newLearnt)
	{
		synchronized(lock())
		{
			// Unlike the other setters, this flags the metadata even when the value is unchanged.
			learnt.value = newLearnt;
			
			revisionMetadata.setNeedUpdate(true);
		}
	}

	@Override
	public void setKanji(String newKanji)
	{
		synchronized(lock())
		{
			if(!kanji.toString().equals(newKanji))
			{
				// Clears and refills the existing builder instead of replacing it, so every object
				// sharing this builder sees the new text.
				kanji.delete(0, kanji.length());
				
				kanji.append(newKanji);
				
				kanji.trimToSize();
				
				revisionMetadata.setNeedUpdate(true);
			}
		}
	}

	@Override
	public void setKana(String newKana)
	{
		synchronized(lock())
		{
			if(!kana.toString().equals(newKana))
			{
				kana.delete(0, kana.length());
				
				kana.append(newKana);
			
				kana.trimToSize();
				
				revisionMetadata.setNeedUpdate(true);
			}
		}
	}
	
	@Override
	public void setMeaning(String newMeaning)
	{
		setMeaning(getCurMeaningLanguage(), newMeaning);
	}

	@Override
	public void setMeaning(String language, String newMeaning)
	{
		synchronized(lock())
		{
			String curMeaning = meaning.get(language);
			
			if(!curMeaning.equals(newMeaning))
			{
				meaning.put(language, newMeaning);
				
				revisionMetadata.setNeedUpdate(true);
			}
		}
	}
	
	@Override
	public int getRevision()
	{
		return revision;
	}
	
	public void setRevision(Context context, int newRevision)
	{
		synchronized(lock())
		{
			// Removing before adding keeps the entry filed under only the new level.
			revisionMetadata.remove(this);
			revisionMetadata.add(newRevision, this);
			
			this.revision = newRevision;
			
			Calendar cal = Calendar.getInstance();
	        
	        cal.add(Calendar.MINUTE, Integer.valueOf(SFiles.getRevision().getMinutes(newRevision)));
	        cal.add(Calendar.HOUR, Integer.valueOf(SFiles.getRevision().getHours(newRevision)));
	        cal.add(Calendar.DATE, Integer.valueOf(SFiles.getRevision().getDays(newRevision)));
	        
	        // Mutates the existing Date, so callers holding the reference from getDate see the new
	        // due time.
	        date.setTime(cal.getTime().getTime());
	        
			revisionMetadata.setNeedUpdate(true);
		}
	}
	
	public Date getDate()
	{
		return date;
	}
	
	public void setDate(Date date)
	{
		synchronized(lock())
		{
			// Copies the time value, but unlike the other setters does not flag the metadata for
			// an update.
			this.date.setTime(date.getTime());
		}
	}
	
	@Override
	public int getNumber()
	{
		// Revision entries carry no list number: -1 here, null from the holder getter, and
		// setNumber ignores its argument.
		return -1;
	}

	@Override
	public IntegerHolder getNumber(boolean getObj)
	{
		return null;
	}

	@Override
	public void setNumber(int newNumber)
	{
	}

	@Override
	public Metadata getMetadata()
	{
		return revisionMetadata;
	}

	@Override
	public boolean isDue()
	{
		// Due once the scheduled time has passed, unless the entry is already learnt.
		return date.before(new Date()) && !learnt.value;
	}

	@Override
	public boolean outOfSync(Context context)
	{
		// Compares references, so a reloaded metadata object counts as out of sync.
		return SFiles.getListsMetaData(context).getRevisionMetadata() != getMetadata();
	}

	@Override
	public boolean sync(Context context)
	{		
		this.revisionMetadata = SFiles.getListsMetaData(context).getRevisionMetadata();
		
		// The metadata is already switched before the lookup, even when this returns false.
		int[] indeces = (int[])revisionMetadata.indexById(getId());
		
		if(indeces == null)
			return false;
		
		RevisionEntry entry = revisionMetadata.get(indeces[0], indeces[1]);
		
		// Takes the found entry's holders themselves, so later edits through either object affect
		// both.
		this.learnt = entry.learnt;
		this.kanji = entry.kanji;
		this.kana = entry.kana;
		this.meaning = entry.meaning;
		
		this.revision = entry.revision;
		this.date = entry.date;
		
		return true;
	}
	
}
