package com.elvovia.ad.internal;

import com.elvovia.ad.internal.bgtask.TaskQueue;

public final class PageLoader {

	/** Guards {@link #loading} and {@link #loaded}. */
	public final Object lock = new Object();
	public boolean loading;
	public boolean loaded;
	public final TaskQueue taskQueue;

	public PageLoader(TaskQueue taskQueue) {
		this.taskQueue = taskQueue;
	}

	public LoadTask createTask(int count) {
		return new LoadTask(count);
	}

	/** A request to load {@link #count} items. */
	public static final class LoadTask {

		public final int count;

		LoadTask(int count) {
			this.count = count;
		}

	}

}
