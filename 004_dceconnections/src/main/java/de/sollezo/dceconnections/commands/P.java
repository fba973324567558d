/*
 * Protocol vocabulary shared by the commands: keywords sent to the server, the welcome banners and
 * end markers found in replies, numeric return codes, and digit strings for machine states.
 */
package de.sollezo.dceconnections.commands;

public class P {

	public static final String CONNECT = "connect";
	public static final String LOGON = "logon";
	public static final String PASSWD = "passwd";
	public static final String QUIT = "quit";
	public static final String LOGOFF = "logoff";

	public static final String VERSION = "version";
	public static final String STATUS = "status";
	public static final String WHOAMI = "whoami";
	public static final String APPMODE = "appmode";

	public static final String EVENTCOUNT = "eventcount";
	public static final String EVENTLOG = "eventlog";

	public static final String GETCERTS = "getcerts";
	public static final String SELECTCERT = "selectcert";
	public static final String SIGNERCERT = "signercert";
	
	public static final String START = "start";
	public static final String STOP = "stop";
	public static final String PAUSE = "pause";
	public static final String RESUME = "resume";
	
	public static final String SIGN = "sign";
	
	/**
	 * Connect accepts either banner, but AbstractCommand.parseFirstLine only checks the English
	 * one.
	 */
	public static final String SERVER_WELCOME_MESSAGE = "Welcome on Host";
	public static final String SERVER_WELCOME_MESSAGE_DE = "Willkommen auf dem Host";
	public static final String EVENT_LOG_END = "EVENT-LOG-END";
	public static final String CERTIFICATE_LIST_END = "CERTIFICATE-LIST-END";
	

	public static final String RUNNING = "1";
	public static final String PAUSED  = "2";
	public static final String STOPPED = "3";
	public static final String INITIALIZED = "4";	

	/**
	 * parseFirstLine accepts only SUCCESS and WARNING as leading codes; any other number becomes a
	 * ProtocolException.
	 */
	public static final int SUCCESS = 100;
	public static final int WARNING = 101;
	public static final int ERROR   = 200;

	public static final int CONNECTION_FAILED = 600;
	public static final int TIMEOUT = 700;
}
