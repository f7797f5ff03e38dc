package com.dalvanor.sme;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音 (联系人搜索用): 小写、不带声调、ü 写作 v; 多音字取第一个读音.
 */
public class PinYin {

	/**
	 * format_ is set only in the constructor, and every lookup reads it.
	 */
	private final HanyuPinyinOutputFormat format_ = new HanyuPinyinOutputFormat();

	public PinYin() {
		format_.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format_.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format_.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 全拼, 如 '张' → "zhang"; 不是汉字时返回字符本身.
	 */
	public String getAllPY(char c) {
		try {
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format_);
			// A null result and an empty array both fall through to the character itself.
			if (py != null && py.length > 0)
				return py[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// the format above is a valid combination
		}
		return String.valueOf(c);
	}

	/**
	 * 首字母, 如 '张' → "z".
	 */
	public String getFirstPY(char c) {
		// This relies on getAllPY returning at least one character.
		return getAllPY(c).substring(0, 1);
	}
}
