/*
 * Plain holder pairing a certificate context string with a signature result string; both fields
 * start null and are only set and read through the accessors, without any checks.
 */
package com.almetix.signatureserver;

/**
 * 
 * @文件名称:  CertificateInfo.java
 * @文件描述:  这是证书信息对象
 */
public class CertificateInfo {
	

	private String certContext;   //这是证书上下文信息
	private String signResult ;//这是签名结果
	
	public void setCertContext(String certContext) {
		this.certContext = certContext;
	}
	public String getCertContext() {
		return certContext;
	}
	public void setSignResult(String signResult) {
		this.signResult = signResult;
	}
	public String getSignResult() {
		return signResult;
	}
	
	
	
	

}
