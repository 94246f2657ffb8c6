package com.evleren.panel.server.core.database;

import com.evleren.panel.server.core.database.impl.MapperSession;

import org.apache.ibatis.session.SqlSession;

/**
 * Sessions from openSession() and MapperSession instances are owned by the caller, who must close
 * them after use.
 */
public interface MybatisDatabaseService {
	/**
	 * Open a new database session.
	 */
	public SqlSession openSession();

	/**
	 * Open a new database session for the specified mapper. After finishing a
	 * transaction the Session should be closed.
	 * 
	 * @param type
	 *            Mapper type to be returned.
	 * @return A mapper session for the given mapper type.
	 */
	public <T> MapperSession<T> session(final Class<T> type);

	/**
	 * Add a mapper class.
	 */
	public <T> void addMapper(final Class<T> type);
}
