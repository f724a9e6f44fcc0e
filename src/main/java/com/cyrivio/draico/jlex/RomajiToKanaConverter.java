/*
 * Converts romaji in Latin or Cyrillic letters into kana, giving hiragana for lower-case letters
 * and katakana for upper-case ones, and copies through any kana or kanji already present. convert
 * walks the input from the left and hands the unread rest to convertNose. convertNose recognises
 * one syllable at the front and returns the number of chars used and the kana made; convert
 * appends the kana and drops those chars. convertNose queries the string-switch tables in a fixed
 * order, then asks merge tables whether the next char lengthens or joins the result. No state is
 * shared between calls. If any position matches nothing, the whole result is null.
 */
package com.cyrivio.draico.jlex;

import android.util.Pair;

import com.cyrivio.draico.jlex.jl_dict.StrOps;

import java.util.Locale;

/**
 * Holds only static methods and no fields, so each call works on its argument alone and nothing is
 * kept between conversions. The switch methods are public and return null for any key they do not
 * list.
 */
public class RomajiToKanaConverter {

    /**
     * Lower-casing with Locale.ROOT folds Latin and Cyrillic capitals the same way whatever the
     * device locale, so every letter reaches the hiragana entries of the tables; kana, ':', '-'
     * and '~' are untouched by the mapping. Example: "Kana" becomes "kana", then か and な. A null
     * argument throws NullPointerException at toLowerCase.
     */
    public static String convertToHiragana(String romaji) {
        return convert(romaji.toLowerCase(Locale.ROOT));
    }

    /**
     * Upper-casing routes every letter to the katakana entries. Example: "kaa" becomes "KAA",
     * which convertNose reads in one step: "KA" gives カ and the hyphen table turns the following A
     * into U+30FC, so the result is カー. As with hiragana, the result is null as soon as one
     * position matches no table.
     */
    public static String convertToKatakana(String romaji) {
        return convert(romaji.toUpperCase(Locale.ROOT));
    }


    /**
     * Each convertNose call consumes between one and five chars, so the input shrinks every round
     * and the loop ends. An empty input skips the loop and returns an empty string. Case is not
     * adjusted here; the two wrappers above choose it before calling.
     */
    public static String convert(String romaji) {
        StringBuilder kana = new StringBuilder();
        while (romaji.length() > 0) {
            // convertNose only ever sees the unread suffix, so each match starts where the
            // previous one stopped and no char is read twice.
            Pair<Integer, String> result = convertNose(romaji);

            if (result == null) {
                // kana doubles as the failure flag: once it is null, the loop stops and the return
                // below yields null instead of the kana built so far.
                kana = null;
                break;
            }
            kana.append(result.second);
            // result.first never exceeds the remaining length, because convertNose only reports
            // chars that it read after checking the length, so this substring stays in range.
            romaji = romaji.substring(result.first);
        }
        // Example: "kax" converts "ka" to か, then "x" matches nothing, so the call returns null
        // rather than か.
        return kana != null ? kana.toString() : null;
    }



    /**
     * Reads kana characters, or romaji chars and converts them into kana, at the start of the input string.
     *
     * @param s input string
     * @return Two items pair: first - number of chars consumed from input, second - output kana string
     */
    private static Pair<Integer, String> convertNose(String s) {
        // The strategies are tried in a fixed order, and the first match wins:
        // 1. the first char alone, merged with the chars after it where it can be;
        // 2. the first two chars as one syllable;
        // 3. a doubled consonant or an "m" before b or p, followed by a syllable;
        // 4. the first three chars as one syllable.
        String converted = null;
        // Every branch below reads index k only under a check that n is greater than k. This keeps
        // all substring calls in range and every returned count within the input.
        int n = s.length();
        String prefix = "";
        if (n > 0) {
            String code = s.substring(0, 1);
            // A lone kana or kanji is kept as it is, so text that is already Japanese passes
            // through and can still merge with the next char. Otherwise switch1L handles vowels,
            // n, '-', '~' and Cyrillic vowels. Every path inside the following block returns, so
            // the later steps run only when the first char is none of these.
            converted = checkJap(code) ? code : switch1L(code);
            if (converted != null) {
                // syllable keeps the one-char result, because each failed merge lookup below
                // overwrites converted.
                String syllable = converted;
                if (n > 1) {
                    // the already converted kana is combined with the next input char
                    code = converted + s.substring(1, 2);
                    // Tried before switch2LFirstKana, so a katakana followed by its own vowel
                    // letter or ':' becomes that kana plus U+30FC. Example: "AA" gives ア, then
                    // "アA" gives アー, consuming 2. The table has only katakana keys, so hiragana
                    // always falls through.
                    converted = switch2LFirstKanaHyphen(code);
                    if (converted != null) {
                        // Count 2 covers the first char and the char that became the long mark.
                        return new Pair<>(2, converted);
                    }
                    // Joins ん or ン with a following vowel into the na-row and lengthens hiragana
                    // with ':'. Example: "ne" reads n as ん, then "んe" gives ね. Another: "o:" gives
                    // お, then "お:" gives おう.
                    converted = switch2LFirstKana(code);
                    if (converted != null) {
                        String merged = converted;
                        // A merged katakana syllable can be lengthened by one more char. Example:
                        // "NAA" gives katakana NA plus U+30FC, consuming 3. A merged hiragana
                        // syllable never matches the hyphen table, but takes a ':' as in step 2.
                        if (n > 2) {
                            code = converted + s.substring(2, 3);
                            converted = switch2LFirstKanaHyphen(code);
                            if (converted != null) {
                                return new Pair<>(3, converted);
                            }
                            // Example: "na:" gives な, then "な:" gives なあ, consuming 3.
                            converted = switch2LFirstKana(code);
                            if (converted != null) {
                                return new Pair<>(3, converted);
                            }
                        }
                        // No third char extended it, so the merged syllable stands. Example: "nak"
                        // returns な with a count of 2 and leaves "k" for the next call.
                        return new Pair<>(2, merged);
                    }
                    // Reached when the first kana did not merge with the second char. code now
                    // holds that kana plus the next two input chars, so switch3LFirstKana can
                    // match ん followed by a space and a vowel, or by ya, yu or yo. Example: "nyo"
                    // gives ん, "んy" fails above, and "んyo" gives にょ, consuming 3.
                    if (n > 2) {
                        code += s.substring(2, 3);
                        converted = switch3LFirstKana(code);
                        if (converted != null) {
                            String pair = converted;
                            // Example: "NYAA" gives ン, then "ンYA" gives ニャ, and the hyphen lookup
                            // on "ャA" gives ャー, so ニャー is returned with a count of 4. "N AA"
                            // likewise gives ンアー.
                            if (n > 3) {
                                code = converted + s.substring(3, 4);
                                converted = switch2LFirstKanaHyphen(code.substring(1));
                                if (converted != null) {
                                    // code.substring(0, 1) restores the first kana. It was left
                                    // out of the hyphen lookup so that only the second kana is
                                    // lengthened.
                                    return new Pair<>(4, code.substring(0, 1) + converted);
                                }
                            }
                            // Count 3 covers n, the space or y, and the vowel.
                            return new Pair<>(3, pair);
                        }
                    }
                }
                // Neither merge applied, so only the first char is consumed. Example: "nk" returns
                // ん with a count of 1. A kanji at the front also ends here unchanged.
                return new Pair<>(1, syllable);
            }
        }

        // Only reached when the first char was neither kana, kanji nor a switch1L letter. The
        // first two chars are looked up as a syllable in the table family chosen by the case
        // StrOps reports for them. A pair that counts as neither lower nor upper case moves on to
        // step 3.
        if (n > 1) {
            String code = s.substring(0, 2);
            converted = checkJap(code) ? code : null;
            if (StrOps.isLowerCase(code)) {
                if (converted == null) {
                    // switch2LLowerCase, with one-kana results, is asked before
                    // switch2LLowerCase2, with two-kana results such as じゃ for "ja". A key present
                    // in both tables therefore gets the first table's value.
                    converted = switch2LLowerCase(code);
                    if (converted == null) {
                        converted = switch2LLowerCase2(code);
                    }
                }
                if (converted != null) {
                    String syllable = converted;
                    if (n > 2) {
                        // Only the last kana meets the third char, so a two-kana result is
                        // lengthened on its small kana. Example: "ka:" gives か, then "か:" gives
                        // かあ, consuming 3; "ja:" gives じゃ and then じゃあ.
                        code = converted.charAt(converted.length() - 1) + s.substring(2, 3);
                        converted = switch2LFirstKana(code);
                        if (converted != null) {
                            // Cutting the last kana off syllable and appending the lengthened pair
                            // rebuilds the full output.
                            return new Pair<>(3, syllable.substring(0, syllable.length() - 1) + converted);
                        }
                    }
                    // Without a ':' after it, the syllable is returned alone. Example: "kano"
                    // returns か with a count of 2 and leaves "no".
                    return new Pair<>(2, syllable);
                }
            } else if (StrOps.isUpperCase(code)) {
                if (converted == null) {
                    // Same two-table order as the lower-case path; switch2LUpperCase2 holds
                    // two-katakana syllables such as ファ for "FA".
                    converted = switch2LUpperCase(code);
                    if (converted == null) {
                        converted = switch2LUpperCase2(code);
                    }
                }
                if (converted != null) {
                    String syllable = converted;
                    if (n > 2) {
                        // The last kana is paired with the third input char, exactly as in the
                        // lower-case path. syllable keeps the full first result, so the prefix can
                        // be restored when the last kana is replaced.
                        code = converted.charAt(converted.length() - 1) + s.substring(2, 3);
                        // Example: "KAA" gives カ, then "カA" gives カー, consuming 3. "FAA" gives ファ
                        // and lengthens its small ァ into ファー.
                        converted = switch2LFirstKanaHyphen(code);
                        if (converted != null) {
                            return new Pair<>(3, syllable.substring(0, syllable.length() - 1) + converted);
                        }
                        // This reuses syllable and not converted, because converted was
                        // overwritten by the failed hyphen lookup just above.
                        converted = switch2LFirstKana(syllable.charAt(syllable.length() - 1) + s.substring(2, 3));
                        if (converted != null) {
                            return new Pair<>(3, syllable.substring(0, syllable.length() - 1) + converted);
                        }
                    }
                    return new Pair<>(2, syllable);
                }
            }
        }


        // A doubled consonant or m only makes sense before another syllable, so this step needs at
        // least three chars.
        if (n > 2) {
            String code = s.substring(0, 2);
            // get3LAdditionalChars looks only at the first two chars: a doubled consonant gives a
            // small tsu, and m before b or p gives ん or ン. The prefix stands for the first char
            // alone, so the syllable lookups below start at index 1.
            String prefixKana = get3LAdditionalChars(code);
            if (prefixKana != null) {
                prefix = prefixKana;
            }
            // prefix is empty unless a prefix matched. It stays "" rather than null, so the
            // concatenations below never produce the text "null".
            if (prefix.length() > 0) {
                // code starts at the second char, the one that was doubled or that followed m.
                // Example: "kka" gives the prefix っ and "ka" gives か, returning っか with a count of
                // 3. "mpa" gives ん and ぱ.
                code = s.substring(1, 3);
                converted = checkJap(code) ? code : null;
                if (StrOps.isLowerCase(code)) {
                    if (converted == null) {
                        converted = switch2LLowerCase(code);
                        if (converted == null) {
                            converted = switch2LLowerCase2(code);
                        }
                    }
                    if (converted != null) {
                        String syllable = converted;
                        if (n > 3) {
                            code = converted.charAt(converted.length() - 1) + s.substring(3, 4);
                            converted = switch2LFirstKana(code);
                            if (converted != null) {
                                // Count 4 is the prefix char, the two-char syllable and the ':'.
                                // Example: "kka:" returns っかあ.
                                return new Pair<>(4, prefix + syllable.substring(0, syllable.length() - 1) + converted);
                            }
                        }
                        // Count 3 is the prefix char plus the two-char syllable.
                        return new Pair<>(3, prefix + syllable);
                    }
                    // With no two-char syllable at index 1, the three-char tables are tried there.
                    // Example: "ssha" gives っ and then しゃ from "sha", returning っしゃ with a count
                    // of 4.
                    if (n > 3) {
                        code = s.substring(1, 4);
                        converted = checkJap(code) ? code : null;
                        if (converted == null) {
                            converted = switch3LLowerCase(code);
                            if (converted == null) {
                                converted = switch3LLowerCase2(code);
                            }
                        }
                        if (converted != null) {
                            // A ':' after a lower-case three-letter syllable extends its last
                            // kana, as in step 2.
                            String syllable = converted;
                            if (n > 4) {
                                converted = switch2LFirstKana(converted.charAt(converted.length() - 1) + s.substring(4, 5));
                                if (converted != null) {
                                    // Example: "ssho:" gives っ and しょ, then "ょ:" becomes ょう,
                                    // returning っしょう with a count of 5.
                                    return new Pair<>(5, prefix + syllable.substring(0, syllable.length() - 1) + converted);
                                }
                            }
                            return new Pair<>(4, prefix + syllable);
                        }
                    }
                } else if (StrOps.isUpperCase(code)) {
                    // Katakana counterpart of the lower-case branch, using switch2LUpperCase and
                    // then switch2LUpperCase2. Example: "TTE" gives ッ and テ, returning ッテ with a
                    // count of 3.
                    if (converted == null) {
                        converted = switch2LUpperCase(code);
                        if (converted == null) {
                            converted = switch2LUpperCase2(code);
                        }
                    }
                    if (converted != null) {
                        String syllable = converted;
                        if (n > 3) {
                            code = converted.charAt(converted.length() - 1) + s.substring(3, 4);
                            converted = switch2LFirstKanaHyphen(code);
                            if (converted != null) {
                                // Count 4 is the prefix, the two-char syllable and the vowel
                                // absorbed into U+30FC. Example: "KKAA" returns ッカー.
                                return new Pair<>(4, prefix + syllable.substring(0, syllable.length() - 1) + converted);
                            }
                        }
                        return new Pair<>(3, prefix + syllable);
                    }
                    if (n > 3) {
                        code = s.substring(1, 4);
                        converted = checkJap(code) ? code : null;
                        if (converted == null) {
                            // Example: "SSHI" finds no two-char syllable in "SH", then "SHI" gives
                            // シ, returning ッシ with a count of 4.
                            converted = switch3LUpperCase(code);
                            if (converted == null) {
                                converted = switch3LUpperCase2(code);
                            }
                        }
                        if (converted != null) {
                            String syllable = converted;
                            if (n > 4) {
                                code = converted + s.substring(4, 5);
                                converted = switch2LFirstKanaHyphen(code.substring(1));
                                if (converted != null) {
                                    // Example: "KKYOO" gives ッ and キョ, then "ョO" gives ョー,
                                    // returning ッキョー with a count of 5. The prefix goes in front,
                                    // and the first kana is restored from code.
                                    return new Pair<>(5, prefix + code.substring(0, 1) + converted);
                                }
                            }
                            return new Pair<>(4, prefix + syllable);
                        }
                    }
                }
            }
            // Step 4 is reached when no prefix applied or the prefixed syllable failed. prefix is
            // not used from here on; the first three chars are looked up as one syllable.
            code = s.substring(0, 3);
            converted = checkJap(code) ? code : null;
            // After the lower-case three-letter tables only a ':' is tried, on the last kana as
            // in step 2.
            if (StrOps.isLowerCase(code)) {
                if (converted == null) {
                    // switch3LLowerCase holds the two-kana yoon syllables and is asked first.
                    // switch3LLowerCase2 holds the one-kana ones, such as し for "shi".
                    converted = switch3LLowerCase(code);
                    if (converted == null) {
                        converted = switch3LLowerCase2(code);
                    }
                }
                if (converted != null) {
                    String syllable = converted;
                    if (n > 3) {
                        // Example: "kyo:" gives きょ, then "ょ:" becomes ょう, returning きょう with a
                        // count of 4.
                        converted = switch2LFirstKana(converted.charAt(converted.length() - 1) + s.substring(3, 4));
                        if (converted != null) {
                            return new Pair<>(4, syllable.substring(0, syllable.length() - 1) + converted);
                        }
                    }
                    // Example: "shio" returns し with a count of 3 and leaves "o".
                    return new Pair<>(3, syllable);
                }
            } else if (StrOps.isUpperCase(code)) {
                if (converted == null) {
                    // Example: "THI" gives ティ from switch3LUpperCase, and "TSU" gives ツ from
                    // switch3LUpperCase2.
                    converted = switch3LUpperCase(code);
                    if (converted == null) {
                        converted = switch3LUpperCase2(code);
                    }
                }
                if (converted != null) {
                    String syllable = converted;
                    // As at the two-kana step above, code.substring(1) is the last kana plus the
                    // fourth char only when converted has two chars. Example: "KYOO" gives KI plus
                    // small YO, then small YO plus "O" gives small YO plus U+30FC, consuming 4.
                    if (n > 3) {
                        code = converted + s.substring(3, 4);
                        converted = switch2LFirstKanaHyphen(code.substring(1));
                        if (converted != null) {
                            return new Pair<>(4, code.substring(0, 1) + converted);
                        }
                    }
                    return new Pair<>(3, syllable);
                }
            }
        }
        // Nothing matched, for example a lone "k" at the end of the input or a bare ':'. convert
        // turns this into a null result for the whole string.
        return null;
    }


