/*
 * Holds one shared set of server-signing settings: a key serial number, an authorization code and
 * two server URL paths. The private constructor and getInstance give every caller the same object,
 * so a value set anywhere is seen by all later readers until it is set again. Every field stays
 * null until its setter runs.
 */
package com.almetix.signatureserver;

/**
 * 
 * @文件名称: OfdServerSignInfo.java
 * @文件描述: 文档服务器签名服务的参数
 *          1.缺省的KEYSN密钥序列号
 *          2.缺省的授权码
 *          3.认证服务器路径
 *          4.签名服务器路径
 */
public class OfdServerSignInfo {
	private String mKeysn; //密钥序列号
	private String mAuthcode;//授权码
	private String mCerUrlPath;//认证服务器路径
	private String mSignUrlPath;//签名服务器路径
	private OfdServerSignInfo()
	{}
	
	/**
	 * Shared instance, null until the first getInstance call creates it.
	 */
	private static OfdServerSignInfo mOfdServerSign = null;
	
	public static OfdServerSignInfo getInstance()
	{
		if(mOfdServerSign == null){
			mOfdServerSign = new OfdServerSignInfo();
		}
		return mOfdServerSign;
	}	
	public String getKeysn() {
		return mKeysn;
	}
	public void setKeysn(String mKeysn) {
		this.mKeysn = mKeysn;
	}
	public String getAuthcode() {
		return mAuthcode;
	}
	public String getCerUrlPath() {
		return mCerUrlPath;
	}
	public void setCerUrlPath(String mCerUrlPath) {
		this.mCerUrlPath = mCerUrlPath;
	}
	public void setAuthcode(String mAuthcode) {
		this.mAuthcode = mAuthcode;
	}
	public String getSignUrlPath() {
		return mSignUrlPath;
	}
	public void setSignUrlPath(String mSignUrlPath) {
		this.mSignUrlPath = mSignUrlPath;
	}
	

}
