package com.selvono.xinao.dianfen.utils;

public class TypeConversionUtil {

    /**
     * The number in the text, or 0 when it is not a whole number.
     */
    public static int stringToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
