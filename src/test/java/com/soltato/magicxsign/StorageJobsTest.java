/*
 * Tests where certificates and keys are kept: the toolkit's Disk helpers and SmartCard, PKCS#12
 * export and import, and MagicXSign's MEDIA calls over the app database and over a disk folder
 * tree. One CA and its user alice are created lazily by alice() and shared, while each test gets
 * its own TemporaryFolder root. Keys appear in two forms: signKey and kmKey encrypted under PW,
 * and signPkcs8 and kmPkcs8 as plain PKCS#8. keyNowUnder links them by decrypting the first with
 * Pkcs5. MEDIA reads, writes and counts work on whatever the last MEDIA_Load or MEDIA_ReLoad
 * selected, and entries are addressed by index.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.pkcs.Pkcs12;
import com.soltato.dstoolkit.pkcs.Pkcs5;
import com.soltato.dstoolkit.storage.Disk;
import com.soltato.dstoolkit.storage.SmartCard;
import com.soltato.standin.Natives;
import com.soltato.standin.ca.StandInCA;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

/** Jobs 26-30: certificate stores in the database and on disk, files, smart card, PKCS#12. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

	/**
	 * The password every user here is issued under. After a MEDIA_ChangePassword it must no longer
	 * open the key.
	 */
	private static final String PW = "pw1234!";
	/**
	 * Kept beside alice so mediaDatabase can issue bob from the same CA and
	 * mediaDiskScansOddEntries can write its CA certificate.
	 */
	private static StandInCA npki;
	private static StandInCA.User alice;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The first call creates the CA and alice, and later calls return the same user. synchronized
	 * stops two calls from creating two.
	 */
	private static synchronized StandInCA.User alice() throws Exception {
		if (alice == null) {
			npki = new StandInCA("KISA", StandInCA.freePort());
			alice = npki.issueUser("cn=alice,ou=people,o=KISA,c=kr", "앨리스", null, PW);
		}
		return alice;
	}

	private static MagicXSign init() throws Exception {
		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), 0);
		return sign;
	}

	/** The stored key is encrypted under the new password, and no longer under PW. */
	private static void keyNowUnder(String password, byte[] key, byte[] pkcs8) throws Exception {
		assertArrayEquals(pkcs8, new Pkcs5().decrypt(key, password).getKey());
		fails(2004, () -> new Pkcs5().decrypt(key, PW));
	}

	interface Call {
		void run() throws Exception;
	}

	/** The call fails with a toolkit message that starts with the code. */
	private static void fails(int code, Call call) throws Exception {
		try {
			call.run();
			fail("no error " + code);
		} catch (DSToolkitException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code + " "));
		}
	}

	@Test
	public void diskFiles() throws Exception {
		StandInCA.User u = alice();
		String data = new File(tmp.getRoot(), "data.bin").getPath();
		Disk.write(data, new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, Disk.read(data));
		// two threads reading two files at once each get their own file's bytes
		String nine = new File(tmp.getRoot(), "nine.bin").getPath();
		Disk.write(nine, new byte[] { 9 });
		// A one-element array, so the lambda can set a flag that the main thread reads after join.
		// A wrong length or an exception in any of the 20000 reads sets it.
		boolean[] mixed = { false };
		Thread other = new Thread(() -> {
			try {
				for (int i = 0; i < 20000; i++)
					mixed[0] |= Disk.read(nine).length != 1;
			} catch (DSToolkitException e) {
				mixed[0] = true;
			}
		});
		other.start();
		for (int i = 0; i < 20000; i++)
			assertEquals(3, Disk.read(data).length);
		// join makes the other thread finish before its flag is checked.
		other.join();
		assertFalse(mixed[0]);
		String cert = new File(tmp.getRoot(), "signCert.der").getPath();
		Disk.writeCert(cert, new X509Certificate(u.signCert));
		assertArrayEquals(u.signCert, Disk.readCert(cert).getCert());
		// Reading a missing file gives 2500. Writing into directories that do not exist gives
		// 2501, so write creates no parent folders.
		fails(2500, () -> Disk.read(new File(tmp.getRoot(), "missing").getPath()));
		fails(2501, () -> Disk.write(new File(tmp.getRoot(), "no/dir/x").getPath(), new byte[] { 1 }));

		String key = new File(tmp.getRoot(), "signPri.key").getPath();
		// The key is encrypted under the password other with SEED. Reading it back needs that
		// password and also restores the algorithm name. PW fails with 2004.
		Disk.writePriKey(key, "other", "SEED", new PrivateKey("RSA", "2048", u.signPkcs8));
		PrivateKey back = Disk.readPriKey(key, "other");
		assertArrayEquals(u.signPkcs8, back.getKey());
		assertEquals("RSA", back.getKeyAlg());
		fails(2004, () -> Disk.readPriKey(key, PW));
	}

	@Test
	public void smartCardWriteReadDelete() throws Exception {
		StandInCA.User u = alice();
		int sign = SmartCard.DATA_TYPE_NPKI_SIGN;
		// Every card call below passes the data type and the same "1234" argument. The key is
		// written encrypted under PW with ARIA.
		SmartCard card = new SmartCard("/vendor/lib/libtoken.so");
		card.writeCert(sign, "1234", new X509Certificate(u.signCert));
		card.writePriKey(sign, "1234", PW, "ARIA", new PrivateKey("RSA", "2048", u.signPkcs8));
		assertArrayEquals(u.signCert, card.readCert(sign, "1234").getCert());
		PrivateKey key = card.readPriKey(sign, "1234", PW);
		assertArrayEquals(u.signPkcs8, key.getKey());
		assertEquals("RSA 2048", key.getKeyAlg() + " " + key.getKeyLen());
		fails(2004, () -> card.readPriKey(sign, "1234", "wrong"));
		// Reading another data type, or through another library path, finds nothing and gives
		// 2504.
		fails(2504, () -> card.readCert(SmartCard.DATA_TYPE_GPKI_SIGN, "1234"));
		fails(2504, () -> new SmartCard("/vendor/lib/other.so").readCert(sign, "1234"));

		card.deleteCert(sign, "1234");
		card.deletePriKey(sign, "1234", PW);
		// After deletion, a missing certificate reads as 2504 and a missing key as 2507.
		fails(2504, () -> card.readCert(sign, "1234"));
		fails(2507, () -> card.readPriKey(sign, "1234", PW));
	}

	@Test
	public void pkcs12ExportImport() throws Exception {
		StandInCA.User u = alice();
		Pkcs12 out = new Pkcs12();
		// Pairs come back in the order they were added, so index 1 is the KM pair. With no CA
		// certificates added, getCaPubs is null.
		out.addCertAndKeyPair(new X509Certificate(u.signCert), new PrivateKey("RSA", "2048", u.signPkcs8));
		out.addCertAndKeyPair(new X509Certificate(u.kmCert), new PrivateKey("RSA", "2048", u.kmPkcs8));
		byte[] pfx = out.exportPFX("pfx-pw");
		Pkcs12 in = new Pkcs12();
		in.importPFX(pfx, "pfx-pw");
		assertEquals(2, in.getCertAndKeyPairCnt());
		assertArrayEquals(u.kmCert, in.getCert(1).getCert());
		assertArrayEquals(u.kmPkcs8, in.getPrikey(1).getKey());
		assertEquals("RSA 2048", in.getPrikey(0).getKeyAlg() + " " + in.getPrikey(0).getKeyLen());
		assertNull(in.getCaPubs());
		// A wrong PFX password fails with 2004.
		fails(2004, () -> new Pkcs12().importPFX(pfx, "wrong"));

		// OPT_ENC_PRIKEY_FORMAT: the encrypted key goes in and comes out as it is
		byte[] encPfx = new Pkcs12(Pkcs12.OPT_ENC_PRIKEY_FORMAT).exportPFX(new X509Certificate(u.signCert), u.signKey, PW);
		Pkcs12 enc = new Pkcs12(Pkcs12.OPT_ENC_PRIKEY_FORMAT);
		enc.importPFX(encPfx, PW);
		assertArrayEquals(u.signKey, enc.getEncPrikey(0));
		assertArrayEquals(u.signCert, enc.getCert(0).getCert());
		// Imported without the option, the same PFX yields the decrypted PKCS#8, so one file
		// serves both forms.
		Pkcs12 plain = new Pkcs12();
		plain.importPFX(encPfx, PW);
		assertArrayEquals(u.signPkcs8, plain.getPrikey(0).getKey());

		// PFX files as the JDK's and Bouncy Castle's KeyStores write them: certificates in encrypted bags,
		// keys under PBES2 with HMAC-SHA256 (JDK) or PKCS#12's own PBE (Bouncy Castle)
		for (KeyStore store : new KeyStore[] { KeyStore.getInstance("PKCS12"), KeyStore.getInstance("PKCS12", Natives.BC) }) {
			// A KeyStore must be loaded, here empty, before entries go in. PW is used as both the
			// key and the store password, because importPFX takes a single password.
			store.load(null, null);
			store.setKeyEntry("alice", Natives.privateKey(u.signPkcs8), PW.toCharArray(),
					new Certificate[] { Natives.certificate(u.signCert) });
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			store.store(file, PW.toCharArray());
			Pkcs12 stored = new Pkcs12();
			stored.importPFX(file.toByteArray(), PW);
			assertArrayEquals(u.signCert, stored.getCert(0).getCert());
			assertArrayEquals(u.signPkcs8, stored.getPrikey(0).getKey());
		}
	}

	@Test
	public void mediaDatabase() throws Exception {
		StandInCA.User a = alice();
		StandInCA.User b = npki.issueUser("cn=bob,ou=people,o=KISA,c=kr", "밥", null, PW);
		MagicXSign sign = init();
		// The last argument 1 selects the database, the same value MEDIA_WriteCertAndPriKey gets.
		// Three writes make two entries, because alice's sign and KM pairs share one entry.
		sign.MEDIA_Load(1, 3, 1, 1, null);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(a.signCert, a.signKey, 1));
		assertTrue(sign.MEDIA_WriteCertAndPriKey(a.kmCert, a.kmKey, 1));
		assertTrue(sign.MEDIA_WriteCertAndPriKey(b.signCert, b.signKey, 1));
		assertEquals(2, sign.MEDIA_GetCertCount());
		// Out-parameter: MEDIA_ReadCert stores where the entry came from, 1 for the database and 2
		// for disk. The second argument picks the sign (1) or KM (2) certificate or key.
		int[] source = { 0 };
		assertArrayEquals(b.signCert, sign.MEDIA_ReadCert(1, 1, source));
		assertEquals(1, source[0]);
		assertArrayEquals(a.signCert, sign.MEDIA_ReadCert(0, 1, source));
		assertArrayEquals(a.kmKey, sign.MEDIA_ReadPriKey(0, 2));

		// One password change re-encrypts both of the entry's keys, sign and KM.
		assertTrue(sign.MEDIA_ChangePassword(0, PW, "new-pw"));
		keyNowUnder("new-pw", sign.MEDIA_ReadPriKey(0, 1), a.signPkcs8);
		keyNowUnder("new-pw", sign.MEDIA_ReadPriKey(0, 2), a.kmPkcs8);
		// bob has no KM key; at log level 1 the missing key reads as null, and the change still succeeds
		sign.Init(RuntimeEnvironment.getApplication(), 1);
		assertTrue(sign.MEDIA_ChangePassword(1, PW, "new-pw"));
		keyNowUnder("new-pw", sign.MEDIA_ReadPriKey(1, 1), b.signPkcs8);

		// Deleting shifts the indexes, so after MEDIA_ReLoad bob is entry 0.
		assertTrue(sign.MEDIA_DeleteCertificate(0));
		sign.MEDIA_ReLoad();
		assertEquals(1, sign.MEDIA_GetCertCount());
		assertArrayEquals(b.signCert, sign.MEDIA_ReadCert(0, 1, source));
		sign.MEDIA_UnLoad();
	}

	@Test
	public void mediaDisk() throws Exception {
		StandInCA.User a = alice();
		String root = tmp.getRoot().getPath();
		MagicXSign sign = init();
		// Last argument 2 with a root folder selects disk. Each write stores the encrypted key
		// bytes unchanged, in a per-user folder named by the subject DN.
		sign.MEDIA_Load(1, 3, 1, 2, root);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(a.signCert, a.signKey, 2));
		assertTrue(sign.MEDIA_WriteCertAndPriKey(a.kmCert, a.kmKey, 2));
		File dir = new File(root, "NPKI/KISA/user/cn=alice,ou=people,o=KISA,c=kr");
		assertArrayEquals(a.signKey, Files.readAllBytes(new File(dir, "signPri.key").toPath()));
		sign.MEDIA_ReLoad();
		// alice's two pairs share one folder, so the reload finds one entry.
		assertEquals(1, sign.MEDIA_GetCertCount());
		// Index 0 is the sign certificate path, 1 the sign key and 3 the KM key. For the GPKI
		// entry below, which has only a sign pair, index 2 is null.
		String[] paths = sign.MEDIA_ReadCertFilePath(0);
		assertEquals(new File(dir, "signCert.der"), new File(paths[0]));
		assertEquals(new File(dir, "kmPri.key"), new File(paths[3]));
		int[] source = { 0 };
		assertArrayEquals(a.kmCert, sign.MEDIA_ReadCert(0, 2, source));
		assertEquals(2, source[0]);
		assertTrue(sign.MEDIA_ChangePassword(0, PW, "new-pw"));
		keyNowUnder("new-pw", sign.MEDIA_ReadPriKey(0, 1), a.signPkcs8);
		keyNowUnder("new-pw", sign.MEDIA_ReadPriKey(0, 2), a.kmPkcs8);
		// Deleting removes the whole user folder, and the count drops without a reload.
		assertTrue(sign.MEDIA_DeleteCertificate(0));
		assertFalse(dir.exists());
		assertEquals(0, sign.MEDIA_GetCertCount());

		// GPKI: <cn>_sig.cer and _sig.key under GPKI/certificate/class2 (user certificates)
		StandInCA gpki = new StandInCA("Government of Korea", StandInCA.freePort());
		StandInCA.User g = gpki.issueUser("cn=gildong,ou=MOIS,o=Government of Korea,c=kr", "홍길동", null, PW);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(g.signCert, g.signKey, 2));
		// The GPKI files written above are listed once the first argument of MEDIA_Load is 2.
		sign.MEDIA_Load(2, 3, 1, 2, root);
		assertEquals(1, sign.MEDIA_GetCertCount());
		paths = sign.MEDIA_ReadCertFilePath(0);
		assertEquals(new File(root, "GPKI/certificate/class2/gildong_sig.key"), new File(paths[1]));
		assertNull(paths[2]);
		assertArrayEquals(g.signKey, sign.MEDIA_ReadPriKey(0, 1));
		// Deleting gildong leaves the files of gildongsu, whose name starts with gildong, in the shared folder.
		StandInCA.User g2 = gpki.issueUser("cn=gildongsu,ou=MOIS,o=Government of Korea,c=kr", "홍길동수", null, PW);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(g2.signCert, g2.signKey, 2));
		sign.MEDIA_ReLoad();
		assertEquals(2, sign.MEDIA_GetCertCount());
		// Listing order on disk is not fixed, so gildong's index is found by comparing
		// certificates.
		int gildong = java.util.Arrays.equals(g.signCert, sign.MEDIA_ReadCert(0, 1, source)) ? 0 : 1;
		assertTrue(sign.MEDIA_DeleteCertificate(gildong));
		sign.MEDIA_ReLoad();
		assertEquals(1, sign.MEDIA_GetCertCount());
		assertArrayEquals(g2.signCert, sign.MEDIA_ReadCert(0, 1, source));
		sign.MEDIA_UnLoad();
	}

	@Test
	public void mediaDiskScansOddEntries() throws Exception {
		StandInCA.User a = alice();
		File root = tmp.getRoot();
		// NPKI policy 3: of two user folders, the one listed first holds alice's pair, the one listed last none
		File user = new File(root, "NPKI/KISA/user");
		new File(user, "one").mkdirs();
		new File(user, "two").mkdirs();
		// user.list() order depends on the file system, so the first listed folder is looked up,
		// not assumed. The empty second folder does not make the load fail.
		File first = new File(user, user.list()[0]);
		Files.write(new File(first, "signCert.der").toPath(), a.signCert);
		Files.write(new File(first, "signPri.key").toPath(), a.signKey);
		assertTrue(new DiskCertStore().load(1, 3, 1, root.getPath()));

		// policy 2 reads the CA folders, and a plain file beside them is skipped
		Files.write(new File(root, "NPKI/KISA/KISA.der").toPath(), npki.caCert().getEncoded());
		Files.write(new File(root, "NPKI/readme.txt").toPath(), new byte[] { 1 });
		MagicXSign sign = init();
		sign.MEDIA_Load(1, 2, 1, 2, root.getPath());
		// Only the CA certificate file counts. The plain file beside the CA folders is not listed.
		assertEquals(1, sign.MEDIA_GetCertCount());

		// GPKI: a certificate file named with an upper-case suffix is listed too
		File class2 = new File(root, "GPKI/certificate/class2");
		class2.mkdirs();
		Files.write(new File(class2, "gildong_sig.cer").toPath(), a.signCert);
		Files.write(new File(class2, "OTHER_SIG.CER").toPath(), a.signCert);
		sign.MEDIA_Load(2, 3, 1, 2, root.getPath());
		// Both files hold the same certificate yet make two entries, so entries are per file and
		// the suffix is matched without regard to case.
		assertEquals(2, sign.MEDIA_GetCertCount());
		sign.MEDIA_UnLoad();
	}
}
