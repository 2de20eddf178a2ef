package com.obteVo;

import android.content.Context;

import com.obrovex.util.AlHyph;

/**
 * Hyphenation for TitleView words. The patterns and the algorithm are AlHyph's, shared with the
 * page layout, so one language setting serves both.
 */
public final class ALHyphen {

    private ALHyphen() {}

    /**
     * The context is not used; only the language reaches AlHyph.
     */
    public static void reinit_hyph(Context context, int lang) {
        AlHyph.reinit_hyph(lang);
    }

    /**
     * Without hyphenation the hyphen points are cleared, so only breaks that need no hyphen stay.
     */
    public static void getHyph(TitleView.OneWord word, boolean useHyphenation) {
        AlHyph.getHyph(word.text, word.count, word.hyph);
        if (!useHyphenation) {
            // Hyphen points run from index 1 to count inclusive, so hyph must hold at least count
            // + 1 entries.
            for (int i = 1; i <= word.count; i++) {
                if (word.hyph[i] == '-')
                    word.hyph[i] = '0';
            }
        }
        // The flag is set whether or not hyphenation is used, since hyph was filled either way.
        word.need_flags |= TitleView.FLAG_WORD_DOHYPH;
    }

    public static boolean isSpaceSeparator(char ch) {
        // Tab (9) is not a Unicode space separator, so it is added by hand.
        return ch == 9 || Character.getType(ch) == Character.SPACE_SEPARATOR;
    }
}
