/*
 * Holds tasks of any type in a lock-free FIFO queue, together with a context object. This class
 * only appends to it.
 */
package com.elvovia.ad.internal.bgtask;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class TaskQueue {

	public final Object context;
	/** Enqueued tasks, oldest first. */
	public final Queue<Object> tasks = new ConcurrentLinkedQueue<>();

	public TaskQueue(Object context) {
		this.context = context;
	}

	public void enqueue(Object task) {
		tasks.add(task);
	}

}
