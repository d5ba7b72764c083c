package com.elvovia.ad.internal.bgtask;

/** Posted to a host's handler when its group's queue receives work. */
public final class TaskRunnable implements Runnable {

	public final TaskHost host;

	public TaskRunnable(TaskHost host) {
		this.host = host;
	}

	@Override
	public void run() {
		// What a host does with its group's queue is not defined by this code base yet.
	}

}
