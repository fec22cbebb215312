/*
 * Splits a precomposed Hangul syllable into its jamo by arithmetic on the code point. The offset
 * from U+AC00 gives an initial, a medial and a final index, and each index picks a jamo from one
 * of three tables. Characters outside the syllable block are returned unchanged.
 */
package com.motorola.subway;

/**
 * Splits Hangul syllables into their jamo for the initial consonant (choseong) search of the
 * station list. Every jamo is given as a Hangul Compatibility Jamo (U+3131 to U+318E), the form
 * a keyboard types, so a typed 'ㅅ' equals the initial of '시'.
 */
public class Hangul {

    /**
     * Syllables are ordered by initial first, with 588 (21 × 28) per initial. The 11172 code
     * points up to this bound keep the initial index within 0 to 18.
     */
    private static final char SYLLABLE_FIRST = 0xAC00;
    private static final char SYLLABLE_LAST = 0xD7A3;
    private static final char JAMO_FIRST = 0x3131;
    private static final char JAMO_LAST = 0x318E;

    /**
     * These two counts fix the layout: each initial spans 21 medials, and each medial spans 28
     * finals.
     */
    private static final int MEDIAL_COUNT = 21;
    private static final int FINAL_COUNT = 28;

    private static final char[] INITIALS = {
        'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
        'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
    };

    private static final char[] MEDIALS = {
        'ㅏ', 'ㅐ', 'ㅑ', 'ㅒ', 'ㅓ', 'ㅔ', 'ㅕ', 'ㅖ', 'ㅗ', 'ㅘ', 'ㅙ',
        'ㅚ', 'ㅛ', 'ㅜ', 'ㅝ', 'ㅞ', 'ㅟ', 'ㅠ', 'ㅡ', 'ㅢ', 'ㅣ'
    };

    /**
     * Index 0 is a syllable without a final consonant.
     */
    private static final char[] FINALS = {
        0, 'ㄱ', 'ㄲ', 'ㄳ', 'ㄴ', 'ㄵ', 'ㄶ', 'ㄷ', 'ㄹ', 'ㄺ',
        'ㄻ', 'ㄼ', 'ㄽ', 'ㄾ', 'ㄿ', 'ㅀ', 'ㅁ', 'ㅂ', 'ㅄ', 'ㅅ',
        'ㅆ', 'ㅇ', 'ㅈ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
    };

    /**
     * True for a precomposed Hangul syllable or a compatibility jamo.
     */
    public static boolean isHangul(char c) {
        return (c >= SYLLABLE_FIRST && c <= SYLLABLE_LAST) || isHangulCompatibilityJamo(c);
    }

    public static boolean isHangulCompatibilityJamo(char c) {
        return c >= JAMO_FIRST && c <= JAMO_LAST;
    }

    /**
     * Returns the initial, the medial and, when there is one, the final of a syllable, so '시'
     * gives {ㅅ, ㅣ} and '신' gives {ㅅ, ㅣ, ㄴ}. A jamo or any other character gives itself.
     */
    public static char[] getJamo(char c) {
        if (c < SYLLABLE_FIRST || c > SYLLABLE_LAST) {
            return new char[] { c };
        }
        // For '시' the offset is 5852. 5852 / 588 = 9 gives 'ㅅ', (5852 % 588) / 28 = 560 / 28 = 20
        // gives 'ㅣ', and 5852 % 28 = 0 means no final.
        int index = c - SYLLABLE_FIRST;
        char initial = INITIALS[index / (MEDIAL_COUNT * FINAL_COUNT)];
        char medial = MEDIALS[(index % (MEDIAL_COUNT * FINAL_COUNT)) / FINAL_COUNT];
        char last = FINALS[index % FINAL_COUNT];
        // The zero entry is dropped, so a syllable without a final yields two jamo rather than a
        // trailing NUL.
        if (last == 0) {
            return new char[] { initial, medial };
        }
        return new char[] { initial, medial, last };
    }
}
