/*
 * Keeps named text fields in insertion order, turns them into UTF-8 bytes, and parses such bytes
 * back into the same map; parse problems and ERROR fields are kept as text in error.
 */
package com.almetix.signatureserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * @文件名称: iMsgServer.java
 * @文件描述: 与服务器交换的消息：UTF-8 的 name=value 字段，以 & 连接，名称和值经 URL 编码。
 *          带 ERROR 字段的消息是服务器的错误应答。
 */
public class iMsgServer {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private String error = "";

	public void SetMsgByName(String name, String value) {
		fields.put(name, value);
	}

	public String GetMsgByName(String name) {
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	/** 消息的字节 */
	public byte[] MsgVariant() throws UnsupportedEncodingException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (text.length() > 0)
				text.append('&');
			// Example: name A B with value x&y is written A+B=x%26y, so an & or = inside a name or
			// value never splits a field.
			text.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		return text.toString().getBytes("UTF-8");
	}

	/** 读入消息的字节 */
	public void MsgVariant(byte[] data) throws UnsupportedEncodingException {
		// Parsed fields are added to whatever the map already holds, so clear it first; empty
		// input gives one empty pair and so the missing-'=' error.
		for (String pair : new String(data, "UTF-8").split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) {
				error = "not a DBSTEP message: a field without '='";
				return;
			}
			fields.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
					URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		// A good message never resets error, so an earlier error text stays until MsgErrorClear.
		if (!fields.containsKey("DBSTEP"))
			error = "not a DBSTEP message: no DBSTEP field";
		else if (fields.containsKey("ERROR"))
			error = fields.get("ERROR");
	}

	public void MsgTextClear() {
		fields.clear();
	}

	public void MsgErrorClear() {
		error = "";
	}

	public String MsgError() {
		return error;
	}

	public String getError() {
		return error;
	}
}
