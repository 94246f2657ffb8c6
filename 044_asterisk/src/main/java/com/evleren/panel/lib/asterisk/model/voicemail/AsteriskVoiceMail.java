/*
 * Describes one voicemail message: its folder, identifier, agent, file path, caller ID, duration,
 * time and a token file path. Extending ModelObject, it reports each property change through
 * getPropertyChangeSupport, assigning the new value before firing so listeners read the updated
 * state. The folder field points back to the AsteriskVoiceMailFolder that holds the message;
 * neither the constructor nor setFolder puts the message into that folder's collection, which only
 * the folder's addVoiceMail does.
 */
package com.evleren.panel.lib.asterisk.model.voicemail;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class AsteriskVoiceMail extends ModelObject {
		private static final long serialVersionUID = 1L;
		/**
		 * Back-reference to the owning folder; keeping it in step with that folder's voiceMail
		 * collection is up to the caller.
		 */
		private AsteriskVoiceMailFolder folder;

        /**
         * Uses the plain Indexed form, while the key fields of the parent classes pass true.
         */
        @IndexedCollection.Indexed
        private String identifier;
        private String agentIdentifier;
        private String filePath;
        private String callerIdName;
        private String callerIdNumber;
        private long duration;
        private long time;
        private String tokenFilePath;

        /**
         * Leaves all references null and duration and time at 0.
         */
        public AsteriskVoiceMail() {
        }

        /**
         * Sets every field except tokenFilePath, which stays null until setTokenFilePath runs;
         * nothing is fired here.
         */
        public AsteriskVoiceMail(AsteriskVoiceMailFolder folder, String identifier, String agentIdentifier, String filePath, String callerIdName, String callerIdNumber, long duration, long time) {
				super();
				this.folder = folder;
				this.identifier = identifier;
				this.agentIdentifier = agentIdentifier;
				this.filePath = filePath;
				this.callerIdName = callerIdName;
				this.callerIdNumber = callerIdNumber;
				this.duration = duration;
				this.time = time;
		}

				
		public AsteriskVoiceMailFolder getFolder() {
				return folder;
		}
		
		public void setFolder(AsteriskVoiceMailFolder folder) {
			// Fires a folder event but leaves both folders' message collections unchanged.
			PropertyChangeSupport cs = getPropertyChangeSupport();
			AsteriskVoiceMailFolder oldValue = this.folder;
			this.folder = folder;
			cs.firePropertyChange("folder", oldValue, folder);				
		}


		/**
		 * @return the identifier
		 */
		public String getIdentifier() {
			return identifier;
		}

		/**
		 * @param identifier the identifier to set
		 */
		public void setIdentifier(String identifier) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			String oldValue = this.identifier;
			this.identifier = identifier;
			cs.firePropertyChange("identifier", oldValue, identifier);		
		}

		/**
		 * @return the agentIdentifier
		 */
		public String getAgentIdentifier() {
			return agentIdentifier;
		}

		/**
		 * @param agentIdentifier the agentIdentifier to set
		 */
		public void setAgentIdentifier(String agentIdentifier) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			String oldValue = this.agentIdentifier;
			this.agentIdentifier = agentIdentifier;
			cs.firePropertyChange("agentIdentifier", oldValue, agentIdentifier);	
		}

		/**
		 * @return the filePath
		 */
		public String getFilePath() {
			return filePath;
		}

		/**
		 * @param filePath the filePath to set
		 */
		public void setFilePath(String filePath) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			String oldValue = this.filePath;
			this.filePath = filePath;
			cs.firePropertyChange("filePath", oldValue, filePath);	
		}

		/**
		 * @return the callerIdName
		 */
		public String getCallerIdName() {
			return callerIdName;
		}

		/**
		 * @param callerIdName the callerIdName to set
		 */
		public void setCallerIdName(String callerIdName) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			String oldValue = this.callerIdName;
			this.callerIdName = callerIdName;
			cs.firePropertyChange("callerIdName", oldValue, callerIdName);				
		}
		
        public String getCallerIdNumber() {
                return callerIdNumber;
        }
        
        public void setCallerIdNumber(String callerIdNumber) {
                PropertyChangeSupport cs = getPropertyChangeSupport();
                String oldValue = this.callerIdNumber;
                this.callerIdNumber = callerIdNumber;
                cs.firePropertyChange("callerIdNumber", oldValue, callerIdNumber);                                
        }

		/**
		 * @return the duration
		 */
		public long getDuration() {
			return duration;
		}

		/**
		 * @param duration the duration to set
		 */
		public void setDuration(long duration) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			// Boxing the old value to Long makes the call resolve to the Object overload of
			// firePropertyChange, so values are compared with equals: setting 30 when duration is
			// already 30 sends no event.
			Long oldValue = this.duration;
			this.duration = duration;
			cs.firePropertyChange("duration", oldValue, duration);				
		}

		/**
		 * @return the time
		 */
		public long getTime() {
			return time;
		}

		/**
		 * @param time the time to set
		 */
		public void setTime(long time) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			// Same boxing as in setDuration, so an unchanged time fires nothing.
			Long oldValue = this.time;
			this.time = time;
			cs.firePropertyChange("time", oldValue, time);				
		}
		
		/**
		 * @return tokenFilePath
		 */
		public String getTokenFilePath() {
			return tokenFilePath;
		}

		/**
		 * @param tokenFilePath
		 */
		public void setTokenFilePath(String tokenFilePath) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			String oldValue = this.tokenFilePath;
			this.tokenFilePath = tokenFilePath;
			cs.firePropertyChange("tokenFilePath", oldValue, tokenFilePath);	
		}

		/**
		 * Leaves out folder, so printing a message does not also print its folder.
		 */
		@Override
		public String toString() {
			return "AsteriskVoiceMail [identifier=" + identifier
					+ ", agentIdentifier=" + agentIdentifier + ", filePath="
					+ filePath + ", callerIdName=" + callerIdName
					+ ", callerIdNumber=" + callerIdNumber + ", duration="
					+ duration + ", time=" + time + ", tokenFilePath=" + tokenFilePath + "]";
		}
}
