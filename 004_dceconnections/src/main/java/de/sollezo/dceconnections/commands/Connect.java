/*
 * Opens the connection instead of sending a text command: execute replaces the base flow and
 * passes the engine to Machine.connect. The greeting is accepted only if its first line starts
 * with the English or German welcome banner, which sets SUCCESS. A null, empty or other reply
 * raises MalformedResponseException tagged with the connect keyword, and no numeric code is
 * parsed.
 */
package de.sollezo.dceconnections.commands;

import de.sollezo.dceconnections.Machine;
import de.sollezo.dceconnections.exception.IOWrapperException;
import de.sollezo.dceconnections.exception.MalformedResponseException;
import de.sollezo.dceconnections.exception.ProtocolException;
import de.sollezo.dcemodel.Engine;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Connect extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(Connect.class);

	@Override
	public String getServerCommand() {
		return P.CONNECT;
	}

	private Engine engine;

	public Connect(Engine engine) {
		this.engine = engine;
	}

	@Override
	public void execute(Machine machine) throws IOWrapperException,ProtocolException ,MalformedResponseException{
		logger.debug("client wants to connect to: " + engine);
		List<String> res = machine.connect(engine);
		logger.debug(res==null ? "server: <null>" : "server: " + res); 

		if(res == null || res.size() ==0){
			throw new  MalformedResponseException(machine.getState(),P.CONNECT,res);
		}
		String  first = res.get(0);
		if(first.startsWith(P.SERVER_WELCOME_MESSAGE) || first.startsWith(P.SERVER_WELCOME_MESSAGE_DE)){
			this.serverReturnCode = P.SUCCESS;
			return;
		}else{
			throw new MalformedResponseException(machine.getState(),P.CONNECT,res);
		}
	}
}
