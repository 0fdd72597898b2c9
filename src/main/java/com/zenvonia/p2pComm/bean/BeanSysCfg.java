/*
 * A key/value pair for one system setting; both fields start as empty strings.
 */
package com.zenvonia.p2pComm.bean;

/**
 * One system setting: a key and its text value.
 */
public class BeanSysCfg {
	public String m_strKey = "";
	public String m_strValue = "";

	/**
	 * Leaves both fields at their empty-string defaults.
	 */
	public BeanSysCfg() {
	}

	public BeanSysCfg(String key, String value) {
		m_strKey = key;
		m_strValue = value;
	}
}
