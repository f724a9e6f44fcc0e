/*
 * Picks, from a learning portion, the words to be quizzed together in a Mosaic exercise, and
 * tracks scoring for them. The constructor keeps the current word plus same-kind words whose
 * current exercise is Mosaic. It counts same-kind words that will reach Mosaic later, then trims
 * the group at random. When no usable group results, the list stays null and size() reports 0.
 * Points are then added or taken at most once per entry, through two flag arrays parallel to the
 * list.
 */
package com.cyrivio.draico.jlex;

import android.content.Context;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.ProfileClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class MosaicPortion implements Serializable {
    private Portion portion;
    private ArrayList<Word> mosaicPortion;
    private static int PORTION_STANDARD_LENGTH = 6;
    private boolean[] added, substracted;
    private int wordsComming = 0;

    public MosaicPortion(Context context, Portion portion) {
        this.portion = portion;
        boolean typeWord;

        // Words are split into TYPE_WORD and all other types; only words on the current word's side
        // of that split are grouped together.
        if (portion.getCurrentWord().getType() == Word.TYPE_WORD)
            typeWord = true;
        else typeWord = false;

        ArrayList<Word> MPortion = new ArrayList<>();

        MPortion.add(portion.getCurrentWord());

        // The current word was added first, so it is skipped here; with a TYPE_WORD current word,
        // a non-TYPE_WORD entry is neither added nor counted.
        for (int i = 0; i < portion.size(); i++) {
            if (i != portion.getCurWordNum()) {
                Word wrd = portion.get(i);

                boolean wordType;
                if (wrd.getType() == Word.TYPE_WORD)
                    wordType = true;
                else wordType = false;
                if (typeWord == wordType)

                    if (portion.getCurEx(context, wrd).equals("Mosaic"))
                        MPortion.add(wrd);
                    else if (portion.hasMosaic(context, wrd)) wordsComming++;
            }
        }

        int mSize = MPortion.size();
        int allMosaicSize = mSize + wordsComming;
        // With six or fewer candidates, any pending word cancels the group; above six, the group
        // is cancelled only if pending words outnumber ready ones by more than one.
        if (allMosaicSize <= PORTION_STANDARD_LENGTH) {
            if (wordsComming != 0) return;
        } else if (wordsComming - mSize > 1) return;

        Random rand = new Random();

        // Random removals shift words to the pending count until the group holds at most six and
        // exceeds the pending count by at most one; for example, 5 ready and 3 pending ends at 4
        // and 4. Any index can be drawn, including the current word at 0.
        while (MPortion.size() > PORTION_STANDARD_LENGTH ||
                wordsComming != 0 && MPortion.size() - wordsComming > 1) {
            int ind = rand.nextInt(MPortion.size());
            MPortion.remove(ind);
            wordsComming++;
        }

        mosaicPortion = MPortion;
        substracted = new boolean[mosaicPortion.size()];
        added = new boolean[mosaicPortion.size()];

        for (boolean aSubstracted : substracted) aSubstracted = false;

        for (boolean anAdded : added) anAdded = false;
    }

    public Word get(int num) {return mosaicPortion.get(num); }


    public int size() {
        if (mosaicPortion == null) return 0;
        else return mosaicPortion.size();
    }

    public boolean isSubstracted(int num) {return substracted[num]; }

    public void setSubstracted(int num) {substracted[num] = true;}

    /**
     * The Word overloads find the entry by indexOf; a word not in the group gives -1, and the
     * array access throws.
     */
    public boolean added(Word word) {return added(mosaicPortion.indexOf(word)); }

    public boolean added(int order) {return added[order]; }

    public void setAdded(boolean added, int order) {this.added[order] = added; }

    public void addPoints(Context context, int portOrder) {
        // Marking the entry before scoring means a repeated call for it neither scores nor speaks
        // again.
        if (added(portOrder)) return;

        setAdded(true, portOrder);

        Word wrd = get(portOrder);

        ProfileClass curProf = portion.getCurProf(context, wrd);
        int curExNum = portion.getCurExNum(context, wrd);

        // A word already penalised in this group gets no reward, but it is still spoken.
        if (!isSubstracted(portOrder))
            wrd.addPoints(curProf.getPadd(curExNum), curExNum);

        CommonOps.speakAndWait(context, wrd);
    }


    public void addPoints(Context context, Word word) { addPoints(context, mosaicPortion.indexOf(word)); }

    public void substractPoints(Context context, int portOrder) {
        Word wrd = get(portOrder);

        ProfileClass curProf = portion.getCurProf(context, wrd);
        int curExNum = portion.getCurExNum(context, wrd);

        // The penalty is applied at most once per entry, however many wrong attempts follow.
        if (!isSubstracted(portOrder)) {
            setSubstracted(portOrder);
            System.out.println("Substracting " + curProf.getPsbs(curExNum) + " points for " +
                    wrd.getKana());
            wrd.sbsPoints(curProf.getPsbs(curExNum), curExNum);
        }
    }


    public void substractPoints(Context context, Word word) { substractPoints(context, mosaicPortion.indexOf(word)); }
}
