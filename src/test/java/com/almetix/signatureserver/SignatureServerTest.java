/*
 * Starts one StubServer on a free loopback port for the whole class and reads the first key record
 * of the same stubs/keys.json to learn the expected key SN, password, auth code, stamps and
 * holder. Each test then checks SignatureServer calls against that record. Failures are checked
 * through the static getErrorType and getErrorMsg right after the failing call. The seal test
 * needs that first key to list at least three stamps: an SM2 seal, an RSA seal and an expired one,
 * in that order.
 */
package com.almetix.signatureserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signaturestub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignatureServerTest {
	private static final String LICENCE = "PRODUCT-LICENCE-CODE";
	/**
	 * One BouncyCastle instance is passed to each JCA lookup, so the provider never has to be
	 * registered with Security.
	 */
	private static final Provider BC = new BouncyCastleProvider();
	private static StubServer server;
	private static String base, url, keySN, password, authCode;
	private static JSONObject key;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back; the relative paths
		// need the project root as working directory.
		server = new StubServer(0, new File("stubs/keys.json"));
		base = "http://127.0.0.1:" + server.port();
		url = base + "/seal";
		key = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/keys.json")), StandardCharsets.UTF_8))
				.getJSONArray("keys").getJSONObject(0);
		keySN = key.getString("keySN");
		password = key.getString("password");
		authCode = key.getString("authCode");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void networkCheckFollowsTheConnectionState() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric starts with a connected network, and marking every NetworkInfo disconnected
		// must flip the result.
		assertTrue(SignatureServer.checkNetConnected(context));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo())
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		assertFalse(SignatureServer.checkNetConnected(context));
	}

	@Test
	public void noConnectionAndClientFaultsHaveTheirErrorTypes() throws Exception {
		// Closing a socket just bound to port 0 leaves a port with nothing listening, so saveLog
		// fails to connect; a text that is no URL instead fails in the client, and loadStamp still
		// returns an empty list rather than null.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		assertFalse(SignatureServer.saveLog(keySN, "http://127.0.0.1:" + socket.getLocalPort() + "/seal", "c", "s", "u"));
		assertEquals(SignatureServer.ERROR_SERVER_CONNECT_FAILED, SignatureServer.getErrorType());
		assertTrue(SignatureServer.loadStamp(keySN, "no url").isEmpty());
		assertEquals(SignatureServer.ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED, SignatureServer.getErrorType());
	}

	@Test
	public void saveLogReachesTheServer() throws Exception {
		assertTrue(SignatureServer.saveLog(keySN, url, key.getString("company"), "S0001", key.getString("userName")));
		// The last log is read because other tests may also send SAVELOG to the shared server;
		// company and userName arrive as KEYNAME and KEYHOLDER.
		Map<String, String> log = server.logs.get(server.logs.size() - 1);
		assertEquals(keySN, log.get("KEYSN"));
		assertEquals(key.getString("company"), log.get("KEYNAME"));
		assertEquals(key.getString("userName"), log.get("KEYHOLDER"));
		assertEquals("S0001", log.get("SIGNSN"));
	}

	@Test
	public void softCertificateOpensWithItsPassword() throws Exception {
		PfxInfo pfx = SignatureServer.getCertByKeySN(keySN, url);
		KeyStore p12 = KeyStore.getInstance("PKCS12", BC);
		p12.load(new ByteArrayInputStream(pfx.getCert()), pfx.getPassword().toCharArray());
		// The certificate sent by /ofd/cert must equal the one inside the PKCS#12, so both come
		// from the same key record.
		String cert = SignatureServer.ofdServerGetCer(base + "/ofd/cert", keySN, authCode);
		assertArrayEquals(Base64.getDecoder().decode(cert), p12.getCertificate(p12.aliases().nextElement()).getEncoded());

		// An unknown key SN is reported as a server-side error whose message names the key.
		SignatureServer.getCertByKeySN("NO-SUCH-KEY", url);
		assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
		assertTrue(SignatureServer.getErrorMsg().contains("NO-SUCH-KEY"));
	}

	@Test
	public void certInfoIsSignedByTheKey() throws Exception {
		// Non-ASCII text with a suffix that changes each run; the signature is checked over its
		// UTF-8 bytes, so the text must reach the server as UTF-8.
		String text = "证书原文 " + System.nanoTime();
		CertificateInfo info = SignatureServer.downloadCertInfo(keySN, url, null, text);
		assertTrue(verify(info.getCertContext(), text.getBytes(StandardCharsets.UTF_8), info.getSignResult()));

		// Any product licence is refused here, and the call returns null rather than throwing.
		assertNull(SignatureServer.downloadCertInfo(keySN, url, LICENCE, text));
		assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
	}

	@Test
	public void passwordChecks() throws Exception {
		assertTrue(SignatureServer.verifyPassword(keySN, password, url));
		assertFalse(SignatureServer.verifyPassword(keySN, password + "x", url));
		assertTrue(SignatureServer.verifyPasswordWithUserCode(key.getString("userCode"), password, url));

		Context context = RuntimeEnvironment.getApplication();
		// ANDROID_ID must be written before the call, which reads it as the device SN; a different
		// ID turns a right password into false.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, key.getString("deviceSN"));
		assertTrue(SignatureServer.verifyPasswordAndDeviceSN(context, keySN, password, url));
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		assertFalse(SignatureServer.verifyPasswordAndDeviceSN(context, keySN, password, url));

		assertFalse(SignatureServer.verifyPasswordWithAuthorizeCode(keySN, password, url, LICENCE));
		assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
	}

	@Test
	public void stampsCarryTheImagesAndTheKeyHolder() throws Exception {
		JSONArray stamps = key.getJSONArray("stamps");
		// Both loaders must return the stamps in data-file order, each file name being name
		// followed by extension, e.g. seal and .png give seal.png.
		for (List<SignatureInfo> loaded : Arrays.asList(SignatureServer.loadStamp(keySN, url),
				SignatureServer.loadStampWithUserCode(key.getString("userCode"), url))) {
			assertEquals(stamps.length(), loaded.size());
			for (int i = 0; i < stamps.length(); i++) {
				JSONObject stamp = stamps.getJSONObject(i);
				SignatureInfo info = loaded.get(i);
				assertEquals(stamp.getString("signSN"), info.getSignSN());
				assertEquals(stamp.getString("name") + stamp.getString("extension"), info.getFileName());
				assertArrayEquals(image(stamp), info.getSignData());
				assertEquals(keySN, info.getKeySN());
				assertEquals(key.getString("userName"), info.getUserName());
				assertEquals(key.getString("company"), info.getCompName());
			}
		}
		assertTrue(SignatureServer.loadStampWithAuthorizeCode(keySN, url, LICENCE).isEmpty());
		assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
	}

	@Test
	public void ofdSealsVerifyUnlessExpiredOrChanged() throws Exception {
		JSONArray stamps = key.getJSONArray("stamps");
		// Index 0 must pass as an SM2 seal, 1 as an RSA seal, and 2 must be refused as outside its
		// validity dates.
		List<SignatureInfo> seals = SignatureServer.loadOFDStamp(keySN, url, 1);
		assertEquals(stamps.length(), seals.size());
		assertArrayEquals(image(stamps.getJSONObject(0)), seals.get(0).getSignData());
		seals.get(0).checkOFDSealData(); // SM2
		seals.get(1).checkOFDSealData(); // RSA
		RuntimeException expired = assertThrows(RuntimeException.class, seals.get(2)::checkOFDSealData);
		assertTrue(expired.getMessage().contains("有效期"));
		SignatureInfo truncated = new SignatureInfo();
		// A seal cut to its first 64 bytes can't be parsed, and that failure too must surface as a
		// RuntimeException.
		truncated.setOFDSealData(Arrays.copyOf(seals.get(0).getOFDSealData(), 64));
		assertThrows(RuntimeException.class, truncated::checkOFDSealData);

		for (SignatureInfo sound : seals.subList(0, 2)) {
			byte[] seal = sound.getOFDSealData();
			byte[] picture = sound.getSignData();
			// ISO-8859-1 maps each byte to one char, so indexOf gives the picture's byte offset in
			// the seal; the middle picture byte gets its low bit flipped, e.g. a 1000-byte picture
			// at offset 300 changes byte 800, which must break the signature check.
			seal[new String(seal, StandardCharsets.ISO_8859_1).indexOf(new String(picture, StandardCharsets.ISO_8859_1))
					+ picture.length / 2] ^= 1;
			RuntimeException changed = assertThrows(RuntimeException.class, sound::checkOFDSealData);
			assertTrue(changed.getMessage().contains("签名值"));
		}
	}

	@Test
	public void serverSignatureVerifiesWithTheKeysCertificate() throws Exception {
		byte[] data = "OFD 文档摘要".getBytes(StandardCharsets.UTF_8);
		String signature = SignatureServer.ofdServerSign(base + "/ofd/sign", keySN, authCode, data);
		// A signature from /ofd/sign must verify with the certificate from /ofd/cert, and a wrong
		// auth code gives null.
		assertTrue(verify(SignatureServer.ofdServerGetCer(base + "/ofd/cert", keySN, authCode), data, signature));
		assertNull(SignatureServer.ofdServerSign(base + "/ofd/sign", keySN, authCode + "x", data));
	}

	private static byte[] image(JSONObject stamp) throws Exception {
		return Files.readAllBytes(Paths.get("stubs", stamp.getString("image")));
	}

	/**
	 * Both strings are plain Base64 for the basic decoder, which rejects line breaks, and
	 * SM3withSM2 here uses BouncyCastle's default SM2 user ID.
	 */
	private static boolean verify(String cert, byte[] data, String signature) throws Exception {
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
		Signature verifier = Signature.getInstance("SM3withSM2", BC);
		verifier.initVerify(certificate);
		verifier.update(data);
		return verifier.verify(Base64.getDecoder().decode(signature));
	}
}
