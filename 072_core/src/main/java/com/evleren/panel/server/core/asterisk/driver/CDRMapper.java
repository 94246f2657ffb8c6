/*
 * Declares MyBatis queries that read call detail records from the cdr table. They return either
 * the latest rows touching one extension or peer, or a single row found by unique id or recording
 * file name. MyBatis builds the implementation at runtime, binding each #{name} placeholder to the
 * argument with the matching @Param name.
 */
package com.evleren.panel.server.core.asterisk.driver;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper interface for handling out CDR to database
 * application
 */
public interface CDRMapper {
	/**
	 * A row matches if the extension number is the source or destination, or if either channel
	 * column fits the pattern. The pattern is used as given, so the caller must supply any %
	 * wildcard. Rows come newest first and are cut at limit, so with limit 10 and 25 matches only
	 * the 10 latest call dates return.
	 */
	static final String SELECT_FOR_PEER = 
 "SELECT * FROM cdr WHERE src=#{extenNumber} OR dst=#{extenNumber} " +
 "OR channel LIKE #{peerPattern} OR dstchannel LIKE #{peerPattern} " +
 "ORDER BY calldate DESC LIMIT #{limit}";
	/**
	 * LIMIT 1 keeps the single-object methods below from failing when several rows share the key;
	 * which row is returned is not ordered.
	 */
	static final String SELECT_FOR_UNIQUE_ID = 
 "SELECT * FROM cdr WHERE uniqueid = #{uniqueId} LIMIT 1";
	/**
	 * Same single-row rule, keyed on an exact match of the recordingfile column.
	 */
	static final String SELECT_FOR_RECORDING_FILE_NAME = 
 "SELECT * FROM cdr WHERE recordingfile = #{recordingFile} LIMIT 1";
	
  @Select(SELECT_FOR_PEER)
  @Results({
		// Each entry copies one column into the CDR property of the same name; all three methods
		// repeat these mappings, so a change to CDR fields must be made in every block.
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
  List<CDR> selectWithPeerPattern(@Param("peerPattern") String peerPattern, 
  	@Param("extenNumber") String extenNumber, @Param("limit") int limit);
  
  /**
   * Returns the one record with this unique id, or null when no row matches, as MyBatis does for a
   * single-object return.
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
  CDR selectWithUniqueId(@Param("uniqueId")String uniqueId);
  
  /**
   * Exact match on the file name with no wildcard; null when no row has it.
   */
  @Select(SELECT_FOR_RECORDING_FILE_NAME)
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
  CDR selectWithFile(@Param("recordingFile")String recordingFile);
}
