/*
 * Holds the working set of words for one study session, drawn from SFiles.filteredData and, in
 * mode 0 with hybrid mode on, from SFiles.hmRevisionData. The constructor loads the set according
 * to CommonValues.mode. After that, next picks a random word and its first unfinished exercise,
 * and addPoints or subtractPoints score the answer. checkPoints then removes words whose points
 * reach every exercise limit, checks their list rows and records revision entries. A word's row
 * index below filteredData.size() points into filteredData, and a larger one points into
 * hmRevisionData shifted by that size.
 */
package com.cyrivio.draico.jlex;

import android.content.Context;
import android.content.Intent;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.ProfileClass;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.metadata.RevisionEntry;
import com.cyrivio.draico.metadata.RevisionMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class Portion implements Serializable {
	private static final String TAG = "Portion";
	/**
	 * Words still being studied; checkPoints, removeLearntItems and excludeFromLearning remove
	 * entries, so indices into it shift after each removal.
	 */
	private ArrayList<Word> portion;
    /**
     * Recently picked words that wordFits uses to avoid repeats; it never holds more than six.
     */
    private ArrayList<Word> pickedWords;
	/**
	 * Index of the current word in portion, -1 until next first succeeds.
	 */
	private int curWordNum;
	/**
	 * Number of words learnt and removed by checkPoints, returned by getLearntCount.
	 */
	private int count;
	/**
	 * Profile index and exercise index (0 to 9) chosen by the latest next call; the scoring
	 * methods read both.
	 */
	private int curProf;
	private int currentExercise;
	/**
	 * Starts at the loaded size; removeLearntItems and excludeFromLearning lower it, while
	 * checkPoints raises count instead.
	 */
	private int initSize;

	/**
	 * Per-pick flags, reset by next, so a word is scored up or down at most once per pick.
	 */
	private boolean subtracted = false;
	private boolean added = false;
	
	public Portion(Context context) {
		load(context);
	}
	
	//Nahrát položky ze seznamu do sady
	//Pokud má položka záporné číslo profilu, je považována
	//za naučenou a nepřidává se do sady
	//testnum -- počet slov k naučení v této iteraci
	
	private int load(Context context) {
		int testnum = 0;

		// Mode 0 takes a learning portion plus revision slots, mode 1 takes every filtered row,
		// and mode 2 takes a revision-sized portion with no extra slots.
		switch (CommonValues.mode) {
            case 0:
                testnum = load(context, SFiles.getSettings().getLearningPortSize(), SFiles.getSettings().getRevisionPortSize());
                break;
            case 1:
                testnum = load(context, SFiles.filteredData.size(), 0);
                break;
            case 2:
                testnum = load(context, SFiles.getSettings().getRevisionPortSize(), 0);
                break;
            default:
                break;
		}
		
		return testnum;
	}
	
	private int load(Context context, int pSize, int hpSize) {
		curWordNum = -1;
        pickedWords = new ArrayList<>();
		ListTableRow ltr;
		int i;
		portion = new ArrayList<>();
		// Rows are scanned in order, and unchecked due rows become words carrying their row index.
		// Words whose profile number is negative are marked learnt and dropped again. Scanning
		// stops once pSize words are kept.
		for (i = 0; i < SFiles.filteredData.size(); i++) {
			ltr = SFiles.filteredData.get(i);
			Word word = makeWord(ltr, i);
			if (word != null) {
				add(word);
				if (getCurProfNum(context, get(size() - 1)) < 0) {
					ltr.getEntry().setLearnt(true);
					remove(size() - 1);
				}
				if (size() >= pSize) {
					break;
				}
			}
		}
		// Remembers the learning count so the hybrid loop adds at most hpSize revision words on
		// top of it; for example, 10 learning words with hpSize 5 stop at 15.
		int size = size();
		if (CommonValues.mode == 0) {
			if (SFiles.getSettings().hybridMode && SFiles.hmRevisionData != null) {
				for (i = 0; i < SFiles.hmRevisionData.size(); i++) {
					if (size() >= size + hpSize) {
						break;
					}
					ltr = SFiles.hmRevisionData.get(i);
					// The row index is offset by filteredData.size() so getListTableRow and the
					// row checks can tell hybrid revision rows from list rows.
					Word word = makeWord(ltr, SFiles.filteredData.size() + i);
					if (word != null) {
						if (getCurProfNum(context, word) < 0) {
							ltr.getEntry().setLearnt(true);
						} else {
							add(word);
						}
					}
				}
			}
		}
		count = 0;
		initSize = size();
		return size();
	}
	
	/**
	 * Returns a word only for a row that is not checked and whose entry is due; otherwise it
	 * returns null.
	 */
	private Word makeWord(ListTableRow ltr, int rw) {
		Word word;
		if (!ltr.isChecked()) {
			if (ltr.getEntry().isDue()) {
				word = new Word(ltr.getEntry(), rw);
			} else {
				word = null;
			}
		} else {
			word = null;
		}
		return word;
	}
	
	//Records the word among the recently picked ones; returns false if it was picked recently
	private boolean wordFits(Word wrd) {
		// Dropping the oldest pick when the window reaches the portion size keeps at least one
		// word free, so the loop in next ends. With a single word, the window empties on every
		// call. Above five entries the oldest is dropped too, capping the window at six.
		if (pickedWords.size() >= size() || pickedWords.size() > 5) {
			pickedWords.remove(0);
		}
		if (pickedWords.contains(wrd)) {
			StringBuilder str = new StringBuilder();
			for (Word w : pickedWords) {
				str.append(w.getKanjiDisplay()).append("; ");
			}
			return false;
		} else {
			pickedWords.add(wrd);
			StringBuilder str = new StringBuilder();
			for (Word w : pickedWords) {
				str.append(w.getKanjiDisplay()).append("; ");
			}
			return true;
		}
	}

	public boolean next(Context context) {

		//Vybrat další slovo. Pokud žádné není, funkce vrací false

		if (size() != 0) {
			int i;
			Random rn = new Random();
			// Retries random indices until wordFits accepts one; each rejected call may also drop
			// the oldest remembered pick.
			do {
				curWordNum = rn.nextInt(size());
			} while (!wordFits(getCurrentWord()));

			curProf = getCurProfNum(context, getCurrentWord());

			// The current exercise is the first whose points are below the profile limit, and the
			// points of all later exercises are reset. For example, points 5,5,2 against limits
			// 5,5,5 give exercise 2 and zero exercises 3 to 9. If every limit is met,
			// currentExercise keeps its previous value.
			for (i = 0; i < 10; i++) {
				if (getCurrentWord().getPoints(i) < SFiles.getProfiles().get(curProf).getPlim(i)) {
					currentExercise = i;
					for (i++; i < 10; i++) {
						getCurrentWord().setPoints(0, i);
					}
					break;
				}
			}
            System.out.println("Current exercise: " + SFiles.getProfiles().get(curProf).getExercise(currentExercise));
			
			added = false;
			subtracted = false;
			
			return true;
		}

		return false;
	}

	public void addPoints(Context context) {
		addPoints(context, getCurrentWord());
	}

	public void addPoints(Context context, int wrd) {
		addPoints(context, get(wrd));
	}

	/**
	 * Runs once per pick. It speaks the current word, adds the exercise's points only if no
	 * subtraction happened this pick, then runs checkPoints.
	 */
	public void addPoints(Context context, Word wrd) {
		
		if (!added) {
			added = true;
			CommonOps.speakAndWait(context, getCurrentWord());
			if (!subtracted) {
                System.out.println("Adding points...");
				wrd.addPoints(SFiles.getProfiles().get(curProf).getPadd(currentExercise), currentExercise);
			}
			checkPoints(context);
		}
	}

	public void subtractPoints(Context context) {
		subtractPoints(context, getCurrentWord());
	}

	public void subtractPoints(Context context, int wrd) {
		subtractPoints(context, get(wrd));
	}

	/**
	 * Subtracts the exercise's penalty once per pick; the subtracted flag then stops a later
	 * addPoints from adding.
	 */
	public void subtractPoints(Context context, Word wrd) {
		
		if (!subtracted) {
			subtracted = true;
			wrd.sbsPoints(SFiles.getProfiles().get(curProf).getPsbs(currentExercise), currentExercise);
		}
	}

	/**
	 * Outside mode 1, drops words whose entry was marked learnt while the word itself is not, and
	 * checks their list row. In mode 1, drops words whose row is checked or whose entry is not
	 * learnt. Each removal lowers initSize, and the action bar is told to refresh.
	 */
	public void removeLearntItems(Context context) {
		boolean cramming = (CommonValues.mode == 1);
		Iterator<Word> it = portion.iterator();
		Word w;
		while (it.hasNext()) {
			w = it.next();
			if (!cramming) {
				if (!w.getLearnt() && w.getEntry().getLearnt()) {
					if (w.getRow() < SFiles.filteredData.size()) {
						SFiles.filteredData.get(w.getRow()).setChecked(true);
					}
					it.remove();
					initSize--;
				}
			} else {
				if (!w.getLearnt() && (getListTableRow(w).isChecked() || !w.getEntry().getLearnt())) {
					it.remove();
					initSize--;
				}
			}
		}
		Intent intent = new Intent("updateActionBar");
		context.sendBroadcast(intent);
	}
	
	public void excludeFromLearning(Context context) {
		excludeFromLearning(context, getCurrentWord());
	}
	
	public void excludeFromLearning(Context context, int wrd) {
		excludeFromLearning(context, get(wrd));
	}
	
	/**
	 * Marks the entry learnt, removes the word from the portion and from initSize, and unchecks
	 * its row in mode 1. It then refreshes the action bar for list rows and saves the lists
	 * metadata.
	 */
	public void excludeFromLearning(Context context, Word wrd) {
		wrd.getEntry().setLearnt(true);
		int num = portion.indexOf(wrd);
		remove(num);
		initSize--;
		Intent intent;
		if (wrd.getRow() < SFiles.filteredData.size()) {
			if (CommonValues.mode == 1) {
				SFiles.filteredData.get(wrd.getRow()).setChecked(false);
			}
			intent = new Intent("updateActionBar");
			context.sendBroadcast(intent);
		}
		SFiles.saveListsMetadata(context, SFiles.getListsMetaData(context));
	}
	
	public int getCurProfNum() {
		return curProf;
	}
	
	public int getCurProfNum(Context context, int wrd) {
		return getCurProfNum(context, get(wrd));
	}
	
	/**
	 * Mode 1 always uses the cramming profile. Other modes use the profile of the word's revision
	 * stage, or the learning profile for a word with a negative revision. Only next stores the
	 * result in the curProf field.
	 */
	public int getCurProfNum(Context context, Word wrd) {
		int curProf;
		if (CommonValues.mode != 1) {
			if (wrd.getRevision() >= 0) {
				curProf = SFiles.getRevision().getProfile(wrd.getRevision());
			} else {
				curProf = SFiles.getRevision().getLearningProfile(SFiles.getProfiles());
			}
		} else {
			// A stored cramming profile index not below the profile count is reset to the last
			// profile through setCrammingProfile before it is read.
			if (SFiles.getRevision().getCrammingProfile(SFiles.getProfiles()) >= SFiles.getProfiles().size()) {
				SFiles.getRevision().setCrammingProfile(SFiles.getProfiles(), SFiles.getProfiles().size() - 1);
			}
			curProf = SFiles.getRevision().getCrammingProfile(SFiles.getProfiles());
		}
		return curProf;
	}
	
	public ProfileClass getCurProf(Context context) {
		return getCurProf(context, getCurrentWord());
	}
	
	public ProfileClass getCurProf(Context context, int wrd) {
		return getCurProf(context, get(wrd));
	}
	
	public ProfileClass getCurProf(Context context, Word wrd) {
		return SFiles.getProfiles().get(getCurProfNum(context, wrd));
	}
	
	/**
	 * Returns the name of the first exercise below its limit for the current word. It gives an
	 * empty string when all limits are met and null when there is no current word.
	 */
	public String getCurEx(Context context) {
		String str = null;
		if (getCurrentWord() != null) {
            ProfileClass CurrentProfile = getCurProf(context, getCurWordNum());
			for (int i = 0; i < 10; i++) {
					if (getCurrentWord().getPoints(i) < CurrentProfile.getPlim(i)) {
					str = CurrentProfile.getExercise(i);
					break;
					}
			}
            if (str == null) {
                str = "";
            }
		}
		return str;
	}
	
	public String getCurEx(Context context, int wrd) {
		return getCurEx(context, get(wrd));
	}
	
	public String getCurEx(Context context, Word wrd) {
		String str = null;
		ProfileClass CurrentProfile = SFiles.getProfiles().get(getCurProfNum(context, wrd));
		for (int i = 0; i < 10; i++) {
			if (wrd.getPoints(i) < CurrentProfile.getPlim(i)) {
				str = CurrentProfile.getExercise(i);
				break;
			}
		}
		if (str == null) {
			str = "";
		}
		return str;
	}
	
	/**
	 * Same search as getCurEx but returns the index, or -1 when there is no current word or all
	 * limits are met.
	 */
	public int getCurExNum(Context context) {
		int curExNum = -1;
		if (getCurrentWord() != null) {
			ProfileClass CurrentProfile = SFiles.getProfiles().get(getCurProfNum(context, getCurWordNum()));
				
			for (int i = 0; i < 10; i++) {
					if (getCurrentWord().getPoints(i) < CurrentProfile.getPlim(i)) {
					curExNum = i;
					break;
					}
			}
		}
		return curExNum;
	}
	
	public int getCurExNum(Context context, int wrd) {
		return getCurExNum(context, get(wrd));
	}
	
	public int getCurExNum(Context context, Word wrd) {
		int curExNum = -1;
		ProfileClass CurrentProfile = SFiles.getProfiles().get(getCurProfNum(context, wrd));
		for (int i = 0; i < 10; i++) {
			if (wrd.getPoints(i) < CurrentProfile.getPlim(i)) {
				curExNum = i;
				break;
			}
		}
		return curExNum;
	}

	public void checkPoints(Context context) {
		int i, j;

		//Check points
		for (i = 0; i < size(); i++) {
			for (j = 0; j < 10; j++) {
				if (get(i).getPoints(j) >= SFiles.getProfiles().get(getCurProfNum(context, get(i))).getPlim(j)) {
					if (j == 10 - 1) {
						get(i).setLearnt(true);
					}
				} else {
					break;
				}
			}
		}

		//Naučené položky odstranit ze sady a odpovídající řádek
		//v seznamu označit jako zaškrtnutý
		
		for (i = size() - 1; i >= 0; i--) {
			Word wrd = get(i);
			if (wrd.getLearnt()) {
				switch (CommonValues.mode) {
					case 0:
						if (wrd.getRow() < SFiles.filteredData.size()) {
							SFiles.filteredData.get(wrd.getRow()).setChecked(true);
							Intent intent = new Intent("updateActionBar");
							context.sendBroadcast(intent);
						}
						if (SFiles.getRevision().revisionEnabled) {
                            System.out.println("Adding revision item...");
							addRevisionItem(context, wrd);
						}
						break;
					case 2:
                        System.out.println("Adding revision item...");
						addRevisionItem(context, wrd);
						break;
					default:
						break;
				}
				remove(i);
				count++;
			}
		}
		
		//Uložit do souboru lists
		SFiles.saveListsMetadata(context, SFiles.getListsMetaData(context));
		
	}
	
	/**
	 * A word with revision -1 gets a new RevisionEntry in the revision metadata. Otherwise its
	 * entry goes back to its current revision when error points exceed a nonzero mistake limit.
	 * Failing that, it moves to the next revision if one exists with a profile other than -1, or
	 * else is marked learnt. For example, with three revisions, stage 1 moves to 2 and stage 2 is
	 * marked learnt.
	 */
	public void addRevisionItem(Context context, Word wrd) {
        System.out.println("Adding revision item. Revision: " + (wrd.getRevision() + 1));
        RevisionMetadata rm = SFiles.getListsMetaData(context).getRevisionMetadata();
		if (wrd.getRevision() == -1) {
			RevisionEntry re = new RevisionEntry(rm, wrd.getEntry());
			rm.add(re);
		} else {
			RevisionEntry re = (RevisionEntry)wrd.getEntry();	
			if ((wrd.getErrorPoints() > SFiles.getRevision().getMistakeLimit()) && SFiles.getRevision().getMistakeLimit() != 0) {
                System.out.println("Resetting revision...");
                re.setRevision(context, re.getRevision());
			} else if ((wrd.getRevision() < (SFiles.getRevision().getNumOfRevisions() - 1)) && (SFiles.getRevision().getProfile(wrd.getRevision() + 1) != -1)) {
                System.out.println("Next revision...");
                re.setRevision(context, re.getRevision() + 1);
			} else {
                System.out.println("Removing revision item...");
                re.setLearnt(true);
			}
		}
	}
	
	public Word get(int num) {
		return portion.get(num);
	}
	
	public Word getCurrentWord() {
		// Returns null before the first successful next.
		return curWordNum >= 0 ? get(curWordNum) : null;
	}
	
	public int getCurWordNum() {
		return curWordNum;
	}
	
	public void add(Word wrd) {
		portion.add(wrd);
	}
	
	public void remove(int num) {
		portion.remove(num);
	}
	
	public int size() {
		return portion.size();
	}

	public int initSize() {
		return initSize;
	}
	
	public ListTableRow getListTableRow(Word w) {
		// Maps the row index back: below filteredData.size() it reads filteredData, otherwise
		// hmRevisionData after subtracting that size.
		return w.getRow() < SFiles.filteredData.size() ? SFiles.filteredData.get(w.getRow()) : SFiles.hmRevisionData.get(w.getRow() - SFiles.filteredData.size());
	}
	
	public int getLearntCount() {
		return count;
	}
	
	public boolean hasMosaic(Context context, int profile, int curexnum) {
		boolean hasMosaic = false;
		ProfileClass prof = SFiles.getProfiles().get(profile);
		// Checks only exercises after curexnum; with curexnum -1 all ten are checked.
		for (int i = (curexnum+1); i < 10; i++) {
			if (prof.getExercise(i).equals("Mosaic")) {
				hasMosaic = true;
				break;
			}
		}
		return hasMosaic;
	}
	
	public boolean hasMosaic(Context context, int wrd) {
		return hasMosaic(context, get(wrd));
	}
	
	public boolean hasMosaic(Context context, Word wrd) {
		int curexnum = getCurExNum(context, wrd);
		int prof = getCurProfNum(context, wrd);
		return hasMosaic(context, prof, curexnum);
	}
	
	public boolean isAdded() {
		return added;
	}
	
	public void setAdded(boolean added) {
		this.added = added;
	}
	
	public boolean isSubtracted() {
		return subtracted;
	}
	
	public void setSubtracted(boolean subtracted) {
		this.subtracted = subtracted;
	}
}
