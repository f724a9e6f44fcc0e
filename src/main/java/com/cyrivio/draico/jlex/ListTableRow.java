/*
 * Wraps an Entry for a checkable table row, with a checked flag that starts as the entry's learnt
 * flag. Checking writes through to the entry's learnt flag when the row was built with
 * checkedIsLearnt, or when CommonValues.mode is 0 or 2; in other modes only the row's flag
 * changes, and updateChecked also leaves it alone there.
 */
package com.cyrivio.draico.jlex;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.metadata.Entry;

import java.io.Serializable;

public class ListTableRow implements Serializable {

    private Entry e;
    private boolean c;
    private boolean checkedIsLearnt = false;

    public ListTableRow(Entry e) {
        this.e = e;
        c = e.getLearnt();
    }

    public ListTableRow(Entry e, boolean checkedIsLearnt) {
        this(e);
        this.checkedIsLearnt = checkedIsLearnt;
    }

    public Entry getEntry() { return e; }
    public boolean isChecked() { return c; }
    public void setChecked(boolean e) { c = e;
        if(this.checkedIsLearnt) {
            this.e.setLearnt(c);
        } else {
            switch (CommonValues.mode) {
                case 0:
                case 2:
                    this.e.setLearnt(c);
                    break;
            }
        }
    }

    public void updateChecked() {
        switch (CommonValues.mode) {
            case 0:
            case 2:
                this.c = e.getLearnt();
                break;
        }
    }

    public int getType() { return e.getType(); }
    public boolean getLearnt() { return e.getLearnt(); }
    public String getKanji() { return e.getKanji(); }

    /**
     * Returns the kanji only for TYPE_WORD entries; every other type shows an empty string.
     */
    public String getKanjiDisplay() {

        String str = "";
        switch(getType()) {
            case Entry.TYPE_WORD:
                str = getKanji(); break;
        }
        return str;
    }

    public String getKana() { return e.getKana(); }
    public String getMeaning() { return e.getMeaning(); }
    public int getRevision() { return e.getRevision(); }

    /**
     * Two rows are equal when their entries are equal, whatever their checked flags.
     */
    public boolean equals(Object o) {
        if(!(o instanceof ListTableRow)) { return false; }
        return ((ListTableRow) o).getEntry().equals(this.getEntry());
    }
}
