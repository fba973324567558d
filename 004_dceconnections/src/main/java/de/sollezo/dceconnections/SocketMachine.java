/*
 * Drives a line-based text protocol over a TCP socket for one engine at a time. connect clones the
 * given engine, opens the socket if none exists and returns the greeting lines. execute sends one
 * command ended by CRLF and collects reply lines until an empty line or end of stream. An
 * IOException in either method triggers reset, which closes socket and streams, clears the engine
 * and returns the state to NEW, and is then rethrown wrapped. Up to HISTORY_SIZE successful
 * exchanges are kept in history.
 */
package de.sollezo.dceconnections;

import de.sollezo.dceconnections.exception.IOWrapperException;
import de.sollezo.dcemodel.BeanCloner;
import de.sollezo.dcemodel.Engine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SocketMachine extends SingleThreadedMachine {

	private Engine engine;

	private Socket socket = null;

	private BufferedReader inFromServer;
	private BufferedWriter outToServer;
	private boolean isNewConnection = true;
	private static final Logger logger = LogManager.getLogger(SocketMachine.class);
	private List<CommandResponse> history = new LinkedList<CommandResponse>();
	public static final int HISTORY_SIZE = 30;

	@Override
	public List<String> connect(Engine engine) throws IOWrapperException {
		logger.debug("connect()");
		checkCallerThread();
		if(this.engine!=null){
			logger.warn("got connect command, but engine is notset to null");
		}
		if(socket != null){
			logger.error("on connect socket is not null");
			if(socket.isConnected()){
				logger.error("on connect socket is already connected");
			}
		}
		// dont work on the original engine
		this.engine = new BeanCloner<Engine>().clone(engine);
		try{
			// An existing socket is reused, so a second connect without reset only reads another
			// response from the open stream.
			if(socket==null){
				setUpConnection();
			}
			// looking forward to response : Welcome...
			return getServerResponse();
		}catch (IOException ioex){
			reset();
			// The state is read after reset, so the wrapped exception carries NEW.
			throw new IOWrapperException(super.getState(), "connect", ioex);
		}
	}

	@Override
	public List<String> execute(String command) throws IOWrapperException {
		checkCallerThread();
		List<String> res = null;
		try{
			if(command.equals("quit")){
				// Engine timeouts are in seconds, so a busy timeout of 30 becomes 30000 ms for the
				// quit reply.
				socket.setSoTimeout(engine.getBusyTimeout()*1000);
			}
			sendToServer(command);
			res=getServerResponse();
		}catch (IOException ex){
			reset();
			throw new IOWrapperException(super.getState(), command, ex);
		}

		history.add(new CommandResponse(command, res));
		// History only grows on success; the oldest pair is dropped once the size reaches 31,
		// leaving 30.
		if(history.size() > HISTORY_SIZE){
			history.remove(0);
		}
		return res;
	}

	@Override
	public void reset(){
		checkCallerThread();
		logger.debug("reset()");
		cleanUp();
		super.reset();
		// Makes the first read after the next connect switch to the connection timeout again.
		isNewConnection = true;
	}

	private void setUpConnection() throws IOException {
		logger.debug("setUpConnection()");
		// A non-numeric port throws NumberFormatException, which is not an IOException and so
		// leaves connect without the reset.
		int port = Integer.parseInt(engine.getPort());
		socket = new Socket();
		socket.connect(new InetSocketAddress(engine.getHostname(), port) , engine.getCreateSocketTimeoutSec()*1000);
		socket.setSoTimeout(engine.getBusyTimeout()*1000);
		String enc = null;
		enc = "windows-1252";
		enc = "MacRoman";
		enc = "ISO-8859-1";
		enc = "UTF-8";
		// Only this last assignment takes effect, so both streams use ISO-8859-2.
		enc = "ISO-8859-2";
		logger.debug("using encoding: " + enc);
		inFromServer = new BufferedReader(new InputStreamReader(socket.getInputStream(), enc));
		outToServer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), enc));
	}

	@Override
	public List<String> getServerResponse() throws IOException{
		List<String> res = new LinkedList<String>();
		String currentLine = null;
		boolean done = false;
		// Neither terminator is added to the result, so a reply that starts with a blank line
		// gives an empty list.
		do{
			currentLine = getStringFromServer();
			if(currentLine == null){
				done = true;
				return res;
			}else if(currentLine.equals("")){
				done = true;
				return res;
			}else{
				res.add(currentLine);
			}
		}while(!done);
		return  res;
	}

	private String getStringFromServer() throws IOException {
		String res = "";
		try{
			// The socket timeout set in setUpConnection holds until this first read; from here on
			// reads use the connection timeout.
			if(isNewConnection){
				socket.setSoTimeout(engine.getConnectionTimeoutSec()*1000);
				isNewConnection = false;
			}
			res = inFromServer.readLine();
		}catch (SocketTimeoutException timeoutException){
			int timeout = isNewConnection ? engine.getBusyTimeout() : engine.getConnectionTimeoutSec();
			logger.warn("readLine() timed out in state:" + super.getState() + " timeOut:" + timeout);
			throw timeoutException;
		}catch(IOException ex){
			logger.warn("readline threw:",ex);
			throw ex;
		}
		return res;
	}

	private void sendToServer(String  command) throws IOException{
		// Leftover lines from an earlier reply are read and only logged, so they are not taken as
		// the answer to this command.
		if(inFromServer.ready()){
			List<String> res = getServerResponse();
			logger.debug("There is something left in the server queue, maybe because of timeout:" + res);
		}
		synchronized (outToServer) {
			outToServer.write(command+"\r\n");
			outToServer.flush();
		}

	}

	private void cleanUp(){
		logger.debug("cleanUp");
		if(socket !=null && socket.isConnected()){
			try {
				socket.close();
			} catch (IOException e) {
				logger.warn("Exception while closing socket",e);
			}
		}
		if(inFromServer != null){
			try {
				inFromServer.close();
			} catch (IOException ex){
				logger.warn("Exception while closing inputStream",ex);
			}
		}

		if(outToServer != null){
			try {
				outToServer.close();
			} catch (IOException ex) {
				logger.warn("Exception while closing outputStream",ex);
			}
		}


		// Clearing socket lets the next connect open a fresh connection instead of reusing the
		// closed one.
		socket = null;
		engine = null;
	}

	@Override
	public List<CommandResponse> getHistory() {
		return new BeanCloner<List<CommandResponse>>().clone(history);
	}

	@Override
	public String getEngineName(){
		String res = "";
		// Returns an empty string while no engine is set, such as before connect or after reset.
		if( null != this.engine){
			res = engine.getEngineName();
		}
		return res;
	}

}
