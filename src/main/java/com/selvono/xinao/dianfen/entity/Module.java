/*
 * A workbench module with an id, a title and its list of functions, all plain mutable properties
 * set after construction.
 */
package com.selvono.xinao.dianfen.entity;

import java.util.List;

/**
 * A module of the workbench with its functions.
 */
public class Module {
    private String mId;
    private String moduleTitle;
    private String mSid;
    /**
     * Null until setModuleFuncs is called; the getter returns the stored list itself, so changes
     * made to it show in the module.
     */
    private List<ModuleFunc> moduleFuncs;

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public void setModuleTitle(String moduleTitle) {
        this.moduleTitle = moduleTitle;
    }

    public void setmSid(String mSid) {
        this.mSid = mSid;
    }

    public List<ModuleFunc> getModuleFuncs() {
        return moduleFuncs;
    }

    public void setModuleFuncs(List<ModuleFunc> moduleFuncs) {
        this.moduleFuncs = moduleFuncs;
    }
}
