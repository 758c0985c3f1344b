package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;



import com.soltato.dstoolkit.DSToolkit;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.util.Dump;
import com.soltato.dstoolkit.util.Pem;
import com.soltato.dstoolkit.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** Jobs 3-5: start and stop, random bytes, encodings and helpers. */
@RunWith(RobolectricTestRunner.class)
public class BuildJobsTest {

	@Test
	public void initGetVersionFinish() throws Exception {
		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), 0);
		assertEquals("1.0.7.2", sign.GetVersion());
		assertEquals("V1.2.4.1", DSToolkit.getVersion());
		sign.Finish();
		try {
			DSToolkit.init("no/such/work/dir");
			fail("a missing work directory is accepted");
		} catch (DSToolkitException e) {
			assertTrue(e.getMessage().contains("no/such/work/dir"));
		}
	}

	@Test
	public void genRandomAndZeroLength() throws Exception {
		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), 0);
		byte[] a = sign.CRYPTO_GenRandom(32);
		assertEquals(32, a.length);
		assertNotEquals(java.util.Arrays.toString(a), java.util.Arrays.toString(sign.CRYPTO_GenRandom(32)));
		try {
			sign.CRYPTO_GenRandom(0);
			fail("length 0 gives random bytes");
		} catch (MagicXSign_Exception e) {
			// refused before the native call
		}
	}

	@Test
	public void base64RoundTripAndEmptyInput() throws Exception {
		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), 0);
		byte[] data = "서명 data".getBytes(StandardCharsets.UTF_8);
		String text = sign.BASE64_Encode(data);
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
		assertArrayEquals(data, sign.BASE64_Decode(text));
		try {
			sign.BASE64_Encode(new byte[0]);
			fail("empty input is encoded");
		} catch (MagicXSign_Exception e) {
			// refused
		}
	}

	@Test
	public void pemCertificateBlock() throws Exception {
		byte[] der = new byte[100];
		for (int i = 0; i < der.length; i++)
			der[i] = (byte) i;
		String pem = new Pem().encode(Pem.DATA_X509_CERT, der);
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"));
		assertTrue(pem.trim().endsWith("-----END CERTIFICATE-----"));
		assertArrayEquals(der, new Pem().decode(pem));
	}

	@Test
	public void utf8AndDumpHelpers() throws Exception {
		byte[] utf8 = Utility.getUTF8ByteArray("한글");
		assertArrayEquals("한글".getBytes(StandardCharsets.UTF_8), utf8);
		assertEquals("한글", Utility.getUTF8String(utf8));
		// standard UTF-8 of any length: a NUL, a four-byte emoji, over 65535 bytes
		String odd = "a\u0000\uD83D\uDE00" + "가".repeat(30000);
		byte[] standard = odd.getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(standard, Utility.getUTF8ByteArray(odd));
		assertEquals(odd, Utility.getUTF8String(standard));
		String hex = Dump.toHexString("AB".getBytes(StandardCharsets.US_ASCII), 0, 2);
		assertTrue(hex, hex.startsWith("000000-41 42 "));
		assertTrue(hex, hex.contains("| AB"));
		assertTrue(Utility.getStackTrace(new IllegalStateException("boom")).contains("boom"));
	}
}
