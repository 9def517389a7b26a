/*
 * Gives 1, 2, 3 and so on from one atomic counter, distinct across threads.
 */
package com.miritix.abba;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids unique within the process, such as PendingIntent request codes. */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
