/*
 * Client for a signature server: each public method builds one request, posts it through
 * HttpURLConnection, and turns the reply into a PfxInfo, a CertificateInfo, a list of
 * SignatureInfo, a boolean or a string. Most methods pack name/value fields into an iMsgServer,
 * DBSTEP and OPTION first and then fields for that request. They write the MsgVariant() bytes,
 * read the whole reply with readStream, and load it back into the same iMsgServer after clearing
 * it. The two ofdServer methods send JSON instead. Failures are never thrown; they are recorded in
 * the static errorType and errorMsg, so callers read getErrorType() and getErrorMsg() right after
 * the call they care about.
 */
package com.almetix.signatureserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * All members are static, so the class is used without an instance and every caller shares one
 * error state.
 */
public class SignatureServer {
	
	@SuppressWarnings("unused")
	public static final String TAG = "SignatureServer";
	
	/**
	 * Text of the last failure reported by the server, taken from iMsgServer or from STATUS; it
	 * stays null for connection and client exceptions because only clearErrorMsg resets it there.
	 */
	private static String errorMsg;
	
	@SuppressWarnings("unused")
	private static Context mContext;
	
	/**
	 * Selects which field carries the identifier: TYPE_USERCODE sends USERCODE, while TYPE_KEYSN
	 * sends KEYSN or VIRTUALKEYNUMBER depending on the request.
	 */
	private static final int TYPE_USERCODE = 0;
	
	private static final int TYPE_KEYSN = 1;
	
	/**
	 * 服务器运行异常
	 */
	public static final int ERROR_SERVER_RUN_EXCEPTIONALLY = 100;

	/**
	 * 和服务器连接失败
	 */
	public static final int ERROR_SERVER_CONNECT_FAILED = 101;

	/***
	 * 客户端异常
	 */
	public static final int ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED = 102;

	/**
	 * -1 means no error; otherwise it holds one of the ERROR_ codes above.
	 */
	private static int errorType = -1;

	public static String getErrorMsg() {
		return errorMsg;
	}

	public static int getErrorType() {
		return errorType;
	}

	/**
	 * Called at the start of every iMsgServer-based request so an error from an earlier call is
	 * not reported for this one; ofdServerSign and ofdServerGetCer do not call it.
	 */
	private static void clearErrorMsg() {
		errorType = -1;
		errorMsg = null;
	}
	
