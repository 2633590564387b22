/*
 * Turns the first character of a name into an uppercase index key, using pinyin4j for Chinese
 * characters. getPingYin gives the character's whole toneless pinyin, while converterToFirstSpell
 * gives only its first letter. Both return "#" for null, empty or "#" input.
 */
package com.selvono.xinao.dianfen.utils;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PingYinUtil {

	/**
	 * 获取拼音
	 * @param string
	 * @return
	 */
	public static String getPingYin(String string) {
		if("#".equals(string))
		{
			return "#";
		}
		if(TextUtils.isEmpty(string))
		{
			return "#";
		}
		// Only the first character is converted, so "张三" yields "ZHANG" rather than the pinyin of
		// the whole name.
		String tag = string.substring(0, 1);
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);// 小写
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);// 没有声调
		defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);// u:的声
		String pinyin = "";
		// A leading space trims to nothing, so the method returns "" for such input.
		char[] chars = tag.trim().toCharArray();

		if (null == chars || chars.length <= 0) {
			return "";
		} else if (chars[0] > 'a' && chars[0] < 'z' || chars[0] > 'A' && chars[0] < 'Z') {
			pinyin = String.valueOf(chars[0]).toLowerCase();
		} else {
			try {
				for (int i = 0; i < chars.length; i++) {
					// 如果是中文
					if (Character.toString(chars[i]).matches("[\\u4E00-\\u9FA5]+")) {
						String[] stringArray = PinyinHelper.toHanyuPinyinStringArray(chars[i], defaultFormat);
						// For a character with several readings, the first reading pinyin4j lists
						// is used.
						pinyin += stringArray[0];
					} else {
						pinyin += Character.toString(chars[i]);
					}
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
		}
		return pinyin.toUpperCase();
	}

	/**
	 * 获取姓名首字母拼音
	 * 
	 * @param str
	 * @return
	 */
	public static String converterToFirstSpell(String str) {
		if("#".equals(str))
		{
			return "#";
		}
		if(TextUtils.isEmpty(str))
		{
			return "#";
		}
		String py = "";
		char[] strChar = str.substring(0, 1).toCharArray();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int j = 0; j < strChar.length; j++) {
			// ASCII characters are kept as they are, and anything above 128 is looked up, so "张"
			// becomes "Z" while "a" becomes "A" after the final uppercasing.
			if (strChar[j] > 128) {
				try {
					if (null == strChar || strChar.length == 0) {
						return "";
					} else {
						String[] pingyinArray = PinyinHelper.toHanyuPinyinStringArray(strChar[j], format);
						// 非汉字字符没有拼音，保留原字符
						if (pingyinArray == null || pingyinArray.length == 0) {
							py += strChar[j];
						} else {
							py += (pingyinArray[0].charAt(0));
						}
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				py += strChar[j];
			}
		}
		return py.toUpperCase();
	}
}
