// Starts the stand-in servers that stand for the CA, TSA and IVS (none can be had here) on 127.0.0.1:
// the CA's HTTP repository and OCSP, its LDAP directory and CMP service, the TSA and the IVS. It
// registers one user for CMP, writes the CA certificate to a file and prints the ports, the
// registration and that file's path, then serves until it is stopped.
// Arguments (all optional): httpPort cmpPort tsaPort ivsPort ldapPort; defaults 8780 to 8784.
package com.soltato.standin;

import com.soltato.standin.ca.CaHttpService;
import com.soltato.standin.ca.CaLdapService;
import com.soltato.standin.ca.CmpService;
import com.soltato.standin.ca.StandInCA;
import com.soltato.standin.ivs.StandInIVS;
import com.soltato.standin.tsa.StandInTSA;

import java.io.File;
import java.nio.file.Files;

public class StandInServers {

	public static final String REF_NUM = "00001", AUTH_CODE = "EXAMPLE-AUTH-CODE";
	public static final String SUBJECT = "cn=홍길동()0001,ou=example,o=Soltato,c=kr", REAL_NAME = "홍길동";

	public static void main(String[] args) throws Exception {
		int[] ports = { 8780, 8781, 8782, 8783, 8784 };
		for (int i = 0; i < args.length && i < ports.length; i++)
			ports[i] = Integer.parseInt(args[i]);
		StandInCA ca = new StandInCA("Soltato", ports[0]);
		new CaHttpService(ca);
		CmpService cmp = new CmpService(ca);
		cmp.start(ports[1]);
		cmp.register(REF_NUM, AUTH_CODE, SUBJECT, REAL_NAME);
		StandInTSA tsa = new StandInTSA(ca);
		tsa.start(ports[2]);
		StandInIVS ivs = new StandInIVS(ca);
		ivs.start(ports[3]);
		CaLdapService ldap = new CaLdapService(ca, ports[4]);
		File caFile = new File(System.getProperty("java.io.tmpdir"), "standin-ca.der");
		Files.write(caFile.toPath(), ca.caCert().getEncoded());

		System.out.println("CA HTTP and OCSP  " + ca.baseUrl + " (/root.der, /ca.der, /crl, /arl, /ocsp)");
		System.out.println("CA CMP            127.0.0.1:" + cmp.port());
		System.out.println("CA LDAP           127.0.0.1:" + ldap.port());
		System.out.println("TSA               127.0.0.1:" + tsa.port());
		System.out.println("IVS               127.0.0.1:" + ivs.port());
		System.out.println("CMP user          reference number " + REF_NUM + ", authorization code " + AUTH_CODE
				+ ", " + SUBJECT);
		System.out.println("CA certificate    " + caFile.getAbsolutePath());
		System.out.println("Serving; stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}
