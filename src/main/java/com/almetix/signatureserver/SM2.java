/*
 * Verify keeps no key state between calls; only the signature encoding, DER or raw r||s, is fixed
 * when the object is constructed.
 */
package com.almetix.signatureserver;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;

/**
 * 
 * @文件名称: SM2.java
 * @文件描述: SM2 验签（SM3，缺省用户ID，曲线 sm2p256v1）
 */
public class SM2 {
	private final boolean derSignature;// true: 签名值为 DER 编码的 SEQUENCE{r, s}；false: 为 r||s 的 64 字节

	public SM2(boolean derSignature) {
		this.derSignature = derSignature;
	}

	/**
	 * @param data 原文
	 * @param signature 签名值
	 * @param publicKey 公钥点的 x||y，64 字节
	 * @return true 验签成功
	 */
	public boolean Verify(byte[] data, byte[] signature, byte[] publicKey) {
		X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
		// The 0x04 prefix marks an uncompressed point, so publicKey must hold x then y; fewer than
		// 64 bytes make arraycopy throw, and bytes past 64 are ignored.
		byte[] point = new byte[65];
		point[0] = 4;
		System.arraycopy(publicKey, 0, point, 1, 64);
		SM2Signer signer = new SM2Signer(derSignature ? StandardDSAEncoding.INSTANCE : PlainDSAEncoding.INSTANCE);
		// decodePoint throws for bytes that are not a point on the curve, while a wrong signature
		// only gives false.
		signer.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(point), new ECDomainParameters(curve)));
		signer.update(data, 0, data.length);
		return signer.verifySignature(signature);
	}
}