    /**
     * True when StrOps counts every char as kanji or kana, and false at the first other char. An
     * empty string has nothing to reject and yields true; convertNose only passes one to three
     * chars.
     */
    private static boolean checkJap(String s) {
        boolean isRomaji = false;
        for (int i = 0; i < s.length(); i++) {
            char chc = s.charAt(i);
            if (!StrOps.isKanji(chc) && !StrOps.isKana(chc)) {
                isRomaji = true;
                break;
            }
        }
        return !isRomaji;
    }

    /**
     * 1L - 1 latin or cyrillic letter
     *
     * @param s input letter
     * @return kana, or null if the letter is not mapped
     */
    public static String switch1L(String s) {
        // Maps one char to one kana. Latin vowels and n give hiragana in lower case and katakana
        // in upper case, and Cyrillic vowels and н do likewise. '-' gives the long mark U+30FC and
        // '~' gives the wave dash U+301C in either case. Any other char, including every lone
        // consonant, returns null, so convertNose tries longer windows.
        String letter = null;
        switch (s) {
            case "a":
                letter = "\u3042";
                break;
            case "i":
                letter = "\u3044";
                break;
            case "u":
                letter = "\u3046";
                break;
            case "e":
                letter = "\u3048";
                break;
            case "o":
                letter = "\u304a";
                break;
            // n alone is ん here, and convertNose then tries to merge it with the next char. "na"
            // therefore still ends as な, while "n" before a consonant, as in "nk", stays ん.
            case "n":
                letter = "\u3093";
                break;
            case "A":
                letter = "\u30a2";
                break;
            case "I":
                letter = "\u30a4";
                break;
            case "U":
                letter = "\u30a6";
                break;
            case "E":
                letter = "\u30a8";
                break;
            case "O":
                letter = "\u30aa";
                break;
            case "N":
                letter = "\u30f3";
                break;
            // '-' and '~' ignore case, so both wrappers give the same mark. '-' gives the katakana
            // long mark even between hiragana.
            case "-":
                letter = "\u30fc";
                break;
            case "~":
                letter = "\u301c";
                break;
            case "\u0430":
                letter = "\u3042";
                break;
            // Cyrillic и and й both give い, and е and э both give え, so either spelling is
            // accepted.
            case "\u0438":
            case "\u0439":
                letter = "\u3044";
                break;
            case "\u0443":
                letter = "\u3046";
                break;
            case "\u0435":
            case "\u044d":
                letter = "\u3048";
                break;
            case "\u043e":
                letter = "\u304a";
                break;
            case "\u043d":
                letter = "\u3093";
                break;
            // я, ю and ё stand alone for や, ゆ and よ, so Cyrillic needs no separate y letter for
            // these.
            case "\u044f":
                letter = "\u3084";
                break;
            case "\u044e":
                letter = "\u3086";
                break;
            case "\u0451":
                letter = "\u3088";
                break;
            // Capital Cyrillic vowels give the katakana of the same vowels, matching the Latin
            // capitals above.
            case "\u0410":
                letter = "\u30a2";
                break;
            case "\u0418":
            case "\u0419":
                letter = "\u30a4";
                break;
            case "\u0423":
                letter = "\u30a6";
                break;
            case "\u0415":
            case "\u042d":
                letter = "\u30a8";
                break;
            case "\u041e":
                letter = "\u30aa";
                break;
            case "\u041d":
                letter = "\u30f3";
                break;
            case "\u042f":
                letter = "\u30e4";
                break;
            case "\u042e":
                letter = "\u30e6";
                break;
            case "\u0401":
                letter = "\u30e8";
                break;
        }
        return letter;
    }

