package com.evleren.panel.server.core.database.impl;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Function;

import org.apache.ibatis.session.SqlSession;

/**
 * Binds one SqlSession to one mapper type; closing this closes that session.
 */
public class MapperSession<T> implements Closeable {
	private SqlSession session;
	private boolean closed = false;
	private final Class<T> mapperClass;

	public MapperSession(final Class<T> mapperClass, final SqlSession session) {
		this.mapperClass = mapperClass;
		this.session = session;
	}

	/**
	 * Execute a function in a transaction block. Automatic commit and rollback
	 * will occur for you.
	 */
	public <R> R transaction(final Function<T, R> query) {
		try {
			final R result = query.apply(session.getMapper(mapperClass));
			session.commit();
			return result;
		} catch (final Exception e) {
			// Rolls back if the query or the commit fails, then rethrows the same exception.
			session.rollback();
			throw e;
		}
	}

	/**
	 * Return a mapper instance of the type this Session was created for.
	 */
	public T mapper() {
		return session.getMapper(mapperClass);
	}

	/**
	 * Calls session.close() if it hasn't been closed yet.
	 */
	@Override
	public void close() throws IOException {
		if (closed)
			return;
		session.close();
		// Set after closing, so a repeated close() does nothing.
		closed = true;
	}
}
