/*
 * Represents one folder of a voicemail box, keyed by its Type, and holds the messages filed in it.
 * The box and type setters fire property events; addVoiceMail and removeVoiceMail fire collection
 * events named voiceMail carrying the affected message.
 */
package com.evleren.panel.lib.asterisk.model.voicemail;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class AsteriskVoiceMailFolder extends ModelObject {
 
	   	/**
	   	 * The five folder kinds; the constructor and setType accept only these.
	   	 */
	   	public enum Type {INBOX, OLD, WORK, FAMILY, FRIENDS}

        private AsteriskVoiceMailBox voiceMailBox;

        @IndexedCollection.Indexed(true)
        private Type type;

        /**
         * Messages filed here; null after the no-argument constructor, so adding or removing then
         * throws.
         */
        private BaseIndexedCollection<AsteriskVoiceMail> voiceMail;
        private static final long serialVersionUID = 1L;

        public AsteriskVoiceMailFolder() {
        }

         public AsteriskVoiceMailFolder(AsteriskVoiceMailBox voiceMailBox, Type type) {
				super();
				this.voiceMailBox = voiceMailBox;
				this.type = type;
				this.voiceMail = new BaseIndexedCollection<AsteriskVoiceMail>(AsteriskVoiceMail.class);
        }

                
		public AsteriskVoiceMailBox getVoiceMailBox() {
				return voiceMailBox;
		}
		
		public void setVoiceMailBox(AsteriskVoiceMailBox voiceMailBox) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			AsteriskVoiceMailBox oldValue = this.voiceMailBox;
			this.voiceMailBox = voiceMailBox;
			cs.firePropertyChange("voiceMailBox", oldValue, voiceMailBox);				
		}
		

		/**
		 * @return the type
		 */
		public Type getType() {
			return type;
		}

		/**
		 * @param type the type to set
		 */
		public void setType(Type type) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			Type oldValue = this.type;
			this.type = type;
			cs.firePropertyChange("type", oldValue, type);				
		}
		
		public IndexedCollection<AsteriskVoiceMail> getVoiceMail() {
				return this.voiceMail;
		}
		
		public void addVoiceMail(AsteriskVoiceMail voiceMail)  {
				this.voiceMail.add(voiceMail);	
				// Added before the event, so listeners find the message already in getVoiceMail.
				getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "voiceMail", voiceMail);
		}
		
		public void removeVoiceMail(AsteriskVoiceMail voiceMail)  {
			// Checks by id first, so a message from another folder is ignored with no event; the
			// event goes out after remove returns.
			if (this.voiceMail.containsIndex("id", voiceMail.getId())) {
				getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "voiceMail", this.voiceMail.remove(voiceMail));		
			}
		}

		@Override
		public String toString() {
			return "AsteriskVoiceMailFolder [type=" + type + "]";
		}

}
