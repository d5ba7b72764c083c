package com.elvovia.ad.internal.bgtask;

import java.util.concurrent.Executor;

public final class TaskHost {

	public final Handler handler;

	public TaskHost(Handler handler) {
		this.handler = handler;
	}

	/** Runs posted work on the host's thread, i.e. through the host's executor. */
	public static final class Handler {

		private final Executor executor;

		public Handler(Executor executor) {
			this.executor = executor;
		}

		public void post(Runnable runnable) {
			executor.execute(runnable);
		}

	}

}
