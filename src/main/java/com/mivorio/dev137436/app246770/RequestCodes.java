package com.mivorio.dev137436.app246770;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so PendingIntents built for
 * different purposes never replace each other.
 */
public final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
