/*
 * Builds one kanji's dictionary entry from an XML fragment and renders it as HTML. The constructor
 * first fills the fields by scanning the XML line by line, and looks up the classical radical's
 * article as soon as that tag appears. It then adds other-language meanings from the static
 * translation indexes in JlexDictionary, and finally builds a Radicals helper from the kanji. The
 * string getters join lists as "a, b;" and return "-" when empty. getHTMLArticle combines the
 * getters with collapsible accordion spans, whose ids come from a counter kept per instance.
 */
package com.cyrivio.draico.jlex.jl_dict;

import android.content.Context;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.jlex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KanjiDicArticle {
    private static final String TAG = "KanjiDicArticle";
    // Counter for the html tags, those that expose more text
    private int collapsableIdCount = 0;

    private Radicals radicals;

    private String kanji;
    private String unicode;
    private String jis208;
    /**
     * Integer so that null means the tag was absent; getHTMLArticle checks for null, but the int
     * getters unbox and throw NullPointerException when the tag was missing.
     */
    private Integer rad_classical;
    private Integer rad_nelson_c;
    private Integer grade;
    private Integer stroke_count;
    private Integer frequency;
    private Integer jlpt;

    private List<String> onyomi;
    private List<String> kunyomi;
    private List<String> nanori;

    private List<String> rad;
    /**
     * Language code to radical meanings: "en" is filled by getRadInfo, and other codes by
     * parseRadicalTranslations.
     */
    private Map<String, List<String>> rad_meaning;
    private List<String> rad_reading;

    /**
     * Language code to meanings: "en" comes from the meaning tags, and other keys come from
     * kjTranslations; a translation keyed "en" would replace the XML list, because put overwrites.
     */
    private Map<String, List<String>> meaning;

    /**
     * parseXML must run first. The translation passes look up by kanji and rad_classical, and they
     * add into meaning and rad_meaning, which parseXML creates when the XML has any.
     */
    public KanjiDicArticle(JlexDictionary dic, String xml){
        parseXML(dic, xml);

        parseMeaningTranslations();
        parseRadicalTranslations();

        radicals = new Radicals(kanji);
    }

    /**
     * For each language, turns every article found for the kanji into comma-separated terms; a
     * language gets a key only if at least one non-empty term survives cleaning.
     */
    private void parseMeaningTranslations(){
        for(String str: JlexDictionary.kjTranslations.keySet()) {
            Index ind = JlexDictionary.kjTranslations.get(str);
            ArrayList<String> articles = JlexDictionary.getArticlesFromIndex(ind, kanji);
            if(articles != null){
                ArrayList<String> mngs = new ArrayList<>();
                for(String art: articles)
                    mngs.addAll(parseTranslationArticle(art));

                if(mngs.size() > 0) {
                    if(meaning == null) meaning = new TreeMap<>();
                    meaning.put(str, mngs);
                }
            }
        }
    }

    private void parseRadicalTranslations(){
        for (String str : JlexDictionary.rdTranslations.keySet()) {
            Index ind = JlexDictionary.rdTranslations.get(str);
            // Radical articles are keyed by the classical radical number as a decimal string, so
            // this needs the rad_value tag to have been parsed.
            ArrayList<String> articles = JlexDictionary.getArticlesFromIndex(ind, rad_classical.toString());
            if (articles != null) {
                ArrayList<String> mngs = new ArrayList<>();
                for (String art : articles)
                    mngs.addAll(parseTranslationArticle(art));

                if (mngs.size() > 0) {
                    if (rad_meaning == null) rad_meaning = new TreeMap<>();
                    rad_meaning.put(str, mngs);
                }
            }
        }
    }

    /**
     * Example: "  hand ,\nhold, " splits into "  hand ", "\nhold" and " ", which clean to "hand",
     * "hold" and "", and the empty one is dropped.
     */
    private ArrayList<String> parseTranslationArticle(String art){
        ArrayList<String> arr = new ArrayList<>();
        String[] ss = art.split(",");
        for(int i = 0; i < ss.length; ++i){
            ss[i] = cleanString(ss[i]);
            if(ss[i].length() > 0)
                arr.add(ss[i]);
        }
        return arr;
    }

    /**
     * Removes CR and LF, runs one pass that turns each pair of spaces into one, then trims at most
     * one space from each end.
     */
    private String cleanString(String text){
        if(text.length() != 0){
            // remove linebreaks
            text = text.replaceAll("\n", "").replaceAll("\r", "");
            text = text.replaceAll("  ", " ");
            if(text.endsWith(" "))
                text = text.substring(0, text.length() - 1);
            if(text.startsWith(" "))
                text = text.substring(1);
        }

        return text;
    }

    // Simple line-by-line parse, assuming one tag per line
    private void parseXML(JlexDictionary dic, String xml){
        String[] strs;
        strs = xml.split("\n");
        for(String str: strs){
            // The switch key is the text between the first '<' and the first '>', for example
            // reading r_type="ja_on". Attributes must match exactly, and every line needs a '>' or
            // substring throws.
            switch(str.substring(str.indexOf("<") + 1, str.indexOf(">"))){
                case("literal"):
                    kanji = getStringTagContent(str);
                    break;
                case("cp_value cp_type=\"ucs\""):
                    unicode = getStringTagContent(str);
                    break;
                case("cp_value cp_type=\"jis208\""):
                    jis208 = getStringTagContent(str);
                    break;
                case("rad_value rad_type=\"classical\""):
                    rad_classical = getIntTagContent(str);
                    // Runs while parsing, so rad, rad_reading and the English rad_meaning exist
                    // before parseRadicalTranslations adds other languages.
                    getRadInfo(dic, rad_classical.toString());
                    break;
                case("rad_value rad_type=\"nelson_c\""):
                    rad_nelson_c = getIntTagContent(str);
                    break;
                case("grade"):
                    grade = getIntTagContent(str);
                    break;
                case("stroke_count"):
                    stroke_count = getIntTagContent(str);
                    break;
                case("freq"):
                    frequency = getIntTagContent(str);
                    break;
                case("jlpt"):
                    jlpt = getIntTagContent(str);
                    break;
                case("reading r_type=\"ja_on\""):
                    // onyomi
                    if(onyomi == null)
                        onyomi = new ArrayList<>();
                    onyomi.add(getStringTagContent(str));
                    break;
                case("reading r_type=\"ja_kun\""):
                    // kunyomi
                    if(kunyomi == null)
                        kunyomi = new ArrayList<>();
                    kunyomi.add(getStringTagContent(str));
                    break;
                case("meaning"):
                    // fixed to English
                    if(meaning == null) {
                        meaning = new TreeMap<>();
                        meaning.put("en", new ArrayList<String>());
                    }
                    meaning.get("en").add(getStringTagContent(str));
                    break;
                case("nanori"):
                    if(nanori == null)
                        nanori = new ArrayList<>();
                    nanori.add(getStringTagContent(str));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the first article is used. For a forms column "A (B,C)", the split on " (", ")" or ","
     * gives A, B, C, and split drops the trailing empty piece, so rad is [A, B, C].
     */
    private void getRadInfo(JlexDictionary dic, String radNum){
        if(JlexDictionary.clRadIndex != null){
            ArrayList<String> lst = JlexDictionary.getArticlesFromIndex(JlexDictionary.clRadIndex, radNum);
            if(lst.size() > 0 ){
                System.out.println(lst.get(0));
                // tab-separated: [1] radical forms, [3] meanings, [4] readings
                String[] pcs = lst.get(0).split("\\t");

                String[] rd = pcs[1].split(" \\(|\\)|,");
                rad = new ArrayList<>();
                rad.addAll(Arrays.asList(rd));

                String[] m = pcs[3].split(", ");
                if(rad_meaning == null)
                    rad_meaning = new TreeMap<>();
                // Put replaces any earlier English list, so the radical index is the only source
                // of English radical meanings.
                rad_meaning.put("en", new ArrayList<String>());
                rad_meaning.get("en").addAll(Arrays.asList(m));

                String[] r = pcs[4].split(", ");
                rad_reading = new ArrayList<>();
                rad_reading.addAll(Arrays.asList(r));
            }
        }
    }

    /**
     * Takes the text between the first '>' and the last '<', so "<grade>8</grade>" gives "8";
     * getIntTagContent throws NumberFormatException on non-numeric content.
     */
    private static String getStringTagContent(String tag){
        return tag.substring(tag.indexOf(">") + 1, tag.lastIndexOf("<"));
    }

    private static int getIntTagContent(String tag){
        return Integer.valueOf(tag.substring(tag.indexOf(">") + 1, tag.lastIndexOf("<")));
    }

    /**
     * With a subject, the class goes on an inner label span and not on the outer tag:
     * getTag("div","grade","8","Grade") gives <div><span class="grade">Grade: </span>8</div>. An
     * empty non-null subject gives a bare tag with neither.
     */
    private static String getTag(String tag, String cls, String content, String sbj){
        return "<" + tag + ((cls != null && cls.length() != 0) && sbj == null ? (" class=\"" + cls + "\">") : ">") +
                (sbj != null && sbj.length() != 0 ? "<span class=\"" + cls + "\">" + sbj + ": </span>" : "") + content + "</" + tag + ">";
    }

    private String getCollapsableTag(ArrayList<String> collapsableText, boolean block){
        StringBuilder text = new StringBuilder();
        for(String s: collapsableText)
            text.append(s);
        return getCollapsableTag(text.toString(), block);
    }

    /**
     * The checkbox id and the label's for attribute share the counter, so each label toggles its
     * own content; incrementing the counter keeps the ids distinct across calls on this object.
     */
    private String getCollapsableTag(String collapsableText, boolean block){
        if(block)
            collapsableText = "<p>" + collapsableText + "</p>";
        // css checkbox to hide/ show collapsable
        String collapsable = "<span class=\"accordion\"><input type=\"checkbox\" id=\"clps" + collapsableIdCount + "\"/>" +
                "<label for=\"clps" + collapsableIdCount + "\"></label>" + "" +
                "<span class=\"content\">" + collapsableText + "</span></span>";
        ++collapsableIdCount;
        return collapsable;
    }

    /**
     * Shows the first length items (links or chars) and hides the rest, followed by innerCollapse,
     * in one accordion. With 25 kanji and length 20, 20 links show and 5 are hidden; at 20 or
     * fewer, innerCollapse is appended openly.
     */
    private String makeStringCollapsible(String str, int length, boolean links, String innerCollapse){
        String s;
        if(links){
            ArrayList<String> arr = stringIntoKanjiLinks(str);

            int lngth = arr.size();
            if(lngth <= length){
                StringBuilder result = new StringBuilder();
                for(String s1: arr)
                    result.append(s1);
                s = result.toString() + innerCollapse;
            } else {
                StringBuilder result = new StringBuilder();
                int i;
                for(i = 0; i < length; ++i)
                    result.append(arr.get(i));
                StringBuilder collapse = new StringBuilder();
                for(i = length; i < arr.size(); ++i)
                    collapse.append(arr.get(i));
                collapse.append(innerCollapse);
                result.append(getCollapsableTag(collapse.toString(), false));
                s = result.toString();
            }
        } else {
            s = str.length() <= length ? str + innerCollapse : str.substring(0, length) + getCollapsableTag((str.substring(length) + innerCollapse), false);
        }

        return s;
    }

    /**
     * One link per UTF-16 char; each href carries the whole string plus "$$" and the index, so the
     * handler gets the list and the position that was tapped.
     */
    private ArrayList<String> stringIntoKanjiLinks(String str){
        ArrayList<String> result = new ArrayList<>();
        for(int i = 0; i < str.length(); ++i){
            String kj = "" + str.charAt(i);
            String link = "<a href=\"jlkjvg://localhost/" + str + "$$" + i + "\">"
                    + kj + "</a>";
            result.add(link);
        }
        return result;
    }


    public String getKanji(){
        return kanji;
    }
    public String getUnicode(){
        return unicode;
    }
    public String getJis208(){
        return jis208;
    }
    public int getRadNumClassical(){
        return rad_classical;
    }
    public int getRadNumNelson(){
        return rad_nelson_c;
    }
    public int getGrade(){
        return grade;
    }
    public int getStrokeCount(){
        return stroke_count;
    }
    public int getJLPT(){ return jlpt; }
    public int getFrequency(){
        return frequency;
    }

    public List<String> getOnyomi(){
        return onyomi;
    }
    public String getOnyomiString(){
        if(onyomi == null || onyomi.size() == 0) return "-";

        String onyomiString = "";
        for(String on: onyomi) {
            onyomiString += on;
            onyomiString += ", ";
        }

        // Drops the final ", " and ends with ";", so [a, b] gives "a, b;".
        return onyomiString.substring(0, onyomiString.length() - 2) + ";"; // 'cause 2 chars
    }

    public List<String> getKunyomi(){
        return kunyomi;
    }
    public String getKunyomiString(){
        if(kunyomi == null || kunyomi.size() == 0) return "-";

        String kpomi = "";
        for(String kn: kunyomi) {
            kpomi += kn;
            kpomi += ", ";
        }

        return kpomi.substring(0, kpomi.length() - 2) + ";"; // 'cause 2 chars
    }

    public List<String> getMeaning(String lang){
        return meaning.get(lang);
    }
    /**
     * Tries the current locale's language, then "en", and returns "-" when neither has entries.
     */
    public String getMeaningString(){
        if(meaning == null || meaning.size() == 0) return "-";
        String str = "";
        List<String> mngs = getMeaning(CommonOps.curLocale().getLanguage());
        if(mngs == null) mngs = getMeaning("en");
        if(mngs == null || mngs.size() == 0) return "-";

        for(String mng: mngs){
            str += mng;
            str += ", ";
        }
        return str.substring(0, str.length() - 2) + ";"; // 'cause 2 chars
    }

    public List<String> getNanori(){
        return nanori;
    }
    public String getNanoriString(){
        // Returns null rather than "-"; getHTMLArticle adds the nanori row only when the list
        // exists.
        if(nanori == null || nanori.size() == 0) return null;

        String nriStr = "";
        for(String nri: nanori) {
            nriStr += nri;
            nriStr += ", ";
        }

        return nriStr.substring(0, nriStr.length() - 2) + ";"; // 'cause 2 chars
    }

    public String getHTMLArticle(Context context, boolean links){
        String article = "";

        String rd, content, sbj;

        String[] similars; // 0 - similar; 1 - compound;

        article += "<div class=\"dsl_m1\">";

        article += "<div class=\"upper\">";
        if(links)
            article += "<a class=\"dsl_ref\" href=\"jlkjvg://localhost/" + kanji + "\">";
        article += getTag("span", "kanji", kanji, null);
        if(links)
            article += "</a>";

        // SPAN HOLDS EVERYTHING TOGETHER
        article += getTag("span", "meaning", (" - " + getMeaningString()), null);
        article += "</div>";
        article += "<p></p>";

        article += "<div class=\"dsl_m2\">";
        article += getTag("div", "onyomi", getOnyomiString(), context.getResources().getString(R.string.onyomi));
        article += getTag("div", "kunyomi", getKunyomiString(), context.getResources().getString(R.string.kunyomi));
        if(nanori != null)
            article += getTag("div", "nanori", getNanoriString(), context.getResources().getString(R.string.nanori));

        // EXTRA PARAGRAPH BEFORE FRQ DATE & CO.
        article += "<p></p>";

        // Radicals
        if(rad_classical != null){
            // rad is set only when getRadInfo found an article, so this branch prints "number :
            // forms - readings - meanings"; otherwise it prints just the number.
            if(rad != null) {
                rd = getClassRadString();
                content = getClassRadMeaningString();
                article += getTag("div", "radical", rad_classical.toString() + " : " + rd + (" - " + content), context.getResources().getString(R.string.radical));
            } else {
                article += getTag("div", "radical", rad_classical.toString(), context.getResources().getString(R.string.radical));
            }
        }

        // frequency
        if(frequency != null)
            article += getTag("div", "frequency", frequency.toString(), context.getResources().getString(R.string.frequency));

        // grade
        if(grade != null)
            article += getTag("div", "grade", grade.toString(), context.getResources().getString(R.string.grade));

        // jlpt grade
        if(jlpt != null)
            article += getTag("div", "jlpt", jlpt.toString(), "JLPT");

        // krad
        if(radicals.get(false) != null)
            article += getTag("div", "krad", radicals.get(false), context.getResources().getString(R.string.components));

        if(radicals.isKanjiRadical()){
            sbj = context.getResources().getString(R.string.compounds);
            similars = Radicals.filterKanjisByJLDatabase(radicals.getCompoundsString(3), context);
        } else {
            sbj = context.getResources().getString(R.string.similar);
            if(radicals.get(true).length() == 1){
                similars = Radicals.filterKanjisByJLDatabase(radicals.getCompoundsString(2), context);
            } else {
                similars = Radicals.filterKanjisByJLDatabase(radicals.getSimilarsString(3) + radicals.getCompoundsString(2), context);
            }
        }

        // similars[0] and similars[1] follow the local comment above. When both are present, the
        // compound accordion is built first as an argument, so it takes the lower id and sits
        // hidden at the end of the similars list.
        if(similars[0].length() > 0 && similars[1].length() > 0)
            content = makeStringCollapsible(similars[0], 20, true, getCollapsableTag(stringIntoKanjiLinks(similars[1]), true));
        else if(similars[0].length() > 0)
            content = makeStringCollapsible(similars[0], 20, true, "");
        else if(similars[1].length() > 0)
            content = makeStringCollapsible(similars[1], 20, true, "");
        else
            content = "";

        if(content.length() > 0)
            article += getTag("div", "similar", content, sbj);

        // ----
        article += "</div>";

        article += "</div>";
        // extra padding after usual entry
        article += "<p></p>";

        return article;
    }

    /**
     * Example: rad [A, B, C] with readings [x, y] gives "A (B, C) - x, y". getRadInfo sets rad and
     * rad_reading together, so a non-null rad implies readings.
     */
    public String getClassRadString(){
        String result = "";
        if(rad.size() > 1){
            result += rad.get(0);
            result += " (";
            for(int i = 1; i < rad.size(); ++i){
                result += rad.get(i);
                if(i < rad.size() - 1)
                    result += ", ";
            }
            result += ")";
        } else if(rad.size() > 0){
            result += rad.get(0);
        }

        result += " - ";

        if(rad_reading.size() > 0){
            for(int i = 0; i < rad_reading.size(); ++i){
                result += rad_reading.get(i);
                if(i < rad_reading.size() - 1)
                    result += ", ";
            }
        }

        return result;
    }

    /**
     * Falls back from the locale's language to "en", which getRadInfo always fills when rad
     * exists.
     */
    public String getClassRadMeaningString(){
        String result = "";
        List<String> arr = rad_meaning.get(CommonOps.curLocale().getLanguage());
        if(arr == null)
            arr = rad_meaning.get("en");
        if(arr.size() > 0){
            for(int i = 0; i < arr.size(); ++i){
                result += arr.get(i);
                if(i < arr.size() - 1)
                    result += ", ";
            }
        }

        return result;
    }

}
