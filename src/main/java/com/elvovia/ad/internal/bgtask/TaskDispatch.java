package com.elvovia.ad.internal.bgtask;

/** One trigger queued for a task group, with its queue's context. */
public final class TaskDispatch {

	public final TaskTrigger trigger;
	public final Object context;

	public TaskDispatch(TaskTrigger trigger, Object context) {
		this.trigger = trigger;
		this.context = context;
	}

}
