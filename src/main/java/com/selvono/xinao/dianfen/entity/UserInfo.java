/*
 * The signed-in user: profile and organisation strings as public fields, plus role and
 * authorised-organisation lists behind accessors. PreferenceUtils stores and reloads a whole
 * UserInfo through Gson, so every field, nested lists included, makes the round trip under its
 * field name.
 */
package com.selvono.xinao.dianfen.entity;

import java.util.List;

/**
 * The signed-in user, as the server's "emp" object and "roles" list give it.
 */
public class UserInfo {
    public String id;
    public String loginName;
    public String userName;
    public String email;
    public String address;
    public String sex;
    public String phone;
    public String telephone;
    public String imageAddress;
    public String signature;
    public String orgName;
    public String post;
    public String userId;
    public String parentOrgName;
    public String userSystem;
    public String userType;
    public String regionCode;
    public String regionName;
    public String manageCompanyCode;
    public String manageCompanyName;
    public String companyName;
    public String companyId;
    public String companyCode;
    public String orgCode;
    public String code;
    public String corpCode;
    public String corpName;

    /**
     * Null until it is set or read from JSON, so check it before iterating.
     */
    private List<Role> roles;
    private List<AuthOrg> authOrgs;

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public List<AuthOrg> getAuthOrgs() {
        return authOrgs;
    }

    public void setAuthOrgs(List<AuthOrg> authOrgs) {
        this.authOrgs = authOrgs;
    }

    /**
     * A role of the user: its code and display name.
     */
    public static class Role {
        /**
         * Role and AuthOrg have no setters; their fields get values only when the object is built
         * from JSON.
         */
        private String code;
        private String roleName;

        public String getCode() {
            return code;
        }

        public String getRoleName() {
            return roleName;
        }
    }

    /**
     * An organisation the user is authorised for.
     */
    public static class AuthOrg {
        private String name;

        public String getName() {
            return name;
        }
    }
}
