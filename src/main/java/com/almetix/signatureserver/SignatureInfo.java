/*
 * Carries the details of one signature (file, company, key and signature serials, user, signature
 * bytes and image size) plus an encoded seal. checkOFDSealData parses the seal bytes as ASN.1 and
 * rebuilds the signed content from the seal information, certificate and algorithm identifier. It
 * verifies the signature through SM2 or, for other algorithms, through verifyWithCertificate, then
 * checks the seal's validity window against the current time. Any failure surfaces as a
 * RuntimeException, and setOFDSealData must run first.
 */
package com.almetix.signatureserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Hex;

/**
 * 
 * @文件名称: SignatureInfo.java
 * @文件描述: 签名信息类，存储签名的信息
 */
public class SignatureInfo {
	private String fileName;// 这是签名文件路径
	private String compName;// 这是单位名称
	private String keySN;// 密钥序列号
	private String signSN;// 这是签名序列号
	private String userName;// 这是用户名
	private byte[] signData;// 这是签名数据
	private int height;// 图片高度
	private int width;// 图片宽度
	private byte[] sealData;

	public SignatureInfo() {

	}

	public void setKeySN(String keySN) {
		this.keySN = keySN;
	}

	public String getKeySN() {
		return keySN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setCompName(String compName) {
		this.compName = compName;
	}

	public String getCompName() {
		return compName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	public byte[] getSignData() {
		return signData;
	}

	/**
	 * Parses decimal text; a null or non-numeric string throws NumberFormatException and leaves
	 * the old width.
	 */
	public void setWidth(String width) {
		this.width = Integer.parseInt(width);
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Same parsing rule as setWidth: bad text throws and keeps the old height.
	 */
	public void setHeight(String height) {
		this.height = Integer.parseInt(height);
	}

	public int getHeight() {
		return height;
	}

	public void setOFDSealData(byte[] data) {
		this.sealData = data;
	}

	public byte[] getOFDSealData() {
		return sealData;
	}

	public void checkOFDSealData() {

		// sealData must already be set; the finally block closes this stream whatever happens.
		ASN1InputStream is = new ASN1InputStream(sealData);

		try {
			try {
				// 1 SES _Signature
				ASN1Sequence ses = (ASN1Sequence) is.readObject();
				// Expected layout: element 0 is the seal information, and element 1 is a sequence
				// of certificate octets, algorithm identifier and signature bit string. Any other
				// shape fails with ClassCastException, which the IOException handler does not
				// catch.
				ASN1Sequence signedinfo = (ASN1Sequence) ses.getObjectAt(1);
				ASN1ObjectIdentifier alg = (ASN1ObjectIdentifier) signedinfo
						.getObjectAt(1);
				byte[] algbytes = alg.getEncoded();
				// A DER encoding starts with a tag byte and, for identifiers this short, a
				// one-byte length, so dropping four hex characters leaves only the content bytes.
				String algstr = Hex.toHexString(algbytes).substring(4);
				// A match with this fixed content selects the SM2 branch; every other algorithm
				// goes to verifyWithCertificate.
				boolean issm2 = algstr.equals("2a811ccf55018375");

				ASN1Sequence esealinfo = (ASN1Sequence) ses.getObjectAt(0);

				// 待签名数据：印章信息 + 证书 + 算法标识
				ASN1EncodableVector v = new ASN1EncodableVector();

				v.add(esealinfo);
				v.add(signedinfo.getObjectAt(0));
				v.add(alg);

				// The verified bytes are the DER encoding of seal information, certificate octets
				// and algorithm, in that order; reordering them breaks every check.
				DERSequence ds = new DERSequence(v);

				byte[] signBytes = ds.getEncoded();

				byte[] certData = ((DEROctetString) signedinfo
						.getObjectAt(0)).getOctets();
				ASN1InputStream isx = new ASN1InputStream(certData);

				X509CertificateStructure x509cert = new X509CertificateStructure(
						(ASN1Sequence) isx.readObject());
				DERBitString derb = (DERBitString) signedinfo.getObjectAt(2);
				byte[] signData = derb.getBytes();
				boolean result = false;

				if (issm2) {
					SubjectPublicKeyInfo pubkey = x509cert
							.getSubjectPublicKeyInfo();
					byte[] publickeyin = pubkey.getPublicKeyData().getBytes();
					byte[] publickeyout = new byte[64];
					// Drops the first byte of the key bit string and keeps the next 64; a key
					// shorter than 65 bytes makes arraycopy throw.
					System.arraycopy(publickeyin, 1, publickeyout, 0, 64);
					SM2 sm2 = new SM2(true);

					result = sm2.Verify(signBytes, signData, publickeyout);
				} else {
					// An unknown algorithm or an unreadable certificate returns false here and so
					// ends in the signature-failure exception.
					result = verifyWithCertificate(alg.getId(), certData,
							signBytes, signData);
				}
				if (result == false) {
					throw new RuntimeException(
							"验证电子印章失败：验证电子印章签名值失败！");
				}
				isx.close();

				// 有效性验证
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
				// Current time as twelve digits with a two-digit year first, so it compares
				// numerically with the seal's times.
				long dateLong = Long.parseLong(sdf.format(new Date()));
				ASN1Sequence property = (ASN1Sequence) esealinfo.getObjectAt(2);
				// Elements 4 and 5 of the property sequence bound the validity period; cutting the
				// last character of each UTCTime text leaves twelve digits in the same layout as
				// dateLong.
				String time = ((ASN1UTCTime) property.getObjectAt(4))
						.toString();
				Long timeLong = Long.parseLong(time.substring(0,
						time.length() - 1));
				String timeLast = ((ASN1UTCTime) property.getObjectAt(5))
						.toString();
				Long timeLastLong = Long.parseLong(timeLast.substring(0,
						timeLast.length() - 1));

				dateLong = Long.parseLong(sdf.format(new Date()));

				// The seal passes only when start <= now <= end; both bounds are inclusive.
				if (timeLong > dateLong || timeLastLong < dateLong) {
					throw new RuntimeException("验证电子印章失败：验证电子印章的有效期失败！");
				}

			} catch (IOException e) {
				throw new RuntimeException("验证电子印章失败：解析电子印章数据失败！", e);
			}
		} finally {
			try {
				is.close();
			} catch (IOException e1) {
				// A close failure is only printed, so it never replaces the verification outcome.
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Verifies sig over data with the public key of the X.509 certificate in certData, looking up
	 * the Signature algorithm by its dotted identifier. Any GeneralSecurityException yields false
	 * instead of an exception.
	 */
	private static boolean verifyWithCertificate(String algOid,
			byte[] certData, byte[] data, byte[] sig) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(new ByteArrayInputStream(
					certData));
			Signature verifier = Signature.getInstance(algOid);
			verifier.initVerify(cert.getPublicKey());
			verifier.update(data);
			return verifier.verify(sig);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

}
