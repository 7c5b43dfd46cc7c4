package com.ralterix.taxi.CitySelect.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

    /**
     * Pinyin of a text in lower case without tones and without separators, e.g. "西安市" gives
     * "xianshi" and "重庆" gives "chongqing". pinyin4j reads words it knows with their own
     * readings and other characters with their first reading; characters that are not Chinese are
     * kept as they are. A null text throws.
     */
    public static String getPinYin(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, e.g. "女" gives "nv", so the result holds only ASCII letters for
        // sorting and letter groups.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            return PinyinHelper.toHanYuPinyinString(text, format, "", true);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // Not reached: the format above is a valid combination.
            e.printStackTrace();
            // Falls back to the text unchanged so the caller still gets a non-null key.
            return text;
        }
    }
}
