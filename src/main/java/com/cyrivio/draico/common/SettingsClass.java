/*
 * Serializable set of app preferences, mostly public fields that are read and changed directly,
 * e.g. by CommonOps for sound, speech text, locale and the recognition model. Only the learning
 * and revision portion sizes sit behind accessors, and both default to 10.
 */
package com.cyrivio.draico.common;

import java.io.Serializable;

public class SettingsClass implements Serializable
{
    /**
     * The two values defaultStage takes here, with the editor as the default.
     */
    public static final int DEFAULT_EDITOR = 0;
    public static final int DEFAULT_DICTIONARY = 1;

    public boolean notificationsEnabled = true;
    public int span = 15;
    /**
     * CommonOps maps "ru" to Russian, and the empty string to the system language through
     * getPrefLocale.
     */
    public String curLocale = "";

    public String curLocation = "";
    public boolean soundEnabled = false;
    public boolean speakKanji = false;
    public boolean speakBrackets = false;
    public int curSynth = 0;
    public boolean typeReplace = true;

    public boolean hwAutoMode = true;
    /**
     * initInputRecognizer compares this name with the model list and appends ".model" itself, so
     * the name carries no suffix.
     */
    public String recognitionModelFile = "";

    public int defaultStage = DEFAULT_EDITOR;

    public String curListFileName = "";
    public String recipientListFileName = "";
    public String curKanjiFilterFileName = "";
    public boolean filterByKanjis = false;

    private int learningPortSize = 10;
    private int revisionPortSize = 10;

    public boolean hybridMode = false;

    public boolean showKana = true;

    public int getLearningPortSize()
    {
        return learningPortSize;
    }
    public void setLearningPortSize(int size)
    {
        learningPortSize = size;
    }
    public int getRevisionPortSize()
    {
        return revisionPortSize;
    }
    public void setRevisionPortSize(int size)
    {
        revisionPortSize = size;
    }
}
