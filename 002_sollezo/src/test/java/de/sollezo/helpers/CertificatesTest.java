/*
 * Checks certificate handling against fixed test certificates on the classpath. It covers reading
 * subject, issuer and alternative-name fields, validating chains against a JKS trust store, trust
 * managers with and without a store, and a socket factory that restricts suites and protocols. It
 * also round-trips a certificate list through password-protected keystore bytes and checks a key
 * manager that returns configured aliases. cert and trustStore supply the data: the first parses a
 * named .cer resource, the second returns the raw store bytes that several APIs under test take.
 */
package de.sollezo.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.sollezo.gateway.commons.crypto.CertificateHelper;
import de.sollezo.gateway.commons.crypto.Custom509TrustManager;
import de.sollezo.gateway.commons.crypto.CustomSSLSocketFactory;
import de.sollezo.gateway.commons.crypto.TrustManagerHelper;
import de.sollezo.helpers.net.GatewayExtendedKeyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.Test;

/**
 * Certificate parsing, chain validation, trust managers, keystores and key managers
 * on certificates made for the test (src/test/resources/certs).
 */
public class CertificatesTest {

	/**
	 * Reads /certs/<name>.cer from the test classpath and parses it as X.509.
	 */
	static X509Certificate cert(String name) throws Exception {
		try (InputStream in = CertificatesTest.class.getResourceAsStream("/certs/" + name + ".cer")) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * The store is returned as raw bytes because the helpers and the trust manager under test load
	 * the keystore themselves.
	 */
	static byte[] trustStore() throws Exception {
		return Files.readAllBytes(Paths.get(CertificatesTest.class.getResource("/certs/truststore.jks").toURI()));
	}

	@Test
	public void subjectIssuerAndAlternativeNames() throws Exception {
		X509Certificate leaf = cert("leaf");
		assertEquals("Erika Mustermann", CertificateParser.getCommonName(leaf));
		assertEquals("Sollezo Test", CertificateParser.getOrganizationName(leaf));
		assertEquals("Test", CertificateParser.getOrganizationUnitName(leaf));
		assertEquals("Berlin", CertificateParser.getStateName(leaf));
		assertEquals("DE", CertificateParser.getCountryName(leaf));
		assertEquals("erika@example.com", CertificateParser.getEmailAddress(leaf));
		assertEquals("Test Root CA", CertificateParser.getIssuerCommonName(leaf));
		assertEquals("Sollezo", CertificateParser.getIssuerOrganization(leaf));
		// Alternative names come back as one string of TYPE=value entries, so substrings are
		// checked rather than an exact value; a certificate without the extension yields an empty
		// string.
		String alt = CertificateParser.getAlternativeNames(leaf);
		assertTrue(alt, alt.contains("RFC822NAME=erika@example.com") && alt.contains("DNSNAME=www.example.com"));
		assertEquals("", CertificateParser.getAlternativeNames(cert("root")));
	}

	@Test
	public void chainsAreValidatedAgainstTheTrustedCertificates() throws Exception {
		X509Certificate root = cert("root");
		// The trust store holds exactly the root, which is the only trust anchor for the validate
		// calls below.
		X509Certificate[] trusted = CertificateHelper.getTrustCerts(CertificateHelper.loadKeyStore(trustStore()));
		assertArrayEquals(new X509Certificate[] { root }, trusted);
		assertTrue(CertificateHelper.canLoadAsKeystoreAndHasTrustedCertificates(trustStore()));
		// Three arbitrary bytes do not load as a keystore, and the check answers false instead of
		// throwing.
		assertFalse(CertificateHelper.canLoadAsKeystoreAndHasTrustedCertificates(new byte[] { 1, 2, 3 }));

		// A lone leaf issued by the root validates; a certificate from another issuer, an expired
		// one and an empty chain all fail.
		assertTrue(CertificateHelper.validate(new X509Certificate[] { cert("leaf") }, trusted));
		assertFalse(CertificateHelper.validate(new X509Certificate[] { cert("stranger") }, trusted));
		assertFalse(CertificateHelper.validate(new X509Certificate[] { cert("expired") }, trusted));
		assertFalse(CertificateHelper.validate(new X509Certificate[0], trusted));
		// The root is its own issuer and counts as self-signed, while the leaf does not.
		assertTrue(CertificateHelper.isSelfSigned(root));
		assertFalse(CertificateHelper.isSelfSigned(cert("leaf")));
	}

	@Test
	public void serverTrustByTrustStoreOrElseByTheDefaultOne() throws Exception {
		Custom509TrustManager byStore = new Custom509TrustManager(trustStore());
		// With the trust store, a leaf-plus-root chain passes and an unrelated certificate is
		// rejected with CertificateException.
		byStore.checkServerTrusted(new X509Certificate[] { cert("leaf"), cert("root") }, "ECDHE_RSA");
		try {
			byStore.checkServerTrusted(new X509Certificate[] { cert("stranger") }, "ECDHE_RSA");
			fail("an untrusted server was accepted");
		} catch (CertificateException expected) {
			// refused
		}
		// The one stored root is reported as the only accepted issuer.
		assertEquals(1, byStore.getAcceptedIssuers().length);

		// without a trust store: expiry first, then the default trust store
		Custom509TrustManager byDefault = new Custom509TrustManager((KeyStore) null);
		// The KeyStore cast selects that constructor; with null there are no own issuers, so a
		// certificate unknown to the platform default store is refused.
		try {
			byDefault.checkServerTrusted(new X509Certificate[] { cert("stranger") }, "ECDHE_RSA");
			fail("a server unknown to the default trust store was accepted");
		} catch (CertificateException expected) {
			// refused
		}
		try {
			// Catching CertificateExpiredException rather than its parent makes the check fail if
			// the rejection comes from anywhere but the expiry test.
			byDefault.checkServerTrusted(new X509Certificate[] { cert("expired") }, "ECDHE_RSA");
			fail("an expired server certificate was accepted");
		} catch (CertificateExpiredException expected) {
			// refused
		}
		// Without a store, no accepted issuers are reported, while the platform default trust
		// manager lists at least one.
		assertEquals(0, byDefault.getAcceptedIssuers().length);
		assertTrue(TrustManagerHelper.getDefaultX509ExtendedTrustManager().getAcceptedIssuers().length > 0);
	}

	@Test
	public void socketFactoryEnforcesItsSuitesAndProtocols() throws Exception {
		// The factory wraps the default JSSE factory, and suites set on it apply to each socket it
		// creates.
		CustomSSLSocketFactory factory = new CustomSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		String[] suites = { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };
		factory.setSupportedCipherSuites(suites);
		// The plain ServerSocket only gives the socket something to connect to; no handshake
		// happens, and only what the factory enabled is read back.
		try (ServerSocket server = new ServerSocket(0);
				SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
			// Exactly the configured suite is enabled, with TLSv1.2 on and TLSv1.3 off.
			assertArrayEquals(suites, socket.getEnabledCipherSuites());
			assertTrue(Arrays.asList(socket.getEnabledProtocols()).contains("TLSv1.2"));
			assertFalse(Arrays.asList(socket.getEnabledProtocols()).contains("TLSv1.3"));
		}
		// without suites of its own: the default ones, no anonymous or unencrypted suites, no SSLv3 or TLSv1
		try (ServerSocket server = new ServerSocket(0);
				SSLSocket socket = (SSLSocket) new CustomSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault())
						.createSocket("127.0.0.1", server.getLocalPort())) {
			for (String suite : socket.getEnabledCipherSuites()) {
				assertFalse(suite, suite.contains("_anon_") || suite.contains("_NULL_"));
			}
			assertFalse(Arrays.asList(socket.getEnabledProtocols()).contains("SSLv3"));
			assertFalse(Arrays.asList(socket.getEnabledProtocols()).contains("TLSv1"));
		}
	}

