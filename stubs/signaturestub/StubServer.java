/*
 * A stand-in for the signature server, which can't be had here. It listens on 127.0.0.1 only,
 * speaks the library's DBSTEP messages (iMsgServer) on /seal and the OFD server signing JSON on
 * /ofd/sign and /ofd/cert, and serves the keys and stamps of a JSON data file with keys,
 * certificates and seals that it makes at start with BouncyCastle.
 * Run: mvn exec:java -Dexec.args="8080 stubs/keys.json"
 */
package signaturestub;

import com.almetix.signatureserver.iMsgServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each start gives every key record a fresh SM2 pair, a self-signed certificate and a random
 * PKCS#12 password, and makes new SM2 and RSA seal-maker pairs, so signatures from one run do not
 * verify against certificates from another. Any request with a non-empty AUTHORIZECODE is refused.
 * SAVELOG just appends its fields to the public logs list and answers OK. Errors on /seal still
 * come back with status 200 and an ERROR field; /ofd answers 403 on a wrong auth code and 400 on
 * other failures, with a plain-text body. Stamp width and height are read at bytes 16 and 20 of
 * each image.
 */
public class StubServer {
	private static final String STANDARD_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	private static final String CERT_TABLE = "ZBCDEFGHIJKLMNOPQRSTUVWXYAzbcdefghijklmnopqrstuvwxya9123456780=/+";
	private static final long DAY = 24L * 3600 * 1000;
	private static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** the logs that SAVELOG kept, each the fields it was sent */
	public final List<Map<String, String>> logs = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<Key> keys = new ArrayList<Key>();
	private final File dataDir;
	private final KeyPair sm2SealKey, rsaSealKey;
	private final X509Certificate sm2SealCert, rsaSealCert;
	private final HttpServer http;

	private static class Key {
		JSONObject data;
		KeyPair pair;
		X509Certificate cert;
		byte[] pfx;
		String pfxPassword;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("stand-in signature server: http://127.0.0.1:" + server.port() + "/seal, /ofd/sign, /ofd/cert");
	}

