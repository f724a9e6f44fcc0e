/*
 * Holds one entry of a ListMetadata list: learnt flag, kanji, kana and meanings, plus a cached
 * array of the kanji characters in its kanji text. Setters change the shared holder and builder
 * objects in place under the lock, and only when the value actually differs; each such change
 * marks the owning list as needing an update. The kanji cache is rebuilt whenever the kanji text
 * changes and backs containsKanji. sync re-fetches the owning list from the SFiles registry and
 * takes over the stored entry's objects, matching it by id.
 */
package com.cyrivio.draico.metadata;

import android.content.Context;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.jl_dict.StrOps;

import java.util.ArrayList;
import java.util.Map;

public class ListEntry extends Entry {

    private ListMetadata listMetadata;
    private char[] kanjis;

    public ListEntry(String id, ListMetadata listMetadata, boolean learnt, String kanji, String kana, Map<String, String> meanings){
        this(id, listMetadata, new BooleanHolder(learnt), new StringBuilder(kanji), new StringBuilder(kana), meanings);
    }
    public ListEntry(String id, ListMetadata listMetadata, BooleanHolder learnt, StringBuilder kanji, StringBuilder kana, Map<String, String> meanings){
        super(id, learnt, kanji, kana, meanings);
        this.listMetadata = listMetadata;
        updateKanjis();
    }

    /**
     * List entries carry no revision or number: these return -1 or null, and setNumber ignores its
     * argument.
     */
    @Override
    public int getRevision() {
        return -1;
    }
    
    @Override
    public int getNumber(){
        return -1;
    }
    
    @Override
    public IntegerHolder getNumber(boolean unused){
        return null;
    }

    @Override
    public void setNumber(int number) {
        // Do nothing
    }

    /**
     * Only a real change moves the owner's learnt count, by one: false to true adds 1, true to
     * false subtracts 1, and setting the current value again does nothing.
     */
    @Override
    public void setLearnt(boolean learnt){
        synchronized (lock()) {
            if(this.learnt.value != learnt) {
                if (learnt) listMetadata.setLearntCount(listMetadata.getLearntCount() + 1);
                else listMetadata.setLearntCount(listMetadata.getLearntCount() - 1);

                this.learnt.value = learnt;
                listMetadata.setNeedUpdate(true);
            }
        }
    }
    @Override
    public void setKanji(String kanji){
        synchronized (lock()) {
            if(!this.kanji.toString().equals(kanji)) {
                // The existing builder is cleared and refilled rather than replaced, so any other
                // holder of the same object sees the new text.
                this.kanji.delete(0, this.kanji.length());
                this.kanji.append(kanji);
                this.kanji.trimToSize();

                updateKanjis();
                listMetadata.setNeedUpdate(true);
            }
        }
    }
    @Override
    public void setKana(String kana){
        synchronized (lock()) {
            if(!this.kana.toString().equals(kana)) {
                this.kana.delete(0, this.kana.length());
                this.kana.append(kana);
                this.kana.trimToSize();

                listMetadata.setNeedUpdate(true);
            }
        }
    }
    @Override
    public void setMeaning(String meaning){
        setMeaning(getCurMeaningLanguage(), meaning);
    }
    @Override
    public void setMeaning(String language, String meaning){
        synchronized (lock()) {
            String m = this.meaning.get(language);
            // A language with no meaning yet gives null here and takes this one.
            if (m == null || !m.equals(meaning)) {
                this.meaning.put(language, meaning);
                listMetadata.setNeedUpdate(true);
            }
        }
    }

    public ListMetadata getListMetadata() {
        return listMetadata;
    }

    public char[] getKanjis() {
        return kanjis;
    }
    /**
     * Keeps, in order and with repeats, the characters that StrOps.isKanji accepts; it collects
     * them first and then copies them into an exactly sized array.
     */
    public void updateKanjis() {
        ArrayList<Character> arr = new ArrayList<>();
        for (int i = 0; i < kanji.length(); i++) {
            if(StrOps.isKanji(kanji.charAt(i)))
                arr.add(kanji.charAt(i));
        }
        kanjis = new char[arr.size()];
        for (int i = 0; i < kanjis.length; i++) {
            kanjis[i] = arr.get(i);
        }
    }

    @Override
    public Metadata getMetadata() {
        return listMetadata;
    }

    public boolean containsKanji(char containedkanji){
        boolean has = false;
        for(char krjn : kanjis){
            if(containedkanji == krjn) {
                has = true;
                break;
            }
        }
        return has;
    }

    @Override
    public boolean isDue(){
        return true;
    }

    /**
     * Compares by identity, so the entry counts as out of sync whenever the registry holds a
     * different list object for the same path, such as one loaded again.
     */
    @Override
    public boolean outOfSync(Context context){
        return SFiles.getListsMetaData(context).getList(this.getMetadata().getPath()) != this.getMetadata();
    }

    @Override
    public boolean sync(Context context) {
        // listMetadata is reassigned before the id lookup, so when the id is gone and false is
        // returned, the entry already points at the new list but keeps its old values.
        listMetadata = SFiles.getListsMetaData(context).getList(this.getMetadata().getPath());
        Integer roI = (Integer) listMetadata.indexById(this.getId());
        if(roI==null) return false;
        ListEntry le = listMetadata.get(roI);
        // Takes over the stored entry's objects by reference rather than copying them, so later
        // edits through either side act on the same data.
        this.learnt = le.learnt;
        this.kanji = le.kanji;
        this.kana = le.kana;
        this.meaning = le.meaning;
        updateKanjis();
        return true;
    }
}
