/*
 * Declares the two annotated MyBatis queries on the Asterisk cdr table. AsteriskCdrManager
 * registers this interface with each per-server factory, so it is used through sessions obtained
 * from that manager. Parameters are bound with #{} placeholders, which MyBatis sends as JDBC
 * prepared-statement parameters rather than as spliced text.
 */
package com.evleren.panel.server.core.asterisk.callhistory;

import com.evleren.panel.server.core.asterisk.driver.CDR;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper for the Asterisk cdr table. Both queries map the same sixteen columns onto CDR
 * properties of the same name.
 */
public interface CdrMapper
{
    /**
     * Matches rows where the extension number equals src or dst, or peerPattern matches channel or
     * dstchannel with LIKE. Rows come back newest first, at most limit of them. peerPattern is
     * used as given, so any wildcards must come from the caller. For example, extenNumber "101",
     * peerPattern "SIP/101-%" and limit 20 return the 20 latest calls touching extension 101.
     */
    public final static String SELECT_FOR_PEER = "SELECT * FROM cdr WHERE src=#{extenNumber} OR dst=#{extenNumber} OR channel LIKE #{peerPattern} OR dstchannel LIKE #{peerPattern} ORDER BY calldate DESC LIMIT #{limit}";
    public final static String SELECT_FOR_UNIQUE_ID = "SELECT * FROM cdr WHERE uniqueid = #{uniqueId}";
    
    /**
     * The annotation mappings apply only to the method they sit on, which is why the same result
     * mapping is declared again for the second query.
     */
    @Select(SELECT_FOR_PEER)
    @Results({
        @Result(property="calldate", column="calldate"),
        @Result(property="clid", column="clid"),
        @Result(property="src", column="src"),
        @Result(property="dst", column="dst"),
        @Result(property="dcontext", column="dcontext"),
        @Result(property="channel", column="channel"),
        @Result(property="dstchannel", column="dstchannel"),
        @Result(property="lastapp", column="lastapp"),
        @Result(property="lastdata", column="lastdata"),
        @Result(property="duration", column="duration"),
        @Result(property="billsec", column="billsec"),
        @Result(property="disposition", column="disposition"),
        @Result(property="amaflags", column="amaflags"),
        @Result(property="accountcode", column="accountcode"),
        @Result(property="uniqueid", column="uniqueid"),
        @Result(property="userfield", column="userfield")
    })
    public List<CDR> selectWithPeerPattern(@Param("peerPattern")String peerPattern, @Param("extenNumber")String extenNumber, @Param("limit")int limit);
    
    /**
     * With a single CDR return type, MyBatis returns null when no row matches and throws when more
     * than one row shares the unique id.
     */
    @Select(SELECT_FOR_UNIQUE_ID)
    @Results({
        @Result(property="calldate", column="calldate"),
        @Result(property="clid", column="clid"),
        @Result(property="src", column="src"),
        @Result(property="dst", column="dst"),
        @Result(property="dcontext", column="dcontext"),
        @Result(property="channel", column="channel"),
        @Result(property="dstchannel", column="dstchannel"),
        @Result(property="lastapp", column="lastapp"),
        @Result(property="lastdata", column="lastdata"),
        @Result(property="duration", column="duration"),
        @Result(property="billsec", column="billsec"),
        @Result(property="disposition", column="disposition"),
        @Result(property="amaflags", column="amaflags"),
        @Result(property="accountcode", column="accountcode"),
        @Result(property="uniqueid", column="uniqueid"),
        @Result(property="userfield", column="userfield")
    })
    public CDR selectWithUniqueId(@Param("uniqueId")String uniqueId);
}
