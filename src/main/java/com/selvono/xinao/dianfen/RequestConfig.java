/*
 * Names every server request the app makes as an enum whose constants are that request's form
 * fields. Each value is worked out when getValue() is called, not when the enum loads. Most
 * constants take a fixed value from their constructor, and a null value means the caller fills the
 * field. Constants with their own body compute the value instead, from the app version, the device
 * build or the preferences. Fixed values pass through resolve(), which turns a path into a full
 * url with the host of that moment.
 */
package com.selvono.xinao.dianfen;

import android.os.Build;

import com.blankj.utilcode.util.AppUtils;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;

/**
 * The server interfaces. Each nested enum is one request: toString() of a constant is the name
 * of a form field and getValue() its value. A value that starts with "/" is a path, which
 * getValue() puts after the current host, so the url follows the host setting at call time.
 */
public class RequestConfig {

    /**
     * Asks AppContext on every call, so a host changed in the preferences applies to the next
     * request without a restart. AppContext.getInstance() must already be set, which it is from
     * attachBaseContext on.
     */
    public static String getAppHost() {
        return AppContext.getInstance().getAppHost();
    }

    private static String resolve(String value) {
        if (value != null && value.startsWith("/")) {
            return getAppHost() + value;
        }
        return value;
    }

    /**
     * Read through AppUtils on each call, so the version sent is that of the installed package.
     */
    private static String appVersion() {
        return AppUtils.getAppVersionName();
    }

    public enum LoginActivity_getCookie {
        /**
         * The login form that yields the session cookie. user and password have no value here and
         * are filled by the caller, while remember is always sent as the text "true".
         */
        url("/api/login"), user, password, remember("true");

        private final String value;

        /**
         * Constants written without parentheses use this constructor, so their value is null and
         * getValue() returns null until the caller supplies the field.
         */
        LoginActivity_getCookie() {
            this(null);
        }

