/*
 * Abstract ContentProvider base that keeps a separate Boolean flag for each thread.
 */
package com.mivorio.dev137436.app246770;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
