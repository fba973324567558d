/*
 * Boots an embedded Jetty server that serves one WAR file from an install folder, which is given
 * as the only command-line argument. init first adds the conf and lib directories to the system
 * class path and loads the properties file into a Config. It then builds a shared
 * HttpConfiguration, the plain and TLS connectors, the WebAppContext, the WAR and the temp
 * directory, and finally starts the server. Each missing prerequisite ends the JVM with its own
 * negative exit code. start checks that the context came up, and stop, isRunning and destroy let
 * WebAppRunner wait for the server and tear it down.
 */
package de.sollezo.gatway.runner;

import de.sollezo.helpers.CipherSuiteHelper;
import de.sollezo.java.net.ClassloaderHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.SessionTrackingMode;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebAppServiceRunner {

	/**
	 * The names are joined with semicolons so that Config can append this string to the configured
	 * excludes and split both with splitAndRemoveEmpty.
	 */
	static final String DISABLED_HTTPS_ALGOS = "SSL_RSA_WITH_DES_CBC_SHA"
	+ ";SSL_DHE_RSA_WITH_DES_CBC_SHA"
	+ ";SSL_DHE_DSS_WITH_DES_CBC_SHA"
	+ ";SSL_RSA_EXPORT_WITH_RC4_40_MD5"
	+ ";SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"
	+ ";SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA"
	+ ";SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA";
	/**
	 * This is the thread created in startJettyServer; destroy joins and interrupts it.
	 */
	Thread thr;
	Server server;
	WebAppContext context;
	Thread inputThr;

	static final boolean LOG_DEBUG = true;
	/**
	 * init sets this from the only argument, and paths are built from it by plain string
	 * concatenation, so it needs a trailing separator. For example, "/opt/app/" gives
	 * "/opt/app/classpath/...", but "/opt/app" would give "/opt/appclasspath/...".
	 */
	static String installPath;

	/**
	 * The steps must run in this order. The server must exist before connectors are built on it.
	 * The forward customizer must be added before initHttps copies http_config. initContext must
	 * run before loadWar and initTempDir, because both use context.
	 */
	public void init(String[] args) throws IOException, Exception {
		System.out.println("Command line arguments:");
		for (String arg : args) {
			System.out.println("'" + arg + "'");
		}


		if (null != args) {
			if (args.length != 1) {
				throw new IllegalArgumentException("only one argument accepted: path to install folder");
			}
		}
		installPath = args[0];
		System.out.println("");
		String props = installPath + "classpath/dce-webkonsole.properties";
		System.out.println("properties: " + props );
		String war = installPath + "dce-webkonsole.war";
		System.out.println("war: " + war );



		// The conf and lib directories are resolved against the working directory, not against
		// installPath.
		addConfDirsToClasspath();

		addLibDirsToClasspath();

		PropertiesConfiguration properties = getProperties(props);

		Config cfg = new Config(properties);
		List<Connector> connectors = new ArrayList<Connector>();



		server = new Server();


		// objekt für konfiguration von http/https-verbindungen
		HttpConfiguration http_config = getHttpConfiguration();

		addFwdCustomizer(cfg, http_config);

		initHttp(cfg, http_config, connectors);

		initHttps(cfg, http_config, connectors);

		// Both HTTP and HTTPS can be disabled. With no connector the process exits with -100
		// instead of starting a server that listens nowhere.
		if (connectors.isEmpty()) {
			System.out.println("no connectors configured");
			System.exit(-100);
		}


		initContext(cfg);

		loadWar(war, cfg);

		initTempDir(properties);

		server.setHandler(context);
		server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

		startJettyServer();
	}

	protected HttpConfiguration getHttpConfiguration() {
		HttpConfiguration http_config = new HttpConfiguration();
		// Turns off the Server, X-Powered-By and Date response headers for every connector built
		// from this configuration.
		http_config.setSendServerVersion(false);
		http_config.setSendXPoweredBy(false);
		http_config.setSendDateHeader(false);
		return http_config;
	}

	protected void startJettyServer() {
		System.out.println("starting Jetty");
		// Because start() is overridden instead of run(), thr.start() calls server.start()
		// directly on the calling thread. The server is therefore running before init returns,
		// which lets start() inspect the context afterwards. A startup exception leaves init as a
		// RuntimeException.
		thr = new Thread() {

			public void start() {
				try {
					server.start();
				} catch (Exception ex) {
					System.err.println("error starting thread: " + ex.getMessage());
					throw new RuntimeException(ex);
				}
			}
		};
		thr.setDaemon(true);
		thr.start();
	}

	protected void initTempDir(PropertiesConfiguration properties) throws IOException {
		// The relative default resolves against the working directory.
		String tmpDirConf = properties.getString("tempDir", "./tmp");

		File tempDir = new File(tmpDirConf);
		if (!tempDir.exists()) {
			System.out.println("creating directory " + tempDir.getCanonicalPath());
			tempDir.mkdirs();
		}

		if ( !tempDir.isDirectory() ) {
			System.out.println(tempDir.getCanonicalPath() + "is not a directory");
			System.exit(-106);
		}

		if ( !tempDir.canWrite() ) {
			System.out.println(tempDir.getCanonicalPath() + "cannot be written to");
			System.exit(-107);
		}

		System.out.println("cleaning up " + tempDir.getCanonicalPath());
		// Only the direct children are deleted. File.delete returns false rather than throwing for
		// a subdirectory that is not empty, so such entries stay.
		for (File file : tempDir.listFiles()) {
			try {
				file.delete();
			} catch (Exception e) {
				//ignore
			}
		}



		System.out.println("using tempdir: " + tempDir.getCanonicalPath());
		context.setTempDirectory(tempDir);
	}

	protected void loadWar(String war, Config cfg) throws IOException {
		File warFile = new File(war);
		// If the WAR is missing, the process exits with -104.
		if (!warFile.getAbsoluteFile().exists()) {
			System.out.println("war file " + warFile.getCanonicalPath() + " not found!");


			System.exit(-104);
		}

		context.setWar(warFile.getCanonicalPath());

		// The WAR is neither unpacked nor copied as a web directory; only WEB-INF copying is
		// enabled.
		context.setExtractWAR(false);
		context.setCopyWebDir(false);
		context.setCopyWebInf(true);
	}

	protected void initContext(Config cfg) {

		context = new WebAppContext();
		context.setServer(server);
		context.setContextPath(cfg.httpContextPath);

		Set<SessionTrackingMode> trackingModes =new HashSet<SessionTrackingMode>();
		// Cookies are the only session tracking mode allowed, so session ids are not carried in
		// URLs.
		trackingModes.add(SessionTrackingMode.COOKIE);

		context.getSessionHandler().setSessionTrackingModes(trackingModes);
	}

	protected void initHttps(Config cfg, HttpConfiguration http_config,	List<Connector> connectors) throws IOException, CipherSuiteHelper.CipherSuiteException {
		if (cfg.httpsEnabled) {

			System.out.println("inittializing https-connector");

			System.out.println("available cipher-suites:");
			System.out.println(Arrays.toString(CipherSuiteHelper.getSupportedCipherSuites()));




			// setze die maximalgröße des buffers für die http-ausgaben

			http_config.setSecureScheme("https");
			// These settings are made on http_config itself, which is the same object already
			// passed to the plain connectors in initHttp.
			http_config.setSecurePort(cfg.httpsPort);
			http_config.setOutputBufferSize(32768);

			// The keystore name is resolved under installPath's classpath folder. If the file is
			// missing or is a directory, the process exits with -102. A blank keyStoreFile names
			// the folder itself and so also leads to that exit.
			File ks = new File(installPath + "classpath/" + cfg.keyStoreFile);
			System.out.println ("keystore-file = " + installPath + "classpath/" + ks.getName());
			if (!ks.exists() || ks.isDirectory()) {
				System.out.println("keystore " + ks.getCanonicalPath() + " not found");
				System.exit(-102);
			}

			SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

			sslContextFactory.setKeyStorePath(ks.getCanonicalPath());
			sslContextFactory.setKeyStorePassword(cfg.keyStorePassword);
			sslContextFactory.setKeyManagerPassword(cfg.keyManagerPassword);

			// Backwards-compatibility mode passes the configured lists straight to Jetty and does
			// not restrict the protocols. The include list is applied only when it is non-null and
			// non-empty.
			if (cfg.sslBackwardsCompatibility) {
				System.out.println("!! backwards-compatibility mode enabled - this is not secure! !!");
				sslContextFactory.setExcludeCipherSuites(cfg.excludeCipherSuites);

				if (null != cfg.includedCipherSuites && cfg.includedCipherSuites.length > 0) {
					sslContextFactory.setIncludeCipherSuites(cfg.includedCipherSuites);
				}
			} else {
				// Otherwise CipherSuiteHelper derives both lists from the include list (which may
				// be null), the strict flag and the excludes. Its exception propagates out of
				// init.
				CipherSuiteHelper csh = new CipherSuiteHelper(cfg.includedCipherSuites, cfg.httpsStrictCiphers, cfg.excludeCipherSuites);

				// exclude some insecure or kind of broken ciphers

				// note that excludeCipherSuites has PRECEDENCE over includeCipherSuites, this means that even when setting explicit ciphers,
				// the cipher must not be included in the excludeCipherSuites-property
				sslContextFactory.setExcludeCipherSuites(csh.getDisabledCipherSuites());

				// now the included list gets set
				sslContextFactory.setIncludeCipherSuites(csh.getEnabledCipherSuites());

				System.out.println("using SSL/TLS-protocols = '" + Arrays.toString(cfg.httpsProtocols) + "'");
				sslContextFactory.setIncludeProtocols(cfg.httpsProtocols);

				// With an empty protocol list, no protocol entries are included and no default
				// protocol is set.
				if (cfg.httpsProtocols.length > 0) {
					System.out.println("using first given protocol as default: " + cfg.httpsProtocols[0]);
					sslContextFactory.setProtocol(cfg.httpsProtocols[0]);
				}
			}
			// renegotiation is disabled
			sslContextFactory.setRenegotiationAllowed(false);

			// HTTPS Configuration
			// A new HttpConfiguration object is needed for the next connector and
			// you can pass the old one as an argument to effectively clone the
			// contents. On this HttpConfiguration object we add a
			// SecureRequestCustomizer which is how a new connector is able to
			// resolve the https connection before handing control over to the Jetty
			// Server.
			HttpConfiguration https_config = new HttpConfiguration(http_config);
			// The copy carries over everything already added to http_config, including the forward
			// customizer when forwarding is on. SecureRequestCustomizer is added only on the TLS
			// side.
			https_config.addCustomizer(new SecureRequestCustomizer());

			// HTTPS connector
			// We create a second ServerConnector, passing in the http configuration
			// we just made along with the previously created ssl context factory.
			// Next we set the port and a longer idle timeout.
			ServerConnector https = new ServerConnector(server, new SslConnectionFactory(sslContextFactory, "http/1.1"),
				new HttpConnectionFactory(https_config));

			System.out.println("port = " + cfg.httpsPort);
			https.setPort(cfg.httpsPort);
			if (StringUtils.isNotBlank(cfg.httpsHost)) {
				System.out.println("binding to " + cfg.httpsHost);
				https.setHost(cfg.httpsHost);
			}
			// The idle timeout is 500000 ms, much longer than the 30000 ms used on plain HTTP.
			https.setIdleTimeout(500000);

			connectors.add(https);
		}
	}

	protected void initHttp(Config cfg, HttpConfiguration http_config, List<Connector> connectors) {
		if (cfg.httpEnabled) {
			System.out.println("initializing http-connector");
			ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(http_config));
			System.out.println("port = "+ cfg.httpPort);

			http.setPort(cfg.httpPort);

			// A blank host leaves the connector without a host, so it listens on all interfaces.
			if (StringUtils.isNotBlank(cfg.httpHost)) {
				System.out.println("binding to " + cfg.httpHost);
				http.setHost(cfg.httpHost);
			}

			http.setIdleTimeout(30000);
			connectors.add(http);
		}

		// we add this optional connector - specific to binding to 127.0.0.1 -
		// this connector must be enabled explicitly
		if (cfg.localhostHttpConnectorEnabled) {

			System.out.println("initializing localhost http-connector");
			// This loopback connector reuses httpPort and http_config and ignores httpHost.
			ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(http_config));
			http.setHost("127.0.0.1");

			System.out.println("port = "+ cfg.httpPort);

			http.setPort(cfg.httpPort);
			http.setIdleTimeout(30000);
			connectors.add(http);
		}
	}

	protected void addFwdCustomizer(Config cfg, HttpConfiguration http_config) {
		if (cfg.forwarded) {
			System.out.println("adding forward support - only use this if running behind a proxy!");

			ForwardedRequestCustomizer fwdCustomizer = new ForwardedRequestCustomizer();

			http_config.addCustomizer(fwdCustomizer);
		}
	}

	protected PropertiesConfiguration getProperties(String props) throws ConfigurationException, IOException {
		File propFile = new File(props);
		// A relative path gets a "./" prefix. If that file is missing, the lookup is retried under
		// "../conf/"; for example "inst/classpath/x.properties" becomes
		// "../conf/inst/classpath/x.properties". If both are missing, the process exits with -103.
		if (propFile.isAbsolute()) {
			System.out.println("filepath is absolute");
		} else {
			propFile = new File("./" + props);
		}

		if (!propFile.getAbsoluteFile().exists()) {
			System.out.println("property file "
				+ propFile.getCanonicalPath() + " not found");


			{

				propFile = new File("../conf/" + props);
				if (!propFile.getAbsoluteFile().exists()) {
					System.out.println("property file "
						+ propFile.getCanonicalPath() + " not found");

					System.exit(-103);
				}
			}


		}


		System.out.println("loading properties from " + propFile.getCanonicalPath() );


		return new PropertiesConfiguration(propFile);
	}

	protected void addLibDirsToClasspath() throws Exception {
		File libDir = new File("./lib");
		if (libDir.exists() && libDir.isDirectory()) {
			System.out.println("found lib-dir "
				+ libDir.getCanonicalPath());


			// Every entry becomes a file: URL, whether or not it is a jar. Backslashes become
			// slashes so that Windows paths form a valid URL; for example C:\app\lib\a.jar gives
			// file:C:/app/lib/a.jar.
			for (File file : libDir.listFiles()) {

				String input = "file:" + file.getCanonicalPath().replace('\\', '/');
				System.out.println("adding " + input + " to classpath");


				URL url = new URL(input);
				ClassloaderHelper.addURLToSystemClassloader(url);
			}
		}

		File parentLibDir = new File("../lib");
		if (parentLibDir.exists() && parentLibDir.isDirectory()) {
			System.out.println("found lib-dir "
				+ parentLibDir.getCanonicalPath());


			for (File file : parentLibDir.listFiles()) {

				String input = "file:" + file.getCanonicalPath().replace('\\', '/');
				System.out.println("adding " + input + " to classpath");


				URL url = new URL(input);
				ClassloaderHelper.addURLToSystemClassloader(url);
			}
		}


	}

	protected void addConfDirsToClasspath() throws Exception {
		File confDir = new File("./conf");

		// check for conf-dir
		if (confDir.exists() && confDir.isDirectory()) {
			System.out.println("found conf-dir ("
				+ confDir.getCanonicalPath()
				+ ")"
				+ "- adding it to the classpath");
			// For an existing directory, toURI ends the URI with a slash, which makes the class
			// loader treat it as a directory of resources.
			URL url = confDir.toURI().toURL();
			ClassloaderHelper.addURLToSystemClassloader(url);
		}

		File parentConfDir = new File("../conf");

		if (parentConfDir.exists() && parentConfDir.isDirectory()) {
			System.out.println("found conf-dir ("
				+ parentConfDir.getCanonicalPath()
				+ ")"
				+ "- adding it to the classpath");
			URL url = parentConfDir.toURI().toURL();
			ClassloaderHelper.addURLToSystemClassloader(url);
		}
	}

	/**
	 * Cuts the extension, any leading folders and a trailing "-runner" or "-starter". For example,
	 * "/opt/app/foo-runner.jar" becomes "/opt/app/foo-runner", then "foo-runner", then "foo". A
	 * separator at index 0 is kept, so "/foo.jar" gives "/foo". A name without a dot throws
	 * StringIndexOutOfBoundsException.
	 */
	protected String getFileWithoutExtension(String jarFile) {
		String fileWithoutExtension = jarFile.substring(0, jarFile.lastIndexOf('.'));
		if (fileWithoutExtension.lastIndexOf('/') > 0) {
			fileWithoutExtension = fileWithoutExtension.substring(fileWithoutExtension.lastIndexOf('/') + 1);
		}

		if (fileWithoutExtension.lastIndexOf('\\') > 0) {
			fileWithoutExtension = fileWithoutExtension.substring(fileWithoutExtension.lastIndexOf('\\') + 1);
		}
		if (fileWithoutExtension.toLowerCase().endsWith("-runner")) {
			fileWithoutExtension = fileWithoutExtension.substring(0, fileWithoutExtension.length() - "-runner".length());
		}

		if (fileWithoutExtension.toLowerCase().endsWith("-starter")) {
			fileWithoutExtension = fileWithoutExtension.substring(0, fileWithoutExtension.length() - "-starter".length());
		}

		return fileWithoutExtension;
	}

	protected String getJarFileName() {
		ProtectionDomain protectionDomain = WebAppServiceRunner.class.getProtectionDomain();
		URL location = protectionDomain.getCodeSource().getLocation();
		String jarFile = location.toExternalForm();

		// Strips the six-character "file:/" prefix, so "file:/C:/app/runner.jar" gives
		// "C:/app/runner.jar".
		if (jarFile.startsWith("file:/")) {
			jarFile = jarFile.substring("file:/".length());
		}

		System.out.println("jarFile = " + jarFile);



		return jarFile;
	}




	public void start() {
		System.out.println("start()\n");
		System.out.println("context.isShutdown() = " + context.isShutdown());
		System.out.println("context.isStopped() = " + context.isStopped());
		System.out.println("context.isStopping() = " + context.isStopping());
		System.out.println("context.isFailed() = " + context.isFailed());
		System.out.println("context.isAvailable() = " + context.isAvailable());
		System.out.println("context.isRunning() = " + context.isRunning());


		// If the WebAppContext did not become available, the server is stopped and destroy ends
		// the JVM.
		if ( !context.isAvailable()) {
			System.err.println("startup of context failed - shutting down");
			try {
				stop();
			} catch (Exception ex) {
				System.err.println( ex.getMessage());
			}





			destroy();


			throw new ExceptionInInitializerError("startup of context failed - shutting down");
		}

		System.out.println("startup finished");



	}

	public void stop() throws Exception {
		System.out.println("stop()\n");

		System.out.println("stopping Jetty...");
		server.stop();

	}

	/**
	 * Returns false until init has created the server. WebAppRunner polls this to decide when main
	 * returns.
	 */
	public boolean isRunning() {
		if (null == server) {
			return false;
		}
		return server.isRunning();
	}

	/**
	 * Waits at most 2000 ms for thr, interrupts it, then exits the JVM with status 0, so no code
	 * after a call to destroy runs. Exceptions from the join and the interrupt are ignored.
	 */
	public void destroy() {
		System.out.println("destroy()\n");

		try {
			thr.join(2000);
		} catch (Exception ex) {

		}

		try {
			thr.interrupt();
		} catch (Exception ex) {

		}

		System.exit(0);
	}
}
