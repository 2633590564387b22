/*
 * Turns the role codes attached to a user into a display tier that decides which grids and tabs
 * are shown. getRoleList extracts the codes from UserInfo.Role objects, getRole classifies one
 * code, and getMaxRole keeps the highest tier among them. Role.trans2Role turns a stored tier
 * number back into an enum. isManager is a separate check against the managerRoles list.
 */
package com.selvono.xinao.dianfen.utils;

import com.selvono.xinao.dianfen.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class RoleUtils {
    final static String SALE_MANAGER = "SALE_MANAGER";
    final static String MARKET_DIRECTOR = "MARKET_DIRECTOR";
    final static String BRANCH_ADMIN = "BRANCH_ADMIN";
    final static String COMPANY_MANAGER = "COMPANY_MANAGER";
    final static String REGION_MANAGER = "REGION_MANAGER";
    final static String HQ_MANAGER = "HQ_MANAGER";
    final static String FAN_LEADS = "FAN_LEADS";
    final static String SALE_ADMIN_SBUY = "SALE_ADMIN_SBUY";
    final static String SALE_DIRECTOR_SBUY = "SALE_DIRECTOR_SBUY";
    final static String SALE_MANAGER_SBUY = "SALE_MANAGER_SBUY";
    final static String SALE_MANAGER_FN = "SALE_MANNAGER_FN";
    final static String MARKET_DIRECTOR_FN = "MARKET_DIRECTOR_FN";
    final static String COMPANY_MANAGER_FN = "COMPANY_MANAGER_FN";
    final static String HQ_MANAGER_FN = "HQ_MANAGER_FN";
    final static String REGION_MANAGER_FN = "REGION_MANAGER_FN";
    final static String HEADMARKET_MANAGER = "HEADMARKET_MANAGER";
    final static String PROJECT_MANAGER = "PROJECT_MANAGER";
    final static String BUDGET = "BUDGET";
    final static String DESIGN = "DESIGN";
    final static String DESIGN_APPROVE = "DESIGN_APPROVE";
    final static String FINANCIAL = "FINANCIAL";
    final static String ACHIEVEMENTS = "ACHIEVEMENTS";
    final static String BUSINESS_MANAGER_MY = "BUSINESS_MANAGER_MY";

    /**
     * Filled once by the static block and matched with contains, so codes must match case exactly,
     * unlike getRole, which ignores case. Codes of the _SBUY family are not in this list.
     */
    final static ArrayList<String> managerRoles = new ArrayList<>();

    static {
        managerRoles.add(SALE_MANAGER);
        managerRoles.add(MARKET_DIRECTOR);
        managerRoles.add(COMPANY_MANAGER);
        managerRoles.add(HQ_MANAGER);
        managerRoles.add(REGION_MANAGER);
        managerRoles.add(SALE_MANAGER_FN);
        managerRoles.add(MARKET_DIRECTOR_FN);
        managerRoles.add(COMPANY_MANAGER_FN);
        managerRoles.add(HQ_MANAGER_FN);
        managerRoles.add(REGION_MANAGER_FN);
        managerRoles.add(BRANCH_ADMIN);
        managerRoles.add(HEADMARKET_MANAGER);
        managerRoles.add(FAN_LEADS);
    }

    /**
     * Returns true on the first code found in managerRoles; a null or empty list gives false.
     */
    public static boolean isManager(List<String> roleNames) {
        if (roleNames == null) {
            return false;
        }


        for (String role : roleNames) {
            if (managerRoles.contains(role)) {
                return true;
            }
        }

        return false;
    }

    public static Role getRole(String roleName) {

        // isAllModel is tested first; a null, empty or unknown code falls through to
        // ONLY_APP_CENTER_AND_MINE.
        if (isAllModel(roleName)) {
            return Role.ALL_MODEL;
        } else if (isNoMainModel(roleName)) {
            return Role.NO_MAIN_MODEL;
        } else {
            return Role.ONLY_APP_CENTER_AND_MINE;
        }
    }

    /**
     * roleNames must not be null, because the loop iterates it directly, and an empty list returns
     * null. Example: for ["DESIGN", "SALE_MANAGER", "X"], the tier starts at NO_MAIN_MODEL (3),
     * ALL_MODEL (4) then replaces it, and "X" maps to 2 and is skipped, so ALL_MODEL is returned.
     */
    public static Role getMaxRole(List<String> roleNames) {
        Role maxRole = null;

        for (String roleName : roleNames) {
            if (maxRole == null) {
                maxRole = getRole(roleName);
            } else {
                // A tier equal to the current one replaces it, which yields the same enum
                // constant.
                if (maxRole.value > getRole(roleName).value) {
                    continue;
                } else {
                    maxRole = getRole(roleName);
                }
            }
        }

        return maxRole;
    }

    public static List<String> getRoleList(List<UserInfo.Role> roles) {
        // A null input yields null rather than an empty list, and getMaxRole cannot accept that
        // null.
        if (roles == null) return null;
        List<String> roleNames = new ArrayList<>();
        for (int i = 0; i < roles.size(); i++) {
            roleNames.add(roles.get(i).getCode());
        }

        return roleNames;
    }

    private static boolean isNoMainModel(String roleName) {
        if (roleName == null || roleName.isEmpty()) return false;

        return roleName.equalsIgnoreCase(PROJECT_MANAGER) || roleName.equalsIgnoreCase(BUDGET) ||
                roleName.equalsIgnoreCase(DESIGN) || roleName.equalsIgnoreCase(DESIGN_APPROVE) ||
                roleName.equalsIgnoreCase(FINANCIAL) || roleName.equalsIgnoreCase(ACHIEVEMENTS)||
                roleName.equalsIgnoreCase(BUSINESS_MANAGER_MY);
    }

    private static boolean isAllModel(String roleName) {
        if (roleName == null || roleName.isEmpty()) return false;

        return roleName.equalsIgnoreCase(SALE_MANAGER) || roleName.equalsIgnoreCase(MARKET_DIRECTOR) ||
                roleName.equalsIgnoreCase(BRANCH_ADMIN) || roleName.equalsIgnoreCase(COMPANY_MANAGER) ||
                roleName.equalsIgnoreCase(REGION_MANAGER) || roleName.equalsIgnoreCase(HQ_MANAGER) ||
                roleName.equalsIgnoreCase(FAN_LEADS) || roleName.equalsIgnoreCase(SALE_ADMIN_SBUY) ||
                roleName.equalsIgnoreCase(SALE_DIRECTOR_SBUY) || roleName.equalsIgnoreCase(SALE_MANAGER_SBUY) ||
                roleName.equalsIgnoreCase(SALE_MANAGER_FN) || roleName.equalsIgnoreCase(MARKET_DIRECTOR_FN) ||
                roleName.equalsIgnoreCase(COMPANY_MANAGER_FN) || roleName.equalsIgnoreCase(HQ_MANAGER_FN) ||
                roleName.equalsIgnoreCase(REGION_MANAGER_FN);
    }

    public enum Role {
        ALL_MODEL(4),  //显示全部网格
        NO_MAIN_MODEL(3), //显示工程相关的网格
        ONLY_APP_CENTER_AND_MINE(2);//只显示应用中心和我的两个tab网格

        public int value;

        private Role(int value) {
            this.value = value;
        }

        /**
         * Reverse lookup on value, so 3 gives NO_MAIN_MODEL; any number other than 4, 3 or 2 falls
         * back to ONLY_APP_CENTER_AND_MINE.
         */
        public static Role trans2Role(int value) {
            Role[] roles = Role.values();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i].value == value) {
                    return roles[i];
                }
            }

            return ONLY_APP_CENTER_AND_MINE;
        }
    }
}
