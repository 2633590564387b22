package com.selvono.xinao.dianfen;

/**
 * App-wide settings and the state the H5 pages share with the native side.
 */
public class ConstantConfig {

    /**
     * The web login address: its form takes username and password, and its cookies are the
     * session the H5 pages use. Taken from the host when the class is first loaded.
     */
    public static String loginUrl = AppContext.getInstance().getAppHost() + "/selvono_xsimple/login";

    /**
     * Base of the page data interfaces, ending with "/".
     */
    public static String url = AppContext.getInstance().getAppHost() + "/";

    /**
     * Local page of the module opened from the home screen, its cached reply, and the index of
     * the list it shows.
     */
    public static String htmlPath;
    public static String htmlJson;
    public static int selectFuncIndex;
    public static boolean isHomeIn = false;
    public static boolean isResetResponse = false;

    /**
     * Preference keys: the tab layout of the highest role (RoleUtils.Role value) and whether the
     * user has a manager role.
     */
    public static final String ROLE_NAVIGATION = "role_navigation";
    public static final String ROLE_MANAGER = "role_manager";
}
