/*
 * Wraps a metadata Entry with per-session learning state: its row, a learnt flag, ten point
 * counters indexed by exercise number, and a running error total. Text, type and revision getters
 * delegate to the entry. Equality depends only on the entry.
 */
package com.cyrivio.draico.jlex;

import com.cyrivio.draico.metadata.Entry;

import java.io.Serializable;

public class Word implements Serializable {

    public static final int TYPE_WORD = 0;
    public static final int TYPE_HIRAGANA = 1;
    public static final int TYPE_KATAKANA = 2;
    public static final int TYPE_KANJI = 3;

    private boolean learnt;
    private int errorpoints = 0;
    private int row;
    private Entry entry;
    /**
     * Ten slots, one per exercise number from 0 to 9; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] points;

    public Word( Entry entry, int row ) {

        this.row = row;
        this.entry = entry;

        points = new int[10];
    }

    public void setRow( int row ) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public int getRevision() {
        return entry.getRevision();
    }

    public boolean getLearnt() {
        return learnt;
    }

    public void setLearnt( boolean learnt ) {
        this.learnt = learnt;
    }


    public String getKanji() {
        return entry.getKanji();
    }


    public String getKanjiDisplay() {
        // Hiragana and katakana entries show no kanji, so an empty string is returned for them.
        return entry.getType() != TYPE_HIRAGANA && entry.getType() != TYPE_KATAKANA ? entry.getKanji() : "";
    }


    public String getKana() {
        return entry.getKana();
    }



    public String getMeaning() {
        return entry.getMeaning();
    }

    public void addPoints( int p, int exNumber ) {

        points[exNumber] += p;
    }

    /**
     * A deficit below zero is carried recursively to lower exercises, and each level adds its
     * amount to errorpoints. For example, with points[0]=2 and points[1]=1, sbsPoints(3,1) sets
     * points[1] to 0 and calls sbsPoints(2,0), which sets points[0] to 0; errorpoints rises by
     * 2+3=5. A deficit at index 0 is dropped.
     */
    public void sbsPoints( int p, int exNumber ) {

        points[exNumber] -= p;

        // Carry the deficit over to the previous exercise
        if ( points[exNumber] < 0 ) {
            int dif = Math.abs( points[exNumber] );
            points[exNumber] = 0;
            if ( exNumber > 0 )
                sbsPoints( dif, exNumber - 1 );
        }

        errorpoints += p;

    }

    public int getPoints( int exNumber ) {

        return points[exNumber];
    }

    public void setPoints( int v, int exNumber ) {

        points[exNumber] = v;
    }

    public int getErrorPoints() {
        return errorpoints;
    }

    public int getType() {

        return entry.getType();
    }

    public Entry getEntry() {
        return entry;
    }

    /**
     * Row, points and the learnt flag are ignored, so two Word objects wrapping equal entries are
     * equal.
     */
    @Override
    public boolean equals( Object object ) {
        boolean sameSame = false;

        if ( object instanceof Word ) {
            sameSame = ( ( Word ) object ).getEntry().equals( getEntry() );
        }

        return sameSame;
    }
}
