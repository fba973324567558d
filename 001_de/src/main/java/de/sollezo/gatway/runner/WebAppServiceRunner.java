/*
 * Starts a web application from a war file in an embedded Jetty server, driven by one command-line
 * argument, the install folder path. init is the entry point: it adds conf and lib folders to the
 * system class loader, loads a properties file into a Config, then builds one shared
 * HttpConfiguration from which the plain HTTP, localhost and HTTPS connectors are made. It then
 * creates the WebAppContext, attaches the war and temp folder, and starts the server. start, stop,
 * isRunning and destroy act on the server and context that init leaves in fields, so init must run
 * first. Fatal setup errors end the process through System.exit with a distinct negative code.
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

/**
 * starts the dce-webkonsole as a standalone-program
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
public class WebAppServiceRunner
{

    /**
     * Seven cipher-suite names joined into one string with semicolons between them.
     */
    static final String DISABLED_HTTPS_ALGOS = "SSL_RSA_WITH_DES_CBC_SHA" + ";"
        + "SSL_DHE_RSA_WITH_DES_CBC_SHA" + ";"
        + "SSL_DHE_DSS_WITH_DES_CBC_SHA" + ";"
        + "SSL_RSA_EXPORT_WITH_RC4_40_MD5" + ";"
        + "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA" + ";"
        + "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA" + ";"
        + "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA";

    /**
     * The thread created by startJettyServer; destroy joins and interrupts it.
     */
    Thread thr;

    /**
     * Created in init and shared by every connector and the context; stays null until init runs,
     * which isRunning relies on.
     */
    Server server;

    /**
     * Created by initContext; loadWar, initTempDir, start and the server handler all use this same
     * instance.
     */
    WebAppContext context;

    Thread inputThr;

    static final boolean LOG_DEBUG = false;

    /**
     * Prefix joined to relative paths by plain concatenation, so it must end with a separator:
     * "/opt/app/" gives "/opt/app/dce-webkonsole.war".
     */
    static String installPath;

    /**
     * init the instance
     *
     * @throws IOException
     */
    public void init(String[] args) throws IOException, Exception
    {
        System.out.println("Command line arguments:");
        for (String arg : args)
        {
            System.out.println("'" + arg + "'");
        }

        // Exactly one argument is required; zero or two arguments both end here with an exception.
        if (null != args && args.length != 1)
        {
            throw new IllegalArgumentException("only one argument accepted: path to install folder");
        }

        installPath = args[0];
        System.out.println("");

        String props = installPath+"classpath/dce-webkonsole.properties";
        System.out.println("properties: " + props);
        String war = installPath+"dce-webkonsole.war";
        System.out.println("war: " + war);

        // Class-path folders are added before the properties file is read, ahead of any use of the
        // libraries they may hold.
        addConfDirsToClasspath();
        addLibDirsToClasspath();
        PropertiesConfiguration p = getProperties(props);
        Config cfg = new Config(p);
        List<Connector> connectors = new ArrayList<>();

        server = new Server();
        HttpConfiguration http_config = getHttpConfiguration();
        // The forwarding customizer is added before any connector is built and before initHttps
        // copies http_config, so the HTTP and HTTPS connectors both get it.
        addFwdCustomizer(cfg, http_config);
        initHttp(cfg, http_config, connectors);
        initHttps(cfg, http_config, connectors);

        // With HTTP, localhost and HTTPS all disabled the server would have nothing to listen on,
        // so the process exits with -100.
        if (connectors.isEmpty())
        {
            System.out.println("no connectors configured");
            System.exit(-100);
        }

        // initContext must come first because loadWar and initTempDir both call setters on the
        // context it creates.
        initContext(cfg);
        loadWar(war, cfg);
        initTempDir(p);

        server.setHandler(context);

        server.setConnectors(connectors.toArray(new Connector[connectors.size()]));
        startJettyServer();
    }

    protected HttpConfiguration getHttpConfiguration()
    {
        HttpConfiguration http_config = new HttpConfiguration();
        // These three settings drop the Server, X-Powered-By and Date headers on every connector
        // built from this configuration.
        http_config.setSendServerVersion(false);      //Don't send Server header in response
        http_config.setSendXPoweredBy(false);        //Don't send X-Powered-By header in response
        http_config.setSendDateHeader(false);        //Don't send date header
        return http_config;
    }

    protected void startJettyServer()
    {
        System.out.println("starting Jetty");

        // Only start() is overridden, not run(), so server.start() runs on the calling thread and
        // a startup failure reaches init's caller wrapped in a RuntimeException.
        thr = new Thread()
        {
            // start server
            @Override
            public void start()
            {
                try
                {

                    server.start();
                }
                catch (Exception ex)
                {
                    System.err.println("error starting thread: " + ex.getMessage());
                    throw new RuntimeException(ex);
                }

            }
        };

        thr.setDaemon(true);
        thr.start();
    }

    protected void initTempDir(PropertiesConfiguration p) throws IOException
    {
        // The default "./tmp" is resolved against the working directory, not installPath.
        String tmpDirConf = p.getString("tempDir", "./tmp");
        File tempDir = new File(tmpDirConf);

        if (!tempDir.exists())
        {
            // The result of mkdirs is ignored; if creation fails, the isDirectory check below
            // exits with -106.
            System.out.println("creating directory " + tempDir.getCanonicalPath());
            //noinspection ResultOfMethodCallIgnored
            tempDir.mkdirs();
        }

        if (!tempDir.isDirectory())
        {
            System.out.println(tempDir.getCanonicalPath() + "is not a directory");
            System.exit(-106);
        }
        if (!tempDir.canWrite())
        {
            System.out.println(tempDir.getCanonicalPath() + "cannot be written to");
            System.exit(-107);
        }

        //clean up
        System.out.println("cleaning up " + tempDir.getCanonicalPath());
        // Only direct children are deleted; File.delete returns false without throwing for a
        // non-empty subfolder, so such folders stay.
        for (File file : tempDir.listFiles())
        {
            try
            {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            catch (Exception e)
            {
                //nothing to do...
            }
        }

        System.out.println("using tempdir: " + tempDir.getCanonicalPath());
        context.setTempDirectory(tempDir);
    }

    protected void loadWar(String war, Config cfg) throws IOException
    {
        File warFile = new File(war);
        // A missing war ends the process with -104 before the context is told about it.
        if (!warFile.getAbsoluteFile().exists())
        {
            System.out.println("war file " + warFile.getCanonicalPath() + " not found!");
           System.exit(-104);
        }

        context.setWar(warFile.getCanonicalPath());
        // The war is served as it is, without unpacking, and only WEB-INF is copied into the temp
        // folder.
        context.setExtractWAR(false);
        context.setCopyWebDir(false);
        context.setCopyWebInf(true);
    }

    protected void initContext(Config cfg)
    {
        context = new WebAppContext();
        context.setServer(server);
        context.setContextPath(cfg.httpContextPath);

        // URL is not in the set, so sessions are tracked only by SSL session id and cookies, never
        // by rewriting URLs.
        Set<SessionTrackingMode> trackingModes = new HashSet<>();
        trackingModes.add(SessionTrackingMode.SSL);
        trackingModes.add(SessionTrackingMode.COOKIE);
        context.getSessionHandler().getSessionManager().setSessionTrackingModes(trackingModes);
    }

    protected void initHttps(Config cfg, HttpConfiguration http_config, List<Connector> connectors) throws IOException,
                                                                                                           CipherSuiteHelper.CipherSuiteException
    {
        if (cfg.httpsEnabled)
        {
            System.out.println("inittializing https-connector");
            System.out.println("available cipher-suites:");
            System.out.println(Arrays.toString(CipherSuiteHelper.
                getSupportedCipherSuites()));

            // These settings change the shared http_config, which the HTTP connectors built
            // earlier were also made from.
            http_config.setSecureScheme("https");
            http_config.setSecurePort(cfg.httpsPort);
            http_config.setOutputBufferSize(32768);

            // The keystore name from the properties is always resolved under installPath plus
            // "classpath/"; a missing file or a folder of that name ends with -102.
            File ks = new File(installPath+"classpath/" + cfg.keyStoreFile);
            System.out.println("keystore-file = "+ installPath+"classpath/" + ks.getName());

            if (!ks.exists() || ks.isDirectory())
            {
                System.out.println("keystore " + ks.getCanonicalPath() + " not found");
                System.exit(-102);
            }

            SslContextFactory sslContextFactory = new SslContextFactory();

            sslContextFactory.setKeyStorePath(ks.getCanonicalPath());
            sslContextFactory.setKeyStorePassword(cfg.keyStorePassword);
            sslContextFactory.setKeyManagerPassword(cfg.keyManagerPassword);

            // In this mode the exclude and include lists from the properties go straight to Jetty;
            // an empty or null include list leaves Jetty's own defaults in place.
            if (cfg.sslBackwardsCompatibility)
            {
                System.out.println("!! backwards-compatibility mode enabled - this is not secure! !!");
                sslContextFactory.setExcludeCipherSuites(cfg.excludeCipherSuites);

                if (null != cfg.includedCipherSuites
                    && cfg.includedCipherSuites.length > 0)
                {
                    sslContextFactory.setIncludeCipherSuites(cfg.includedCipherSuites);
                }
            }
            else
            {
                // CipherSuiteHelper derives both the enabled and disabled lists from the
                // configured includes, strict list and excludes.
                CipherSuiteHelper csh = new CipherSuiteHelper(
                    cfg.includedCipherSuites,
                    cfg.httpsStrictCiphers,
                    cfg.excludeCipherSuites);
                sslContextFactory.setExcludeCipherSuites(csh.getDisabledCipherSuites());
                sslContextFactory.setIncludeCipherSuites(csh.getEnabledCipherSuites());

                //configure supported protocols
                System.out.println("using SSL/TLS-protocols = '"
                    + Arrays.toString(cfg.httpsProtocols) + "'");
                sslContextFactory.setIncludeProtocols(cfg.httpsProtocols);

                //use the first given protocol as default
                if (cfg.httpsProtocols.length > 0)
                {
                    System.out.println("using first given protocol as default: "
                        + cfg.httpsProtocols[0]);
                    sslContextFactory.setProtocol(cfg.httpsProtocols[0]);
                }
            }

            // Client certificates are not requested and TLS renegotiation is refused.
            sslContextFactory.setWantClientAuth(false);
            sslContextFactory.setRenegotiationAllowed(false);

            // A copy is taken so the SecureRequestCustomizer applies only to HTTPS requests and
            // not to the plain connectors sharing http_config.
            HttpConfiguration https_config = new HttpConfiguration(http_config);
            https_config.addCustomizer(new SecureRequestCustomizer());
            // The SslConnectionFactory decrypts and hands the bytes to the protocol named
            // "http/1.1", which is the HttpConnectionFactory built next to it.
            ServerConnector https = new ServerConnector(server, new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https_config));

            System.out.println("port = " + cfg.httpsPort);
            https.setPort(cfg.httpsPort);

            // With a blank host, no host is set and Jetty listens on every interface.
            if (StringUtils.isNotBlank(cfg.httpsHost))
            {
                System.out.println("binding to " + cfg.httpsHost);
                https.setHost(cfg.httpsHost);
            }

            // HTTPS connections stay open while idle for 500000 ms, against 30000 ms for the plain
            // connectors.
            https.setIdleTimeout(500000L);
            connectors.add(https);
        }
    }

    protected void initHttp(Config cfg, HttpConfiguration http_config, List<Connector> connectors)
    {
        if (cfg.httpEnabled)
        {
            System.out.println("initializing http-connector");
            ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(http_config));

            System.out.println("port = " + cfg.httpPort);
            http.setPort(cfg.httpPort);

            if (StringUtils.isNotBlank(cfg.httpHost))
            {
                System.out.println("binding to " + cfg.httpHost);
                http.setHost(cfg.httpHost);
            }

            http.setIdleTimeout(30000L);
            connectors.add(http);
        }

        if (cfg.localhostHttpConnectorEnabled)
        {
            System.out.println("initializing localhost http-connector");
            ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(http_config));
            http.setHost("127.0.0.1");

            System.out.println("port = " + cfg.httpPort);
            http.setPort(cfg.httpPort);
            http.setIdleTimeout(30000L);
            connectors.add(http);
        }
    }

    protected void addFwdCustomizer(Config cfg, HttpConfiguration http_config)
    {
        //only add a ForwardedRequestCustomizer if really needed!
        if (cfg.forwarded)
        {
            // The customizer takes client address and scheme from forwarding headers, which any
            // direct client could also send.
            System.out.println("adding forward support - only use this if running behind a proxy!");
            ForwardedRequestCustomizer fwdCustomizer = new ForwardedRequestCustomizer();
            http_config.addCustomizer(fwdCustomizer);
        }
    }

    protected PropertiesConfiguration getProperties(String props) throws ConfigurationException, IOException
    {
        File propFile = new File(props);
        // A relative path is tried first under "./" and then under "../conf/"; for example
        // "inst/classpath/x.properties" is looked up as "./inst/classpath/x.properties", then
        // "../conf/inst/classpath/x.properties", and if neither exists the process exits with
        // -103.
        if (propFile.isAbsolute())
        {
            System.out.println("filepath is absolute");
        }
        else
        {
            propFile = new File("./" + props);
        }

        if (!propFile.getAbsoluteFile().exists())
        {
            System.out.println("property file " + propFile.getCanonicalPath() + " not found");
            propFile = new File("../conf/" + props);
            if (!propFile.getAbsoluteFile().exists())
            {
                System.out.println("property file " + propFile.getCanonicalPath() + " not found");
                System.exit(-103);
            }
        }

        System.out.println("loading properties from " + propFile.getCanonicalPath());

        return new PropertiesConfiguration(propFile);
    }

    protected void addLibDirsToClasspath() throws Exception
    {
        //add all files of the lib dir to the system classpath
        File libDir = new File("./lib");
        // "./lib" and "../lib" are resolved against the working directory, not installPath, and
        // every entry in them is added, whatever its type.
        if (libDir.exists() && libDir.isDirectory())
        {
            System.out.println("found lib-dir " + libDir.getCanonicalPath());

            for (File file : libDir.listFiles())
            {
                // Backslashes become slashes to form a file URL; for example "C:\app\lib\a.jar"
                // becomes "file:C:/app/lib/a.jar".
                String input = "file:" + file.getCanonicalPath().replace('\\', '/');
                System.out.println("adding " + input + " to classpath");
                ClassloaderHelper.addURLToSystemClassloader(new URL(input));
            }
        }

        //add all files of the parent lib dir to the system classpath
        File parentLibDir = new File("../lib");
        if (parentLibDir.exists() && parentLibDir.isDirectory())
        {
            System.out.println("found lib-dir " + parentLibDir.getCanonicalPath());

            for (File file : parentLibDir.listFiles())
            {
                String input = "file:" + file.getCanonicalPath().replace('\\', '/');
                System.out.println("adding " + input + " to classpath");
                ClassloaderHelper.addURLToSystemClassloader(new URL(input));
            }
        }
    }

    protected void addConfDirsToClasspath() throws Exception
    {
        //add the conf dirs to the system classpath
        File confDir = new File("./conf");

        // Each conf folder is added as a folder URL, so resources inside it can be found through
        // the system class loader.
        if (confDir.exists() && confDir.isDirectory())
        {
            System.out.println("found conf-dir (" + confDir.getCanonicalPath() + ")- adding it to the classpath");
            ClassloaderHelper.addURLToSystemClassloader(confDir.toURI().toURL());
        }

        File parentConfDir = new File("../conf");
        if (parentConfDir.exists() && parentConfDir.isDirectory())
        {
            System.out.println("found conf-dir (" + parentConfDir.getCanonicalPath() + ")- adding it to the classpath");
            ClassloaderHelper.addURLToSystemClassloader(parentConfDir.toURI().toURL());
        }
    }

    protected String getFileWithoutExtension(String jarFile)
    {
        // The name must contain a '.'; without one lastIndexOf gives -1 and substring throws.
        // Example: "C:/app/dce-webkonsole-runner.jar" becomes "C:/app/dce-webkonsole-runner", then
        // "dce-webkonsole-runner", then "dce-webkonsole".
        String fileWithoutExtension = jarFile.substring(0, jarFile.lastIndexOf('.'));

        // The test is "> 0", so a separator at index 0 is not stripped.
        if (fileWithoutExtension.lastIndexOf('/') > 0)
        {
            fileWithoutExtension = fileWithoutExtension.substring(fileWithoutExtension.lastIndexOf('/') + 1);
        }

        if (fileWithoutExtension.lastIndexOf('\\') > 0)
        {
            fileWithoutExtension = fileWithoutExtension.substring(fileWithoutExtension.lastIndexOf('\\') + 1);
        }

        // Only one suffix is removed per check; "x-starter-runner" loses "-runner" and then
        // "-starter", giving "x".
        if (fileWithoutExtension.toLowerCase().endsWith("-runner"))
        {
            fileWithoutExtension = fileWithoutExtension.substring(0, fileWithoutExtension.length() - "-runner".length());
        }

        if (fileWithoutExtension.toLowerCase().endsWith("-starter"))
        {
            fileWithoutExtension = fileWithoutExtension.substring(0, fileWithoutExtension.length() - "-starter".length());
        }
        return fileWithoutExtension;
    }

    protected String getJarFileName()
    {
        ProtectionDomain protectionDomain = WebAppServiceRunner.class.getProtectionDomain();
        URL location = protectionDomain.getCodeSource().getLocation();

        // The code source location of this class, for example "file:/C:/app/x.jar", becomes
        // "C:/app/x.jar" once the prefix is cut.
        String jarFile = location.toExternalForm();
        //avoid start with "/..." for windows systems
        if (jarFile.startsWith("file:/"))
        {
            jarFile = jarFile.substring("file:/".length());
        }

        System.out.println("jarFile = " + jarFile);
        return jarFile;
    }

    /**
     * starts the webservice context
     */
    public void start()
    {
        System.out.println("start()\n");

        //if isAvailabe() returns false, an error occured
        if (!context.isAvailable())
        {
            System.err.println("startup of context failed - shutting down");
            try
            {
                // An exception from stop is only printed, so destroy still runs.
                stop();
            }
            catch (Exception ex)
            {
                System.err.println(ex.getMessage());
            }

            destroy();
            throw new ExceptionInInitializerError("startup of context failed - shutting down");
        }

        System.out.println("startup finished");
    }

    /**
     * stops the webservice context
     */
    public void stop() throws Exception
    {
        System.out.println("stop()\n");
        System.out.println("stopping Jetty...");
        // Stops every connector and the context; server must already have been created by init.
        server.stop();
    }

    /**
     * @return is started or not
     */
    public boolean isRunning()
    {
        // Before init has created the server this reports false instead of failing.
        if (null == server)
        {
            return false;
        }
        return server.isRunning();
    }

    /**
     * does everything before exit
     */
    public void destroy()
    {
        System.out.println("destroy()\n");

        try
        {
            // Waits at most 2000 ms for the thread, then interrupts it; exceptions from either
            // step are ignored.
            thr.join(2000);
        }
        catch (Exception e)
        {
            //nothing to do
        }
        try
        {
            thr.interrupt();
        }
        catch (Exception e)
        {
            //nothing to do
        }

        //exit by force
        System.exit(0);
    }
}