    /**
     * kana followed by one letter
     *
     * @param s input
     * @return output
     */
    public static String switch2LFirstKana(String s) {
        // Keys are a kana already produced by convertNose plus one raw input char. ん or ン before a
        // vowel gives the na-row kana, and before я, ю or ё it gives にゃ, にゅ, にょ or their katakana.
        // A hiragana before ':' gives that kana followed by the vowel kana that lengthens it.
        // Anything else returns null.
        String chars = null;
        switch (s) {
            case "\u3093a":
                chars = "\u306a";
                break;
            case "\u3093i":
                chars = "\u306b";
                break;
            case "\u3093u":
                chars = "\u306c";
                break;
            case "\u3093e":
                chars = "\u306d";
                break;
            case "\u3093o":
                chars = "\u306e";
                break;
            // The katakana rows mirror the hiragana ones: "ンA" gives ナ, which is how upper-case
            // "NA" is reached from the single N.
            case "\u30f3A":
                chars = "\u30ca";
                break;
            case "\u30f3I":
                chars = "\u30cb";
                break;
            case "\u30f3U":
                chars = "\u30cc";
                break;
            case "\u30f3E":
                chars = "\u30cd";
                break;
            case "\u30f3O":
                chars = "\u30ce";
                break;
            // Cyrillic vowels merge with ん the same way, and е and э both give ね.
            case "\u3093\u0430":
                chars = "\u306a";
                break;
            case "\u3093\u0438":
                chars = "\u306b";
                break;
            case "\u3093\u0443":
                chars = "\u306c";
                break;
            case "\u3093\u0435":
            case "\u3093\u044d":
                chars = "\u306d";
                break;
            case "\u3093\u043e":
                chars = "\u306e";
                break;
            // These give two kana, so "ня", read as н and then я, still becomes にゃ.
            case "\u3093\u044f":
                chars = "\u306b\u3083";
                break;
            case "\u3093\u044e":
                chars = "\u306b\u3085";
                break;
            case "\u3093\u0451":
                chars = "\u306b\u3087";
                break;
            case "\u30f3\u0410":
                chars = "\u30ca";
                break;
            case "\u30f3\u0418":
                chars = "\u30cb";
                break;
            case "\u30f3\u0423":
                chars = "\u30cc";
                break;
            case "\u30f3\u0415":
            case "\u30f3\u042d":
                chars = "\u30cd";
                break;
            case "\u30f3\u041e":
                chars = "\u30ce";
                break;
            case "\u30f3\u042f":
                chars = "\u30cb\u30e3";
                break;
            case "\u30f3\u042e":
                chars = "\u30cb\u30e5";
                break;
            case "\u30f3\u0401":
                chars = "\u30cb\u30e7";
                break;
            // ':' lengthening for a-column hiragana, including や and small ゃ: the kana is followed
            // by あ. Example: "か:" gives かあ.
            case "\u3042:":
            case "\u3084:":
            case "\u3083:":
            case "\u304b:":
            case "\u304c:":
            case "\u3055:":
            case "\u3056:":
            case "\u305f:":
            case "\u3060:":
            case "\u306a:":
            case "\u306f:":
            case "\u3070:":
            case "\u3071:":
            case "\u307e:":
            case "\u3089:":
            case "\u308f:":
                // s.charAt(0) is a char, and adding it to a String gives the two-char result: the
                // original kana, then the lengthening vowel.
                chars = s.charAt(0) + "\u3042";
                break;
            // i-column and e-column hiragana are followed by い. Example: "せ:" gives せい and "き:"
            // gives きい.
            case "\u3044:":
            case "\u304d:":
            case "\u304e:":
            case "\u3057:":
            case "\u3058:":
            case "\u3061:":
            case "\u3062:":
            case "\u306b:":
            case "\u3072:":
            case "\u3073:":
            case "\u3074:":
            case "\u307f:":
            case "\u308a:":
            case "\u3048:":
            case "\u3051:":
            case "\u3052:":
            case "\u305b:":
            case "\u305c:":
            case "\u3066:":
            case "\u3067:":
            case "\u306d:":
            case "\u3078:":
            case "\u3079:":
            case "\u307a:":
            case "\u3081:":
            case "\u308c:":
                chars = s.charAt(0) + "\u3044";
                break;
            // u-column and o-column hiragana, including small ゅ and ょ, are followed by う. Example:
            // "こ:" gives こう and "ょ:" gives ょう.
            case "\u3046:":
            case "\u3086:":
            case "\u3085:":
            case "\u304f:":
            case "\u3050:":
            case "\u3059:":
            case "\u305a:":
            case "\u3064:":
            case "\u3065:":
            case "\u306c:":
            case "\u3075:":
            case "\u3076:":
            case "\u3077:":
            case "\u3080:":
            case "\u308b:":
            case "\u304a:":
            case "\u3088:":
            case "\u3087:":
            case "\u3053:":
            case "\u3054:":
            case "\u305d:":
            case "\u305e:":
            case "\u3068:":
            case "\u3069:":
            case "\u306e:":
            case "\u307b:":
            case "\u307c:":
            case "\u307d:":
            case "\u3082:":
            case "\u308d:":
                chars = s.charAt(0) + "\u3046";
                break;
        }
        return chars;
    }

    /**
     * Lengthens katakana: a katakana followed by the Latin capital of its own vowel, the matching
     * Cyrillic capital vowel or ':' returns that katakana plus U+30FC. Keys start only with
     * katakana, so hiragana always gets null here and is lengthened by the ':' rule of
     * switch2LFirstKana instead.
     */
    public static String switch2LFirstKanaHyphen(String s) {
        String chars = null;
        switch (s) {
            // Small katakana such as ァ and ャ are listed with the full-size ones, so the second
            // kana of a two-kana syllable can be lengthened. Example: "FAA" gives ファ, then "ァA"
            // gives ァー.
            case "\u30a2A":
            case "\u30a1A":
            case "\u30abA":
            case "\u30acA":
            case "\u30b5A":
            case "\u30b6A":
            case "\u30bfA":
            case "\u30c0A":
            case "\u30caA":
            case "\u30cfA":
            case "\u30d0A":
            case "\u30d1A":
            case "\u30deA":
            case "\u30e4A":
            case "\u30e3A":
            case "\u30e9A":
            case "\u30efA":
            case "\u30a4I":
            case "\u30a3I":
            case "\u30adI":
            case "\u30aeI":
            case "\u30b7I":
            case "\u30b8I":
            case "\u30c1I":
            case "\u30c2I":
            case "\u30cbI":
            case "\u30d2I":
            case "\u30d3I":
            case "\u30d4I":
            case "\u30dfI":
            case "\u30eaI":
            case "\u30a6U":
            case "\u30a5U":
            case "\u30afU":
            case "\u30b0U":
            case "\u30b9U":
            case "\u30baU":
            case "\u30c4U":
            case "\u30c5U":
            case "\u30ccU":
            case "\u30d5U":
            case "\u30d6U":
            case "\u30d7U":
            case "\u30e0U":
            case "\u30e6U":
            case "\u30e5U":
            case "\u30ebU":
            // ヴ followed by U is accepted, so "VUU" gives ヴー.
            case "\u30f4U":
            case "\u30a8E":
            case "\u30a7E":
            case "\u30b1E":
            case "\u30b2E":
            case "\u30bbE":
            case "\u30bcE":
            case "\u30c6E":
            case "\u30c7E":
            case "\u30cdE":
            case "\u30d8E":
            case "\u30d9E":
            case "\u30daE":
            case "\u30e1E":
            case "\u30ecE":
            // o-column katakana take O here and U in the next group, so "KOO" and "KOU" both give
            // コー.
            case "\u30aaO":
            case "\u30a9O":
            case "\u30b3O":
            case "\u30b4O":
            case "\u30bdO":
            case "\u30beO":
            case "\u30c8O":
            case "\u30c9O":
            case "\u30ceO":
            case "\u30dbO":
            case "\u30dcO":
            case "\u30ddO":
            case "\u30e2O":
            case "\u30e8O":
            case "\u30e7O":
            case "\u30edO":
            case "\u30f2O":
            case "\u30aaU":
            case "\u30a9U":
            case "\u30b3U":
            case "\u30b4U":
            case "\u30bdU":
            case "\u30beU":
            case "\u30c8U":
            case "\u30c9U":
            case "\u30ceU":
            case "\u30dbU":
            case "\u30dcU":
            case "\u30ddU":
            case "\u30e2U":
            case "\u30e8U":
            case "\u30e7U":
            case "\u30edU":
            case "\u30f2U":
            // Cyrillic capitals and ':' follow the same pattern, so "カА" and "カ:" both give カー.
            // For the e-column, both Е and Э are accepted.
            case "\u30a2\u0410":
            case "\u30a2:":
            case "\u30a1\u0410":
            case "\u30a1:":
            case "\u30ab\u0410":
            case "\u30ab:":
            case "\u30ac\u0410":
            case "\u30ac:":
            case "\u30b5\u0410":
            case "\u30b5:":
            case "\u30b6\u0410":
            case "\u30b6:":
            case "\u30bf\u0410":
            case "\u30bf:":
            case "\u30c0\u0410":
            case "\u30c0:":
            case "\u30ca\u0410":
            case "\u30ca:":
            case "\u30cf\u0410":
            case "\u30cf:":
            case "\u30d0\u0410":
            case "\u30d0:":
            case "\u30d1\u0410":
            case "\u30d1:":
            case "\u30de\u0410":
            case "\u30de:":
            case "\u30e4\u0410":
            case "\u30e4:":
            case "\u30e3\u0410":
            case "\u30e3:":
            case "\u30e9\u0410":
            case "\u30e9:":
            case "\u30ef\u0410":
            case "\u30ef:":
            case "\u30a4\u0418":
            case "\u30a4:":
            case "\u30a3\u0418":
            case "\u30a3:":
            case "\u30ad\u0418":
            case "\u30ad:":
            case "\u30ae\u0418":
            case "\u30ae:":
            case "\u30b7\u0418":
            case "\u30b7:":
            case "\u30b8\u0418":
            case "\u30b8:":
            case "\u30c1\u0418":
            case "\u30c1:":
            case "\u30c2\u0418":
            case "\u30c2:":
            case "\u30cb\u0418":
            case "\u30cb:":
            case "\u30d2\u0418":
            case "\u30d2:":
            case "\u30d3\u0418":
            case "\u30d3:":
            case "\u30d4\u0418":
            case "\u30d4:":
            case "\u30df\u0418":
            case "\u30df:":
            case "\u30ea\u0418":
            case "\u30ea:":
            case "\u30a6\u0423":
            case "\u30a6:":
            case "\u30a5\u0423":
            case "\u30a5:":
            case "\u30af\u0423":
            case "\u30af:":
            case "\u30b0\u0423":
            case "\u30b0:":
            case "\u30b9\u0423":
            case "\u30b9:":
            case "\u30ba\u0423":
            case "\u30ba:":
            case "\u30c4\u0423":
            case "\u30c4:":
            case "\u30c5\u0423":
            case "\u30c5:":
            case "\u30cc\u0423":
            case "\u30cc:":
            case "\u30d5\u0423":
            case "\u30d5:":
            case "\u30d6\u0423":
            case "\u30d6:":
            case "\u30d7\u0423":
            case "\u30d7:":
            case "\u30e0\u0423":
            case "\u30e0:":
            case "\u30e6\u0423":
            case "\u30e6:":
            case "\u30e5\u0423":
            case "\u30e5:":
            case "\u30eb\u0423":
            case "\u30eb:":
            case "\u30f4\u0423":
            case "\u30f4:":
            case "\u30a8\u0415":
            case "\u30a8\u042d":
            case "\u30a8:":
            case "\u30a7\u0415":
            case "\u30a7\u042d":
            case "\u30a7:":
            case "\u30b1\u0415":
            case "\u30b1\u042d":
            case "\u30b1:":
            case "\u30b2\u0415":
            case "\u30b2\u042d":
            case "\u30b2:":
            case "\u30bb\u0415":
            case "\u30bb\u042d":
            case "\u30bb:":
            case "\u30bc\u0415":
            case "\u30bc\u042d":
            case "\u30bc:":
            case "\u30c6\u0415":
            case "\u30c6\u042d":
            case "\u30c6:":
            case "\u30c7\u0415":
            case "\u30c7\u042d":
            case "\u30c7:":
            case "\u30cd\u0415":
            case "\u30cd\u042d":
            case "\u30cd:":
            case "\u30d8\u0415":
            case "\u30d8\u042d":
            case "\u30d8:":
            case "\u30d9\u0415":
            case "\u30d9\u042d":
            case "\u30d9:":
            case "\u30da\u0415":
            case "\u30da\u042d":
            case "\u30da:":
            case "\u30e1\u0415":
            case "\u30e1\u042d":
            case "\u30e1:":
            case "\u30ec\u0415":
            case "\u30ec\u042d":
            case "\u30ec:":
            case "\u30aa\u041e":
            case "\u30aa:":
            case "\u30a9\u041e":
            case "\u30a9:":
            case "\u30b3\u041e":
            case "\u30b3:":
            case "\u30b4\u041e":
            case "\u30b4:":
            case "\u30bd\u041e":
            case "\u30bd:":
            case "\u30be\u041e":
            case "\u30be:":
            case "\u30c8\u041e":
            case "\u30c8:":
            case "\u30c9\u041e":
            case "\u30c9:":
            case "\u30ce\u041e":
            case "\u30ce:":
            // The o-column entries from here to the end of the table also accept Cyrillic У after
            // the kana, so "ХОУ" gives ホー.
            case "\u30db\u041e":
            case "\u30db\u0423":
            case "\u30db:":
            case "\u30dc\u041e":
            case "\u30dc\u0423":
            case "\u30dc:":
            case "\u30dd\u041e":
            case "\u30dd\u0423":
            case "\u30dd:":
            case "\u30e2\u041e":
            case "\u30e2\u0423":
            case "\u30e2:":
            case "\u30e8\u041e":
            case "\u30e8\u0423":
            case "\u30e8:":
            case "\u30e7\u041e":
            case "\u30e7\u0423":
            case "\u30e7:":
            case "\u30ed\u041e":
            case "\u30ed\u0423":
            case "\u30ed:":
            case "\u30f2\u041e":
            case "\u30f2\u0423":
            case "\u30f2:":
                // Only the first char of the key is kept; the second, whichever it was, is
                // replaced by the mark.
                chars = s.charAt(0) + "\u30fc";
                break;
        }
        return chars;
    }

