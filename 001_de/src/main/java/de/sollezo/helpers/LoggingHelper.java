package de.sollezo.helpers;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class LoggingHelper {

    /**
     * Captured when the class is initialised, so redirecting more than once still tees to the
     * streams seen at that time, not to an earlier LoggerStream.
     */
    static final PrintStream SYS_OUT = System.out;
    static final PrintStream SYS_ERR = System.err;

    static final Logger LOGGER_HIBERNATE_SQL = Logger.getLogger("org.hibernate.SQL");
    static final Logger LOGGER_HIBERNATE_TYPE = Logger.getLogger("org.hibernate.type");
    /**
     * Also captured at class initialisation. A level that was never set is null, and restoring
     * null makes the logger inherit again.
     */
    static final Level LOG_LVL_HIBERNATE_SQL = LOGGER_HIBERNATE_SQL.getLevel();
    static final Level LOG_LVL_HIBERNATE_TYPE = LOGGER_HIBERNATE_TYPE.getLevel();

    public static void checkAppenders(boolean debugForSollezo) {
	// Acts only when the root logger has no appender at all; an existing configuration, including
	// its levels, is left untouched.
	if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {

	    System.out.println("no log-appenders found. adding default console-appender");

	    Logger.getRootLogger().addAppender(
		    new ConsoleAppender(new PatternLayout("%d{ISO8601} %5p %m%n")));

	    Logger.getRootLogger().setLevel(Level.WARN);
	    Logger.getLogger("de.sollezo").setLevel(Level.INFO);
	    if (debugForSollezo) {
		// Overrides the INFO level set just above.
		Logger.getLogger("de.sollezo").setLevel(Level.DEBUG);
	    }

	}
    }

    public static void checkAppenders() {
	checkAppenders(false);
    }

    /**
     * use with care - will generate a lot of output!
     * 
     */
    public static void logHibernateQueries() {
	LOGGER_HIBERNATE_SQL.setLevel(Level.DEBUG);
	LOGGER_HIBERNATE_TYPE.setLevel(Level.TRACE);
    }

    /**
     * revert {@link #logHibernateQueries()} to the previous settings
     * 
     */
    public static void resetHibernateQueryLogLeve() {
	LOGGER_HIBERNATE_SQL.setLevel(LOG_LVL_HIBERNATE_SQL);
	LOGGER_HIBERNATE_TYPE.setLevel(LOG_LVL_HIBERNATE_TYPE);
    }

    /**
     * use when application uses java.util.logging to have messages that are
     * logged with java.util.logging forwarded to slf4j: removes all handlers
     * of the java.util.logging root logger and installs the SLF4JBridgeHandler
     * 
     */
    public static void mapJulToSlf4j() {

	Logger.getRootLogger().debug("mapping java.util.logging to slf4j");

	java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");
	Handler[] handlers = rootLogger.getHandlers();
	// Existing handlers are removed first so records are not written by them as well as through
	// the bridge.
	for (int i = 0; i < handlers.length; i++) {
	    rootLogger.removeHandler(handlers[i]);
	}
	SLF4JBridgeHandler.install();

    }

    /**
     * replaces sysout and sysErr with an implementation that will forward
     * messages to log4j
     * 
     * @see #systemOutErrToLog4j(boolean preserveOriginalOutput)
     */
    public static void systemOutErrToLog4j() {
	systemOutErrToLog4j(false);
    }

    /**
     * replaces systemout and systemerr with log4j<br>
     * 
     * <b><u>WARNING: use only for debugging when you have log4j-appender that
     * log to file/remote</u></b>
     * 
     * @param preserveOriginalOutput
     */
    public static void systemOutErrToLog4j(boolean preserveOriginalOutput) {
	// Set so INFO writes pass through "out" even when the root level is WARN, as checkAppenders
	// sets it.
	Logger.getLogger("out").setLevel(Level.INFO);
	if (preserveOriginalOutput) {
	    System.setOut(new PrintStream(
		    new LoggerStream(Logger.getLogger("out"), Level.INFO, SYS_OUT)));
	    System.setErr(new PrintStream(
		    new LoggerStream(Logger.getLogger("err"), Level.ERROR, SYS_ERR)));
	} else {
	    System.setOut(
		    new PrintStream(new LoggerStream(Logger.getLogger("out"), Level.INFO, null)));
	    System.setErr(
		    new PrintStream(new LoggerStream(Logger.getLogger("err"), Level.ERROR, null)));
	}


    }

}
