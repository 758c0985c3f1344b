// Stand-in for a CA's LDAP directory: UnboundID's in-memory directory server on 127.0.0.1 holding
// the CA's entries (cACertificate;binary, certificateRevocationList;binary on the intermediate,
// authorityRevocationList;binary on the root) and users' userCertificate;binary. The lists are
// made afresh on each read, so they show revocations as the HTTP service does.
package com.soltato.standin.ca;

import com.soltato.standin.Names;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchScope;

import java.net.InetAddress;
import java.security.cert.X509Certificate;

public class CaLdapService implements AutoCloseable {

	private static final String CRL = "certificateRevocationList;binary", ARL = "authorityRevocationList;binary";
	private final InMemoryDirectoryServer server;

	/** Starts a directory of ca's entries under c=kr on 127.0.0.1:port (0 for a free one). */
	public CaLdapService(StandInCA ca, int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=kr");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
		DN caDn = dn(ca.caCert()), rootDn = dn(ca.rootCert());
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {
				Entry e = entry.getSearchEntry().duplicate();
				try {
					if (e.hasAttribute(CRL) && e.getParsedDN().equals(caDn))
						e.setAttribute(CRL, ca.crl());
					if (e.hasAttribute(ARL) && e.getParsedDN().equals(rootDn))
						e.setAttribute(ARL, ca.arl());
					entry.setSearchEntry(e);
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		server.add(new Entry("c=kr", new Attribute("objectClass", "country")));
		put(rootDn, new Attribute("cACertificate;binary", ca.rootCert().getEncoded()), new Attribute(ARL, ca.arl()));
		put(caDn, new Attribute("cACertificate;binary", ca.caCert().getEncoded()), new Attribute(CRL, ca.crl()));
		server.startListening();
	}

	private static DN dn(X509Certificate cert) throws Exception {
		return new DN(Names.text(cert.getSubjectX500Principal().getEncoded()));
	}

	/** Adds the entry (and its missing parents), or the attribute values to the entry there. */
	private void put(DN dn, Attribute... attributes) throws Exception {
		if (server.getEntry(dn.toString()) != null) {
			for (Attribute a : attributes)
				server.modify(dn.toString(), new Modification(ModificationType.ADD, a.getName(), a.getValueByteArrays()));
			return;
		}
		if (server.getEntry(dn.getParentString()) == null)
			put(dn.getParent());
		Entry e = new Entry(dn, attributes);
		e.addAttribute("objectClass", "top");
		server.add(e);
	}

	/** Publishes a user's certificate (DER) as userCertificate;binary of the entry of its subject. */
	public void addUser(byte[] certDer) throws Exception {
		X509Certificate cert = com.soltato.standin.Natives.certificate(certDer);
		put(dn(cert), new Attribute("userCertificate;binary", certDer));
	}

	public int port() {
		return server.getListenPort();
	}

	/** The ldap URL of an entry, e.g. of Names.text of the CA certificate's subject. */
	public String url(String dn) throws Exception {
		return new LDAPURL("ldap", "127.0.0.1", port(), new DN(dn), null, SearchScope.BASE, null).toString();
	}

	@Override
	public void close() {
		server.shutDown(true);
	}
}