    /**
     * One-kana syllables from two lower-case chars: a Latin consonant plus a vowel, with alternate
     * spellings giving the same kana (zi and ji, hu and fu, l for r), the Cyrillic equivalents,
     * and a space before я, ю or ё. Returns null for other pairs, after which convertNose asks
     * switch2LLowerCase2.
     */
    public static String switch2LLowerCase(String s) {
        String chars = null;
        switch (s) {
            case "ka":
                chars = "\u304b";
                break;
            case "ki":
                chars = "\u304d";
                break;
            case "ku":
                chars = "\u304f";
                break;
            case "ke":
                chars = "\u3051";
                break;
            case "ko":
                chars = "\u3053";
                break;
            case "ga":
                chars = "\u304c";
                break;
            case "gi":
                chars = "\u304e";
                break;
            case "gu":
                chars = "\u3050";
                break;
            case "ge":
                chars = "\u3052";
                break;
            case "go":
                chars = "\u3054";
                break;
            case "sa":
                chars = "\u3055";
                break;
            case "si":
                chars = "\u3057";
                break;
            case "su":
                chars = "\u3059";
                break;
            case "se":
                chars = "\u305b";
                break;
            case "so":
                chars = "\u305d";
                break;
            case "za":
                chars = "\u3056";
                break;
            case "zi":
            case "ji":
                chars = "\u3058";
                break;
            case "zu":
                chars = "\u305a";
                break;
            case "ze":
                chars = "\u305c";
                break;
            case "zo":
                chars = "\u305e";
                break;
            case "ta":
                chars = "\u305f";
                break;
            // ti, tu, di and du give ち, つ, ぢ and づ. The three-char tables also accept chi, tsu and
            // dzu for three of these.
            case "ti":
                chars = "\u3061";
                break;
            case "tu":
                chars = "\u3064";
                break;
            case "te":
                chars = "\u3066";
                break;
            case "to":
                chars = "\u3068";
                break;
            case "da":
                chars = "\u3060";
                break;
            case "di":
                chars = "\u3062";
                break;
            case "du":
                chars = "\u3065";
                break;
            case "de":
                chars = "\u3067";
                break;
            case "do":
                chars = "\u3069";
                break;
            case "na":
                chars = "\u306a";
                break;
            case "ni":
                chars = "\u306b";
                break;
            case "nu":
                chars = "\u306c";
                break;
            case "ne":
                chars = "\u306d";
                break;
            case "no":
                chars = "\u306e";
                break;
            case "ha":
                chars = "\u306f";
                break;
            case "hi":
                chars = "\u3072";
                break;
            case "hu":
            case "fu":
                chars = "\u3075";
                break;
            case "he":
                chars = "\u3078";
                break;
            case "ho":
                chars = "\u307b";
                break;
            case "ba":
                chars = "\u3070";
                break;
            case "bi":
                chars = "\u3073";
                break;
            case "bu":
                chars = "\u3076";
                break;
            case "be":
                chars = "\u3079";
                break;
            case "bo":
                chars = "\u307c";
                break;
            case "pa":
                chars = "\u3071";
                break;
            case "pi":
                chars = "\u3074";
                break;
            case "pu":
                chars = "\u3077";
                break;
            case "pe":
                chars = "\u307a";
                break;
            case "po":
                chars = "\u307d";
                break;
            case "ma":
                chars = "\u307e";
                break;
            case "mi":
                chars = "\u307f";
                break;
            case "mu":
                chars = "\u3080";
                break;
            case "me":
                chars = "\u3081";
                break;
            case "mo":
                chars = "\u3082";
                break;
            case "ya":
                chars = "\u3084";
                break;
            case "yu":
                chars = "\u3086";
                break;
            case "yo":
                chars = "\u3088";
                break;
            // l stands in for r across the ra-row, so "la" and "ra" both give ら.
            case "ra":
            case "la":
                chars = "\u3089";
                break;
            case "ri":
            case "li":
                chars = "\u308a";
                break;
            case "ru":
            case "lu":
                chars = "\u308b";
                break;
            case "re":
            case "le":
                chars = "\u308c";
                break;
            case "ro":
            case "lo":
                chars = "\u308d";
                break;
            case "wa":
                chars = "\u308f";
                break;
            // wo gives を, a separate kana from お.
            case "wo":
                chars = "\u3092";
                break;
            // A space before я, ю or ё gives the plain y-row kana. The space is part of the key
            // and is consumed with the vowel.
            case " \u044f":
                chars = "\u3084";
                break;
            case " \u044e":
                chars = "\u3086";
                break;
            case " \u0451":
                chars = "\u3088";
                break;
            // Cyrillic pairs follow the Latin rows. е and э give the same kana in most rows, and
            // ши gives し, чи gives ち, цу gives つ and фу gives ふ.
            case "\u043a\u0430":
                chars = "\u304b";
                break;
            case "\u043a\u0438":
                chars = "\u304d";
                break;
            case "\u043a\u0443":
                chars = "\u304f";
                break;
            case "\u043a\u0435":
            case "\u043a\u044d":
                chars = "\u3051";
                break;
            case "\u043a\u043e":
                chars = "\u3053";
                break;
            case "\u0433\u0430":
                chars = "\u304c";
                break;
            case "\u0433\u0438":
                chars = "\u304e";
                break;
            case "\u0433\u0443":
                chars = "\u3050";
                break;
            case "\u0433\u0435":
            case "\u0433\u044d":
                chars = "\u3052";
                break;
            case "\u0433\u043e":
                chars = "\u3054";
                break;
            case "\u0441\u0430":
                chars = "\u3055";
                break;
            case "\u0441\u0438":
            case "\u0448\u0438":
                chars = "\u3057";
                break;
            case "\u0441\u0443":
                chars = "\u3059";
                break;
            case "\u0441\u0435":
            case "\u0441\u044d":
                chars = "\u305b";
                break;
            case "\u0441\u043e":
                chars = "\u305d";
                break;
            case "\u0437\u0430":
                chars = "\u3056";
                break;
            case "\u0437\u0438":
                chars = "\u3058";
                break;
            case "\u0437\u0443":
                chars = "\u305a";
                break;
            case "\u0437\u0435":
            case "\u0437\u044d":
                chars = "\u305c";
                break;
            case "\u0437\u043e":
                chars = "\u305e";
                break;
            case "\u0442\u0430":
                chars = "\u305f";
                break;
            case "\u0442\u0438":
            case "\u0447\u0438":
                chars = "\u3061";
                break;
            case "\u0442\u0443":
            case "\u0446\u0443":
                chars = "\u3064";
                break;
            case "\u0442\u0435":
            case "\u0442\u044d":
                chars = "\u3066";
                break;
            case "\u0442\u043e":
                chars = "\u3068";
                break;
            case "\u0434\u0430":
                chars = "\u3060";
                break;
            case "\u0434\u0438":
                chars = "\u3062";
                break;
            case "\u0434\u0443":
                chars = "\u3065";
                break;
            case "\u0434\u0435":
            case "\u0434\u044d":
                chars = "\u3067";
                break;
            case "\u0434\u043e":
                chars = "\u3069";
                break;
            case "\u043d\u0430":
                chars = "\u306a";
                break;
            case "\u043d\u0438":
                chars = "\u306b";
                break;
            case "\u043d\u0443":
                chars = "\u306c";
                break;
            case "\u043d\u0435":
            case "\u043d\u044d":
                chars = "\u306d";
                break;
            case "\u043d\u043e":
                chars = "\u306e";
                break;
            case "\u0445\u0430":
                chars = "\u306f";
                break;
            case "\u0445\u0438":
                chars = "\u3072";
                break;
            case "\u0445\u0443":
            case "\u0444\u0443":
                chars = "\u3075";
                break;
            case "\u0445\u0435":
                chars = "\u3078";
                break;
            case "\u0445\u043e":
                chars = "\u307b";
                break;
            case "\u0431\u0430":
                chars = "\u3070";
                break;
            case "\u0431\u0438":
                chars = "\u3073";
                break;
            case "\u0431\u0443":
                chars = "\u3076";
                break;
            case "\u0431\u0435":
            case "\u0431\u044d":
                chars = "\u3079";
                break;
            case "\u0431\u043e":
                chars = "\u307c";
                break;
            case "\u043f\u0430":
                chars = "\u3071";
                break;
            case "\u043f\u0438":
                chars = "\u3074";
                break;
            case "\u043f\u0443":
                chars = "\u3077";
                break;
            case "\u043f\u0435":
            case "\u043f\u044d":
                chars = "\u307a";
                break;
            case "\u043f\u043e":
                chars = "\u307d";
                break;
            case "\u043c\u0430":
                chars = "\u307e";
                break;
            case "\u043c\u0438":
                chars = "\u307f";
                break;
            case "\u043c\u0443":
                chars = "\u3080";
                break;
            case "\u043c\u0435":
            case "\u043c\u044d":
                chars = "\u3081";
                break;
            case "\u043c\u043e":
                chars = "\u3082";
                break;
            case "\u0440\u0430":
            case "\u043b\u0430":
                chars = "\u3089";
                break;
            case "\u0440\u0438":
            case "\u043b\u0438":
                chars = "\u308a";
                break;
            case "\u0440\u0443":
            case "\u043b\u0443":
                chars = "\u308b";
                break;
            case "\u0440\u0435":
            case "\u0440\u044d":
            case "\u043b\u0435":
            case "\u043b\u044d":
                chars = "\u308c";
                break;
            case "\u0440\u043e":
            case "\u043b\u043e":
                chars = "\u308d";
                break;
            // в stands for w: ва gives わ and во gives を.
            case "\u0432\u0430":
                chars = "\u308f";
                break;
            case "\u0432\u043e":
                chars = "\u3092";
                break;
        }
        return chars;
    }

