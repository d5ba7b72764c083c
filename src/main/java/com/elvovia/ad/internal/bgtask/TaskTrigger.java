/*
 * Empty marker type that TaskDispatch carries as its trigger; it holds no state.
 */
package com.elvovia.ad.internal.bgtask;

public final class TaskTrigger {
}
