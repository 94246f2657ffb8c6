/*
 * Creates a cdr table in an in-memory HSQLDB database and inserts three calls. A MyBatis
 * configuration is then built with CdrMapper as its only mapper. The peer query is checked for
 * which rows match, their newest-first order, the mapped fields and the row limit. The unique-id
 * query is checked for a found row and for an unknown id.
 */
package com.evleren.panel.server.core.asterisk.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evleren.panel.server.core.asterisk.driver.CDR;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;

/**
 * Call records read from an Asterisk cdr table, held here in in-memory HSQLDB, through the mapper
 * that AsteriskCdrManager registers on its session factories.
 */
public class CdrMapperTest {
    @Test
    public void readsCallsOfAPeerNewestFirstAndByUniqueId() throws Exception {
        // HSQLDB finds the in-memory database by its name, so the table created over this
        // connection is seen by the session factory's later connections to the same URL.
        UnpooledDataSource ds = new UnpooledDataSource("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:cdr", "SA", "");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE cdr (calldate TIMESTAMP, clid VARCHAR(80), src VARCHAR(80), dst VARCHAR(80),"
                    + " dcontext VARCHAR(80), channel VARCHAR(80), dstchannel VARCHAR(80), lastapp VARCHAR(80),"
                    + " lastdata VARCHAR(80), duration INT, billsec INT, disposition VARCHAR(45), amaflags INT,"
                    + " accountcode VARCHAR(20), uniqueid VARCHAR(32), userfield VARCHAR(255))");
            // 10:00 call from 201 to 300, answered, with 15 billed seconds and SIP/300-0002 as its
            // destination channel.
            s.execute("INSERT INTO cdr VALUES ('2014-01-01 10:00:00', '\"Ann\" <201>', '201', '300', 'from-internal',"
                    + " 'SIP/201-0001', 'SIP/300-0002', 'Dial', 'SIP/300', 20, 15, 'ANSWERED', 3, '', '1001.1', '')");
            // 12:00 call from 300 to 5000 whose destination channel is SIP/201-0004, so it matches
            // peer 201 only through the channel pattern, not the source number.
            s.execute("INSERT INTO cdr VALUES ('2014-01-01 12:00:00', '\"Bob\" <300>', '300', '5000', 'from-internal',"
                    + " 'SIP/300-0003', 'SIP/201-0004', 'Queue', '5000', 30, 0, 'NO ANSWER', 3, '', '1002.1', '')");
            // 11:00 call between 302 and 303, which touches 201 in no column, so it must stay out
            // of the peer result; it is the row looked up by unique id later.
            s.execute("INSERT INTO cdr VALUES ('2014-01-01 11:00:00', '\"Cy\" <302>', '302', '303', 'from-internal',"
                    + " 'SIP/302-0005', 'SIP/303-0006', 'Dial', 'SIP/303', 5, 2, 'ANSWERED', 3, '', '1003.1', '')");
        }
        Configuration config = new Configuration(new Environment("test", new JdbcTransactionFactory(), ds));
        config.addMapper(CdrMapper.class);
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(config);

        try (SqlSession session = factory.openSession()) {
            CdrMapper mapper = session.getMapper(CdrMapper.class);
            // 201 placed the first call and was reached by channel on the second.
            List<CDR> calls = mapper.selectWithPeerPattern("SIP/201-%", "201", 10);
            // Two of the three rows come back, the 302 to 303 call being left out.
            assertEquals(2, calls.size());
            // Newest first: the 12:00 call comes ahead of the 10:00 one, and the 11:00 call is
            // absent.
            assertEquals("1002.1", calls.get(0).getUniqueid());
            assertEquals("NO ANSWER", calls.get(0).getDisposition());
            assertEquals("1001.1", calls.get(1).getUniqueid());
            assertEquals(15, calls.get(1).getBillsec());
            assertEquals("SIP/300-0002", calls.get(1).getDstchannel());
            // The third argument caps the row count, so a limit of 1 keeps just one of the two
            // matches.
            assertEquals(1, mapper.selectWithPeerPattern("SIP/201-%", "201", 1).size());

            // Lookup by unique id returns the single row for 1003.1, whose destination is 303.
            assertEquals("303", mapper.selectWithUniqueId("1003.1").getDst());
            // An id with no row yields null rather than an exception.
            assertNull(mapper.selectWithUniqueId("none"));
        }
    }
}