    /**
     * Two-char spellings that need two kana: j plus a vowel gives じ with small ゃ, ゅ, ぇ or ょ, and a
     * Cyrillic consonant plus я, ю or ё gives an i-column kana with a small y-kana. Because
     * switch2LLowerCase is asked first, a key present in both tables takes that table's value.
     */
    public static String switch2LLowerCase2(String s) {
        String chars = null;
        switch (s) {
            case "ja":
                chars = "\u3058\u3083";
                break;
            case "ju":
                chars = "\u3058\u3085";
                break;
            case "je":
                chars = "\u3058\u3047";
                break;
            case "jo":
                chars = "\u3058\u3087";
                break;
            // зя, зю and зё give じゃ, じゅ and じょ, the Cyrillic counterparts of ja, ju and jo.
            case "\u0437\u044f":
                chars = "\u3058\u3083";
                break;
            case "\u0437\u044e":
                chars = "\u3058\u3085";
                break;
            case "\u0437\u0435":
            case "\u0437\u044d":
                chars = "\u3058\u3047";
                break;
            case "\u0437\u0451":
                chars = "\u3058\u3087";
                break;
            case "\u043a\u044f":
                chars = "\u304d\u3083";
                break;
            case "\u043a\u044e":
                chars = "\u304d\u3085";
                break;
            case "\u043a\u0451":
                chars = "\u304d\u3087";
                break;
            case "\u0433\u044f":
                chars = "\u304e\u3083";
                break;
            case "\u0433\u044e":
                chars = "\u304e\u3085";
                break;
            case "\u0433\u0451":
                chars = "\u304e\u3087";
                break;
            // щ before a vowel is another way to write the sh sounds, so ща gives しゃ like ся.
            case "\u0441\u044f":
            case "\u0449\u0430":
                chars = "\u3057\u3083";
                break;
            case "\u0441\u044e":
            case "\u0449\u0443":
                chars = "\u3057\u3085";
                break;
            case "\u0441\u0435":
            case "\u0449\u0435":
                chars = "\u3057\u3047";
                break;
            case "\u0441\u0451":
            case "\u0449\u0451":
                chars = "\u3057\u3087";
                break;
            // т or ч before a y-vowel gives the ち combinations, and чо gives ちょ like чё.
            case "\u0442\u044f":
            case "\u0447\u0430":
                chars = "\u3061\u3083";
                break;
            case "\u0442\u044e":
            case "\u0447\u0443":
                chars = "\u3061\u3085";
                break;
            case "\u0447\u0435":
                chars = "\u3061\u3047";
                break;
            case "\u0442\u0451":
            case "\u0447\u0451":
            case "\u0447\u043e":
                chars = "\u3061\u3087";
                break;
            case "\u0434\u044f":
                chars = "\u3062\u3083";
                break;
            case "\u0434\u044e":
                chars = "\u3062\u3085";
                break;
            case "\u0434\u0435":
                chars = "\u3062\u3047";
                break;
            case "\u0434\u0451":
                chars = "\u3062\u3087";
                break;
            case "\u043d\u044f":
                chars = "\u306b\u3083";
                break;
            case "\u043d\u044e":
                chars = "\u306b\u3085";
                break;
            case "\u043d\u0451":
                chars = "\u306b\u3087";
                break;
            case "\u0445\u044f":
                chars = "\u3072\u3083";
                break;
            // хю and фю both give ひゅ.
            case "\u0445\u044e":
            case "\u0444\u044e":
                chars = "\u3072\u3085";
                break;
            case "\u0445\u0451":
                chars = "\u3072\u3087";
                break;
            case "\u0431\u044f":
                chars = "\u3073\u3083";
                break;
            case "\u0431\u044e":
                chars = "\u3073\u3085";
                break;
            case "\u0431\u0451":
                chars = "\u3073\u3087";
                break;
            case "\u043f\u044f":
                chars = "\u3074\u3083";
                break;
            case "\u043f\u044e":
                chars = "\u3074\u3085";
                break;
            case "\u043f\u0451":
                chars = "\u3074\u3087";
                break;
            case "\u043c\u044f":
                chars = "\u307f\u3083";
                break;
            case "\u043c\u044e":
                chars = "\u307f\u3085";
                break;
            case "\u043c\u0451":
                chars = "\u307f\u3087";
                break;
            case "\u0440\u044f":
            case "\u043b\u044f":
                chars = "\u308a\u3083";
                break;
            case "\u0440\u044e":
            case "\u043b\u044e":
                chars = "\u308a\u3085";
                break;
            case "\u0440\u0451":
            case "\u043b\u0451":
                chars = "\u308a\u3087";
                break;
        }
        return chars;
    }

