/*
 * Keeps a protocol state and the thread allowed to drive it. Each method calls checkCallerThread
 * first, which binds the first calling thread and later only logs warnings when another thread
 * calls, without blocking it. reset returns the state to NEW and unbinds the thread, so the next
 * caller becomes the owner.
 */
package de.sollezo.dceconnections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SingleThreadedMachine implements Machine {

	private static final Logger logger = LogManager.getLogger(SingleThreadedMachine.class);
	private Thread myCallerThread;

	@Override
	public void reset(){
		checkCallerThread();
		state = MachineState.NEW;
		myCallerThread = null ;
	}

	private volatile MachineState state = MachineState.NEW;

	protected void checkCallerThread(){
		Thread caller = Thread.currentThread();
		if(myCallerThread == null){
			myCallerThread = caller;
		}else{
			if(caller.equals(myCallerThread)){
				return;
			}else{
				logger.warn("Accessed by wrong thread. My thread:\n" + myCallerThread + " caller Thread:\n" + caller);
				logger.warn("oldThread.isAlive():" + myCallerThread.isAlive() );
			}
		}
	}

	@Override
	public MachineState getState() {
		checkCallerThread();
		return this.state;
	}

	@Override
	public void setNextState(MachineState next){
		checkCallerThread();
		// An invalid transition leaves the state unchanged and only logs; the caller gets no
		// exception.
		if(state.isPossibleSuccessor(next)){
			logger.debug("Machine: changing state from " + state + " to " + next);
			state = next;
		}else{
			logger.fatal("Protocol implementation exception: " + next + " is not a valid successor to " + state + ".");
		}
	}
}
