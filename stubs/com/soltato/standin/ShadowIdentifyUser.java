// Stand-in for the native library's ivs.IdentifyUser natives: the IVS address from the conf file
// (IVS_IP, IVS_PORT), the request enveloped to the IVS certificate and sent over TCP (FramedServer);
// the IVS's answer code is the result (see ivs.StandInIVS for the messages).
package com.soltato.standin;

import com.soltato.dstoolkit.ivs.IdentifyUser;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

@Implements(IdentifyUser.class)
public class ShadowIdentifyUser {

	@RealObject
	private IdentifyUser real;

	@Implementation
	protected int _verifyByIVS(String confFile, byte[] ivsServerCert, byte[] certReqData, String ivsType,
			byte[] myCert) {
		if (myCert == null)
			return Natives.fail(real, 1004, "The requester certificate is not set.");
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(confFile)) {
			conf.load(in);
		} catch (Exception e) {
			return Natives.fail(real, 1545, "The conf file can't be read: " + confFile);
		}
		String ip = conf.getProperty("IVS_IP"), port = conf.getProperty("IVS_PORT");
		if (ip == null || port == null)
			return Natives.fail(real, 1545, "The conf file names no IVS_IP and IVS_PORT: " + confFile);
		byte[] request;
		try {
			byte[] content = new DERSequence(new ASN1Encodable[] { new DERUTF8String(ivsType),
					new DEROctetString(certReqData == null ? new byte[0] : certReqData), new DEROctetString(myCert) })
					.getEncoded();
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			gen.addRecipientInfoGenerator(
					new JceKeyTransRecipientInfoGenerator(Natives.certificate(ivsServerCert)).setProvider(Natives.BC));
			request = gen.generate(new CMSProcessableByteArray(content),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(Natives.BC).build())
					.getEncoded();
		} catch (Exception e) {
			return Natives.fail(real, 3006, "The request can't be enveloped. " + Natives.text(e));
		}
		try {
			ASN1Sequence answer = ASN1Sequence.getInstance(
					FramedServer.exchange(ip.trim(), Integer.parseInt(port.trim()), request));
			int code = ASN1Integer.getInstance(answer.getObjectAt(0)).intValueExact();
			return code == 0 ? 0 : Natives.fail(real, code, DERUTF8String.getInstance(answer.getObjectAt(1)).getString());
		} catch (Exception e) {
			// no error code fits a network failure: the text alone, and a positive result
			ReflectionHelpers.setField(real, "errBuff", Natives.ksc("The IVS gave no answer. " + Natives.text(e)));
			return 1;
		}
	}
}
