/*
 * Keeps a word list in memory as five linked lists indexed alike (ids, learnt flags, kanji, kana,
 * meaning maps), plus a title per locale, and moves it to and from the first sheet of an XLSX
 * workbook. readFromXLSX parses the title rows, the language columns and the entry rows.
 * saveToXLSX writes the same layout back through a temporary file. The derived sets kanjis and
 * langs are rebuilt by updKanjis and checkLangs after bulk changes and extended directly on add.
 * Mutators run under the shared lock from Metadata and set needUpdate so that a later save
 * persists them.
 */
package com.cyrivio.draico.metadata;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.jl_dict.StrOps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ListMetadata extends Metadata {

    private String TAG = "ListMetadata";

    /**
     * Maps a locale code to the list's title; the default single-title layout stores its title
     * under the empty-string key.
     */
    private Map<String, String> name;

    /**
     * Element i of ids, lrnt, kjs, kns and mngs describes the same entry, so every insert, set or
     * remove has to touch all five at the same index.
     */
    private LinkedList<String> ids;
    private LinkedList<BooleanHolder> lrnt;
    private LinkedList<StringBuilder> kjs, kns;
    private LinkedList<Map<String, String>> mngs;

    /**
     * Distinct kanji characters found across all kjs strings, kept sorted; getEntriesByKanji uses
     * it as a quick membership test before scanning.
     */
    private TreeSet<Character> kanjis;
    /**
     * Union of the meaning-map keys of all entries; its sorted order fixes the order of the
     * meaning columns on save.
     */
    private Set<String> langs;
    /**
     * Counted only while reading, as entries whose first cell is a positive number; edits leave it
     * alone, and only setLearntCount changes it afterwards.
     */
    private int learnt;
    private boolean active = false;

    /**
     * The superclass constructor reads the file, then the derived sets are rebuilt; updKanjis must
     * run first because it creates empty lists when nothing was read, and checkLangs iterates
     * mngs.
     */
    public ListMetadata(Context context, String fl_path, long crc){ super(context, fl_path, crc); updKanjis(); checkLangs(); }
    /**
     * When path is not a regular file nothing is read, so updKanjis creates five empty lists and
     * checkLangs yields an empty langs.
     */
    public ListMetadata(Context context, String fl_path){ super(context, fl_path); updKanjis(); checkLangs(); }
    /**
     * Leaves every list and the name map null; size, get and iteration dereference the lists, so
     * they need filling before use.
     */
    public ListMetadata(String fl_path, boolean empty){ super(fl_path, empty); }

    /**
     * Replaces the whole in-memory list with the workbook at path; if the file cannot be opened or
     * parsed it logs and returns, leaving the previous data and CRC as they were.
     */
    public void readFromXLSX(Context context) {
        synchronized (lock()) {
            // Reading
            FileInputStream fl = null;
            XSSFWorkbook workbook;
            try {
                fl = new FileInputStream(path);
                workbook = new XSSFWorkbook(fl);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return;
            }

            (ids = new LinkedList<>()).clear();
            (lrnt = new LinkedList<>()).clear();
            (kjs = new LinkedList<>() ).clear();
            (kns = new LinkedList<>() ).clear();
            (mngs = new LinkedList<>()).clear();
            name = new TreeMap<>();

            Sheet sheet = workbook.getSheetAt(0);

            boolean defaultview = true;
            // A frozen pane split below row 1 marks the multi-locale layout that saveToXLSX
            // writes: one title row per locale, a column-header row, then entries. Otherwise row 0
            // holds one title and entries start at row 1.
            if (sheet.getPaneInformation() != null && sheet.getPaneInformation().isFreezePane() && sheet.getPaneInformation().getHorizontalSplitPosition() > 1)
                defaultview = false;
            int topRowNum = 1;
            // Entries start at the split row; for example three title rows plus the header row
            // give split 4, so titles come from rows 0 to 2 and entries from row 4 on.
            if (!defaultview) topRowNum = sheet.getPaneInformation().getHorizontalSplitPosition();

            if (defaultview)
                try {
                    // A missing or non-text cell gives an empty title, so name always holds at
                    // least one key.
                    name.put("", sheet.getRow(0).getCell(0).getStringCellValue());
                } catch (Exception e) {
                    name.put("", "");
                }
            else
                for (int i = 0; i < topRowNum - 1; i++) {
                    Row row = sheet.getRow(i);
                    String loc, nam;
                    try {
                        loc = row.getCell(0).getStringCellValue();
                    } catch (Exception e) {
                        loc = "";
                    }
                    try {
                        nam = row.getCell(1).getStringCellValue();
                    } catch (Exception e) {
                        nam = "";
                    }
                    name.put(loc, nam);
                }

            ArrayList<String> langNames = new ArrayList<>();
            if (!defaultview) {
                // The header row's meaning label is merged across all language columns starting at
                // column 3, so its width gives the language count even when trailing language
                // cells on row 0 are blank.
                int mergAreaSize = 1;
                for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
                    CellRangeAddress cra = sheet.getMergedRegion(i);
                    if (cra.getFirstRow() == topRowNum - 1 && cra.getFirstColumn() == 3) {
                        mergAreaSize = cra.getLastColumn() + 1 - cra.getFirstColumn();
                        break;
                    }
                }
                Row langRow = sheet.getRow(0);
                int k = 0;
                // Reads language names from column 3 on while a cell exists or the merged width is
                // not yet covered; with width 2 and only column 3 filled, the loop still runs
                // twice and the second name is empty.
                while ((langRow.getCell(k + 3) != null) || (k < mergAreaSize)) {
                    try {
                        String l = langRow.getCell(k + 3).getStringCellValue();
                        langNames.add(l);
                    } catch (Exception e) {
                        langNames.add("");
                    }
                    k++;
                }
            } else
                langNames.add("");

            Log.d(TAG, "Reading list " + name.get(name.keySet().iterator().next()) + "... Top row number of the bottom pane is " + topRowNum);

            learnt = 0;
            // Column 0 is the learnt flag, column 1 the kanji, column 2 the kana, and columns 3
            // onward the meanings keyed by langNames in column order; null rows are skipped.
            for (int i = topRowNum; i < sheet.getLastRowNum() + 1; i++) {
                Row r = sheet.getRow(i);
                if (r != null) {
                    Cell cell;
                    String nm;
                    boolean lrn = false;
                    cell = r.getCell(0);

                    try {
                        // A text, blank or missing cell makes getNumericCellValue throw, which
                        // counts as not learnt, as does zero or a negative number.
                        double dbl = cell.getNumericCellValue();
                        if (dbl > 0) {
                            lrn = true;
                        }
                    } catch (Exception e) {
                        lrn = false;
                    }

                    cell = r.getCell(1);
                    try {
                        nm = cell.getStringCellValue();
                    } catch (Exception e) {
                        nm = "";
                    }

                    String map = "";
                    cell = r.getCell(2);
                    try {
                        map = cell.getStringCellValue();
                    } catch (Exception e) {
                    }

                    Map<String, String> mng = new TreeMap<>();
                    for (int j = 0; j < langNames.size(); j++) {
                        cell = r.getCell(j + 3);
                        try {
                            String meaning = cell.getStringCellValue();
                            // Empty meanings are left out of the map, so checkLangs only sees
                            // languages that have text for some entry.
                            if (meaning.length() > 0)
                                mng.put(langNames.get(j), meaning);
                        } catch (Exception e) {
                            System.out.println("No value in the meaning cell " + (j + 3));
                        }
                    }
                    //lrnt cannot be null here
                    String id = UUID.randomUUID().toString();
                    ListEntry lstEntry = new ListEntry(id, this, lrn, nm, map, mng);
                    // Entries that fail isValid are dropped entirely and are not counted as
                    // learnt.
                    if (lstEntry.isValid()) {
                        if (lrn) learnt++;
                        ids.add(lstEntry.getId());
                        lrnt.add(lstEntry.getLearnt(true));
                        kjs.add(lstEntry.getKanji(true));
                        kns.add(lstEntry.getKana(true));
                        mngs.add(lstEntry.getMeanings());
                    }
                }
            }

            try {
                workbook.close();
                fl.close();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

            // Taking the CRC of the file as it now is lets updateFromXLSX skip rereading until the
            // file changes; the derived sets are rebuilt before needUpdate is cleared.
            updateCRC(); updKanjis(); checkLangs();
            needUpdate = false;
        }
    }

    /**
     * Writes the list in the layout readFromXLSX expects and replaces the file at path; it does
     * nothing when the name map or any of the learnt, kanji, kana or meaning lists is null.
     */
    public void saveToXLSX(Context context) {
        synchronized (lock()) {
            if (!(lrnt == null || kjs == null || kns == null || mngs == null || name == null)) {
                XSSFWorkbook wb = new XSSFWorkbook();
                Sheet s = wb.createSheet("----");

                XSSFCellStyle headerCS = wb.createCellStyle();
                headerCS.setAlignment(HorizontalAlignment.CENTER);
                headerCS.setVerticalAlignment(VerticalAlignment.CENTER);

                XSSFCellStyle cs = wb.createCellStyle();
                cs.setWrapText(true);
                cs.setVerticalAlignment(VerticalAlignment.CENTER);

                Row r;
                Cell c;

                int nm = 0;
                // One row per locale: the locale goes in column 0 and the title in columns 1 and
                // 2, which are merged.
                for (String loc : name.keySet()) {
                    r = s.createRow(nm);
                    c = r.createCell(0); c.setCellValue(loc);
                    c.setCellStyle(headerCS);
                    c = r.createCell(1); c.setCellValue(name.get(loc));
                    c.setCellStyle(headerCS);
                    s.addMergedRegion(new CellRangeAddress(nm, nm, 1, 2));
                    nm++;
                }

                int langNumber = 0;
                // Language names go on row 0 from column 3, each merged down across every title
                // row, since the reader looks for them on row 0 only.
                r = s.getRow(0);
                for (String l : langs) {
                    langNumber++;
                    c = r.createCell(langNumber+2); c.setCellValue(l);
                    c.setCellStyle(headerCS);
                    s.addMergedRegion(new CellRangeAddress(0, name.size() - 1, langNumber+2, langNumber+2));
                }

                // The column-header row follows the title rows, with localized kanji, kana and
                // meaning labels in columns 1 to 3.
                r = s.createRow(name.size());
                c = r.createCell(0);
                c = r.createCell(1);
                c.setCellStyle(headerCS);
                c.setCellValue(context.getResources().getString(R.string.c_kanji));
                c = r.createCell(2);
                c.setCellStyle(headerCS);
                c.setCellValue(context.getResources().getString(R.string.c_kana));
                c = r.createCell(3);
                c.setCellStyle(headerCS);
                c.setCellValue(context.getResources().getString(R.string.c_meaning));

                int topRowNum = name.size()+1;

                // Merges the meaning label across one column per language, at least one; with
                // langs {en, ru} it spans columns 3 and 4, which the reader turns back into a
                // language count of 2.
                s.addMergedRegion(new CellRangeAddress(topRowNum-1, topRowNum-1, 3, 3 + (langs.size()-1 >= 0 ? langs.size()-1 : 0)));

                // The split equals the first entry row; with a single title it is 2, which is
                // still above 1, so the reader picks the multi-locale layout.
                s.createFreezePane(0, name.size()+1);

                for (int i = topRowNum; i < lrnt.size() + topRowNum; i++) {
                    int cur = i - topRowNum;

                    r = s.createRow(i);

                    c = r.createCell(0);
                    // Learnt is written as 1.0 or 0.0 so that the reader's positive-number test
                    // restores the flag.
                    if (lrnt.get(cur).value)
                        c.setCellValue(1.0);
                    else
                        c.setCellValue(0.0);

                    c = r.createCell(1);
                    c.setCellStyle(cs);
                    c.setCellValue(kjs.get(cur).toString());

                    c = r.createCell(2);
                    c.setCellStyle(cs);
                    c.setCellValue(kns.get(cur).toString());

                    int l = 0;
                    // Iterates langs in the same order as the header so column l+2 lines up with
                    // its language; a missing meaning is written as empty text, which the reader
                    // drops again.
                    for (String loc : langs) {
                        l++;

                        String val = mngs.get(cur).get(loc);
                        if (val == null) val = "";

                        c = r.createCell(l+2);
                        c.setCellStyle(cs);
                        c.setCellValue(val);
                    }
                }

                // Column 0 keeps its default width, kanji and kana get 5000 and each meaning
                // column 7000, in POI's units of 1/256 of a character width.
                for (int i = 0; i < 3 + (langs.size() >= 0 ? langs.size() : 0); i++)
                    switch (i) {
                        case 0:
                            break;
                        case 1:
                        case 2:
                            s.setColumnWidth(i, 5000);
                            break;
                        default:
                            s.setColumnWidth(i, 7000);
                            break;
                    }

                try {
                    // The workbook goes to path.tmp first and replaces the old file only after
                    // writing without an IOException, so a failed write leaves the original file
                    // in place.
                    File f = new File(path + ".tmp");
                    FileOutputStream fos = new FileOutputStream(f);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    wb.write(bos);
                    fos.close();
                    wb.close();

                    File ff = new File(path);
                    ff.delete();
                    f.renameTo(ff);
                    // Storing the CRC of the file just written keeps updateFromXLSX from rereading
                    // this save.
                    updateCRC();
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return;
                }

                // Reached only when the write succeeded; a failed one keeps needUpdate, so a later
                // save writes the changes.
                needUpdate = false;
            }
        }
    }

    /**
     * Rebuilds langs from scratch as the union of every entry's meaning keys; mngs must not be
     * null.
     */
    private void checkLangs(){
        langs = new TreeSet<>();
        for (Map<String, String> mng : mngs)
            langs.addAll(mng.keySet());
    }

    /**
     * Rebuilds the kanji set from every kanji string, keeping only characters that StrOps.isKanji
     * accepts. When nothing was ever read, it first creates all five lists empty, so the later
     * size, get and checkLangs calls work on an empty list.
     */
    public void updKanjis() {
        kanjis = new TreeSet<>();

        if (lrnt == null) {
            (ids  = new LinkedList<>()).clear();
            (lrnt = new LinkedList<>()).clear();
            (kjs  = new LinkedList<>()).clear();
            (kns  = new LinkedList<>()).clear();
            (mngs = new LinkedList<>()).clear();
        }

        kanjis = new TreeSet<>();
        for (int j = 0; j < lrnt.size(); j++) {
            String kanji = kjs.get(j).toString();
            for (int i = 0; i < kanji.length(); i++)
                if (StrOps.isKanji(kanji.charAt(i)))
                    kanjis.add(kanji.charAt(i));
        }
    }

    /**
     * Returns the title for the locale chosen by getCurNameLocale, or null when there is no name
     * map.
     */
    public String getName(Context context){
        String lcl;
        String res = null;
        if (name == null)
            lcl = null;
        else {
            lcl = getCurNameLocale();
            if (lcl == null) res = "";
        }
        return lcl != null ? getName(lcl) : res;
    }

    public String getName(String locale) {
        return name == null ? null : name.get(locale);
    }

    /**
     * Overwrites the title under whichever locale getName currently shows.
     */
    public void setName(String list_name){
        String locale = getCurNameLocale();
        setName(locale, list_name);
    }

    /**
     * For app setting en or ru it tries the app locale, otherwise the device locale and then the
     * app locale. If none has a title it falls back to the empty key, then en, then the first key
     * in map order; an empty map throws. For example, keys {de, ru} with neither locale matching
     * give de from a TreeMap.
     */
    public String getCurNameLocale() {
        String locale, name0;

        if (name == null)
            locale = "";
        else {
            switch (SFiles.getSettings().curLocale) {
                case "en":
                case "ru":
                    locale = CommonOps.curLocale().getLanguage();
                    name0 = getName(locale);
                    break;
                default:
                    locale = CommonOps.realLocale().getLanguage();
                    name0 = getName(locale);
                    if (name0 == null) {
                        locale = CommonOps.curLocale().getLanguage();
                        name0 = getName(locale);
                    }
            }

            if (name0 == null) {
                Set<String> loc = name.keySet();
                if (loc.size() == 0)
                    throw new IllegalStateException("No meaning!");
                else {
                    if (loc.contains(""))
                        locale = "";
                    else if (loc.contains("en"))
                        locale = "en";
                    else
                        locale = loc.iterator().next();
                }
            }
        }

        return locale;
    }

    public void setName(String updated_locale, String name) {
        // A map created here is a HashMap, so its key order is not sorted like the TreeMap that
        // readFromXLSX builds.
        if (this.name == null) this.name = new HashMap<>();
        this.name.put(updated_locale, name);

        needUpdate = true;
    }

    public int size(){
        return lrnt.size();
    }

    /**
     * Each call builds a new ListEntry from the stored parts at index i, so two calls for one
     * index return distinct instances.
     */
    public ListEntry get(int i){
        return new ListEntry(ids.get(i), this, lrnt.get(i), kjs.get(i), kns.get(i), mngs.get(i));
    }

    public ArrayList<ListEntry> getEntries(){
        ArrayList<ListEntry> arr = new ArrayList<>();
        for (int i = 0; i < lrnt.size(); i++)
            arr.add(get(i));
        return arr;
    }

    /**
     * Replaces all five parts at index i and rebuilds the whole kanji set, because the old entry's
     * kanji may no longer occur anywhere.
     */
    public void set(int i, ListEntry e){
        synchronized (lock()) {
            ids.set(i, e.getId());
            lrnt.set(i, e.getLearnt(true));
            kjs.set(i, e.getKanji(true));
            kns.set(i, e.getKana(true));
            mngs.set(i, e.getMeanings());

            updKanjis();
            needUpdate = true;
        }
    }

    /**
     * Inserts at index i in all five lists and only extends kanjis and langs, since an addition
     * cannot remove a character or language; learnt is not changed.
     */
    public void add(int i, ListEntry e){
        synchronized (lock()) {
            ids.add(i, e.getId());
            lrnt.add(i, e.getLearnt(true));
            kjs.add(i, e.getKanji(true));
            kns.add(i, e.getKana(true));
            mngs.add(i, e.getMeanings());

            for (char kanji : e.getKanjis())
                kanjis.add(kanji);
            langs.addAll(e.getMeanings().keySet());
            needUpdate = true;
        }
    }

    /**
     * A full rebuild is needed because the removed entry's kanji and languages may or may not
     * still be used by other entries.
     */
    public void remove(int i){
        synchronized (lock()) {
            ids.remove(i);
            lrnt.remove(i);
            kjs.remove(i);
            kns.remove(i);
            mngs.remove(i);

            checkLangs();
            updKanjis();
            needUpdate = true;
        }
    }

    /**
     * Matches by the learnt holder rather than by id: returns the position of the first stored
     * holder equal to entry.getLearnt(true), or -1.
     */
    public int indexOf(ListEntry entry) {
        return lrnt.indexOf(entry.getLearnt(true));
    }

    /**
     * Returns the position as an Integer, or null when the id is absent, to fit the Object return
     * type of Metadata.indexById.
     */
    public Object indexById(String id) {
        int ind = ids.indexOf(id);
        return ind >= 0 ? ind : null;
    }

    public int getLearntCount(){ return learnt; }

    public void setLearntCount(int new_learnt){ learnt = new_learnt; }

    /**
     * Returns an empty set at once when no entry contains the character, otherwise scans every
     * kanji string. The result is a TreeSet, so ListEntry must be Comparable or adding throws
     * ClassCastException.
     */
    public Set<ListEntry> getEntriesByKanji(char kanji){
        Set<ListEntry> entries = new TreeSet<>();
        if (kanjis.contains(kanji)) {
            for (int i = 0; i < kjs.size(); i++) {
                StringBuilder kj = kjs.get(i);
                if (kj.toString().contains("" + kanji))
                    entries.add(get(i));
            }
        }
        return entries;
    }

    public Set<Character> getKanjis(){
        // Returns the field itself, so callers see later changes to it.
        return kanjis;
    }

    public boolean isActive(){ return active; }

    /**
     * With update true it marks the global lists metadata as needing a save; this object's
     * needUpdate is not touched.
     */
    public void setActive(Context context, boolean a, boolean update){
        active = a;
        if (update) SFiles.getListsMetaData(context).setNeedsUpdate(true);
    }

    public String toString(){
        // The cast selects the Context overload instead of getName(String).
        return getName((Context) null);
    }

    // ================================================================================================================================
    //                                                          Collections compatible
    // ================================================================================================================================

    public boolean isEmpty() {
        return kjs.isEmpty();
    }

    public boolean contains(Object o) {
        // Uses the same learnt-holder match as indexOf.
        return o instanceof ListEntry && lrnt.contains(((ListEntry) o).getLearnt(true));
    }

    @NonNull
    public Iterator<Entry> iterator() {
        // Walks indices from 0 and builds entries through get; next returns null rather than
        // throwing once exhausted. remove deletes the last returned entry and steps count back, so
        // the entry that shifts into its place is not skipped.
        return new Iterator<Entry>() {
            private int count = 0;

            private Entry curElement;

            @Override
            public boolean hasNext() {
                return count < kjs.size();
            }

            @Override
            public void remove() {
                ListMetadata.this.remove(curElement);
                count--;
            }

            @Override
            public Entry next() {
                if (!hasNext()) return null;
                curElement = ListMetadata.this.get(count);
                count++;
                return curElement;
            }
        };
    }

    public boolean add(Entry lentry) {
        boolean success = false;

        // Appends only ListEntry instances that contains does not already find, and updates kanjis
        // and langs as add(int, ListEntry) does; anything else returns false.
        if (lentry instanceof ListEntry && !contains(lentry)) {
            ListEntry le = (ListEntry)lentry;
            synchronized (lock()) {
                ids.add(le.getId());
                lrnt.add(le.getLearnt(true));
                kjs.add(le.getKanji(true));
                kns.add(le.getKana(true));
                mngs.add(le.getMeanings());

                for (char kanji : le.getKanjis())
                    kanjis.add(kanji);
                langs.addAll(le.getMeanings().keySet());
                needUpdate = true;
                success = true;
            }
        }

        return success;
    }

    public boolean remove(Object lentry) {
        boolean success = false;

        if (lentry instanceof ListEntry) {
            ListEntry le = (ListEntry)lentry;
            // remove(int) takes the lock again inside this block; Java monitors are reentrant, so
            // the nesting does not deadlock.
            int ind = indexOf(le);
            if (ind >= 0) {
                synchronized (lock()) {
                    remove(ind);
                    success = true;
                }
            }
        }

        return success;
    }
}
