/*
 * Base for protocol commands: execute sends getServerCommand through a Machine, checks the first
 * reply line and then hands the reply to extractDataFromServerResponse. The first line must be the
 * welcome banner or begin with a number; codes other than SUCCESS or WARNING raise
 * ProtocolException, and lines with no leading number raise MalformedResponseException. The
 * accepted code is stored in serverReturnCode. Helpers split reply lines and parse timestamps for
 * the subclasses.
 */
package de.sollezo.dceconnections.commands;

import de.sollezo.dceconnections.Machine;
import de.sollezo.dceconnections.MachineState;
import de.sollezo.dceconnections.exception.IOWrapperException;
import de.sollezo.dceconnections.exception.MalformedResponseException;
import de.sollezo.dceconnections.exception.ProtocolException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractCommand {

	private static final Logger logger = LogManager.getLogger(AbstractCommand.class);
	/**
	 * Stays null until parseFirstLine accepts a response.
	 */
	protected Integer serverReturnCode;
	
	protected String maschineName = "";

	public abstract String getServerCommand() ;

	protected void extractDataFromServerResponse(List<String> response) throws MalformedResponseException {
		// no-op
	}

	public void execute(Machine machine) throws IOWrapperException,ProtocolException , MalformedResponseException{
		logger.debug("entering execute()");
		maschineName = machine.getEngineName();
		String command = getServerCommand();
		// toString() may hide secrets contained in the command
		logger.debug("client: " + toString());
		List<String> res = machine.execute(command);
		// An empty reply means the answer began with a blank line, so one more block of lines is
		// read and parsed instead.
		if(res.isEmpty()){
			try {
				res = machine.getServerResponse();
			} catch (IOException ex) {
				throw new IOWrapperException(machine.getState(), toString(), ex);
			}
		}
		logger.debug(res==null ? "server: <null>" : "server: " + res);
		parseFirstLine(machine.getState(), res);
		extractDataFromServerResponse(res);
		logger.debug("leaving execute()");	}


	public Integer getServerReturnCode() {
		return serverReturnCode;
	}

	// the exceptions keep the command as toString() shows it, which hides secrets
	private void parseFirstLine(MachineState state, List<String> res) throws MalformedResponseException, ProtocolException {
		
		if(res == null || res.size() ==0){
			throw new MalformedResponseException(state, toString(),res) ;
		}
		String  first = res.get(0);
		// The greeting counts as SUCCESS even though it carries no numeric code.
		if(first.startsWith(P.SERVER_WELCOME_MESSAGE)){
			serverReturnCode = P.SUCCESS;
			return;
		}
		
		// Takes the leading digits after optional whitespace; " 101 done" gives 101.
		Pattern pattern = Pattern.compile("^\\s*([\\d]+)");
		Matcher matcher = pattern.matcher(first);
		if (!matcher.find()) {
			throw new MalformedResponseException(state, toString(),res) ;
		}

		Integer result = null;
		String errcode = matcher.group(1);
		try{
			// This can only fail when the digits exceed the int range.
			result = Integer.parseInt(errcode);
		}catch(NumberFormatException nfe){
			throw new MalformedResponseException(state, toString(),res) ;
		}

		// The comparison unboxes result, so 100 and 101 pass and 200 throws.
		if(result != P.SUCCESS && result != P.WARNING){
			throw new ProtocolException(state, toString(),res);
		}
		serverReturnCode  = result;

	}

	protected final String digitsOnly(String s){
		return s.replaceAll("[^\\d]","");
	}

	protected final String lastWord(String s){
		// "mode is 2" gives "2"; a string made only of whitespace splits to no parts and returns
		// null.
		String[] ss = s.split("\\s");
		int l = ss.length;
		if(l==0){
			return null;
		}
		return ss[l-1].trim();
	}

	protected final String secondOrEmpty(String s){
		// Needs exactly two tab-separated fields: "key\tvalue" gives "value", while "a\tb\tc"
		// gives "".
		String[] ss = s.split("\\t");
		int l = ss.length;
		if(l!=2){
			return "";
		}
		return ss[1].trim();
	}

	protected Date parseDate(String dateAsString) {
		Date result = null;
		if(null != dateAsString && ! dateAsString.isEmpty()){
			try {
				// A new formatter is created on each call; a text that does not match the pattern
				// is logged and gives null.
				DateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
				result = sdf.parse(dateAsString);
			} catch (ParseException pex) {
				result = null;
				logger.error("unable to decode date", pex);
			}
		}
		return result;
	}




	@Override
	public  String toString(){
		return getServerCommand();
	}

}
