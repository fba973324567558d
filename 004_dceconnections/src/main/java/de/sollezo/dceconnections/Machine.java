package de.sollezo.dceconnections;

import de.sollezo.dceconnections.exception.IOWrapperException;
import de.sollezo.dcemodel.Engine;

import java.io.IOException;
import java.util.List;

/**
 * The Machine interfaces handles sent and received commands to/from
 * a Distinct Crypto Engine Server.
 *
 */

public interface Machine {

	public String getEngineName();

	/**
	 * Connects to the Server of the given engine.
	 *
	 * @return List of lines that were sent by the server
	 */
	public List<String> connect(Engine e) throws IOWrapperException;
	public List<String> execute(String command) throws IOWrapperException;
	public MachineState getState();

	/**
	 * Resets the connection.
	 */
	public void reset();

	/**
	 * isPossibleSuccessor on the current state tells whether the move is allowed.
	 */
	public void setNextState(MachineState ms);

	public List<CommandResponse> getHistory();

	public List<String> getServerResponse() throws IOException;

}
