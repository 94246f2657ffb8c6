/*
 * Declares the contract for opening a MyBatis SqlSession selected by a session key.
 */
package com.evleren.panel.server.core.asterisk.service.cdr;

import org.apache.ibatis.session.SqlSession;

public interface AsteriskCdrService {

	SqlSession openSession(String sessionKey);

}
