/*
 * Describes one module entry as a serializable set of string fields: ids, status, version, zip
 * path, titles, icon, remark, key and interface URL. It also holds an int newmag flag and a usage
 * boolean. Three constructors set nothing, only the title, or the fid and title, and every other
 * field is filled through setters. Equality rests on fid alone through equals, so lookups such as
 * list contains match modules by that id.
 */
package com.selvono.xinao.dianfen.entity;

import java.io.Serializable;

public class ModuleFunc implements Serializable {
	/**
	 * A fixed serialization version, so serialized instances stay readable as long as this value
	 * is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String fsid;//应用下业务的fsid
	private String fid;
	private String K2;

	private String fstatus;//状态：E、D
	private int newmag;//新消息：1没有新的 2有新的
	private String fversion;//版本号
	private String zip;//zip包文件路径
	private String ftitle;

	private String enftitle;//英文名称
	private String ficon;//图标
	private String remark;
	private boolean isUsage;
	private String funckey;
	private String zipver;
	private String interfaceUrl;

	public ModuleFunc(){

	}

	public ModuleFunc(String ftitle){
		this.ftitle=ftitle;
	}

	/**
	 * Setting fid here matters because it is the only field equals compares.
	 */
	public ModuleFunc(String fid, String ftitle){
		this.fid=fid;
		this.ftitle=ftitle;
	}

	public boolean isUsage() {
		return isUsage;
	}

	public void setUsage(boolean usage) {
		isUsage = usage;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getFsid() {
		return fsid;
	}

	public void setFsid(String fsid) {
		this.fsid = fsid;
	}

	public String getFstatus() {
		return fstatus;
	}

	public void setFstatus(String fstatus) {
		this.fstatus = fstatus;
	}

	public int getNewmag() {
		return newmag;
	}

	public void setNewmag(int newmag) {
		this.newmag = newmag;
	}

	public String getFversion() {
		return fversion;
	}

	public void setFversion(String fversion) {
		this.fversion = fversion;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getK2() {
		return K2;
	}

	public void setK2(String k2) {
		K2 = k2;
	}

	public String getFtitle() {
		return ftitle;
	}

	public void setFtitle(String ftitle) {
		this.ftitle = ftitle;
	}

	public String getZipver() {
		return zipver;
	}

	public void setZipver(String zipver) {
		this.zipver = zipver;
	}

	public String getFicon() {
		return ficon;
	}

	public void setFicon(String ficon) {
		this.ficon = ficon;
	}

	public String getEnftitle() {
		return enftitle;
	}

	public void setEnftitle(String enftitle) {
		this.enftitle = enftitle;
	}

	public String getFunckey() {
		return funckey;
	}

	public void setFunckey(String funckey) {
		this.funckey = funckey;
	}

	public String getInterfaceUrl() {
		return interfaceUrl;
	}

	public void setInterfaceUrl(String interfaceUrl) {
		this.interfaceUrl = interfaceUrl;
	}

	/**
	 * A module equals another ModuleFunc when the other's fid is non-null and equals this one's
	 * fid. When the other's fid is null, only the same instance matches. Example: a.fid="7" and
	 * b.fid="7" gives true. If b.fid is null, the result is false unless b is a itself. Any
	 * non-ModuleFunc, including null, gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ModuleFunc){
			String otherFid = ((ModuleFunc) obj).getFid();
			return otherFid != null ? otherFid.equals(getFid()) : obj == this;
		}
		return false;
	}
}