	@Test
	public void certificateListRoundTripsThroughKeystoreBytes() throws Exception {
		List<X509Certificate> certs = Arrays.asList(cert("root"), cert("leaf"));
		// The password given to KeyStoreHandler protects the bytes; the results are compared as
		// sets, so the order of the returned list does not matter.
		byte[] raw = new KeyStoreHandler("geheim").convertListToByteArray(certs);
		assertEquals(new HashSet<X509Certificate>(certs), new HashSet<X509Certificate>(new KeyStoreHandler("geheim").convertByteArrayToList(raw)));
		try {
			// Reading the same bytes with a different password must fail with IOException.
			new KeyStoreHandler("falsch").convertByteArrayToList(raw);
			fail("a wrong password was accepted");
		} catch (IOException expected) {
			// refused
		}
	}

	@Test
	public void keyManagerChoosesTheConfiguredAliases() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The store and its key entries share one password, used both to load the store and to
		// initialise the key manager factory.
		try (InputStream in = new FileInputStream("../stubs/engine.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		// With null issuers and sockets, chooseServerAlias and chooseClientAlias must return the
		// aliases set on the wrapper; getServerAliases shows that the store holds two RSA entries.
		GatewayExtendedKeyManager km = new GatewayExtendedKeyManager((X509KeyManager) kmf.getKeyManagers()[0]);
		km.setServerAlias("signer-qualified");
		km.setClientAlias("signer-advanced");
		assertEquals("signer-qualified", km.chooseServerAlias("RSA", null, null));
		assertEquals("signer-advanced", km.chooseClientAlias(new String[] { "RSA" }, null, null));
		assertEquals("CN=Max Mustermann,O=Sollezo Test,C=DE", km.getCertificateChain("signer-qualified")[0].getSubjectX500Principal().getName());
		assertNotNull(km.getPrivateKey("signer-advanced"));
		assertEquals(2, km.getServerAliases("RSA", null).length);
	}
}
