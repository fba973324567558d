package de.sollezo.helpers;

import java.io.PrintStream;
import java.util.logging.Handler;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class LoggingHelper {
	/**
	 * Captured when the class first loads, so the original console streams stay reachable after
	 * systemOutErrToLog4j replaces System.out and System.err.
	 */
	final static PrintStream SYS_OUT = System.out;
	final static PrintStream SYS_ERR = System.err;
	
	final static Logger LOGGER_HIBERNATE_SQL = LogManager.getLogger("org.hibernate.SQL");
	final static Logger LOGGER_HIBERNATE_TYPE = LogManager.getLogger("org.hibernate.type");
	/**
	 * Levels are read once at class load; resetHibernateQueryLogLeve restores these, not whatever
	 * was set just before logHibernateQueries.
	 */
	final static Level LOG_LVL_HIBERNATE_SQL = LOGGER_HIBERNATE_SQL.getLevel();
	final static Level LOG_LVL_HIBERNATE_TYPE = LOGGER_HIBERNATE_TYPE.getLevel();

    /**
     * check if the log4j2 root logger has any appenders and if not add a default console appender
     */
    public static void checkAppenders(boolean debug) {
        Level sollezoLevel = debug ? Level.DEBUG : Level.INFO;
        // The cast requires log4j-core as the log4j2 implementation, otherwise it throws
        // ClassCastException. Only the root logger's own appenders are checked.
        if (org.apache.logging.log4j.core.Logger.class.cast(LogManager.getRootLogger()).getAppenders().isEmpty()) {
            System.out.println("no log-appenders found. adding default console-appender");
            // limit the default stuff
            Configurator.setRootLevel(Level.WARN);

            // and keep the sollezo logger at the requested level
            Configurator.setLevel("de.sollezo", sollezoLevel);
            final org.apache.logging.log4j.core.Logger mLogger = org.apache.logging.log4j.core.Logger.class.cast(LogManager.getLogger("de.sollezo"));
            // Additivity lets de.sollezo events reach the console appender added to root, and its
            // own level lets DEBUG or INFO through although root is at WARN.
            mLogger.setAdditive(true);
            mLogger.setLevel(sollezoLevel);

            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            final Configuration config = ctx.getConfiguration();

            ConsoleAppender appender = ConsoleAppender.createDefaultAppenderForLayout(PatternLayout.createDefaultLayout());
            // Started before it is registered so it accepts events as soon as loggers are
            // attached.
            appender.start();
            config.addAppender(appender);

            final org.apache.logging.log4j.core.Logger rootLogger = org.apache.logging.log4j.core.Logger.class.cast(LogManager.getRootLogger());
            rootLogger.addAppender(appender);
            // Makes existing loggers pick up the changed configuration and the new appender.
            ctx.updateLoggers();
        }
    }

    public static void checkAppenders() {
        checkAppenders(false);
    }
    
    public static void logHibernateQueries() {
		Configurator.setLevel(LOGGER_HIBERNATE_SQL.getName(), Level.DEBUG);
		Configurator.setLevel(LOGGER_HIBERNATE_TYPE.getName(), Level.TRACE);
    }
    
    public static void resetHibernateQueryLogLeve() {
		Configurator.setLevel(LOGGER_HIBERNATE_SQL.getName(), LOG_LVL_HIBERNATE_SQL);
		Configurator.setLevel(LOGGER_HIBERNATE_TYPE.getName(), LOG_LVL_HIBERNATE_TYPE);
    }

    public static void mapJulToSlf4j() {
        // Mapping from jul to slf4j
        LoggerFactory.getLogger("ROOT").debug("mapping java.util.logging to slf4j");
        java.util.logging.Logger rootLogger = java.util.logging.LogManager.getLogManager().getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        // Dropping the existing JUL handlers keeps records from being printed by JUL as well as
        // through the bridge.
        for (Handler handler : handlers) {
            rootLogger.removeHandler(handler);
        }
        SLF4JBridgeHandler.install();
    }

    /**
     * Redirects System.out and System.err to the log4j loggers "out" and "err". In some cases,
     * e.g. for debugging purposes, the original system.out must be used. The parameter
     * allows for this. If true, both the original stream and the logger is used
     *
     * @param preserveOriginal whether the original streams also receive the output
     */
    public static void systemOutErrToLog4j(boolean preserveOriginal) {
        // set the log level for stdout
        Configurator.setLevel("out", Level.INFO);

        // redirect system out & err to log4j output
        if (preserveOriginal) {
            System.setOut(new PrintStream(new LoggerStream(LogManager.getLogger("out"), Level.INFO, SYS_OUT)));
            System.setErr(new PrintStream(new LoggerStream(LogManager.getLogger("err"), Level.ERROR, SYS_ERR)));
        } else {
            System.setOut(new PrintStream(new LoggerStream(LogManager.getLogger("out"), Level.INFO, null)));
            System.setErr(new PrintStream(new LoggerStream(LogManager.getLogger("err"), Level.ERROR, null)));
        }
    }

    public static void systemOutErrToLog4j() {
        systemOutErrToLog4j(false);
    }
    
    /* convenient calls which save having to import other modules */
    
    public static void setToDebug(String packageName) {
    	Configurator.setLevel(packageName, Level.DEBUG);
    }
    
    public static void setToInfo(String packageName) {
    	Configurator.setLevel(packageName, Level.INFO);
    }
    
    public static void setToWarn(String packageName) {
    	Configurator.setLevel(packageName, Level.WARN);
    }
}
