/*
 * Collects shared keys and values: preference keys, intent extra names, broadcast action strings
 * and the platform tag. Plain string literals are compile-time constants and are copied into the
 * classes that use them. The fields built from AppContext are computed once, when this class is
 * first loaded.
 */
package com.selvono.xinao.dianfen.utils;

import com.selvono.xinao.dianfen.AppContext;

/***
 * @describe 系统数据保存常量bean
 */
public class PubConstant {

    // app plateform
    public final static String PLATEFORM = "android";

    public static final String HOST_KEY = "host_key";

    public static final String FUNCTION_KEY = "function_key";

    public static final String PUBLIC_FUNCTION_KEY = "public_function_key";
    public static final String USAGE_FUNCS = "usage_funcs";
    // web cache
    public final static String CLEAR_CACHE = "clearCache";
    /**
     * Fixed at class load from the host AppContext reports at that moment; a host changed
     * afterwards is not reflected here.
     */
    public final static String POLICY_DOWN_URL = AppContext.getInstance().getAppHost() + "/uf/policy/policy.pdf";

    public final static String UPDATE_MES = "updateMsgNum";
    public final static String LOGIN_OUT = "loginOut";

    public static final String DOWN_URL = "downUrl";

    /**
     * Not final, unlike the other fields, so code elsewhere can reassign it at run time.
     */
    public static String BUILD_VERSION_TYPE = "usable";


    /**
     * Prefixes the app's package name so the action strings built from it are specific to this
     * app; for a package "a.b", REFRESH_QIPAO becomes "a.b.refresh_qipao".
     */
    private final static String BASE_KEY = AppContext.getInstance().getPackageName() + ".";

    public final static String REFRESH_DWONLOAD_PUBLIC_ZIP = BASE_KEY + "refresh_download_public_zip";

    public final static String REFRESH_QIPAO = BASE_KEY + "refresh_qipao";

    public final static String CLEAR_LOGIN_PWD = BASE_KEY + "clear_login_pwd";
    public final static String REFRESH_LOGIN_PWD = BASE_KEY + "refresh_login_pwd";

    public final static String TURNACTION = "turnaction";

    public final static String SHOW_UPDATA_SOFT = BASE_KEY + "show_update_soft";

    public final static String SHOW_NEW_LOGO = BASE_KEY + "show_new_logo";

    public final static String REFRESH_LEFT_LATELY = BASE_KEY + "refresh_left_lately";

    public final static String MAIN_TO_LEFT = BASE_KEY + "main_to_left";

    public final static String IS_FIRST_LAUNCHER = "isFirstLauncher";

    public final static String IS_FRIST_USE = "is_frist_use";

    public final static String START_ICON = "startIcon";

    public final static String START_ICON_SIGNATURE = "startIconSignature";

    public final static String BACK_COMPANY = BASE_KEY + "back_company";

    public final static String COMMUNICATE_SHOW_FRAGMENT_1 = BASE_KEY + "addpeople_show_fragment_1";
    public final static String COMMUNICATE_SHOW_FRAGMENT_2 = BASE_KEY + "addpeople_show_fragment_2";

    public final static String REFRESH_TITLE_TXT = BASE_KEY + "refresh_title_txt";

    public final static String CHOOSE_PEOPLE = BASE_KEY + "choose_people";

    public final static String POLICY_VERSION = "policyVersion";
    public final static String POLICY_URL = "policyUrl";
    public final static String POLICY_IS_AGREE = "isAgreePolicy";
    public final static String POLICY_NEED_SHOW = "isShowPolicy";

    public final static String IS_REQUEST_LOGIN = "isRequestLogin";

    public final static String SEND_REFRESH_RECEIPT_DATA = BASE_KEY + "refresh_receipt";

    public final static String IS_SAVE_CRASH_LOG = "is_save_crash_log";

    public final static String IS_CLEAR_CLIENT = "clear_client";

    /**
     * Preference key that NotifiDownLoadManager sets to true when a download finishes.
     */
    public final static String VERSION_UPDATE = "versionUpdate";

    public final static String IS_CANCEL = "isCancel";

    public final static String IS_ICOMED_KEY = "is_icomed_key";

    public final static String ADD_PEOPLE_OK = BASE_KEY + "add_people_ok";

    public final static String IS_LOGIN_KEY = "is_login_key";

    public final static String IS_SAVE_USER_KEY = "is_save_account";

    public final static String SAVE_NAME_KEY = "save_name";

    public final static String LOGIN_NAME_KEY = "login_name_key";

    public final static String SAVE_PWD_KEY = "save_pwd";

    public final static String LOGIN_PWD_KEY = "login_pwd_key";

    public final static String SAVE_PWD_HTML_KEY = "save_html_pwd";


    /**
     * A compile-time constant: branches on it in other classes are fixed when those classes are
     * compiled, so changing it requires rebuilding them.
     */
    public final static boolean REST_ENCODE = false;
    public final static String SOFT_KEY = "ENN";

    public static final String PHONE_NUMBER = "phone_number";

    public static final String USER_INFO = "user_info";

    public static final String USER_INFO_OBJ = "user_info_object";

    public static final String LOGIN_INVALID = "LoginInvalid";
}
