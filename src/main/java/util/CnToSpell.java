/*
 * Converts text to lower-case, toneless pinyin with pinyin4j, one character at a time, and joins
 * the results with no separator.
 */
package util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Chinese characters to their pinyin, without tones; other characters stay as they are. */
public class CnToSpell {
    public static String getFullSpell(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] spells = null;
            try {
                // A character with several readings uses only the first, so each character maps to
                // one syllable; 中国 gives zhongguo.
                spells = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                FF.log(e);
            }
            // A null or empty array means the character has no pinyin, as with a letter or digit,
            // so the character is kept as it is.
            sb.append(spells == null || spells.length == 0 ? String.valueOf(c) : spells[0]);
        }
        return sb.toString();
    }
}