    /**
     * Upper-case twin of switch2LLowerCase that returns katakana, with the same alternate
     * spellings and Cyrillic rows, plus VU and ВУ for ヴ. There are no space-led keys here.
     */
    public static String switch2LUpperCase(String s) {
        String chars = null;
        switch (s) {
            case "KA":
                chars = "\u30ab";
                break;
            case "KI":
                chars = "\u30ad";
                break;
            case "KU":
                chars = "\u30af";
                break;
            case "KE":
                chars = "\u30b1";
                break;
            case "KO":
                chars = "\u30b3";
                break;
            case "GA":
                chars = "\u30ac";
                break;
            case "GI":
                chars = "\u30ae";
                break;
            case "GU":
                chars = "\u30b0";
                break;
            case "GE":
                chars = "\u30b2";
                break;
            case "GO":
                chars = "\u30b4";
                break;
            case "SA":
                chars = "\u30b5";
                break;
            case "SI":
                chars = "\u30b7";
                break;
            case "SU":
                chars = "\u30b9";
                break;
            case "SE":
                chars = "\u30bb";
                break;
            case "SO":
                chars = "\u30bd";
                break;
            case "ZA":
                chars = "\u30b6";
                break;
            // ZI and JI both give ジ, as in lower case.
            case "ZI":
            case "JI":
                chars = "\u30b8";
                break;
            case "ZU":
                chars = "\u30ba";
                break;
            case "ZE":
                chars = "\u30bc";
                break;
            case "ZO":
                chars = "\u30be";
                break;
            case "TA":
                chars = "\u30bf";
                break;
            case "TI":
                chars = "\u30c1";
                break;
            case "TU":
                chars = "\u30c4";
                break;
            case "TE":
                chars = "\u30c6";
                break;
            case "TO":
                chars = "\u30c8";
                break;
            case "DA":
                chars = "\u30c0";
                break;
            case "DI":
                chars = "\u30c2";
                break;
            case "DU":
                chars = "\u30c5";
                break;
            case "DE":
                chars = "\u30c7";
                break;
            case "DO":
                chars = "\u30c9";
                break;
            case "NA":
                chars = "\u30ca";
                break;
            case "NI":
                chars = "\u30cb";
                break;
            case "NU":
                chars = "\u30cc";
                break;
            case "NE":
                chars = "\u30cd";
                break;
            case "NO":
                chars = "\u30ce";
                break;
            case "HA":
                chars = "\u30cf";
                break;
            case "HI":
                chars = "\u30d2";
                break;
            // HU and FU both give フ.
            case "HU":
            case "FU":
                chars = "\u30d5";
                break;
            case "HE":
                chars = "\u30d8";
                break;
            case "HO":
                chars = "\u30db";
                break;
            case "BA":
                chars = "\u30d0";
                break;
            case "BI":
                chars = "\u30d3";
                break;
            case "BU":
                chars = "\u30d6";
                break;
            case "BE":
                chars = "\u30d9";
                break;
            case "BO":
                chars = "\u30dc";
                break;
            case "PA":
                chars = "\u30d1";
                break;
            case "PI":
                chars = "\u30d4";
                break;
            case "PU":
                chars = "\u30d7";
                break;
            case "PE":
                chars = "\u30da";
                break;
            case "PO":
                chars = "\u30dd";
                break;
            case "MA":
                chars = "\u30de";
                break;
            case "MI":
                chars = "\u30df";
                break;
            case "MU":
                chars = "\u30e0";
                break;
            case "ME":
                chars = "\u30e1";
                break;
            case "MO":
                chars = "\u30e2";
                break;
            case "YA":
                chars = "\u30e4";
                break;
            case "YU":
                chars = "\u30e6";
                break;
            case "YO":
                chars = "\u30e8";
                break;
            case "RA":
            case "LA":
                chars = "\u30e9";
                break;
            case "RI":
            case "LI":
                chars = "\u30ea";
                break;
            case "RU":
            case "LU":
                chars = "\u30eb";
                break;
            case "RE":
            case "LE":
                chars = "\u30ec";
                break;
            case "RO":
            case "LO":
                chars = "\u30ed";
                break;
            case "WA":
                chars = "\u30ef";
                break;
            case "WO":
                chars = "\u30f2";
                break;
            // v spellings appear only in the upper-case tables, so they convert only to katakana.
            case "VU":
                chars = "\u30f4";
                break;
            case "\u041a\u0410":
                chars = "\u30ab";
                break;
            case "\u041a\u0418":
                chars = "\u30ad";
                break;
            case "\u041a\u0423":
                chars = "\u30af";
                break;
            case "\u041a\u0415":
            case "\u041a\u042d":
                chars = "\u30b1";
                break;
            case "\u041a\u041e":
                chars = "\u30b3";
                break;
            case "\u0413\u0410":
                chars = "\u30ac";
                break;
            case "\u0413\u0418":
                chars = "\u30ae";
                break;
            case "\u0413\u0423":
                chars = "\u30b0";
                break;
            case "\u0413\u0415":
            case "\u0413\u042d":
                chars = "\u30b2";
                break;
            case "\u0413\u041e":
                chars = "\u30b4";
                break;
            case "\u0421\u0410":
                chars = "\u30b5";
                break;
            // ШИ gives シ like СИ, and further down ЖИ gives ジ like ЗИ.
            case "\u0421\u0418":
            case "\u0428\u0418":
                chars = "\u30b7";
                break;
            case "\u0421\u0423":
                chars = "\u30b9";
                break;
            case "\u0421\u0415":
            case "\u0421\u042d":
                chars = "\u30bb";
                break;
            case "\u0421\u041e":
                chars = "\u30bd";
                break;
            case "\u0417\u0410":
                chars = "\u30b6";
                break;
            case "\u0417\u0418":
            case "\u0416\u0418":
                chars = "\u30b8";
                break;
            case "\u0417\u0423":
                chars = "\u30ba";
                break;
            case "\u0417\u0415":
            case "\u0417\u042d":
                chars = "\u30bc";
                break;
            case "\u0417\u041e":
                chars = "\u30be";
                break;
            case "\u0422\u0410":
                chars = "\u30bf";
                break;
            case "\u0422\u0418":
            case "\u0427\u0418":
                chars = "\u30c1";
                break;
            case "\u0422\u0423":
                chars = "\u30c4";
                break;
            case "\u0422\u0415":
            case "\u0422\u042d":
                chars = "\u30c6";
                break;
            case "\u0422\u041e":
                chars = "\u30c8";
                break;
            case "\u0414\u0410":
                chars = "\u30c0";
                break;
            case "\u0414\u0418":
                chars = "\u30c2";
                break;
            case "\u0414\u0423":
                chars = "\u30c5";
                break;
            case "\u0414\u0415":
            case "\u0414\u042d":
                chars = "\u30c7";
                break;
            case "\u0414\u041e":
                chars = "\u30c9";
                break;
            case "\u041d\u0410":
                chars = "\u30ca";
                break;
            case "\u041d\u0418":
                chars = "\u30cb";
                break;
            case "\u041d\u0423":
                chars = "\u30cc";
                break;
            case "\u041d\u0415":
            case "\u041d\u042d":
                chars = "\u30cd";
                break;
            case "\u041d\u041e":
                chars = "\u30ce";
                break;
            case "\u0425\u0410":
                chars = "\u30cf";
                break;
            case "\u0425\u0418":
                chars = "\u30d2";
                break;
            case "\u0425\u0423":
            case "\u0424\u0423":
                chars = "\u30d5";
                break;
            case "\u0425\u0415":
            case "\u0425\u042d":
                chars = "\u30d8";
                break;
            case "\u0425\u041e":
                chars = "\u30db";
                break;
            case "\u0411\u0410":
                chars = "\u30d0";
                break;
            case "\u0411\u0418":
                chars = "\u30d3";
                break;
            case "\u0411\u0423":
                chars = "\u30d6";
                break;
            case "\u0411\u0415":
            case "\u0411\u042d":
                chars = "\u30d9";
                break;
            case "\u0411\u041e":
                chars = "\u30dc";
                break;
            case "\u041f\u0410":
                chars = "\u30d1";
                break;
            case "\u041f\u0418":
                chars = "\u30d4";
                break;
            case "\u041f\u0423":
                chars = "\u30d7";
                break;
            case "\u041f\u0415":
            case "\u041f\u042d":
                chars = "\u30da";
                break;
            case "\u041f\u041e":
                chars = "\u30dd";
                break;
            case "\u041c\u0410":
                chars = "\u30de";
                break;
            case "\u041c\u0418":
                chars = "\u30df";
                break;
            case "\u041c\u0423":
                chars = "\u30e0";
                break;
            case "\u041c\u0415":
            case "\u041c\u042d":
                chars = "\u30e1";
                break;
            case "\u041c\u041e":
                chars = "\u30e2";
                break;
            case "\u0420\u0410":
            case "\u041b\u0410":
                chars = "\u30e9";
                break;
            case "\u0420\u0418":
            case "\u041b\u0418":
                chars = "\u30ea";
                break;
            case "\u0420\u0423":
            case "\u041b\u0423":
                chars = "\u30eb";
                break;
            case "\u0420\u0415":
            case "\u0420\u042d":
            case "\u041b\u0415":
            case "\u041b\u042d":
                chars = "\u30ec";
                break;
            case "\u0420\u041e":
            case "\u041b\u041e":
                chars = "\u30ed";
                break;
            case "\u0412\u0410":
                chars = "\u30ef";
                break;
            case "\u0412\u041e":
                chars = "\u30f2";
                break;
            case "\u0412\u0423":
                chars = "\u30f4";
                break;
        }
        return chars;
    }

    /**
     * Two-katakana syllables from two capitals: JA, JU, JE and JO; the foreign-sound combinations
     * WI, WE, VA to VO and FA to FO with a small vowel; and a Cyrillic consonant plus Я, Ю or Ё.
     * Since switch2LUpperCase is asked first, a key present in both tables takes that table's
     * value.
     */
    public static String switch2LUpperCase2(String s) {
        String chars = null;
        switch (s) {
            case "JA":
                chars = "\u30b8\u30e3";
                break;
            case "JU":
                chars = "\u30b8\u30e5";
                break;
            case "JE":
                chars = "\u30b8\u30a7";
                break;
            case "JO":
                chars = "\u30b8\u30e7";
                break;
            // WI and WE give a full ウ followed by a small ィ or ェ.
            case "WI":
                chars = "\u30a6\u30a3";
                break;
            case "WE":
                chars = "\u30a6\u30a7";
                break;
            case "VA":
                chars = "\u30f4\u30a1";
                break;
            case "VI":
                chars = "\u30f4\u30a3";
                break;
            case "VE":
                chars = "\u30f4\u30a7";
                break;
            case "VO":
                chars = "\u30f4\u30a9";
                break;
            // F plus A, I, E or O puts a small vowel after フ; FU itself is a single kana in
            // switch2LUpperCase.
            case "FA":
                chars = "\u30d5\u30a1";
                break;
            case "FI":
                chars = "\u30d5\u30a3";
                break;
            case "FE":
                chars = "\u30d5\u30a7";
                break;
            case "FO":
                chars = "\u30d5\u30a9";
                break;
            case "\u0417\u042f":
                chars = "\u30b8\u30e3";
                break;
            case "\u0417\u042e":
                chars = "\u30b8\u30e5";
                break;
            case "\u0417\u0415":
            case "\u0417\u042d":
                chars = "\u30b8\u30a7";
                break;
            case "\u0417\u0401":
                chars = "\u30b8\u30e7";
                break;
            case "\u0412\u0418":
                chars = "\u30a6\u30a3";
                break;
            case "\u0412\u0415":
            case "\u0412\u042d":
                chars = "\u30a6\u30a7";
                break;
            case "\u0412\u0410":
                chars = "\u30f4\u30a1";
                break;
            case "\u0411\u0418":
                chars = "\u30f4\u30a3";
                break;
            case "\u0411\u0415":
                chars = "\u30f4\u30a7";
                break;
            case "\u0411\u041e":
                chars = "\u30f4\u30a9";
                break;
            case "\u0424\u0410":
                chars = "\u30d5\u30a1";
                break;
            case "\u0424\u0418":
                chars = "\u30d5\u30a3";
                break;
            case "\u0424\u0415":
                chars = "\u30d5\u30a7";
                break;
            case "\u0424\u041e":
                chars = "\u30d5\u30a9";
                break;
            // A Cyrillic consonant plus Я, Ю or Ё gives the i-column katakana followed by a small
            // ャ, ュ or ョ. Example: "КЯ" gives キャ.
            case "\u041a\u042f":
                chars = "\u30ad\u30e3";
                break;
            case "\u041a\u042e":
                chars = "\u30ad\u30e5";
                break;
            case "\u041a\u0401":
                chars = "\u30ad\u30e7";
                break;
            case "\u0413\u042f":
                chars = "\u30ae\u30e3";
                break;
            case "\u0413\u042e":
                chars = "\u30ae\u30e5";
                break;
            case "\u0413\u0401":
                chars = "\u30ae\u30e7";
                break;
            // СЯ and ЩА both give シャ.
            case "\u0421\u042f":
            case "\u0429\u0410":
                chars = "\u30b7\u30e3";
                break;
            case "\u0421\u042e":
            case "\u0429\u0423":
                chars = "\u30b7\u30e5";
                break;
            case "\u0421\u0415":
            case "\u0429\u0415":
                chars = "\u30b7\u30a7";
                break;
            case "\u0421\u0401":
            case "\u0429\u0401":
                chars = "\u30b7\u30e7";
                break;
            case "\u0422\u042f":
            case "\u0427\u0410":
                chars = "\u30c1\u30e3";
                break;
            case "\u0422\u042e":
            case "\u0427\u0423":
                chars = "\u30c1\u30e5";
                break;
            case "\u0427\u0415":
                chars = "\u30c1\u30a7";
                break;
            case "\u0422\u0401":
            case "\u0427\u0401":
                chars = "\u30c1\u30e7";
                break;
            case "\u0414\u042f":
                chars = "\u30c2\u30e3";
                break;
            case "\u0414\u042e":
                chars = "\u30c2\u30e5";
                break;
            case "\u0414\u0415":
                chars = "\u30c2\u30a7";
                break;
            case "\u0414\u0401":
                chars = "\u30c2\u30e7";
                break;
            case "\u041d\u042f":
                chars = "\u30cb\u30e3";
                break;
            case "\u041d\u042e":
                chars = "\u30cb\u30e5";
                break;
            case "\u041d\u0401":
                chars = "\u30cb\u30e7";
                break;
            case "\u0425\u042f":
                chars = "\u30d2\u30e3";
                break;
            case "\u0425\u042e":
            case "\u0424\u042e":
                chars = "\u30d2\u30e5";
                break;
            case "\u0425\u0401":
                chars = "\u30d2\u30e7";
                break;
            case "\u0411\u042f":
                chars = "\u30d3\u30e3";
                break;
            case "\u0411\u042e":
                chars = "\u30d3\u30e5";
                break;
            case "\u0411\u0401":
                chars = "\u30d3\u30e7";
                break;
            case "\u041f\u042f":
                chars = "\u30d4\u30e3";
                break;
            case "\u041f\u042e":
                chars = "\u30d4\u30e5";
                break;
            case "\u041f\u0401":
                chars = "\u30d4\u30e7";
                break;
            case "\u041c\u042f":
                chars = "\u30df\u30e3";
                break;
            case "\u041c\u042e":
                chars = "\u30df\u30e5";
                break;
            case "\u041c\u0401":
                chars = "\u30df\u30e7";
                break;
            case "\u0420\u042f":
            case "\u041b\u042f":
                chars = "\u30ea\u30e3";
                break;
            case "\u0420\u042e":
            case "\u041b\u042e":
                chars = "\u30ea\u30e5";
                break;
            case "\u0420\u0401":
            case "\u041b\u0401":
                chars = "\u30ea\u30e7";
                break;
        }
        return chars;
    }