        LoginActivity_getCookie(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    /**
     * Fields of the user-info request after login. token, phone, login, modules and registrationID
     * are left null for the caller.
     */
    public enum LoginActivity_getUserInfo {
        url("/api/getUserInfo"), key(PubConstant.SOFT_KEY), token, plat(PubConstant.PLATEFORM),
        /**
         * A constant with a body overrides getValue() and bypasses both the stored value and
         * resolve(). Its stored value stays null, and the result is read fresh on each call.
         */
        ver {
            @Override
            public String getValue() {
                return appVersion();
            }
        },
        tname {
            @Override
            public String getValue() {
                return Build.MANUFACTURER;
            }
        },
        vtype {
            @Override
            public String getValue() {
                return PubConstant.BUILD_VERSION_TYPE;
            }
        },
        /**
         * from is the literal "app"; it has no leading "/", so it is sent as it is.
         */
        phone, from("app"), login,
        equver {
            @Override
            public String getValue() {
                return Build.VERSION.RELEASE;
            }
        },
        equmod {
            @Override
            public String getValue() {
                return Build.MODEL;
            }
        },
        modules, registrationID;

        private final String value;

        LoginActivity_getUserInfo() {
            this(null);
        }

        LoginActivity_getUserInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum LoginActivity_getTokenByicom {
        /**
         * Enums whose only constant is url have just the one-argument constructor, so every
         * constant must pass a value.
         */
        url("/api/icom/getToken");

        private final String value;

        LoginActivity_getTokenByicom(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum LoginActivity_getItcodeByicom {
        url("/api/icom/getItcode");

        private final String value;

        LoginActivity_getItcodeByicom(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum BaseActivity_getDeviceStatus {
        /**
         * Device status check, sent with the same fixed key and plat values as the user-info
         * request.
         */
        url("/api/getDeviceStatus"), key(PubConstant.SOFT_KEY), token, plat(PubConstant.PLATEFORM), from("app");

        private final String value;

        BaseActivity_getDeviceStatus() {
            this(null);
        }

        BaseActivity_getDeviceStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum ChangePwdActivity_submitUpdatePwd {
        url("/api/updatePwd"),
        /** The account signed in on this device. */
        account {
            @Override
            public String getValue() {
                // Returns an empty string, not null, when nothing is saved under SAVE_NAME_KEY.
                return PreferenceUtils.getInstance().getString(PubConstant.SAVE_NAME_KEY, "");
            }
        },
        /**
         * old has no value here; the caller fills it.
         */
        old;

        private final String value;

        ChangePwdActivity_submitUpdatePwd() {
            this(null);
        }

        ChangePwdActivity_submitUpdatePwd(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum MapSearchType {
        /**
         * enumType is left to the caller; only url is fixed.
         */
        url("/api/v1/map/searchType"), enumType;

        private final String value;

        MapSearchType() {
            this(null);
        }

        MapSearchType(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum CommunicateFragment_requestData {
        /**
         * requestType holds "GET" as a plain value, and resolve() returns it unchanged because it
         * has no leading slash.
         */
        url("/api/v1/contacts/list"), requestType("GET");

        private final String value;

        CommunicateFragment_requestData(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum CommunicateFragment_search {
        url("/api/v1/contacts/search"), requestType("GET"), name;

        private final String value;

        CommunicateFragment_search() {
            this(null);
        }

        CommunicateFragment_search(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    /** The caller appends the department id to the url. */
    public enum CompanySectionFragment_getNetDepartment {
        /**
         * The path keeps its trailing "/", so appending an id such as "12" gives host +
         * "/api/v1/org/department/12".
         */
        url("/api/v1/org/department/"), requestType("GET");

        private final String value;

        CompanySectionFragment_getNetDepartment(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    /** The caller appends the person id to the url. */
    public enum EmpInfoActivity_loadData {
        /**
         * Same shape as the department url: a trailing "/" ready for the person id, with
         * requestType "GET".
         */
        url("/api/v1/contacts/person/"), requestType("GET");

        private final String value;

        EmpInfoActivity_loadData(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum EmpInfoActivity_editUserInfo {
        /**
         * Apart from url, every field of the profile edit is null here and supplied by the caller.
         */
        url("/api/v1/user/edit"), id, signature, phone, telephone, email, imageAddress;

        private final String value;

        EmpInfoActivity_editUserInfo() {
            this(null);
        }

        EmpInfoActivity_editUserInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum GetNoReadCounts_KHGZ {
        /**
         * Only a url; the request carries no fixed fields.
         */
        url("/api/v1/message/unreadCount");

        private final String value;

        GetNoReadCounts_KHGZ(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum getMsgNum {
        url("/api/v1/message/count");

        private final String value;

        getMsgNum(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum MapMessageActivity_getNetLinePic {
        /**
         * The bounding box (xmin to ymax) and the image width and height are all supplied by the
         * caller.
         */
        url("/api/v1/map/linePic"), xmin, ymin, xmax, ymax, width, height;

        private final String value;

        MapMessageActivity_getNetLinePic() {
            this(null);
        }

        MapMessageActivity_getNetLinePic(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum MapMessageActivity_search {
        /**
         * picurl is a second path in the same enum. resolve() expands it too, so picurl.getValue()
         * is a full url just as url.getValue() is.
         */
        url("/api/v1/map/search"), picurl("/api/v1/map/pic"), name, gis_type, khfl, hyfl, xmfl, nyzl, all_flag;

        private final String value;

        MapMessageActivity_search() {
            this(null);
        }

        MapMessageActivity_search(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum Maplocationturn {
        /**
         * Same bounding-box fields as the line picture, without the image size.
         */
        url("/api/v1/map/locationTurn"), xmin, ymin, xmax, ymax;

        private final String value;

        Maplocationturn() {
            this(null);
        }

        Maplocationturn(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum SearchMap {
        url("/api/v1/map/searchName"), name;

        private final String value;

        SearchMap() {
            this(null);
        }

        SearchMap(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum OPENSCREEN {
        /**
         * requestType "GET" is fixed, and userType comes from the caller.
         */
        url("/api/v1/openScreen"), requestType("GET"), userType;

        private final String value;

        OPENSCREEN() {
            this(null);
        }

        OPENSCREEN(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum ServiceAndSupport {
        url("/api/v1/serviceSupport");

        private final String value;

        ServiceAndSupport(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum SettingFragment_checkUodate {
        /**
         * Update check: key and plat are fixed, while ver and vtype are computed on each call like
         * their counterparts in the user-info request.
         */
        url("/api/checkUpdate"), key(PubConstant.SOFT_KEY), plat(PubConstant.PLATEFORM),
        ver {
            @Override
            public String getValue() {
                return appVersion();
            }
        },
        vtype {
            @Override
            public String getValue() {
                return PubConstant.BUILD_VERSION_TYPE;
            }
        };

        private final String value;

        SettingFragment_checkUodate() {
            this(null);
        }

        SettingFragment_checkUodate(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum SoftInfoActivity_LoadSoftInfo {
        /**
         * key sends PubConstant.SOFT_KEY as it is, since it has no leading "/".
         */
        url("/api/softInfo"), key(PubConstant.SOFT_KEY);

        private final String value;

        SoftInfoActivity_LoadSoftInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum SubmitFeedBack {
        /**
         * opinion holds the feedback text and is supplied by the caller.
         */
        url("/api/v1/feedback"), opinion;

        private final String value;

        SubmitFeedBack() {
            this(null);
        }

        SubmitFeedBack(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum UodateData {
        /**
         * type sends the same PubConstant.PLATEFORM value that other requests send as plat, and
         * versionNum reads the app version on each call.
         */
        url("/api/v1/updateData"), type(PubConstant.PLATEFORM),
        versionNum {
            @Override
            public String getValue() {
                return appVersion();
            }
        };

        private final String value;

        UodateData() {
            this(null);
        }

        UodateData(String value) {
            this.value = value;
        }

        public String getValue() {
            return resolve(value);
        }
    }

    public enum Util_logOut {
        /**
         * token comes from the caller, and plat is fixed.
         */
        url("/api/logout"), token, plat(PubConstant.PLATEFORM);

        private final String value;

        Util_logOut() {
            this(null);
        }

        Util_logOut(String value) {
            this.value = value;
        }

        public String getValue() {
            // For url this yields the full logout address under the host configured at the moment
            // of the call.
            return resolve(value);
        }
    }
}
