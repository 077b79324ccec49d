/*
 * Mutable holder with no checks: both fields start null, and the setters keep the given array and
 * string as they are.
 */
package com.almetix.signatureserver;

/**
 * 
 * @文件名称:  PfxInfo.java
 * @文件描述:  这是软证书对象：PKCS#12 证书数据和它的密码
 */
public class PfxInfo {

	private byte[] cert;   //这是 PKCS#12 证书数据
	private String password;//这是证书密码

	public void setCert(byte[] cert) {
		this.cert = cert;
	}
	public byte[] getCert() {
		return cert;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword() {
		return password;
	}

}