    /**
     * 3 chars together
     *
     * @param s code
     * @return string
     */
    public static String switch3LFirstKana(String s) {
        // Keys are ん or ン followed by two input chars. A space between n and a vowel keeps them
        // apart and gives ん plus the vowel kana, so "n a" becomes んあ instead of な; the space is
        // consumed with the vowel. n followed by ya, yu or yo gives the ni kana with a small
        // y-kana.
        String chars = null;
        switch (s) {
            case "\u3093 a":
                chars = "\u3093\u3042";
                break;
            case "\u3093 i":
                chars = "\u3093\u3044";
                break;
            case "\u3093 u":
                chars = "\u3093\u3046";
                break;
            case "\u3093 e":
                chars = "\u3093\u3048";
                break;
            case "\u3093 o":
                chars = "\u3093\u304a";
                break;
            // Capital N with a space keeps ン apart in the same way, so "N A" gives ンア.
            case "\u30f3 A":
                chars = "\u30f3\u30a2";
                break;
            case "\u30f3 I":
                chars = "\u30f3\u30a4";
                break;
            case "\u30f3 U":
                chars = "\u30f3\u30a6";
                break;
            case "\u30f3 E":
                chars = "\u30f3\u30a8";
                break;
            case "\u30f3 O":
                chars = "\u30f3\u30aa";
                break;
            // Reached because step 1 of convertNose already turned n into ん. Example: "nyu"
            // becomes にゅ with a count of 3.
            case "\u3093ya":
                chars = "\u306b\u3083";
                break;
            case "\u3093yu":
                chars = "\u306b\u3085";
                break;
            case "\u3093yo":
                chars = "\u306b\u3087";
                break;
            case "\u30f3YA":
                chars = "\u30cb\u30e3";
                break;
            case "\u30f3YU":
                chars = "\u30cb\u30e5";
                break;
            case "\u30f3YO":
                chars = "\u30cb\u30e7";
                break;
            case "\u3093 \u0430":
                chars = "\u3093\u3042";
                break;
            case "\u3093 \u0438":
                chars = "\u3093\u3044";
                break;
            case "\u3093 \u0443":
                chars = "\u3093\u3046";
                break;
            case "\u3093 \u0435":
            case "\u3093 \u044d":
                chars = "\u3093\u3048";
                break;
            case "\u3093 \u043e":
                chars = "\u3093\u304a";
                break;
            case "\u30f3 \u0410":
                chars = "\u30f3\u30a2";
                break;
            case "\u30f3 \u0418":
                chars = "\u30f3\u30a4";
                break;
            case "\u30f3 \u0423":
                chars = "\u30f3\u30a6";
                break;
            case "\u30f3 \u0415":
            case "\u30f3 \u042d":
                chars = "\u30f3\u30a8";
                break;
            case "\u30f3 \u041e":
                chars = "\u30f3\u30aa";
                break;
        }
        return chars;
    }

