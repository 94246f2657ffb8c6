package com.evleren.panel.server.deployment;

/**
 * Represents an entry to the map that pairs a file token
 * with a file path. The timestamp indicates the time when this
 * token was added to the map - in terms of milliseconds since January 1, 1970.
 * The timestamp allows old tokens to be timed out over
 * a duration.
 * 
 * @see TokenTimeoutTimer
 *
 */
class TokenEntry
{
		private String filePath;
		/**
		 * Milliseconds from System.currentTimeMillis(), compared by TokenTimeoutTask against 15 *
		 * 60000 = 900000 ms.
		 */
		private long timestamp;
		
		/**
		 * 
		 * @param filePath
		 * 		The path on this file system,
		 * 		not prefixed with a relative path
		 * 		relative to the servlet.
		 * 
		 * @param timestamp
		 * 		The time when this token
		 * 		was added to the map.
		 */
		public TokenEntry(TokenizedFileServlet parent, String filePath, long timestamp)
		{
			// The parent is not kept. Path and timestamp are fixed after construction, since there
			// are no setters.
			this.filePath = filePath;
			this.timestamp = timestamp;
		}
		/**
		 * Retrieve the path component
		 * to the file on this file system.
		 * For example /etc/passwd in UNIX.
		 * 
		 * @return the filePath
		 */
		public String getFilePath()
		{
			return filePath;
		}

		/**
		 * Retrieve the timestamp added
		 * to this token.
		 * 
		 * @return the timestamp
		 */
		public long getTimestamp()
		{
			return timestamp;
		}
		
}