	public StubServer(int port, File dataFile) throws Exception {
		dataDir = dataFile.getAbsoluteFile().getParentFile();
		JSONArray records = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
				.getJSONArray("keys");
		for (int i = 0; i < records.length(); i++) {
			Key key = new Key();
			key.data = records.getJSONObject(i);
			key.pair = sm2KeyPair();
			key.cert = certificate(key.pair, key.data.getString("userName"), "SM3withSM2");
			key.pfxPassword = new BigInteger(80, RANDOM).toString(36);
			KeyStore p12 = KeyStore.getInstance("PKCS12", BC);
			p12.load(null, null);
			p12.setKeyEntry("key", key.pair.getPrivate(), key.pfxPassword.toCharArray(), new Certificate[] { key.cert });
			ByteArrayOutputStream pfx = new ByteArrayOutputStream();
			p12.store(pfx, key.pfxPassword.toCharArray());
			key.pfx = pfx.toByteArray();
			keys.add(key);
		}
		sm2SealKey = sm2KeyPair();
		sm2SealCert = certificate(sm2SealKey, "SM2 seal maker", "SM3withSM2");
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", BC);
		rsa.initialize(2048, RANDOM);
		rsaSealKey = rsa.generateKeyPair();
		rsaSealCert = certificate(rsaSealKey, "RSA seal maker", "SHA256withRSA");

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/seal", this::seal);
		http.createContext("/ofd/sign", exchange -> ofd(exchange, true));
		http.createContext("/ofd/cert", exchange -> ofd(exchange, false));
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void seal(HttpExchange exchange) throws IOException {
		iMsgServer request = new iMsgServer();
		iMsgServer answer = new iMsgServer();
		answer.SetMsgByName("DBSTEP", "DBSTEP");
		String option = "";
		String outcome;
		try {
			request.MsgVariant(readAll(exchange));
			option = request.GetMsgByName("OPTION");
			if (!request.MsgError().equals(""))
				throw new IllegalArgumentException(request.MsgError());
			if (!request.GetMsgByName("AUTHORIZECODE").equals(""))
				throw new IllegalArgumentException("产品授权码无效：this server grants no product licence");
			outcome = answer(option, request, answer);
		} catch (Exception e) {
			outcome = "ERROR " + e.getMessage();
			answer.SetMsgByName("ERROR", String.valueOf(e.getMessage()));
		}
		System.out.println("/seal " + option + ": " + outcome);
		reply(exchange, 200, answer.MsgVariant());
	}

	private String answer(String option, iMsgServer request, iMsgServer answer) throws Exception {
		if (option.equals("SAVELOG")) {
			Map<String, String> log = new LinkedHashMap<String, String>();
			for (String field : new String[] { "KEYSN", "KEYNAME", "KEYHOLDER", "SIGNSN", "LOGTYPE", "LOGSORT" })
				log.put(field, request.GetMsgByName(field));
			logs.add(log);
			answer.SetMsgByName("STATUS", "OK");
			return "kept " + log;
		}
		if (option.equals("GETCERTBYKEYSN")) {
			Key key;
			try {
				key = find("keySN", request.GetMsgByName("KEYSN"));
			} catch (IllegalArgumentException e) {
				answer.SetMsgByName("STATUS", e.getMessage());
				return "STATUS " + e.getMessage();
			}
			answer.SetMsgByName("STATUS", "OK");
			answer.SetMsgByName("CERTCONTEXT", encode(key.pfx, CERT_TABLE) + "@;@"
					+ encode(key.pfxPassword.getBytes(StandardCharsets.UTF_8), CERT_TABLE));
			return "PKCS#12 of " + key.data.getString("keySN");
		}
		// the key is named by USERCODE, or by KEYSN or VIRTUALKEYNUMBER (a request has one of the two)
		String userCode = request.GetMsgByName("USERCODE");
		Key key = userCode.equals("") ? find("keySN", request.GetMsgByName("KEYSN") + request.GetMsgByName("VIRTUALKEYNUMBER"))
				: find("userCode", userCode);
		if (option.equals("COMPAREPASSWORD")) {
			String device = key.data.optString("deviceSN");
			boolean deviceChecked = request.GetMsgByName("idtype").equals("deviceSN") && !device.equals("");
			boolean matches = key.data.getString("password").equals(request.GetMsgByName("PASSWORD"))
					&& (!deviceChecked || device.equals(request.GetMsgByName("devicesn")));
			String status = matches ? "01" : "00";
			answer.SetMsgByName("KEYSTATUS", status);
			return "KEYSTATUS " + status;
		}
		if (option.equals("SIGNCONTEXT")) {
			answer.SetMsgByName("CERTCONTEXT", Base64.getEncoder().encodeToString(key.cert.getEncoded()));
			answer.SetMsgByName("SIGNRESULT", Base64.getEncoder().encodeToString(sign(key.pair.getPrivate(), "SM3withSM2",
					request.GetMsgByName("CERTTEXT").getBytes(StandardCharsets.UTF_8))));
			return "signed CERTTEXT with the key of " + key.data.getString("keySN");
		}
		boolean ofd = option.equals("GETSIGNATUREBYSM2");
		if (!ofd && !option.equals("GETNETFILESIGNATURES"))
			throw new IllegalArgumentException("unknown OPTION " + option);
		boolean haveKey = userCode.equals("");
		JSONArray stamps = key.data.getJSONArray("stamps");
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < stamps.length(); i++) {
			JSONObject stamp = stamps.getJSONObject(i);
			byte[] image = Files.readAllBytes(new File(dataDir, stamp.getString("image")).toPath());
			int width = ByteBuffer.wrap(image).getInt(16), height = ByteBuffer.wrap(image).getInt(20); // from the PNG header
			String data;
			if (ofd) {
				data = Base64.getEncoder().encodeToString(seal(key, stamp, image, width, height));
			} else {
				List<Character> shuffled = new ArrayList<Character>();
				for (char c : STANDARD_TABLE.toCharArray())
					shuffled.add(c);
				Collections.shuffle(shuffled, RANDOM);
				StringBuilder table = new StringBuilder();
				for (char c : shuffled)
					table.append(c);
				data = (haveKey ? "" : String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(image))))
						+ table + encode(image, table.toString());
			}
			entries.add(stamp.getString("signSN") + "," + stamp.getString("name") + "," + stamp.getString("extension")
					+ "," + width + "," + height + "," + data);
		}
		answer.SetMsgByName("haveKey", haveKey ? "1" : "0");
		answer.SetMsgByName("USERINFO", key.data.getString("keySN") + "," + key.data.getString("userName") + ","
				+ key.data.getString("company"));
		answer.SetMsgByName("NETFILESIGNATURES", String.join(";", entries));
		return entries.size() + " stamps of " + key.data.getString("keySN");
	}

	/** an electronic seal: SEQUENCE { sealInfo, signInfo { cert, algorithm, signature } } */
	private byte[] seal(Key key, JSONObject stamp, byte[] image, int width, int height) throws Exception {
		boolean sm2 = !stamp.getString("algorithm").equals("RSA");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Date now = new Date();
		Date start = stamp.has("validStart") ? day.parse(stamp.getString("validStart")) : new Date(now.getTime() - DAY);
		Date end = stamp.has("validEnd") ? day.parse(stamp.getString("validEnd")) : new Date(start.getTime() + 365 * DAY);
		DERSequence property = sequence(new ASN1Integer(1), new DERUTF8String(stamp.getString("name")),
				sequence(new DEROctetString(key.cert.getEncoded())), new ASN1UTCTime(now), new ASN1UTCTime(start),
				new ASN1UTCTime(end));
		DERSequence picture = sequence(new DERIA5String(stamp.getString("extension").substring(1).toUpperCase()),
				new DEROctetString(image), new ASN1Integer(width), new ASN1Integer(height));
		DERSequence sealInfo = sequence(sequence(new DERIA5String("ES"), new ASN1Integer(4)),
				new DERIA5String(stamp.getString("signSN")), property, picture);
		DEROctetString cert = new DEROctetString((sm2 ? sm2SealCert : rsaSealCert).getEncoded());
		ASN1ObjectIdentifier algorithm = new ASN1ObjectIdentifier(sm2 ? "1.2.156.10197.1.501" : "1.2.840.113549.1.1.11");
		byte[] signature = sign((sm2 ? sm2SealKey : rsaSealKey).getPrivate(), sm2 ? "SM3withSM2" : "SHA256withRSA",
				sequence(sealInfo, cert, algorithm).getEncoded());
		return sequence(sealInfo, sequence(cert, algorithm, new DERBitString(signature))).getEncoded();
	}

	private void ofd(HttpExchange exchange, boolean signing) throws IOException {
		JSONObject answer = new JSONObject();
		int status = 200;
		String outcome;
		try {
			JSONObject request = new JSONObject(new String(readAll(exchange), StandardCharsets.UTF_8));
			Key key = find("keySN", request.getString("keySN"));
			if (!key.data.getString("authCode").equals(request.optString("authcode"))) {
				status = 403;
				outcome = "refused: wrong auth code";
			} else if (signing) {
				byte[] data = Base64.getMimeDecoder().decode(request.getString("dataInput"));
				answer.put("signData", Base64.getEncoder().encodeToString(sign(key.pair.getPrivate(), "SM3withSM2", data)));
				outcome = "signed " + data.length + " bytes";
			} else {
				answer.put("cert", Base64.getEncoder().encodeToString(key.cert.getEncoded()));
				outcome = "sent the certificate";
			}
		} catch (Exception e) {
			status = 400;
			outcome = "refused: " + e.getMessage();
		}
		System.out.println(exchange.getRequestURI().getPath() + ": " + outcome);
		reply(exchange, status, (status == 200 ? answer.toString() : outcome).getBytes(StandardCharsets.UTF_8));
	}

	private Key find(String field, String value) throws JSONException {
		for (Key key : keys)
			if (key.data.getString(field).equals(value))
				return key;
		throw new IllegalArgumentException("无此密钥：no key with " + field + " " + value);
	}

	/** Base64 written with another table of 65 characters, its 65th the pad */
	private static String encode(byte[] data, String table) {
		StringBuilder text = new StringBuilder();
		for (char c : Base64.getEncoder().encodeToString(data).toCharArray())
			text.append(table.charAt(STANDARD_TABLE.indexOf(c)));
		return text.toString();
	}

	private static KeyPair sm2KeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
		generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(KeyPair pair, String name, String algorithm) throws Exception {
		X500Name subject = new X500Name("CN=" + name);
		Date from = new Date(System.currentTimeMillis() - DAY);
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(subject,
				new BigInteger(64, RANDOM), from, new Date(from.getTime() + 366 * DAY), subject, pair.getPublic())
				.build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(pair.getPrivate())));
	}

	private static byte[] sign(PrivateKey key, String algorithm, byte[] data) throws Exception {
		Signature signer = Signature.getInstance(algorithm, BC);
		signer.initSign(key, RANDOM);
		signer.update(data);
		return signer.sign();
	}

	private static DERSequence sequence(ASN1Encodable... items) {
		return new DERSequence(items);
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
