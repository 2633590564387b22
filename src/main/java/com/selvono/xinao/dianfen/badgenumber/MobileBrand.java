/*
 * Holds manufacturer name strings. BadgeUtil compares XIAOMI with Build.MANUFACTURER ignoring
 * case, so the mixed casing of these values does not affect that match.
 */
package com.selvono.xinao.dianfen.badgenumber;

public class MobileBrand {
    public static final String HUAWEI = "Huawei";//华为
    public static final String MEIZU = "Meizu";//魅族
    public static final String XIAOMI = "Xiaomi";//小米
    public static final String SONY = "Sony";//索尼sony
    public static final String OPPO = "OPPO";//OPPO
    public static final String LG = "LG";
    public static final String LETV = "Letv";//乐视
    public static final String VIVO = "vivo";
    public static final String SAMSUNG = "samsung";//三星
    public static final String ZTE = "ZTE";//中兴
    public static final String YULONG = "YuLong";//酷派
    public static final String LENOVO = "LENOVO";//联想
}