    /**
     * Returns the kana that a two-char window adds before the syllable starting at its second
     * char. s needs at least two chars, because charAt(1) is read. Equal chars go through a table
     * of doubled consonants, and a pair starting with m or М in either case goes through the else
     * branch. Anything else returns null.
     */
    public static String get3LAdditionalChars(String s) {
        String chars = null;
        int chc = 0;
        if ((s.charAt(0) == s.charAt(1))) {
            // chc becomes -1 for identical pairs, so a pair absent from the table, such as "aa",
            // selects no case below and null is returned.
            chc = -1;
            switch (s) {
                // Each doubled consonant sets chc to a number that is used only to pick the output
                // below. Lower-case Latin and Cyrillic doubles land in 0 to 27, and upper-case
                // ones in 28 to 54.
                case "BB":
                    chc = 35;
                    break;
                case "DD":
                    chc = 33;
                    break;
                case "FF":
                    chc = 39;
                    break;
                case "GG":
                    chc = 29;
                    break;
                case "HH":
                    chc = 34;
                    break;
                case "KK":
                    chc = 28;
                    break;
                case "MM":
                    chc = 37;
                    break;
                case "PP":
                    chc = 36;
                    break;
                case "RR":
                    chc = 38;
                    break;
                case "SS":
                    chc = 30;
                    break;
                case "TT":
                    chc = 32;
                    break;
                case "WW":
                    chc = 40;
                    break;
                case "ZZ":
                    chc = 31;
                    break;
                case "bb":
                    chc = 7;
                    break;
                case "dd":
                    chc = 5;
                    break;
                case "ff":
                    chc = 12;
                    break;
                case "gg":
                    chc = 1;
                    break;
                case "hh":
                    chc = 6;
                    break;
                case "kk":
                    chc = 0;
                    break;
                case "ll":
                    chc = 11;
                    break;
                case "mm":
                    chc = 9;
                    break;
                case "pp":
                    chc = 8;
                    break;
                case "rr":
                    chc = 10;
                    break;
                case "ss":
                    chc = 2;
                    break;
                // Example: "tt" sets chc to 4, which gives っ; "TT" above sets 32, which gives ッ.
                case "tt":
                    chc = 4;
                    break;
                case "ww":
                    chc = 13;
                    break;
                case "zz":
                    chc = 3;
                    break;
                case "\u0411\u0411":
                    chc = 48;
                    break;
                case "\u0412\u0412":
                    chc = 54;
                    break;
                case "\u0413\u0413":
                    chc = 42;
                    break;
                case "\u0414\u0414":
                    chc = 46;
                    break;
                case "\u0417\u0417":
                    chc = 44;
                    break;
                case "\u041a\u041a":
                    chc = 41;
                    break;
                case "\u041b\u041b":
                    chc = 52;
                    break;
                case "\u041c\u041c":
                    chc = 50;
                    break;
                case "\u041f\u041f":
                    chc = 49;
                    break;
                case "\u0420\u0420":
                    chc = 51;
                    break;
                case "\u0421\u0421":
                    chc = 43;
                    break;
                case "\u0422\u0422":
                    chc = 45;
                    break;
                case "\u0424\u0424":
                    chc = 53;
                    break;
                case "\u0425\u0425":
                    chc = 47;
                    break;
                case "\u0431\u0431":
                    chc = 21;
                    break;
                case "\u0432\u0432":
                    chc = 27;
                    break;
                case "\u0433\u0433":
                    chc = 15;
                    break;
                case "\u0434\u0434":
                    chc = 19;
                    break;
                case "\u0437\u0437":
                    chc = 17;
                    break;
                case "\u043a\u043a":
                    chc = 14;
                    break;
                case "\u043b\u043b":
                    chc = 25;
                    break;
                case "\u043c\u043c":
                    chc = 23;
                    break;
                case "\u043f\u043f":
                    chc = 22;
                    break;
                case "\u0440\u0440":
                    chc = 24;
                    break;
                case "\u0441\u0441":
                    chc = 16;
                    break;
                case "\u0442\u0442":
                    chc = 18;
                    break;
                case "\u0444\u0444":
                    chc = 26;
                    break;
                case "\u0445\u0445":
                    chc = 20;
                    break;
            }
            // Only the range of chc matters. 0 to 27 give the hiragana small tsu U+3063, 28 to 54
            // give the katakana small tsu U+30C3, and -1 gives nothing.
            switch (chc) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    chars = "\u3063";
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                    chars = "\u30c3";
                    break;
            }
        } else if (s.startsWith("m") || s.startsWith("M") || s.startsWith("\u041c") || s.startsWith("\u043c")) {
            switch (s) {
                case "MB":
                    chc = 6;
                    break;
                case "MM":
                    chc = 8;
                    break;
                case "MP":
                    chc = 7;
                    break;
                // "mb" leaves chc at its starting 0 instead of setting it. 0 also selects ん below,
                // so "mb" behaves like "mp".
                case "mb":
                    break;
                case "mm":
                    chc = 2;
                    break;
                case "mp":
                    chc = 1;
                    break;
                case "\u041c\u0411":
                    chc = 9;
                    break;
                case "\u041c\u041c":
                    chc = 11;
                    break;
                case "\u041c\u041f":
                    chc = 10;
                    break;
                case "\u043c\u0431":
                    chc = 3;
                    break;
                case "\u043c\u043c":
                    chc = 5;
                    break;
                case "\u043c\u043f":
                    chc = 4;
                    break;
                // Any other m pair, such as "mk", sets -1, so the second switch picks nothing and
                // null is returned.
                default:
                    chc = -1;
                    break;
            }
            // 0 to 5 give ん and 6 to 11 give ン.
            switch (chc) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    chars = "\u3093";
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    chars = "\u30f3";
                    break;
            }
        }
        return chars;
    }

    /**
     * Three-char lower-case syllables that give an i-column kana plus a small ゃ, ゅ, ぇ or ょ. sh, ch
     * and j spellings share entries with sy, ty and zy, and l can replace r. Cyrillic дз before a
     * y-vowel gives the じ combinations.
     */
    public static String switch3LLowerCase(String s) {
        String chars = null;
        switch (s) {
            case "kya":
                chars = "\u304d\u3083";
                break;
            case "kyu":
                chars = "\u304d\u3085";
                break;
            case "kyo":
                chars = "\u304d\u3087";
                break;
            case "gya":
                chars = "\u304e\u3083";
                break;
            case "gyu":
                chars = "\u304e\u3085";
                break;
            case "gyo":
                chars = "\u304e\u3087";
                break;
            // sya and sha both give しゃ, and sye and she give しぇ with a small ぇ.
            case "sya":
            case "sha":
                chars = "\u3057\u3083";
                break;
            case "syu":
            case "shu":
                chars = "\u3057\u3085";
                break;
            case "sye":
            case "she":
                chars = "\u3057\u3047";
                break;
            case "syo":
            case "sho":
                chars = "\u3057\u3087";
                break;
            case "zya":
            case "jya":
                chars = "\u3058\u3083";
                break;
            case "zyu":
            case "jyu":
                chars = "\u3058\u3085";
                break;
            case "zye":
            case "jye":
                chars = "\u3058\u3047";
                break;
            case "zyo":
            case "jyo":
                chars = "\u3058\u3087";
                break;
            // tya and cha both give ちゃ, and the same pairing holds for the u, e and o forms below.
            case "tya":
            case "cha":
                chars = "\u3061\u3083";
                break;
            case "tyu":
            case "chu":
                chars = "\u3061\u3085";
                break;
            case "tye":
            case "che":
                chars = "\u3061\u3047";
                break;
            case "tyo":
            case "cho":
                chars = "\u3061\u3087";
                break;
            // dy keeps ぢ as the base kana, so dya gives ぢゃ.
            case "dya":
                chars = "\u3062\u3083";
                break;
            case "dyu":
                chars = "\u3062\u3085";
                break;
            case "dye":
                chars = "\u3062\u3047";
                break;
            case "dyo":
                chars = "\u3062\u3087";
                break;
            case "nya":
                chars = "\u306b\u3083";
                break;
            case "nyu":
                chars = "\u306b\u3085";
                break;
            case "nyo":
                chars = "\u306b\u3087";
                break;
            case "hya":
                chars = "\u3072\u3083";
                break;
            case "hyu":
                chars = "\u3072\u3085";
                break;
            case "hyo":
                chars = "\u3072\u3087";
                break;
            case "bya":
                chars = "\u3073\u3083";
                break;
            case "byu":
                chars = "\u3073\u3085";
                break;
            case "byo":
                chars = "\u3073\u3087";
                break;
            case "pya":
                chars = "\u3074\u3083";
                break;
            case "pyu":
                chars = "\u3074\u3085";
                break;
            case "pyo":
                chars = "\u3074\u3087";
                break;
            case "mya":
                chars = "\u307f\u3083";
                break;
            case "myu":
                chars = "\u307f\u3085";
                break;
            case "myo":
                chars = "\u307f\u3087";
                break;
            case "rya":
            case "lya":
                chars = "\u308a\u3083";
                break;
            case "ryu":
            case "lyu":
                chars = "\u308a\u3085";
                break;
            case "ryo":
            case "lyo":
                chars = "\u308a\u3087";
                break;
            // дзя, дзю and дзё give じゃ, じゅ and じょ, and дзе and дзэ both give じぇ.
            case "\u0434\u0437\u044f":
                chars = "\u3058\u3083";
                break;
            case "\u0434\u0437\u044e":
                chars = "\u3058\u3085";
                break;
            case "\u0434\u0437\u0435":
            case "\u0434\u0437\u044d":
                chars = "\u3058\u3047";
                break;
            case "\u0434\u0437\u0451":
                chars = "\u3058\u3087";
                break;
        }
        return chars;
    }

    /**
     * Three-char spellings that give one kana: shi, chi, tsu and dzu, their Cyrillic forms тсу,
     * дзи and дзу, and a space before ya, yu or yo for the plain y-row kana. convertNose asks it
     * after switch3LLowerCase.
     */
    public static String switch3LLowerCase2(String s) {
        String chars = null;
        switch (s) {
            case "shi":
                chars = "\u3057";
                break;
            case "chi":
                chars = "\u3061";
                break;
            case "tsu":
                chars = "\u3064";
                break;
            case "dzu":
                chars = "\u3065";
                break;
            // The leading space is part of the key, so it is consumed together with the syllable.
            case " ya":
                chars = "\u3084";
                break;
            case " yu":
                chars = "\u3086";
                break;
            case " yo":
                chars = "\u3088";
                break;
            case "\u0442\u0441\u0443":
                chars = "\u3064";
                break;
            case "\u0434\u0437\u0438":
                chars = "\u3062";
                break;
            case "\u0434\u0437\u0443":
                chars = "\u3065";
                break;
        }
        return chars;
    }

    /**
     * Katakana twin of switch3LLowerCase, adding foreign-sound combinations: WHO gives ウォ, THI ティ,
     * DHI ディ, TWU トゥ, DWU ドゥ and FYU フュ. Cyrillic spellings of the same sounds, such as ТХИ and
     * ФЬЮ, are also listed.
     */
    public static String switch3LUpperCase(String s) {
        String chars = null;
        switch (s) {
            case "KYA":
                chars = "\u30ad\u30e3";
                break;
            case "KYU":
                chars = "\u30ad\u30e5";
                break;
            case "KYO":
                chars = "\u30ad\u30e7";
                break;
            case "GYA":
                chars = "\u30ae\u30e3";
                break;
            case "GYU":
                chars = "\u30ae\u30e5";
                break;
            case "GYO":
                chars = "\u30ae\u30e7";
                break;
            case "SYA":
            case "SHA":
                chars = "\u30b7\u30e3";
                break;
            case "SYU":
            case "SHU":
                chars = "\u30b7\u30e5";
                break;
            case "SYE":
            case "SHE":
                chars = "\u30b7\u30a7";
                break;
            case "SYO":
            case "SHO":
                chars = "\u30b7\u30e7";
                break;
            // ZYA and JYA both give ジャ, as do the matching u and o forms.
            case "ZYA":
            case "JYA":
                chars = "\u30b8\u30e3";
                break;
            case "ZYU":
            case "JYU":
                chars = "\u30b8\u30e5";
                break;
            case "ZYO":
            case "JYO":
                chars = "\u30b8\u30e7";
                break;
            case "TYA":
            case "CHA":
                chars = "\u30c1\u30e3";
                break;
            case "TYU":
            case "CHU":
                chars = "\u30c1\u30e5";
                break;
            case "TYE":
            case "CHE":
                chars = "\u30c1\u30a7";
                break;
            case "TYO":
            case "CHO":
                chars = "\u30c1\u30e7";
                break;
            case "DYA":
                chars = "\u30c2\u30e3";
                break;
            case "DYU":
                chars = "\u30c2\u30e5";
                break;
            case "DYE":
                chars = "\u30c2\u30a7";
                break;
            case "DYO":
                chars = "\u30c2\u30e7";
                break;
            case "NYA":
                chars = "\u30cb\u30e3";
                break;
            case "NYU":
                chars = "\u30cb\u30e5";
                break;
            case "NYO":
                chars = "\u30cb\u30e7";
                break;
            case "HYA":
                chars = "\u30d2\u30e3";
                break;
            case "HYU":
                chars = "\u30d2\u30e5";
                break;
            case "HYO":
                chars = "\u30d2\u30e7";
                break;
            case "BYA":
                chars = "\u30d3\u30e3";
                break;
            case "BYU":
                chars = "\u30d3\u30e5";
                break;
            case "BYO":
                chars = "\u30d3\u30e7";
                break;
            case "PYA":
                chars = "\u30d4\u30e3";
                break;
            case "PYU":
                chars = "\u30d4\u30e5";
                break;
            case "PYO":
                chars = "\u30d4\u30e7";
                break;
            case "MYA":
                chars = "\u30df\u30e3";
                break;
            case "MYU":
                chars = "\u30df\u30e5";
                break;
            case "MYO":
                chars = "\u30df\u30e7";
                break;
            case "RYA":
            case "LYA":
                chars = "\u30ea\u30e3";
                break;
            case "RYU":
            case "LYU":
                chars = "\u30ea\u30e5";
                break;
            case "RYO":
            case "LYO":
                chars = "\u30ea\u30e7";
                break;
            // Example: "THII" gives ティ, then "ィI" gives ィー, returning ティー with a count of 4.
            case "WHO":
                chars = "\u30a6\u30a9";
                break;
            case "THI":
                chars = "\u30c6\u30a3";
                break;
            case "DHI":
                chars = "\u30c7\u30a3";
                break;
            case "TWU":
                chars = "\u30c8\u30a5";
                break;
            case "DWU":
                chars = "\u30c9\u30a5";
                break;
            case "FYU":
                chars = "\u30d5\u30e5";
                break;
            // ДЗ plus a vowel gives the ジ combinations, as in lower case.
            case "\u0414\u0417\u042f":
                chars = "\u30b8\u30e3";
                break;
            case "\u0414\u0417\u042e":
                chars = "\u30b8\u30e5";
                break;
            case "\u0414\u0417\u0415":
            case "\u0414\u0417\u042d":
                chars = "\u30b8\u30a7";
                break;
            case "\u0414\u0417\u0401":
                chars = "\u30b8\u30e7";
                break;
            // ВХО gives ウォ and ТХИ gives ティ, matching WHO and THI.
            case "\u0412\u0425\u041e":
                chars = "\u30a6\u30a9";
                break;
            case "\u0422\u0425\u0418":
                chars = "\u30c6\u30a3";
                break;
            case "\u0414\u0425\u0418":
                chars = "\u30c7\u30a3";
                break;
            case "\u0422\u0412\u0423":
                chars = "\u30c8\u30a5";
                break;
            case "\u0414\u0412\u0423":
                chars = "\u30c9\u30a5";
                break;
            // ДЬЮ gives ヂュ and ФЬЮ gives フュ, with the soft sign between the consonant and Ю.
            case "\u0414\u042c\u042e":
                chars = "\u30c2\u30e5";
                break;
            case "\u0424\u042c\u042e":
                chars = "\u30d5\u30e5";
                break;
        }
        return chars;
    }

    /**
     * Upper-case spellings that give a single katakana: SHI, CHI, TSU, DZU and the Cyrillic ТСУ,
     * ДЗИ and ДЗУ. convertNose asks it after switch3LUpperCase.
     */
    public static String switch3LUpperCase2(String s) {
        String chars = null;
        switch (s) {
            case "SHI":
                chars = "\u30b7";
                break;
            case "CHI":
                chars = "\u30c1";
                break;
            case "TSU":
                chars = "\u30c4";
                break;
            case "DZU":
                chars = "\u30c5";
                break;
            // ТСУ gives ツ, while ДЗИ and ДЗУ give ヂ and ヅ.
            case "\u0422\u0421\u0423":
                chars = "\u30c4";
                break;
            case "\u0414\u0417\u0418":
                chars = "\u30c2";
                break;
            case "\u0414\u0417\u0423":
                chars = "\u30c5";
                break;
        }
        return chars;
    }

}
