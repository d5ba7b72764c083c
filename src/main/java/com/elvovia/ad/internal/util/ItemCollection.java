package com.elvovia.ad.internal.util;

import java.util.ArrayList;
import java.util.List;

public final class ItemCollection<T> {

	public final List<T> items = new ArrayList<>();

	/** Adds every item to {@code target}, in order. */
	public void copyTo(List<? super T> target) {
		target.addAll(items);
	}

}
