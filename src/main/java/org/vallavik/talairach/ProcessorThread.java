package org.vallavik.talairach;

/**
 * Runs the client's file processing off the event thread.
 */
public class ProcessorThread extends Thread {
	private TalairachClient tdc;

	public ProcessorThread(TalairachClient tdc) {
		this.tdc = tdc;
	}

	public void run() {
		tdc.processThread();
	}
}
