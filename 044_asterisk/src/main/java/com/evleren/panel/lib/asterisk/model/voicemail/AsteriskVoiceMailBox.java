/*
 * Represents one named voicemail box inside an AsteriskVoiceMailContext and holds its folders in
 * an indexed collection. Setters fire property events, while addFolder and removeFolder fire
 * collection events named folder that carry the folder involved. Each folder must already carry
 * this box as its voiceMailBox, because adding does not set it.
 */
package com.evleren.panel.lib.asterisk.model.voicemail;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class AsteriskVoiceMailBox extends ModelObject {
		private static final long serialVersionUID = 1L;
		private AsteriskVoiceMailContext voiceMailContext;

        @IndexedCollection.Indexed(true)
        private String name;

        /**
         * Created only by the two-argument constructor; after the no-argument one it is null, so
         * addFolder and removeFolder throw on such an instance.
         */
        private BaseIndexedCollection<AsteriskVoiceMailFolder> folders;

        public AsteriskVoiceMailBox() {
        }

         public AsteriskVoiceMailBox(AsteriskVoiceMailContext voiceMailContext, String name) {
				super();
				this.voiceMailContext = voiceMailContext;
				this.name = name;
				this.folders = new BaseIndexedCollection<AsteriskVoiceMailFolder>(AsteriskVoiceMailFolder.class);
        }

				
		public AsteriskVoiceMailContext getVoiceMailContext() {
				return voiceMailContext;
		}
		
		public void setVoiceMailContext(AsteriskVoiceMailContext voiceMailContext) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			AsteriskVoiceMailContext oldValue = this.voiceMailContext;
			this.voiceMailContext = voiceMailContext;
			cs.firePropertyChange("voiceMailContext", oldValue, voiceMailContext);				
		}
		
		/**
		 * @return name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 */
		public void setName(String name) {
			PropertyChangeSupport cs = getPropertyChangeSupport();
			String oldValue = this.name;
			this.name = name;
			cs.firePropertyChange("name", oldValue, name);				
		}
		
		public IndexedCollection<AsteriskVoiceMailFolder> getFolders() {
				return this.folders;
		}
		
		public void addFolder(AsteriskVoiceMailFolder folder)  {
				this.folders.add(folder);	
				// The add comes first, so listeners that read getFolders already find the new
				// folder.
				getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "folder", folder);
		}
		
		public void removeFolder(AsteriskVoiceMailFolder folder)  {
			// Looks the folder up by its id; one not held here is ignored with no event. remove
			// runs while the event's arguments are built, so the event carries its return value
			// and goes out after the folder is gone.
			if (this.folders.containsIndex("id", folder.getId())) {
				getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "folder", this.folders.remove(folder));		
			}
		}

		@Override
		public String toString() {
			return "AsteriskVoiceMailBox [name=" + name + "]";
		}
}
