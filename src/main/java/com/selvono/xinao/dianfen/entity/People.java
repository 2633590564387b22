/*
 * A mutable address-book person whose fields are plain text properties with matching accessors.
 * Being Serializable, a list of People can travel in an Intent extra, as the people picker's
 * answer does when JS2JavaProxy reads it back. Any field left unset stays null.
 */
package com.selvono.xinao.dianfen.entity;

import java.io.Serializable;

/**
 * A person of the address book.
 */
public class People implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialised instances readable after compatible changes to the
     * class; without it the JVM derives an id from the class shape, and any field change would
     * break reading.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String loginName;
    private String userName;
    private String email;
    private String imageAddress;
    private String address;
    private String sex;
    private String phone;
    private String telephone;
    private String signature;
    private String orgName;
    private String post;
    private String userId;
    private String parentOrgName;
    private String userSystem;
    private String userType;
    private String catalog;
    private String pinyin;
    private String mapKey;
    private String deptid;

    /**
     * No-argument constructor, so an empty person can be built and then filled through the
     * setters.
     */
    public People() {
    }

    /**
     * Sets only id, userName and email; every other field, loginName and phone included, stays
     * null.
     */
    public People(String id, String userName, String email) {
        this.id = id;
        this.userName = userName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageAddress() {
        return imageAddress;
    }

    public void setImageAddress(String imageAddress) {
        this.imageAddress = imageAddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getParentOrgName() {
        return parentOrgName;
    }

    public void setParentOrgName(String parentOrgName) {
        this.parentOrgName = parentOrgName;
    }

    public String getUserSystem() {
        return userSystem;
    }

    public void setUserSystem(String userSystem) {
        this.userSystem = userSystem;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getDeptid() {
        return deptid;
    }
}
