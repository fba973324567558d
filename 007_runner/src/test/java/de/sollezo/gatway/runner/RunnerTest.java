/*
 * Starts WebAppServiceRunner on install folders built by install(): a properties file of runner
 * settings, the test keystore copied from the class path, and an exploded WAR serving index.html.
 * The tests check HTTP serving, the addition of the install folder's lib and conf to the system
 * class path, the HTTPS cipher restriction and a loopback-only connector. configRules checks how
 * Config parses its values from an in-memory PropertiesConfiguration. stop() runs after each test
 * and shuts down any runner left running.
 */
package de.sollezo.gatway.runner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Jetty 10 runner on an install folder, and its Config.
 */
public class RunnerTest {

	/**
	 * The test expects the HTTPS policy to accept this GCM suite and to refuse the CBC suite
	 * below, which configRules also uses as an explicit exclude.
	 */
	static final String ALLOWED_SUITE = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
	static final String OTHER_SUITE = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final WebAppServiceRunner runner = new WebAppServiceRunner();

	@After
	public void stop() throws Exception {
		if (runner.isRunning()) {
			runner.stop();
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the operating system pick a free port. The socket is closed again so the
		// runner can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** An install folder with the given runner settings, a keystore and a small WAR folder. */
	static String install(File root, String... settings) throws Exception {
		File classpath = new File(root, "classpath");
		classpath.mkdirs();
		// The settings become lines of the properties file, followed by a tempDir under
		// root/data/tmp. ISO-8859-1 is the encoding java.util.Properties uses for byte streams.
		Files.write(new File(classpath, "dce-webkonsole.properties").toPath(),
				Arrays.asList(String.join("\n", settings), "tempDir=" + new File(root, "data/tmp").getAbsolutePath()), StandardCharsets.ISO_8859_1);
		// The keystore is opened as a File, so /https.p12 must be a plain file on the test class
		// path, not an entry inside a jar. Its passwords must match those given in https().
		Files.copy(new File(RunnerTest.class.getResource("/https.p12").toURI()).toPath(), new File(classpath, "https.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
		File war = new File(root, "dce-webkonsole.war");
		// An exploded WAR: a folder with WEB-INF and one page whose content, hallo, the HTTP tests
		// read back.
		new File(war, "WEB-INF").mkdirs();
		Files.write(new File(war, "index.html").toPath(), "hallo".getBytes(StandardCharsets.UTF_8));
		return root.getAbsolutePath() + "/";
	}

	/**
	 * getInputStream throws for an error status, so the calling test fails unless the page is
	 * served.
	 */
	static String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A TLS 1.2 handshake with only the given suite offered. */
	static void handshake(int port, String suite) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		// The trust manager accepts any chain, so the outcome depends only on the protocol and the
		// one suite offered, not on trusting the test keystore's certificate.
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
			// With only one suite enabled, a successful handshake can only have negotiated that
			// suite.
			assertEquals(suite, socket.getSession().getCipherSuite());
		}
	}

	static String https(int port) {
		// One argument holding several lines, which install joins with the other settings by
		// newlines. The changeit passwords open the copied https.p12.
		return "httpsEnabled=true\nhttpsPort=" + port + "\nkeyStoreFile=https.p12\nkeyStorePassword=changeit\nkeyManagerPassword=changeit";
	}

	@Test
	public void httpServesTheWarAndTheInstallFoldersLibAndConfJoinTheClassPath() throws Exception {
		// the working directory, "target/dce konsole", is the install folder here
		File folder = new File("").getAbsoluteFile();
		// lib/extra.jar, holding from-lib.properties, and conf/from-conf.properties are created in
		// the install folder before init runs.
		new File(folder, "lib").mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "lib/extra.jar")))) {
			jar.putNextEntry(new JarEntry("from-lib.properties"));
			jar.write("a=b".getBytes(StandardCharsets.ISO_8859_1));
		}
		new File(folder, "conf").mkdirs();
		Files.write(new File(folder, "conf/from-conf.properties").toPath(), "a=b".getBytes(StandardCharsets.ISO_8859_1));
		int port = freePort();
		runner.init(new String[] { install(folder, "httpPort=" + port, "forwarded=yes") });
		// These are looked up through the system class loader, so init, before start is called,
		// must make lib's jars and the conf folder visible there.
		assertNotNull(ClassLoader.getSystemResource("from-lib.properties"));
		assertNotNull(ClassLoader.getSystemResource("from-conf.properties"));
		runner.start();
		assertTrue(runner.isRunning());
		assertEquals("hallo", get("http://127.0.0.1:" + port + "/index.html"));
		runner.stop();
		assertFalse(runner.isRunning());
	}

	@Test
	public void httpsAllowsOnlyThePolicysSuites() throws Exception {
		int port = freePort();
		// httpEnabled=false leaves the HTTPS connector as the only listener on this port.
		runner.init(new String[] { install(tmp.getRoot(), "httpEnabled=false", https(port)) });
		runner.start();
		handshake(port, ALLOWED_SUITE);
		// fail throws an AssertionError, which the catch below does not take, so an accepted suite
		// still fails the test.
		try {
			handshake(port, OTHER_SUITE);
			fail("a suite outside the strict policy was accepted");
		} catch (SSLHandshakeException expected) {
			// refused
		}
	}

	@Test
	public void localhostConnectorBindsTheLoopbackAddress() throws Exception {
		int port = freePort();
		// With httpEnabled=false, the only connector expected is the loopback one, bound to
		// httpPort.
		runner.init(new String[] { install(tmp.getRoot(), "httpEnabled=false", "localhostHttpConnectorEnabled=true", "httpPort=" + port) });
		runner.start();
		assertEquals(1, runner.server.getConnectors().length);
		assertEquals("127.0.0.1", ((ServerConnector) runner.server.getConnectors()[0]).getHost());
		assertEquals("hallo", get("http://127.0.0.1:" + port + "/index.html"));
	}

	private static Config config(String... lines) throws Exception {
		PropertiesConfiguration p = new PropertiesConfiguration();
		for (String line : lines) {
			// The line is split at the first '=' only, so a value may itself contain '='.
			String[] kv = line.split("=", 2);
			p.addProperty(kv[0], kv[1]);
		}
		return new Config(p);
	}

	@Test
	public void configRules() throws Exception {
		// Commas and semicolons both separate entries, each entry is trimmed and empty ones are
		// dropped; a blank string gives an empty array.
		assertArrayEquals(new String[] { "a", "b", "c" }, Config.splitAndRemoveEmpty(" a,,b; c ;"));
		assertEquals(0, Config.splitAndRemoveEmpty("  ").length);

		// forwarded is expected to be true for true, yes and 1, in any case and with surrounding
		// blanks, and false for anything else, such as ja.
		for (String yes : new String[] { "true", "yes", "1", " YES " }) {
			assertTrue(config("forwarded=" + yes).forwarded);
		}
		assertFalse(config("forwarded=ja").forwarded);
		// The configured exclude comes first and further entries follow, such as index 7, so the
		// setting adds to the excluded suites. The included list holds exactly the one configured
		// suite.
		Config excludes = config("excludeCipherSuites=" + OTHER_SUITE, "includedCipherSuites=" + ALLOWED_SUITE);
		assertEquals(OTHER_SUITE, excludes.excludeCipherSuites[0]);
		assertEquals("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", excludes.excludeCipherSuites[7]);
		assertArrayEquals(new String[] { ALLOWED_SUITE }, excludes.includedCipherSuites);
	}
}
