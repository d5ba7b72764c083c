/*
 * Pairs one fixed TaskQueue with a plain ArrayList of hosts, to which callers may add.
 */
package com.elvovia.ad.internal.bgtask;

import java.util.ArrayList;
import java.util.List;

/** Hosts that share one queue. */
public final class TaskGroup {

	public final TaskQueue queue;
	public final List<TaskHost> hosts = new ArrayList<>();

	public TaskGroup(TaskQueue queue) {
		this.queue = queue;
	}

}
