/*
 * Keeps one kanji list in memory as five parallel linked lists and moves it to and from the first
 * sheet of an XLSX workbook. That sheet has a title merged across columns 0–3 in row 0, a header
 * in row 1, panes frozen below those two rows and one entry per row from row 2. readFromXLSX
 * rebuilds the lists from such a sheet. saveToXLSX writes them back through a temporary file that
 * is then renamed over the path, and the static createXLSX builds a new file from plain text.
 * Every mutator runs under the shared lock() and sets needUpdate; a completed read or save clears
 * it.
 */
package com.cyrivio.draico.metadata;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cyrivio.draico.jlex.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class KanjiListMetadata extends Metadata {

    private String name;
    private int learnt;
    /**
     * The five lists share one index: element i of each describes the same row, so every insert,
     * set or remove below touches all five together to keep them aligned.
     */
    private LinkedList<String> ids;
    private LinkedList<BooleanHolder> lrnt;
    private LinkedList<StringBuilder> kjs;
    private LinkedList<StringBuilder> cmts;
    private LinkedList<IntegerHolder> nums;

    public KanjiListMetadata(Context context, String path){
        super(context, path);
        // The null check keeps any lists already assigned while the superclass constructor ran;
        // otherwise empty ones are created so size and isEmpty work at once.
        if(lrnt==null){
            ids = new LinkedList<String>();
            lrnt = new LinkedList<BooleanHolder>();
            kjs  = new LinkedList<StringBuilder>();
            cmts = new LinkedList<StringBuilder>();
            nums = new LinkedList<IntegerHolder>();
        }
    }
    public KanjiListMetadata(Context context, String path, long crc){
        super(context, path, crc);
        if(lrnt==null) {
            ids  = new LinkedList<String>();
            lrnt = new LinkedList<BooleanHolder>();
            kjs  = new LinkedList<StringBuilder>();
            cmts = new LinkedList<StringBuilder>();
            nums = new LinkedList<IntegerHolder>();
        }
    }

    /**
     * This constructor leaves the five lists unassigned, so the list accessors have nothing to
     * work on until readFromXLSX assigns them.
     */
    @SuppressWarnings("unused")
    public KanjiListMetadata(String path, boolean dummy){
        super(path, dummy);
    }

    /**
     * If the file cannot be opened or parsed, the method returns before touching the lists. Once
     * it opens, the lists are replaced with empty ones even if the layout check below rejects the
     * sheet.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void readFromXLSX(Context context){
        synchronized (lock()) {
            FileInputStream fis; XSSFWorkbook workbook;
            try {
                fis = new FileInputStream(path);
                workbook = new XSSFWorkbook(fis);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            ids = new LinkedList<String>();
            lrnt = new LinkedList<BooleanHolder>();
            kjs = new LinkedList<StringBuilder>();
            cmts = new LinkedList<StringBuilder>();
            nums = new LinkedList<IntegerHolder>();

            Sheet s = workbook.getSheetAt(0);
            // A sheet counts as a kanji list only if its panes are frozen after exactly two rows,
            // as saveToXLSX and createXLSX write them; any other sheet is reported and the lists
            // stay empty.
            if (s.getPaneInformation() != null && s.getPaneInformation().isFreezePane() && s.getPaneInformation().getHorizontalSplitPosition() == 2) {
                name = s.getRow(0).getCell(0).getStringCellValue();
                System.out.println("Reading kanji list "+name);

                boolean lrnt;
                int topRow = 2;
                learnt = 0;

                // getLastRowNum is zero-based, so the +1 makes the last row inclusive; rows that
                // were never created come back null and are skipped.
                for (int i = topRow; i < s.getLastRowNum() + 1; i++) {
                    Row r = s.getRow(i);
                    if (r == null) continue;

                    Cell c = r.getCell(0);
                    try {
                        // Column 0 is the learnt flag: any positive number counts as learnt and
                        // raises the learnt counter, e.g. 1.0 is learnt, while 0.0, text or a
                        // missing cell is not.
                        if(c.getNumericCellValue()>0){
                            lrnt = true;
                            learnt++;
                        } else
                            lrnt = false;
                    } catch (Exception e) {
                        lrnt = false;
                    }
                    String kj;
                    Cell kjc = r.getCell(1);
                    // Column 1 holds the kanji text; a row whose cell is missing or not text is
                    // dropped entirely.
                    try{
                        kj = kjc.getStringCellValue();
                        if(kj==null) continue;
                    } catch(Exception exc){
                        continue;
                    }

                    String com;
                    Cell comc = r.getCell(2);
                    // The comment in column 2 is optional; a missing or non-text cell becomes the
                    // empty string.
                    try{
                        com = comc.getStringCellValue();
                    } catch(Exception exc){
                        com = "";
                    }
                    if(com==null){
                        com = "";
                    }
                    Integer num;
                    Cell numc = r.getCell(3);
                    // Only a numeric cell in column 3 yields a number, truncated to int (12.7
                    // becomes 12); blanks and text give null.
                    if(numc!=null && numc.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                        try {
                            num = (int) numc.getNumericCellValue();
                        } catch (Exception e) {
                            num = null;
                        }
                    } else num = null;

                    // Ids are not stored in the sheet, so every load assigns new random ones, and
                    // an id found by indexById is only meaningful for this loaded instance.
                    String id = UUID.randomUUID().toString();

                    // The entry is created with this list as its owner, and the holder objects it
                    // returns with the true flag are stored. An entry that fails isValid is not
                    // added.
                    KanjiListEntry le = new KanjiListEntry(id, this, lrnt, kj, com, num);
                    if(le.isValid()) {
                        ids.add(le.getId());
                        this.lrnt.add(le.getLearnt(true));
                        kjs.add(le.getKanji(true));
                        cmts.add(le.getComment(true));
                        nums.add(le.getNumber(true));
                    }
                }

                // Closing the workbook
                try {
                    workbook.close();
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The checksum is refreshed after the read, and needUpdate is cleared because
                // memory now matches the file.
                updateCRC();
                if(this.lrnt==null){
                    ids = new LinkedList<String>();
                    this.lrnt = new LinkedList<BooleanHolder>();
                    kjs = new LinkedList<StringBuilder>();
                    cmts = new LinkedList<StringBuilder>();
                    nums = new LinkedList<IntegerHolder>();
                }
                needUpdate = false;

            } else System.out.println("Kanji list input not valid!");
        }
    }

    /**
     * Throws IllegalStateException when the lists or the name are unset. It writes the same layout
     * that readFromXLSX checks for, so a saved list can be read back.
     */
    @Override
    public void saveToXLSX(Context context) {
        synchronized (lock()){
        if(lrnt == null || kjs == null || name == null)
            throw new IllegalStateException("Corrupt list!"+name);

        // create a new Workbook for each list
        XSSFWorkbook wb = new XSSFWorkbook();

        // create a new sheet in the Workbook
        Sheet s = wb.createSheet("----");

        XSSFCellStyle headerCS = wb.createCellStyle();
        headerCS.setAlignment(HorizontalAlignment.CENTER);
        headerCS.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFCellStyle cs = wb.createCellStyle();
        cs.setWrapText(true);
        cs.setVerticalAlignment(VerticalAlignment.CENTER);

        //Setting name
        Row r = s.createRow(0);
        Cell c = r.createCell(0);
        c.setCellValue(name);
        c.setCellStyle(headerCS);
        s.addMergedRegion(new CellRangeAddress(0, 0, 0, 3));

        r = s.createRow(1);
        c = r.createCell(1);
        c.setCellStyle(headerCS);
        c.setCellValue(context.getResources().getString(R.string.c_kanji));
        c = r.createCell(2);
        c.setCellValue(context.getResources().getString(R.string.c_comment));
        c.setCellStyle(headerCS);
        c = r.createCell(3);
        c.setCellValue("№");
        c.setCellStyle(headerCS);

        s.createFreezePane(0, 2);//Freeze the name and header rows
        int num, topRow = 2;
        // Entry n goes to row n+2, e.g. entry 0 to row 2. Learnt is stored as 1.0 or 0.0, which
        // readFromXLSX reads back through its greater-than-zero test.
        for(int i=topRow; i<lrnt.size()+topRow; i++){
            num = i - topRow;
            r = s.createRow(i);
            c = r.createCell(0);
            if(lrnt.get(num).value)
                c.setCellValue(1.0);
            else
                c.setCellValue(0.0);
            c = r.createCell(1);
            c.setCellStyle(cs);
            c.setCellValue(kjs.get(num).toString());
            c = r.createCell(2);
            c.setCellStyle(cs);
            c.setCellValue(cmts.get(num).toString());
            c = r.createCell(3);
            c.setCellStyle(cs);
            // Only non-negative numbers are written; null or negative ones become an empty text
            // cell, which readFromXLSX reads back as null because it is not numeric.
            if(nums.get(num)!=null && nums.get(num).value!=null && nums.get(num).value>=0){
                //noinspection ConstantConditions
                c.setCellValue(nums.get(num).value);
            } else c.setCellValue("");
        }

        // Well-look is everything!
        s.setColumnWidth(1, 2000);
        s.setColumnWidth(2, 5000);
        s.setColumnWidth(3, 1000);

        // Write the output to a file
        try {
            // The workbook is written to path plus ".tmp", the old file is deleted and the
            // temporary file is renamed onto the path. The results of delete and rename are not
            // acted on.
            File f = new File(path+".tmp");
            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            wb.write(bos);
            fos.close();
            wb.close();
            File ff = new File(path);
            if(!ff.delete()){
                //Can't do much during sync
            }
            if(!f.renameTo(ff)){
                //Can't do much during sync
            }
            // The checksum and needUpdate change only after the write completes; an IOException
            // returns with needUpdate left as it was.
            updateCRC();
        } catch (IOException exc) {
            exc.printStackTrace();
            return;
        }
        needUpdate = false;
        }
    }

    /**
     * Turns text into a new list file using the same sheet layout as saveToXLSX. Each line of
     * kanjis is one group, and every character of a group becomes its own row, marked as learnt.
     * Being static, it locks on lock() and writes straight to path without creating a list object.
     */
    public static void createXLSX(Context context, String kanjis, String name, String path) {
        synchronized (lock()) {
            // create a new Workbook for each list
            XSSFWorkbook wb = new XSSFWorkbook();

            // create a new sheet in the Workbook
            Sheet s = wb.createSheet("----");

            XSSFCellStyle headerCS = wb.createCellStyle();
            headerCS.setAlignment(HorizontalAlignment.CENTER);
            headerCS.setVerticalAlignment(VerticalAlignment.CENTER);
            XSSFCellStyle cs = wb.createCellStyle();
            cs.setWrapText(true);
            cs.setVerticalAlignment(VerticalAlignment.CENTER);

            //Setting name
            Row r = s.createRow(0);
            Cell c = r.createCell(0);
            c.setCellValue(name);
            c.setCellStyle(headerCS);
            s.addMergedRegion(new CellRangeAddress(0, 0, 0, 3));

            r = s.createRow(1);
            c = r.createCell(1);
            c.setCellStyle(headerCS);
            c.setCellValue(context.getResources().getString(R.string.c_kanji));
            c = r.createCell(2);
            c.setCellValue(context.getResources().getString(R.string.c_comment));
            c.setCellStyle(headerCS);
            c = r.createCell(3);
            c.setCellValue("№");
            c.setCellStyle(headerCS);

            s.createFreezePane(0, 2);//Freeze the name and header rows
            String kjs[] = kanjis.split("\n");
            Integer num, cnt[] = null;
            String cmts;
            int topRow = 2;
            int i = topRow;
            for (String kj : kjs) {
                cmts = null;
                cnt = null;
                // Lines of the form "*CMT*comment[*#*numbers]*#*kanjis" carry a comment and/or numbers
                if (kj.startsWith("*CMT*")) {
                    cmts = kj.substring(5, kj.lastIndexOf("*#*"));
                    String[] cntt;
                    if (cmts.contains("*#*")) {
                        // The part after the inner marker is split on '*' into numbers, e.g. "1*5"
                        // gives [1, 5]; empty parts leave their slot null, and any part that is
                        // not an integer drops all numbers for this line.
                        cntt = cmts.substring(cmts.lastIndexOf("*#*") + 3, cmts.length()).split("\\*");
                        cnt = new Integer[cntt.length];
                        for (int j = 0; j < cntt.length; j++) {
                            String numString = cntt[j];
                            if(numString.length()>0){
                                try {
                                    cnt[j] = Integer.valueOf(numString);
                                } catch (Exception exc) {
                                    cnt = null;
                                    break;
                                }
                            }
                        }
                        cmts = cmts.substring(0, cmts.lastIndexOf("*#*"));
                    } else {
                        // With only one marker, the middle part is either numbers or a comment.
                        // "*CMT*2*#*AB" gives numbers [2] and no comment, while "*CMT*note*#*AB"
                        // fails to parse, so cnt becomes null and "note" stays as the comment.
                        cntt = cmts.split("\\*");
                        cnt = new Integer[cntt.length];
                        for (int j = 0; j < cntt.length; j++) {
                            String numString = cntt[j];
                            if(numString.length()>0){
                                try {
                                    cnt[j] = Integer.valueOf(numString);
                                } catch (Exception exc) {
                                    cntt = null;
                                    cnt = null;
                                    break;
                                }
                            }
                        }
                        if(cntt != null) cmts = null;
                    }
                    kj = kj.substring(kj.lastIndexOf("*#*") + 3);
                }
                // i continues across lines, so rows run on without gaps, while num restarts at 0
                // for each line because topRow is moved to i after the line.
                for (; i < kj.length() + topRow; i++) {
                    num = i - topRow;
                    r = s.createRow(i);
                    c = r.createCell(0);
                    c.setCellValue(1.0);
                    c = r.createCell(1);
                    c.setCellStyle(cs);
                    c.setCellValue("" + kj.charAt(num));
                    c = r.createCell(2);
                    c.setCellStyle(cs);
                    if (cmts != null) {
                        c.setCellValue(cmts);
                    } else {
                        c.setCellValue("");
                    }
                    c = r.createCell(3);
                    c.setCellStyle(cs);
                    // Column 3 takes numbers by position, while the last one counts up. With [1,
                    // 5], row 0 gets 1, and row 1 gets 5 with the slot raised to 6, so a further
                    // row would get 6. No numbers leaves the cell empty.
                    if (cnt == null || cnt.length <= 0){
                        c.setCellValue("");
                    } else if(cnt.length>num+1) {
                        c.setCellValue(cnt[num]);
                    } else {
                        c.setCellValue(cnt[cnt.length - 1]);
                        cnt[cnt.length - 1]++;
                    }
                }
                topRow = i;
            }

            // Well-look is everything!
            s.setColumnWidth(1, 2000);
            s.setColumnWidth(2, 5000);
            s.setColumnWidth(3, 1000);

            // Write the output to a file
            try {
                File f = new File(path + ".tmp");
                FileOutputStream fos = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                wb.write(bos);
                fos.close();
                wb.close();
                File ff = new File(path);
                if (!ff.delete()) {
                    //Can't do much during init
                }
                if (!f.renameTo(ff)) {
                    //Can't do much during init
                }
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Returns the title read from or written to the sheet's first row; it is null until a read or
     * setName assigns it.
     */
    @Override
    public String getName(Context context){
        return name;
    }
    @SuppressWarnings("unused")
    public void setName(String name){
        this.name = name;
    }
    @Override
    public int size() {
        return lrnt.size();
    }

    /**
     * Builds a fresh entry around the holders stored at that index; an index outside 0 to size
     * minus 1 throws from the linked list.
     */
    public KanjiListEntry get(int num){
        return new KanjiListEntry(ids.get(num), this, lrnt.get(num), kjs.get(num), cmts.get(num), nums.get(num));
    }
    @SuppressWarnings("unused")
    public ArrayList<KanjiListEntry> getEntries(){
        ArrayList<KanjiListEntry> arr = new ArrayList<>();
        for(int i = 0; i<lrnt.size(); i++)
            arr.add(get(i));
        return arr;
    }
    @SuppressWarnings("unused")
    public void set(int num, KanjiListEntry e) {
        synchronized (lock()) {
            ids.set(num, e.getId());
            lrnt.set(num, e.getLearnt(true));
            kjs.set(num, e.getKanji(true));
            cmts.set(num, e.getComment(true));
            nums.set(num, e.getNumber(true));
            needUpdate = true;
        }
    }
    @SuppressWarnings("unused")
    public void add(int num, ListEntry e) {
        synchronized (lock()) {
            ids.add(num,  e.getId());
            lrnt.add(num, e.getLearnt(true));
            kjs.add(num,  e.getKanji(true));
            cmts.add(num, e.getKana(true));
            nums.add(num, e.getNumber(true));
            needUpdate = true;
        }
    }
    @SuppressWarnings("unused")
    public void remove(int num){
        synchronized (lock()) {
            ids.remove(num);
            lrnt.remove(num);
            kjs.remove(num);
            cmts.remove(num);
            nums.remove(num);
            needUpdate = true;
        }
    }

    /**
     * The counter is set by readFromXLSX and otherwise only through setLearntCount; adding or
     * removing entries here does not change it.
     */
    public int getLearntCount() {
        return learnt;
    }

    public void setLearntCount(int learnt) {
        this.learnt = learnt;
    }

    /**
     * Finds the position by looking up the entry's learnt holder in lrnt, so the match depends on
     * how that holder compares for equality.
     */
    public int indexOf(KanjiListEntry o) {
        return lrnt.indexOf(o.getLearnt(true));
    }

    /**
     * Returns the index as a boxed Integer, or null when the id is not in this list.
     */
    @Override
    public Object indexById(@SuppressWarnings("SameParameterValue") String id){
        int ind = ids.indexOf(id);
        if(ind>=0)
            return ind;
        return null;
    }

    public boolean contains(KanjiListEntry o){
        return lrnt.contains(o.getLearnt(true));
    }

    @Override
    public String toString(){
        return name;
    }

    @Override
    public boolean isEmpty() {
        return kjs.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        if(o instanceof KanjiListEntry){
            return lrnt.contains(((KanjiListEntry) o).getLearnt(true));
        }
        return false;
    }

    /**
     * Walks the list by index and builds a new entry on each call to next. next returns null past
     * the end instead of throwing.
     */
    @NonNull
    @Override
    public Iterator<Entry> iterator() {
        return new Iterator<Entry>() {
            private int count = 0;
            private Entry curElement;
            @Override
            public boolean hasNext() {
                return count < kjs.size();
            }

            @Override
            public void remove() {
                // Removes the entry last returned by next through remove(Object), then steps count
                // back so the row that moved into its place is not skipped.
                KanjiListMetadata.this.remove(curElement);
                count--;
            }

            @Override
            public Entry next() {
                if(!hasNext()){
                    return null;
                }
                curElement = KanjiListMetadata.this.get(count);

                count++;
                return curElement;
            }
        };
    }

    /**
     * Only KanjiListEntry objects are accepted and appended at the end; any other Entry returns
     * false and leaves the list unchanged.
     */
    @Override
    public boolean add(Entry klentry) {
        if(klentry instanceof KanjiListEntry) {
            KanjiListEntry le = (KanjiListEntry) klentry;
            synchronized (lock()) {
                ids.add(le.getId());
                lrnt.add(le.getLearnt(true));
                kjs.add(le.getKanji(true));
                cmts.add(le.getComment(true));
                nums.add(le.getNumber(true));
                needUpdate = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(Object o) {
        if(o instanceof KanjiListEntry) {
            KanjiListEntry le = (KanjiListEntry) o;
            // The index is looked up outside the lock; remove(int) then takes the same lock again,
            // which Java's reentrant monitors allow.
            int ind = indexOf(le);
            if(ind >= 0){
                synchronized (lock()) {
                    KanjiListMetadata.this.remove(ind);
                }
                return true;
            }
            return false;
        }
        return false;
    }
}