	/***
	 * 检查网络连接
	 * 
	 * @param context
	 * @return true 已经连接
	 */
	public static boolean checkNetConnected(Context context){
		
		// Returns true as soon as any network reports CONNECTED; a missing service, a null array
		// or an empty array all count as not connected.
		ConnectivityManager cm = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(cm == null){
			return false;
		}
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		
		if(networkInfo!=null && networkInfo.length>0){
			for (int i = 0; i < networkInfo.length; i++) {
				if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED){
					return true;
				}
			}
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * 保存日志
	 * 
	 * @param keySN 硬件密钥的sn
	 * @param url 服务器URL
	 * @param companyName 公司名字
	 * @param signSN 签章名
	 * @param userName 用户名字
	 * @return true 保存日志成功
	 */
	public static boolean saveLog(String keySN,String url,String companyName,String signSN,String userName){
		Log.d(TAG, "saveLog");
		boolean isSaveLog = true;
		OutputStream outputStream = null;
		
		InputStream inputStream = null;
		
		URL web_url = null;
		
		HttpURLConnection urlConn = null;
		
		byte[] databytes = null;
		
		// A fresh iMsgServer per call, so fields from earlier requests cannot carry over into this
		// one.
		iMsgServer msgServer = new iMsgServer();
		
		clearErrorMsg();
		
		try {
			web_url = new URL(url);
			urlConn = (HttpURLConnection) web_url
					.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			
			// Connect and read each give up after 10 seconds; the resulting timeout exception is
			// not a ConnectException, so it is recorded as ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED.
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.setReadTimeout(10 * 1000);
			
			urlConn.connect();
		
			// 将要发送的数据写入 outputStream 对象
			outputStream = urlConn.getOutputStream();
			// The round trip through bytes and UTF-8 leaves this ASCII text unchanged; every
			// iMsgServer request starts with this field.
			msgServer.SetMsgByName("DBSTEP",
					new String("DBSTEP".getBytes(), "UTF-8"));
			
			msgServer.SetMsgByName("OPTION", "SAVELOG");
			msgServer.SetMsgByName("LOGTYPE", "00");
			msgServer.SetMsgByName("LOGSORT", "23");
			msgServer.SetMsgByName("KEYSN",keySN);
			msgServer.SetMsgByName("KEYNAME", companyName);
			msgServer.SetMsgByName("KEYHOLDER", userName);
			msgServer.SetMsgByName("SIGNSN", signSN);
			
			// Serializes every field set above into one request body.
			databytes = msgServer.MsgVariant();

			outputStream.write(databytes);
			outputStream.flush();
			// Closing the output ends the request body; getInputStream below sends it and waits
			// for the reply.
			outputStream.close();

			Log.d(TAG, "saveLog() Data transfer start!");
			inputStream = urlConn.getInputStream();
			// Request fields and errors are cleared first, so the reply is parsed into an empty
			// message.
			msgServer.MsgTextClear();
			msgServer.MsgErrorClear();
			msgServer.MsgVariant(readStream(inputStream));
			// A non-empty MsgError means the server reported a failure; the text stored in
			// errorMsg comes from getError.
			if (!msgServer.MsgError().equals("")) {
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = msgServer.getError();
				isSaveLog = false;
			}
			
			Log.d(TAG, "saveLog() Data transfer complete!");
		} catch (ConnectException ce) {
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
			isSaveLog = false;
			
		}  catch (Exception e) {
			// Any other failure is recorded here with no errorMsg. This covers a malformed URL, a
			// timeout, or an HTTP error reply whose getInputStream throws.
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			isSaveLog = false;
			e.printStackTrace();
		}
		
		return isSaveLog;
	}
	
	/**
	 * 获取设备的ANDROID_ID
	 * 
	 * @param context 上下文对象
	 * @return ANDROID_ID
	 */
	@SuppressWarnings("unused")
	private static String getAndroidId(Context context) {
		// Reads the ANDROID_ID from the secure settings through the given context; verifyPassword
		// sends it as devicesn.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		Log.d(TAG,"androidId = " +androidId);
		return androidId;
	}
	
	/**
	 * 根据硬件密钥的SN获取服务器端的证书
	 * 
	 * @param keySN 硬件密钥的SN
	 * @param url 服务器URL
	 * @return PfxInfo 对象
	 */
	public static PfxInfo getCertByKeySN(String keySN,String url){

		OutputStream outputStream = null;
		InputStream inputStream = null;
		URL web_url = null;
		HttpURLConnection urlConn = null;
		byte[] databytes = null;
		byte[] packData = null;
		// Returned even on failure, with cert and password left unset, so callers must check
		// getErrorType rather than test for null.
		PfxInfo info = new PfxInfo();
		
		iMsgServer msgServer = new iMsgServer();
		
		clearErrorMsg();
		
		try{
			web_url = new URL(url);
			urlConn  = (HttpURLConnection)web_url.openConnection();
	        urlConn.setRequestMethod("POST");
	        urlConn.setDoInput(true);
	        urlConn.setDoOutput(true);
	        urlConn.setConnectTimeout(10 * 1000);
	        urlConn.setReadTimeout(10 * 1000);
	        urlConn.connect();
	        
	        outputStream = urlConn.getOutputStream();
	        
	        msgServer.SetMsgByName("DBSTEP",new String("DBSTEP".getBytes(),"UTF-8"));
	        msgServer.SetMsgByName("OPTION","GETCERTBYKEYSN");
	        msgServer.SetMsgByName("KEYSN",keySN);
	        // Sends a fixed locale whatever the device's locale is.
	        msgServer.SetMsgByName("LOCALE","zh_CN");
	        
	        databytes = msgServer.MsgVariant();
	        
	        outputStream.write(databytes);
	        outputStream.flush();
	        outputStream.close();
	        
	        inputStream = urlConn.getInputStream(); 
	        packData = readStream(inputStream);
	        
	        msgServer.MsgTextClear();
	        msgServer.MsgErrorClear();
	        
	        msgServer.MsgVariant(packData);
	        
	        String error = msgServer.MsgError();
	        Log.d("tbz", "error = " + error);
	        // Success is judged only by STATUS, not by MsgError; any STATUS other than OK, null
	        // included, is copied into errorMsg.
	        String status = msgServer.GetMsgByName("STATUS");
			System.out.println("====status: "+status);
	        
			if("OK".equals(status)){
				String result = msgServer.GetMsgByName("CERTCONTEXT");
				// CERTCONTEXT holds two encoded parts joined by @;@: index 0 is the certificate
				// bytes and index 1 the password text. A missing part or a null CERTCONTEXT
				// throws, and that is recorded as a client exception.
				String[] s = result.split("@;@");
				// Both parts are decoded with the same custom table passed to decode, not with the
				// standard Base64 alphabet.
				byte[] cert = decode(s[0], "UTF-8", "ZBCDEFGHIJKLMNOPQRSTUVWXYAzbcdefghijklmnopqrstuvwxya9123456780=/+");  
				String password = new String(decode(s[1], "UTF-8","ZBCDEFGHIJKLMNOPQRSTUVWXYAzbcdefghijklmnopqrstuvwxya9123456780=/+"),"UTF-8");				
				info.setCert(cert);
				info.setPassword(password);
			}else{
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = status;
			}
		}catch(ConnectException ce){
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG,"ex = " + e.getMessage());
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * 获取证书信息
	 * 
	 * @param keySN 硬件密钥的SN
	 * @param url 服务器URL
	 * @param authorizecode 产品授权码
	 * @param cert 证书
	 * @return CertificateInfo 对象
	 */
	public static CertificateInfo downloadCertInfo(String keySN,String url,String authorizecode,String cert){
		Log.d(TAG, "downloadCertInfo");
		// Filled and returned only on success; every failure path falls through to return null
		// instead.
		CertificateInfo info = new CertificateInfo();
		
		OutputStream outputStream = null;
		InputStream inputStream = null;
		URL web_url = null;
		HttpURLConnection urlConn = null;
		byte[] databytes = null;
		byte[] packData = null;
		
		iMsgServer msgServer = new iMsgServer();
		
		clearErrorMsg();
		
		try {
			web_url = new URL(url);
			urlConn = (HttpURLConnection)web_url.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
	        urlConn.setConnectTimeout(10 * 1000);
	        urlConn.setReadTimeout(10 * 1000);
			urlConn.connect();
			
			outputStream = urlConn.getOutputStream();
			msgServer.SetMsgByName("DBSTEP",new String("DBSTEP".getBytes(),"UTF-8"));
			
			msgServer.SetMsgByName("OPTION","SIGNCONTEXT");
			msgServer.SetMsgByName("KEYSN",keySN);
			msgServer.SetMsgByName("CERTTEXT",cert);
			// AUTHORIZECODE is sent only when given; null leaves the field out entirely.
			if(authorizecode!=null)
				msgServer.SetMsgByName("AUTHORIZECODE",authorizecode);
			databytes = msgServer.MsgVariant();
			
			outputStream.write(databytes);
			outputStream.flush();
			outputStream.close();
			inputStream = urlConn.getInputStream(); 
			packData = readStream(inputStream);
			msgServer.MsgTextClear();
			msgServer.MsgErrorClear();
			msgServer.MsgVariant(packData);
			
			Log.d(TAG,"downloadCertInfo server return packData");
			
			String error = msgServer.MsgError();
			// An empty MsgError counts as success, and CERTCONTEXT and SIGNRESULT are copied as
			// they are, even if the server left them out.
			if (error.equals("")) {
				info.setCertContext(msgServer.GetMsgByName("CERTCONTEXT"));
				info.setSignResult(msgServer.GetMsgByName("SIGNRESULT"));
				Log.d(TAG, "downloadCertInfo success");
				return info;
			} else {
				Log.d(TAG, "downloadCertInfo error");
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = msgServer.getError();
			}
		} catch (ConnectException ce) {
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
		} catch (Exception e) {
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = " + e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "downloadCertInfo end");
		return null;
	}
	
	/**
	 * 使用硬件密钥号和密码验证密码
	 * 
	 * @param keySN 硬件密钥号
	 * @param pwd 密码
	 * @param url 服务器URL
	 * @return true 验证密码成功
	 */
	public static boolean verifyPassword(String keySN,String pwd,String url){
		// The public overloads differ only in the identifier type, the optional authorize code and
		// whether the device SN is sent; all share the private verifyPassword.
		return verifyPassword(keySN,pwd,url,null,false,TYPE_KEYSN);
	}
	
	/**
	 * 使用硬件密钥号，密码和DeviceSN验证密码
	 * 
	 * @param context 上下文对象
	 * @param keySN 硬件密钥号
	 * @param pwd 密码
	 * @param url 服务器URL
	 * @return true 验证密码成功
	 */
	public static boolean verifyPasswordAndDeviceSN(Context context,String keySN,String pwd,String url){
		mContext = context;
		// Stores the context in the shared mContext first, because verifyPassword reads the
		// ANDROID_ID from it when isVerifyDeviceSN is true.
		return verifyPassword(keySN,pwd,url,null,true,TYPE_KEYSN);
	}
	
	/**
	 * 使用用户号和密码验证密码
	 * @param usercode 用户号
	 * @param pwd 密码
	 * @param url 服务器URL
	 * @return true 验证密码成功
	 */
	public static boolean verifyPasswordWithUserCode(String usercode,String pwd,String url){
		return verifyPassword(usercode,pwd,url,null,false,TYPE_USERCODE);
	}
	
	/**
	 * 使用硬件密钥号，密码和授权码验证密码
	 * 
	 * @param keySN 硬件密钥号
	 * @param pwd 密码
	 * @param url 服务器URL
	 * @param authorizecode 产品授权码
	 * @return true 验证密码成功
	 */
	public static boolean verifyPasswordWithAuthorizeCode(String keySN,String pwd,String url,String authorizecode){
		return verifyPassword(keySN,pwd,url,authorizecode,false,TYPE_KEYSN);
	}
	
	//通用验证密码
	private static boolean verifyPassword(String keySN,String pwd,String url,String authorizecode,boolean isVerifyDeviceSN,int type){
		Log.d(TAG, "verifyPassword");
		
		boolean isVerifyUser = false;
		
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		URL web_url = null;
		HttpURLConnection urlConn = null;
		
		byte[] databytes = null;
		byte[] packData = null;
		
		iMsgServer msgServer = new iMsgServer();
		
		clearErrorMsg();
		
		try {
			web_url = new URL(url);
			urlConn = (HttpURLConnection) web_url
					.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.setReadTimeout(10 * 1000);
			urlConn.connect();
			
			// 将要发送的数据写入 outputStream 对象
			outputStream = urlConn.getOutputStream();
			msgServer.SetMsgByName("DBSTEP",
					new String("DBSTEP".getBytes(), "UTF-8"));
			msgServer.SetMsgByName("OPTION", "COMPAREPASSWORD");
			if(type == TYPE_KEYSN){
				msgServer.SetMsgByName("KEYSN",keySN);
			}else if(type == TYPE_USERCODE){
				msgServer.SetMsgByName("USERCODE",keySN);
			}
			msgServer.SetMsgByName("PASSWORD",pwd);
			if(authorizecode!=null)
				msgServer.SetMsgByName("AUTHORIZECODE",authorizecode);
			if(isVerifyDeviceSN){
				// Adds the device's ANDROID_ID, so mContext must already be set; only
				// verifyPasswordAndDeviceSN passes true here.
				msgServer.SetMsgByName("devicesn", getAndroidId(mContext));
				msgServer.SetMsgByName("idtype", "deviceSN");
			}
			databytes = msgServer.MsgVariant();
			
			outputStream.write(databytes);
			outputStream.flush();
			outputStream.close();

			Log.d(TAG, "Data transfer start!");
			inputStream = urlConn.getInputStream();
			Log.d(TAG, "Data transfer complete!");

			packData = readStream(inputStream);

			msgServer.MsgTextClear();
			msgServer.MsgErrorClear();
			msgServer.MsgVariant(packData);

			String error = msgServer.MsgError();
			// A server-side error returns false with errorType set, which lets callers tell it
			// apart from a wrong password, where errorType stays -1.
			if (!error.equals("")) {
				Log.d(TAG, "verifyPassword error！");
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = msgServer.getError();
				return isVerifyUser;
			}
			String keyStatus = msgServer.GetMsgByName("KEYSTATUS");
			// Only KEYSTATUS "01" counts as verified; any other value, including a missing field,
			// returns false with no error recorded.
			if ("01".equals(keyStatus)) {
				isVerifyUser = true;
			}else{
				return isVerifyUser;
			}
		} catch (ConnectException ce) {
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
			
		} catch (Exception e) {
			
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			e.printStackTrace();
		}
		
		// Reached after success or after a caught exception; in the second case isVerifyUser is
		// still false.
		return isVerifyUser;
	}
	
	/**
	 * 根据keySN加载印章
	 * @param keySN 硬件密钥号
	 * @param url 服务器URL
	 * @return SignatureInfo的列表
	 */
	public static List<SignatureInfo> loadStamp(String keySN,String url){
		return loadStamp(keySN,url,null,TYPE_KEYSN);
	}
	
	/**
	 * 根据用户号加载印章
	 * @param usercode 用户号
	 * @param url 服务器URL
	 * @return SignatureInfo的列表
	 */
	public static List<SignatureInfo> loadStampWithUserCode(String usercode,String url){
		return loadStamp(usercode,url,null,TYPE_USERCODE);
	}
	
	/**
	 * 获取印章信息
	 * 
	 * @param keySN 硬件密钥号
	 * @param url 服务器URL
	 * @param authorizecode 产品授权码
	 * @return SignatureInfo的列表
	 */
	public static List<SignatureInfo> loadStampWithAuthorizeCode(String keySN,String url,String authorizecode){
		return loadStamp(keySN,url,authorizecode,TYPE_KEYSN);
	}
	
	//通用的
	private static List<SignatureInfo> loadStamp(String keySN,String url,String authorizecode,int type){
		Log.d(TAG, "loadStamp");
		
		List<SignatureInfo> signatures = new ArrayList<SignatureInfo>();
		
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		URL web_url = null;
		HttpURLConnection urlConn = null;
		
		byte[] databytes = null;
		byte[] packData = null;
		
		String userinfo = "";
		
		iMsgServer msgServer = new iMsgServer();
		
		clearErrorMsg();
		
		try {
			web_url = new URL(url);
			urlConn = (HttpURLConnection) web_url
					.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.setReadTimeout(10 * 1000);
			urlConn.connect();

			outputStream = urlConn.getOutputStream();
			msgServer.SetMsgByName("DBSTEP",
					new String("DBSTEP".getBytes(), "UTF-8"));
			msgServer.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
			if(type == TYPE_KEYSN){
				// The key-based stamp lookup sends VIRTUALKEYNUMBER, not the KEYSN field used by
				// the other requests.
				msgServer.SetMsgByName("VIRTUALKEYNUMBER",keySN);
			}else if(type == TYPE_USERCODE){
				msgServer.SetMsgByName("USERCODE",keySN);
			}
			if(authorizecode!=null)
				msgServer.SetMsgByName("AUTHORIZECODE",authorizecode);
			
			databytes = msgServer.MsgVariant();
			
			outputStream.write(databytes);
			outputStream.flush();
			outputStream.close();

			inputStream = urlConn.getInputStream();

			packData = readStream(inputStream);

			msgServer.MsgTextClear();
			msgServer.MsgErrorClear();
			msgServer.MsgVariant(packData);
			Log.d(TAG,"loadStamp server return packData");
			
			String error = msgServer.MsgError(); 
			if (error.equals("")) {
				String haveKey = msgServer.GetMsgByName("haveKey");
				userinfo = msgServer.GetMsgByName("USERINFO");
				Log.d(TAG,"userinfo = " + userinfo);
				// An empty USERINFO yields an empty list with no error set, so only errorType
				// tells it apart from a failed request.
				if(!TextUtils.isEmpty(userinfo)){
					String signinfo = msgServer.GetMsgByName("NETFILESIGNATURES");
					
					if (!TextUtils.isEmpty(signinfo)) {
						// NETFILESIGNATURES holds records separated by ';'. Each record becomes
						// one SignatureInfo, combined with the haveKey and USERINFO values shared
						// by all records.
						String[] signDatas = signinfo.split(";");
						for (String signdata : signDatas) {
							SignatureInfo sinfo = analyze(signdata, haveKey,
									userinfo);
							signatures.add(sinfo);
						}
					}
					
				}
				Log.d(TAG, "loadStamp getStamp success");
			} else {
				errorType = SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = msgServer.getError();
			}
		} catch (ConnectException ce) {
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
		} catch (Exception e) {
			
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = " + e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "loadStamp 111");
		// The list is never null; a failed request returns it empty, or partly filled if a later
		// record threw while parsing.
		return signatures;
	}
	
	
	/**
	 * 
	 * 根据keySN加载OFD制式印章
	 * @param keySN 硬件密钥号
	 * @param url 服务器URL
	 * @param type 类型，1 表示按硬件密钥号加载
	 * @return SignatureInfo的列表
	 */
	public static List<SignatureInfo> loadOFDStamp(String keySN,String url,int type){
		// Same flow as loadStamp, but it asks for GETSIGNATUREBYSM2 and parses records with
		// OFDAnalyze. Only type 1 (TYPE_KEYSN) sends the key number; any other value sends no
		// identifier at all.
		Log.d(TAG, "loadStamp");
		
		List<SignatureInfo> signatures = new ArrayList<SignatureInfo>();
		
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		URL web_url = null;
		HttpURLConnection urlConn = null;
		
		byte[] databytes = null;
		byte[] packData = null;
		
		String userinfo = "";
		
		iMsgServer msgServer = new iMsgServer();
		
		clearErrorMsg();
		
		try {
			web_url = new URL(url);
			urlConn = (HttpURLConnection) web_url
					.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.setReadTimeout(10 * 1000);
			urlConn.connect();

			outputStream = urlConn.getOutputStream();
			msgServer.SetMsgByName("DBSTEP",
					new String("DBSTEP".getBytes(), "UTF-8"));
			msgServer.SetMsgByName("OPTION", "GETSIGNATUREBYSM2");
			if(type == TYPE_KEYSN){
				msgServer.SetMsgByName("VIRTUALKEYNUMBER",keySN);
			}
			
			databytes = msgServer.MsgVariant();
			
			outputStream.write(databytes);
			outputStream.flush();
			outputStream.close();

			inputStream = urlConn.getInputStream();
			packData = readStream(inputStream);

			msgServer.MsgTextClear();
			msgServer.MsgErrorClear();
			msgServer.MsgVariant(packData);
			Log.d(TAG,"loadStamp server return packData");
			
			String error = msgServer.MsgError(); 
			if (error.equals("")) {
				String haveKey = msgServer.GetMsgByName("haveKey");
				userinfo = msgServer.GetMsgByName("USERINFO");
				Log.d(TAG,"userinfo = " + userinfo);
				if(!TextUtils.isEmpty(userinfo)){
					String signinfo = msgServer.GetMsgByName("NETFILESIGNATURES");
					
					if (!TextUtils.isEmpty(signinfo)) {
						String[] signDatas = signinfo.split(";");
						for (String signdata : signDatas) {
							SignatureInfo sinfo = OFDAnalyze(signdata, haveKey,
									userinfo);
							signatures.add(sinfo);
						}
					}
					
				}
				Log.d(TAG, "loadStamp getStamp success");
			} else {
				errorType = SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = msgServer.getError();
			}
		} catch (ConnectException ce) {
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
		} catch (Exception e) {
			
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = " + e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "loadStamp 111");
		return signatures;
	}
	
	/**
	 * OFD制式服务器签名
	 * @param urlPath 服务器url
	 * @param keysn 密钥
	 * @param authcode 签名授权码
	 * @param toSignData 签名数据
	 * @return 签名值
	 */
	public static String ofdServerSign(String urlPath,String keysn,String authcode,byte[]toSignData)
	{
		// Posts a JSON object with the Base64 data, authcode and keySN, and returns the reply's
		// signData string. Unlike the iMsgServer methods it sets no timeouts and never calls
		// clearErrorMsg. On a non-200 reply it returns null while errorType keeps any earlier
		// value.
		URL url;
		String signData="";
		try {
			url = new URL(urlPath);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();		
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestProperty("Content-Type", "application/json");

			httpURLConnection.connect();
			JSONObject obj=new JSONObject();
			// Base64.DEFAULT inserts line breaks into long output; JSONObject escapes them inside
			// the string value.
			String toSignStr=Base64.encodeToString(toSignData, Base64.DEFAULT);
			obj.put("dataInput", toSignStr);
			obj.put("authcode", authcode);
			obj.put("keySN", keysn);
			DataOutputStream outputStream=new DataOutputStream(httpURLConnection.getOutputStream());		
			outputStream.writeBytes(obj.toString());
			outputStream.flush();
			outputStream.close();
			// getResponseCode sends the request and waits; only 200 is read, and any other code
			// returns null.
			int resultCode =httpURLConnection.getResponseCode();
			if(HttpURLConnection.HTTP_OK==resultCode){
				StringBuffer stringBuffer = new StringBuffer();  
				String readLine;  
				BufferedReader responseReader=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),"UTF-8"));  
				while((readLine=responseReader.readLine())!=null){  
					// A newline is added back after each line; JSON parsing ignores it between
					// tokens.
					stringBuffer.append(readLine).append("\n");  
				}  
				responseReader.close();       
				System.out.println(stringBuffer.toString());
				JSONObject jsonObject=new JSONObject(stringBuffer.toString());
				// A reply without a signData key throws JSONException, which is recorded as a
				// client exception.
				signData=(String)jsonObject.get("signData");
				System.out.println("====signData: "+signData);
				return signData;
			}else{
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
		} catch (ProtocolException e) {
			e.printStackTrace();
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
		} catch (JSONException e) {
			e.printStackTrace();
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
		}
		return null;
	}
	
	/**
	 * 根据keySN加载证书信息
	 * @param urlPath  服务器url
	 * @param keysn  密钥
	 * @param authcode  签名授权码
	 * @return 证书信息
	 */
	public static String ofdServerGetCer(String urlPath,String keysn,String authcode)
	{
		// Same JSON exchange as ofdServerSign with only authcode and keySN sent, returning the
		// reply's cert field. It returns null on a non-200 reply or on any caught error, and it
		// does not reset the error state.
		URL url;
		String cert="";
		try {
			url = new URL(urlPath);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();	
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestProperty("Content-Type", "application/json");

			httpURLConnection.connect();
			JSONObject obj=new JSONObject();
			obj.put("authcode", authcode);
			obj.put("keySN", keysn);
			DataOutputStream outputStream=new DataOutputStream(httpURLConnection.getOutputStream());		
			outputStream.writeBytes(obj.toString());
			outputStream.flush();
			outputStream.close();
			int resultCode =httpURLConnection.getResponseCode();
			if(HttpURLConnection.HTTP_OK==resultCode){
				StringBuffer stringBuffer = new StringBuffer();  
				String readLine;  
				BufferedReader responseReader=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),"UTF-8"));  
				while((readLine=responseReader.readLine())!=null){  
					stringBuffer.append(readLine).append("\n");  
				}  
				responseReader.close();       
				System.out.println(stringBuffer.toString());
				JSONObject jsonObject=new JSONObject(stringBuffer.toString());
				cert=(String)jsonObject.get("cert");
				System.out.println("====cert: "+cert);
				return cert;
			}else{
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
		} catch (ProtocolException e) {
			e.printStackTrace();
			errorType = SignatureServer.ERROR_SERVER_CONNECT_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
		} catch (JSONException e) {
			e.printStackTrace();
			errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
		}
		return null;
	}
	
	
	/**
	 * Each record is comma-separated: field 0 is the sign SN, fields 1 and 2 are joined into the
	 * file name, and field 5 holds a decoding table followed by the image text.
	 */
	private static SignatureInfo analyze(String signData,String haveKey,String userInfo){
		SignatureInfo info = new SignatureInfo();
		
		String[] tmp = null;
		String imageData = null;
		String base64Table = null;
		
		Log.d(TAG, "signData = " + signData);
		
		if (!TextUtils.isEmpty(signData)) {
			tmp = signData.split(",");

			info.setSignSN(tmp[0]);
			info.setFileName(tmp[1] + tmp[2]);

			// 第6个字段中包含65位的编码表和编码后的图片数据
			if ("1".equals(haveKey)) {
				// With haveKey "1" the table is the first 65 characters and the image starts at
				// index 65. Otherwise a 32-character prefix comes first, so the table is
				// characters 32 to 96 and the image starts at 97. A shorter field throws
				// StringIndexOutOfBoundsException, which the caller records.
				base64Table = tmp[5].substring(0, 65);
				imageData = tmp[5].substring(65);
			} else {
				base64Table = tmp[5].substring(32, 97);
				imageData = tmp[5].substring(97);
			}

		}
		byte[] b = decode(imageData, "UTF-8", base64Table);
		info.setSignData(b);
		// USERINFO must have at least three comma-separated parts: key SN, user name and company
		// name. Fewer parts throw ArrayIndexOutOfBoundsException into the caller's catch.
		String[] infos = userInfo.split(",");
		info.setKeySN(infos[0]);
		info.setUserName(infos[1]);
		info.setCompName(infos[2]);
		return info;
	}
	
	/**
	 * Splits a record the same way analyze does, but when haveKey is not "1" no seal is decoded
	 * and the sign data stays null.
	 */
	private static SignatureInfo OFDAnalyze(String signData,String haveKey,String userInfo){
		SignatureInfo info = new SignatureInfo();
		String[] tmp = null;
		byte[] imageData = null;
		
		if (!TextUtils.isEmpty(signData)) {
			tmp = signData.split(",");
			info.setSignSN(tmp[0]);
			info.setFileName(tmp[1] + tmp[2]);

			if ("1".equals(haveKey)) {
				// Field 5 is standard Base64 of the whole seal, kept as OFD seal data even if the
				// image extraction below fails.
				byte[] sealData = Base64.decode(tmp[5], Base64.DEFAULT);
				info.setOFDSealData(sealData);
				
				// 从印章的ASN.1结构中取出图片数据
				ASN1InputStream asn1InputStream = new ASN1InputStream(sealData); 
				try {
					// Walks a fixed path: element 0 of the outer sequence, then element 3 of that
					// sequence, then element 1 of it as the octet string of image bytes. Any other
					// layout throws a cast or index exception, caught below: errorType is set, but
					// the record is still returned with null sign data.
					ASN1Sequence sequence = (ASN1Sequence)asn1InputStream.readObject();

					ASN1Sequence esealinfo = (ASN1Sequence) sequence.getObjectAt(0);
					
					ASN1Sequence se_picture_info = (ASN1Sequence) esealinfo.getObjectAt(3);
					ASN1OctetString image_data = (ASN1OctetString) se_picture_info.getObjectAt(1);

			        imageData = image_data.getOctets();
					asn1InputStream.close();
				} catch (Exception e) {
					errorType = SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
					e.printStackTrace();
				}
			} 

		}
		info.setSignData(imageData);
		String[] infos = userInfo.split(",");
		info.setKeySN(infos[0]);
		info.setUserName(infos[1]);
		info.setCompName(infos[2]);
		return info;
	}
	
	
	@SuppressWarnings("unused")
	private static void writeStringToTxt(String fileString) {
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/testSignInfo.txt");
			outputStream.write(fileString.getBytes("UTF-8"));
			outputStream.flush();
			outputStream.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 使用自定义编码表进行base64解码
	 * 
	 * @param strValue base64编码后的数据
	 * @param encode 编码方式
	 * @param strTableBase64 编码表
	 * @return 解码后的数据
	 */
	private static byte[] decode(String strValue, String encode,
			String strTableBase64) {
		// Decodes four table indices at a time into up to three bytes; index 64, the table's 65th
		// character, is treated as padding.
		byte[] d = new byte[4];
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A null or empty table falls back to the standard Base64 alphabet, which has '=' at index
		// 64.
		if (strTableBase64 == null || "".equalsIgnoreCase(strTableBase64)) {
			strTableBase64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
		}
		try {
			int count = 0;
			byte[] x = null;

			try {
				x = strValue.getBytes(encode);
			} catch (UnsupportedEncodingException e) {
			}

			// When the input ends partway through a group, the missing positions are filled with
			// 64, which suppresses the bytes they would have produced.
			while (count < x.length) {
				for (int n = 0; n <= 3; n++) {
					if (count >= x.length) {
						d[n] = 64;
					} else {
						// indexOf looks up the byte value as a character code, so only characters
						// present in the table match; anything else becomes 65, which is not
						// treated as padding.
						int y = strTableBase64.indexOf(x[count]);
						if (y < 0) {
							y = 65;
						}
						d[n] = (byte) y;
					}
					count++;
				}

				// With the standard table, "TWE=" gives indices 19, 22, 4 and 64. The first byte
				// is (19<<2)+(22>>4) = 77 and the second ((22&15)<<4)+(4>>2) = 97; d[3] = 64 stops
				// the third, so the output is the two bytes 77 and 97.
				o.write((byte) (((d[0] & 63) << 2) + ((d[1] & 48) >> 4)));

				if (d[2] != 64) {
					o.write((byte) (((d[1] & 15) << 4) + ((d[2] & 60) >> 2)));
					if (d[3] != 64) {
						o.write((byte) (((d[2] & 3) << 6) + (d[3] & 63)));
					}
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
		}

		// The collected output replaces d as the return value; an empty input string returns an
		// empty array.
		if (o != null) {
			d = o.toByteArray();
			try {
				o.close();
				o = null;
			} catch (IOException e) {
			}
		}
		return d;
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and returns every byte read. It also closes
	 * the stream, so each stream can be read only once.
	 */
	private static byte[] readStream(InputStream inputStream) throws IOException
    {
        int len = 0;
        
        byte buffer[] = new byte[1024];
        
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        while ((len = inputStream.read(buffer)) != -1)
        {
        	outputStream.write(buffer, 0, len);
        }
        
        inputStream.read(buffer);
        inputStream.close();
        
        return outputStream.toByteArray();
    }
}
