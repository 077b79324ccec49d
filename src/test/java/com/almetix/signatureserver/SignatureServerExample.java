/*
 * Calls run one after another against one base URL, and each result is printed with the error type
 * and message the library reports right after it, read through errors(). The device ANDROID_ID and
 * the OfdServerSignInfo settings are written before any call that reads them. The seals returned
 * by loadOFDStamp are reused, first for the seal checks and then to supply saveLog's fields.
 */
package com.almetix.signatureserver;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: calls each job of the library once against a running signature server
 * (by default the stand-in of stubs/ with its sample data) and prints what came back.
 * mvn -B -q test -Dtest=SignatureServerExample -Dsurefire.failIfNoSpecifiedTests=false -Dserver=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureServerExample {

	@Test
	public void callEachJob() throws Exception {
		String server = System.getProperty("server", "http://127.0.0.1:8080");
		// DBSTEP calls all go to /seal under the base, while the OFD signing calls use the
		// /ofd/cert and /ofd/sign paths set on ofd below.
		String url = server + "/seal";
		String keySN = System.getProperty("keySN", "KS20260001");
		String userCode = System.getProperty("userCode", "zhangsan");
		String password = System.getProperty("password", "123456");
		String licence = System.getProperty("authorizeCode", "PRODUCT-LICENCE-CODE");

		// the device SN is the device's ANDROID_ID
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
				System.getProperty("deviceSN", "5f3a9c0d2e7b4a61"));
		// The OFD calls below take their key SN, auth code and paths back from this object, so
		// these setters must run first.
		OfdServerSignInfo ofd = OfdServerSignInfo.getInstance();
		ofd.setKeysn(keySN);
		ofd.setAuthcode(System.getProperty("authcode", "SIGN-7F3A2C"));
		ofd.setCerUrlPath(server + "/ofd/cert");
		ofd.setSignUrlPath(server + "/ofd/sign");

		print("network connected: " + SignatureServer.checkNetConnected(context));

		print("verifyPassword: " + SignatureServer.verifyPassword(keySN, password, url) + errors());
		print("verifyPasswordAndDeviceSN: " + SignatureServer.verifyPasswordAndDeviceSN(context, keySN, password, url) + errors());
		print("verifyPasswordWithUserCode: " + SignatureServer.verifyPasswordWithUserCode(userCode, password, url) + errors());
		print("verifyPasswordWithAuthorizeCode: "
				+ SignatureServer.verifyPasswordWithAuthorizeCode(keySN, password, url, licence) + errors());

		printStamps("loadStamp", SignatureServer.loadStamp(keySN, url));
		printStamps("loadStampWithUserCode", SignatureServer.loadStampWithUserCode(userCode, url));
		List<SignatureInfo> stamps = SignatureServer.loadStampWithAuthorizeCode(keySN, url, licence);
		printStamps("loadStampWithAuthorizeCode", stamps);

		List<SignatureInfo> seals = SignatureServer.loadOFDStamp(keySN, url, 1);
		printStamps("loadOFDStamp", seals);
		// checkOFDSealData reports a refused seal by throwing, so each seal gets its own try and
		// one refusal doesn't end the loop.
		for (SignatureInfo seal : seals) {
			try {
				seal.checkOFDSealData();
				print("  checkOFDSealData " + seal.getSignSN() + ": accepted");
			} catch (RuntimeException e) {
				print("  checkOFDSealData " + seal.getSignSN() + ": refused, " + e.getMessage());
			}
		}

		PfxInfo pfx = SignatureServer.getCertByKeySN(keySN, url);
		// A null certificate marks a failed call; otherwise the returned password must open the
		// PKCS#12, whose first alias holds the certificate printed.
		if (pfx.getCert() != null) {
			KeyStore p12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
			p12.load(new ByteArrayInputStream(pfx.getCert()), pfx.getPassword().toCharArray());
			X509Certificate cert = (X509Certificate) p12.getCertificate(p12.aliases().nextElement());
			print("getCertByKeySN: PKCS#12 of " + pfx.getCert().length + " bytes opened with its password, subject "
					+ cert.getSubjectX500Principal().getName());
		} else {
			print("getCertByKeySN: no certificate" + errors());
		}

		// The third argument takes the licence: null asks without one, the next call asks with it,
		// and a null result means the call failed.
		CertificateInfo info = SignatureServer.downloadCertInfo(keySN, url, null, "certificate text of " + keySN);
		print("downloadCertInfo: " + (info == null ? "null" + errors()
				: "certContext " + info.getCertContext().length() + " chars, signResult " + info.getSignResult()));
		info = SignatureServer.downloadCertInfo(keySN, url, licence, "certificate text of " + keySN);
		print("downloadCertInfo with an authorize code: " + (info == null ? "null" : "a result") + errors());

		byte[] data = "OFD document digest".getBytes(StandardCharsets.UTF_8);
		print("ofdServerSign: " + SignatureServer.ofdServerSign(ofd.getSignUrlPath(), ofd.getKeysn(), ofd.getAuthcode(), data));
		print("ofdServerGetCer: " + SignatureServer.ofdServerGetCer(ofd.getCerUrlPath(), ofd.getKeysn(), ofd.getAuthcode()));
		// A wrong auth code shows what ofdServerSign returns on refusal; SignatureServerTest
		// expects null here.
		print("ofdServerSign with a wrong auth code: "
				+ SignatureServer.ofdServerSign(ofd.getSignUrlPath(), ofd.getKeysn(), "WRONG", data));

		// With no seals an empty SignatureInfo supplies the fields, so saveLog still runs.
		SignatureInfo first = seals.isEmpty() ? new SignatureInfo() : seals.get(0);
		print("saveLog: " + SignatureServer.saveLog(keySN, url, first.getCompName(), first.getSignSN(), first.getUserName())
				+ errors());
	}

	private static void printStamps(String call, List<SignatureInfo> stamps) {
		print(call + ": " + stamps.size() + " stamps" + errors());
		for (SignatureInfo stamp : stamps)
			print("  " + stamp.getSignSN() + " " + stamp.getFileName() + " image " + stamp.getSignData().length
					+ " bytes, key " + stamp.getKeySN() + ", " + stamp.getUserName() + ", " + stamp.getCompName());
	}

	/**
	 * -1 is read as no error; any other type is printed with its message in parentheses after the
	 * result.
	 */
	private static String errors() {
		return SignatureServer.getErrorType() == -1 ? ""
				: " (error " + SignatureServer.getErrorType() + ": " + SignatureServer.getErrorMsg() + ")";
	}

	private static void print(String line) {
		System.out.println(">> " + line);
	}
}
