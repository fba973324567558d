/*
 * Starts a WebAppServiceRunner on a temporary install folder that holds a classpath folder with
 * properties and a PKCS12 keystore, plus an exploded war with one page. It then checks three
 * things: the page is served over HTTP, one TLS suite is accepted over HTTPS and another is
 * refused, and the runner reports itself stopped afterwards. init must run before start, and stop
 * sits in a finally so that a failed assertion still releases both ports.
 */
package de.sollezo.gatway.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The older runner (Jetty 9.2) through init()/start()/stop() on a temporary install folder.
 */
public class ServiceRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binding port 0 lets the OS pick an unused port, which is returned after the socket closes so
	 * the runner can bind it later; two calls give the HTTP and HTTPS ports.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Opens a TLS 1.2 connection to the local port offering only the given suite; startHandshake
	 * throws SSLHandshakeException when the server accepts none of the offered suites, which is
	 * how the suite policy is probed.
	 */
	private static void handshake(int port, String suite) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
			socket.setEnabledProtocols(new String[] { "TLSv1.2" });
			socket.setEnabledCipherSuites(new String[] { suite });
			socket.startHandshake();
		}
	}

	@Test
	public void servesTheWarOverHttpAndHttpsAndStops() throws Exception {
		int http = freePort();
		int https = freePort();
		File root = tmp.getRoot();
		new File(root, "classpath").mkdirs();
		// The keystore is named by a bare file name, so it must sit beside the properties in the
		// classpath folder; tempDir points into the temporary folder so nothing is written
		// elsewhere.
		Files.write(new File(root, "classpath/dce-webkonsole.properties").toPath(), Arrays.asList("httpPort=" + http,
				"httpsEnabled=true", "httpsPort=" + https, "keyStoreFile=https.p12", "keyStorePassword=changeit",
				"keyManagerPassword=changeit", "tempDir=" + new File(root, "data/tmp").getAbsolutePath()), StandardCharsets.ISO_8859_1);
		Files.copy(new File("../007_runner/src/test/resources/https.p12").toPath(), new File(root, "classpath/https.p12").toPath());
		new File(root, "dce-webkonsole.war/WEB-INF").mkdirs();
		Files.write(new File(root, "dce-webkonsole.war/index.html").toPath(), "hallo".getBytes(StandardCharsets.UTF_8));

		WebAppServiceRunner runner = new WebAppServiceRunner();
		// The install root is passed with a trailing slash.
		runner.init(new String[] { root.getAbsolutePath() + "/" });
		try {
			runner.start();
			assertTrue(runner.isRunning());
			try (InputStream in = new URL("http://127.0.0.1:" + http + "/index.html").openStream()) {
				assertEquals("hallo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// The GCM suite must complete the handshake, while the CBC-SHA suite below must be
			// refused.
			handshake(https, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
			try {
				handshake(https, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
				fail("a suite outside the strict policy was accepted");
			} catch (SSLHandshakeException expected) {
				// refused
			}
		} finally {
			runner.stop();
		}
		// isRunning must turn false once stop has returned.
		assertFalse(runner.isRunning());
	}
}
