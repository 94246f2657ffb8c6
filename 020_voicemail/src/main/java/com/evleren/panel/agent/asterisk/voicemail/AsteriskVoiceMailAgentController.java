/*
 * Mirrors a voicemail directory tree on disk into an AsteriskVoiceMailModel and keeps the two in
 * step through folder watchers. Below rootPath the tree has four levels: context directories,
 * mailbox directories, the five fixed folder directories, and the .txt metadata files inside them,
 * each parsed into an AsteriskVoiceMail. Each level has an add and a remove method, and a watch
 * adapter that calls them. A parallel Directory tree, rooted at mainDirectory and keyed by
 * absolute path, records each watch descriptor and model object so that later removals and renames
 * can find them. Watchers, and so events, exist only after start, and stop tears the tree down
 * from the top.
 */
package com.evleren.panel.agent.asterisk.voicemail;

import com.evleren.panel.agent.asterisk.voicemail.util.Directory;
import com.evleren.panel.agent.asterisk.voicemail.util.Utilities;
import com.evleren.panel.inotify.FolderWatchAdapter;
import com.evleren.panel.inotify.FolderWatcher;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.admin.request.remote.RemoteAgentRegisterRequest;
import com.evleren.panel.lib.admin.request.remote.RemoteAgentUnregisterRequest;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailBox;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailContext;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailFolder;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailModel;
import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.request.api.Reply;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one model and one Directory tree. The watch adapters below are inner classes so that their
 * callbacks reach this instance's state directly.
 */
public class AsteriskVoiceMailAgentController {
  
  /**
   * Names the published model ("...model-" + identifier) and is stored on every AsteriskVoiceMail
   * built here.
   */
  private String identifier = null;
  /**
   * Directory that start watches; also the prefix stripped from metadata paths when token file
   * paths are built.
   */
  private String rootPath = null;
  /**
   * Extension appended to each token file path after the metadata file's path has been cut down by
   * getFilePathWithoutExt.
   */
  private String resourceExtension = null;
  private int webPort;
  private int sslWebPort;
  
  private boolean fileServerSSLEnabled = false;
  private boolean fileServerRealmAuthEnabled = false;
  
  private String fileServerRealmAuthUsername;
  private String fileServerRealmAuthPassword;
  
  /**
   * Built once in the constructor and handed to the model.
   */
  private String urlPrefix;
  
  
  
  private AsteriskVoiceMailModel model = null;
  
  /**
   * Sent in the register request in start and in the unregister request in stop.
   */
  private RemoteAgent remoteAgent = null;
  
  /**
   * Root of the Directory tree. It is null until start watches rootPath and null again after stop,
   * and every getDirectory lookup begins here.
   */
  private Directory mainDirectory = null;
  
  /**
   * Handles entries directly under rootPath, treating each one as a context.
   */
  private class MainDirectoryWatchAdapter extends FolderWatchAdapter {
    
    @Override
    public void fileAdded(String root, String name) {
      addVoiceMailContext(root, name);
    }
    
    @Override
    public void fileRemoved(String root, String name) {
      removeVoiceMailContext(root, name);
    }
    
    @Override
    public void fileRenamed(String root, String oldName, String newName) {
      // Full paths are built because renameDirectory and recurseRename match on the stored
      // absolute paths.
      renameDirectory(root + File.separator + oldName, root + File.separator + newName);
    }
    
  }
  
  /**
   * Handles entries inside a context directory, treating each one as a mailbox.
   */
  private class ContextDirectoryWatchAdapter extends FolderWatchAdapter {
    
    @Override
    public void fileAdded(String root, String name) {
      addVoiceMailBox(root, name);
    }
    
    @Override
    public void fileRemoved(String root, String name) {
      removeVoiceMailBox(root, name);
    }
    
    @Override
    public void fileRenamed(String root, String oldName, String newName) {
      renameDirectory(root + File.separator + oldName, root + File.separator + newName);
    }
    
  }
  
  /**
   * Handles entries inside a mailbox and acts only on the five folder names accepted by
   * VoiceMailFolderFilter.
   */
  private class MailBoxDirectoryWatchAdapter extends FolderWatchAdapter {
    
    @Override
    public void fileAdded(String root, String name) {
      if(new VoiceMailFolderFilter().accept(new File(root + File.separator + name))) {
        addVoiceMailFolder(root, name);
      }
    }
    
    @Override
    public void fileRemoved(String root, String name) {
      if(new VoiceMailFolderFilter().accept(new File(root + File.separator + name))) {
        removeVoiceMailFolder(root, name);
      }
    }

    @Override
    public void fileRenamed(String root, String oldName, String newName) {
      // Renaming a folder to a name outside the five is handled as a removal, because only those
      // names map to folder types.
      if(new VoiceMailFolderFilter().accept(new File(root + File.separator + oldName))) {
        if(new VoiceMailFolderFilter().accept(new File(root + File.separator + newName))) {
          renameDirectory(root + File.separator + oldName, root + File.separator + newName);  
        } else {
          removeVoiceMailFolder(root, oldName);
        }
      }
    }
    
  }

  /**
   * Handles metadata files inside a folder directory; it is registered with the ".txt" argument in
   * addVoiceMailFolder.
   */
  private class FolderDirectoryWatchAdapter extends FolderWatchAdapter {
    
    @Override
    public void fileAdded(String root, String name) {
      addVoiceMail(root, name);
    }
    
    @Override
    public void fileRemoved(String root, String name) {
      removeVoiceMail(root, name);
    }
    
    @Override
    public void fileRenamed(String root, String oldName, String newName) {
      renameVoiceMail(root, oldName, newName);
    }
    
  }

  
  /**
   * Holder for the name and number split out by parseCallerId. The name is empty when the raw
   * value has no quoted name.
   */
  private class CallerIdDescriptor {
    public String name = null;
    public String number = null;
    
    public CallerIdDescriptor(String name, String number) {
      this.name = name;
      this.number = number;
    }
  }
  
  
  /**
   * Accepts regular files ending in ".txt"; it is used to pick up metadata files already present
   * when a folder is first tracked.
   */
  private class VoiceMailMetaDataFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
      if(file.isFile() && (file.getName().endsWith(".txt"))){
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * Accepts any directory, symlinked ones included; the add methods drop symlinks themselves.
   */
  private class VoiceMailDirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
      return file.isDirectory();
    }
  }

  
  /**
   * Matches on the name alone without touching the file system, so it can also judge paths that no
   * longer exist, as in fileRemoved and fileRenamed. Matching is case sensitive, so "inbox" is
   * rejected.
   */
  private class VoiceMailFolderFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
      if(
         file.getName().equals("INBOX")  || 
         file.getName().equals("Old")    ||
         file.getName().equals("Work")   || 
         file.getName().equals("Family") || 
         file.getName().equals("Friends")
        ) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  private static final Logger logger = LoggerFactory.getLogger(AsteriskVoiceMailAgentController.class);
  
  
  /**
   * Reads the ports and file-server settings from bundle properties. A missing port property
   * reaches Integer.parseInt as null and throws NumberFormatException, while a missing boolean
   * property reads as false.
   */
  public AsteriskVoiceMailAgentController(String identifier, String rootPath, String resourceHost, String resourceExtension, BundleContext context) {
    this.identifier = identifier;
    this.rootPath = rootPath;
    this.resourceExtension = resourceExtension;
    
    remoteAgent = new RemoteAgent(identifier, "com.evleren.panel.asterisk.voicemail");
    
    webPort = Integer.parseInt(context.getProperty("com.evleren.panel.agent.webPort"));
    sslWebPort = Integer.parseInt(context.getProperty("com.evleren.panel.agent.sslWebPort"));
    
    fileServerSSLEnabled = Boolean.parseBoolean(context.getProperty("com.evleren.panel.agent.voicemailSSLEnabled"));
    fileServerRealmAuthEnabled = Boolean.parseBoolean(context.getProperty("com.evleren.panel.agent.voicemailRealmAuthEnabled"));
    
    fileServerRealmAuthUsername = context.getProperty("com.evleren.panel.agent.voicemailRealmAuthUsername");
    fileServerRealmAuthPassword = context.getProperty("com.evleren.panel.agent.voicemailRealmAuthPassword");
    
    urlPrefix = (fileServerSSLEnabled ? "https://" : "http://") + (fileServerRealmAuthEnabled ? fileServerRealmAuthUsername + ":" + fileServerRealmAuthPassword + "@" : "") + resourceHost + ":" + (fileServerSSLEnabled ? sslWebPort : webPort) + "/voicemail/";
    
    model = new AsteriskVoiceMailModel(identifier, resourceHost, resourceExtension, urlPrefix);
  }
  

  /**
   * Publishes the model, asks the server to register the agent, then watches rootPath and adds
   * every context already on disk, which in turn adds their mailboxes, folders and voicemails.
   */
  public void start() throws Exception {
    logger.debug("Initializing Path:" + rootPath);
    
    int wd = -1;
    
    File mainFile = new File(rootPath);
    
    logger.debug("Publishing voicemail model to MTL.");
    
    Activator.getCommunicationManager().getModelTransportManager().registerModel("com.evleren.panel.asterisk.voicemail.model-" + identifier, model);

    Reply reply = Activator.getCommunicationManager().getRequestConnection().send("com.evleren.panel.server", new RemoteAgentRegisterRequest(remoteAgent));
    
    // Waits ten seconds after the register request before building the tree; the reply is checked
    // only at the end.
    Thread.sleep(10 * 1000);
    
    if(mainFile.isDirectory()) {
      
      // A symlinked rootPath is skipped without a log entry, which leaves mainDirectory null.
      if(!Utilities.isSymlink(mainFile)) {
        if((wd = FolderWatcher.addWatcher(mainFile.getAbsolutePath(), null, new MainDirectoryWatchAdapter())) != -1) {//watch path for changes
          Directory mainDirectory = new Directory(null, wd, mainFile.getAbsolutePath(), model);
          
          // The field must be set before the scan, because addVoiceMailContext reads the field and
          // not this local.
          this.mainDirectory = mainDirectory;
          
          // Scanning after the watcher is installed catches directories created before it. A
          // directory reported by both the scan and an event is rejected by the containsKey check
          // in addVoiceMailContext.
          File[] files = mainFile.listFiles(new VoiceMailDirectoryFilter()); //find out if we missed any events
          
          for(int i=0; i<files.length; i++) {
            addVoiceMailContext(mainDirectory.getPath(), files[i].getName());
          }
        }
      }
      
    } else {
      logger.error("Initializing path failed: {} is not a directory", mainFile);
    }
    
    // A registration failure is raised only after the tree is watched, so the watchers stay in
    // place when this throws.
    if(reply.getException() != null) {
      throw reply.getException();
    }
  }
  
  /**
   * Each teardown step runs even if an earlier one fails; failures are logged, not thrown.
   */
  public void stop() {
    logger.debug("Stopping voicemail controller");
    
    try {
      
      Activator.getCommunicationManager().getModelTransportManager().unregisterModel("com.evleren.panel.asterisk.voicemail.model-" + identifier, model);
      
    } catch(Exception e){ logger.error("Failed to unregister configuration model", e); }
    
    try {
      
      Activator.getCommunicationManager().getRequestConnection().send("com.evleren.panel.server", new RemoteAgentUnregisterRequest(remoteAgent));
      
    } catch(MessageException e){ logger.error("Failed to unregister voicemail agent", e); }
    
    // Contexts go through removeVoiceMailContext so that each level's watchers and model entries
    // are released before the root watcher is removed.
    if(mainDirectory != null) {
      
      for(Directory context : mainDirectory.getChildDirectories().values()) {
        removeVoiceMailContext(mainDirectory.getPath(), new File(context.getPath()).getName());
      }
      
      FolderWatcher.removeWatcher(mainDirectory.getWd());
      mainDirectory = null;
    }
  }
  
  /**
   * Adds a context to the model, watches its directory and recurses into the mailbox directories
   * already inside it.
   */
  private void addVoiceMailContext(String parentPath, String directoryName) {
    File contextFile = new File(parentPath + File.separator + directoryName);
    
    try {
      
      if(Utilities.isSymlink(contextFile)) {
        return;
      }
      
    } catch(IOException e) {
      logger.error("Failed to check for symlink state", e);
      return;
    }
    
    logger.debug("Adding voice mail context ParentPath:{} Directory:{}", parentPath, directoryName);
    
    // Needs mainDirectory to be set. A context already keyed by its absolute path is rejected,
    // which keeps the startup scan and a watch event from adding it twice.
    if(!mainDirectory.getChildDirectories().containsKey(contextFile.getAbsolutePath()) && contextFile.isDirectory()) {
      
      try {
        AsteriskVoiceMailContext voiceMailContext = new AsteriskVoiceMailContext(model, directoryName);
        // The context joins the model before its watcher exists. If addWatcher returns -1, the
        // context stays in the model without a Directory, and each mailbox in the scan below then
        // fails its lookup in addVoiceMailBox.
        model.addContext(voiceMailContext);
        int wd = -1;

        if((wd = FolderWatcher.addWatcher(contextFile.getAbsolutePath(), null, new ContextDirectoryWatchAdapter())) != -1) { //watch directory
          Directory contextDirectory = new Directory(mainDirectory, wd, contextFile.getAbsolutePath(), voiceMailContext);
          mainDirectory.addChildDirectory(contextFile.getAbsolutePath(), contextDirectory);
        }
        
        File[] files = contextFile.listFiles(new VoiceMailDirectoryFilter()); //find out if we missed any events
        
        for(int i=0; i<files.length; i++) {
          addVoiceMailBox(contextFile.getAbsolutePath(), files[i].getName());
        }
        
      } catch(Exception e) {
        logger.error("Failed to create voice mail context object", e);
      }
      
    } else {
      logger.error("Adding context failed: context already exists");
    }
  }
  
  /**
   * Removes the context from its model and stops its watcher, then removes each tracked mailbox
   * before dropping the context's Directory from mainDirectory.
   */
  private void removeVoiceMailContext(String parentPath, String directoryName) {
    logger.debug("Removing voice mail context ParentPath:{} Directory:{}", parentPath, directoryName);
    
    Directory contextDirectory = null;
    
    if( (contextDirectory = getDirectory(mainDirectory, parentPath + File.separator + directoryName)) != null) {
      
      AsteriskVoiceMailContext voiceMailContext = (AsteriskVoiceMailContext)contextDirectory.getObject();
      voiceMailContext.getModel().removeContext(voiceMailContext);

      FolderWatcher.removeWatcher(contextDirectory.getWd());
      
      // Mailboxes are removed one by one so that their own watchers and folder watchers are
      // released too.
      Enumeration<Directory> e = contextDirectory.getChildDirectories().elements();
      
      while(e.hasMoreElements()) {
        Directory tmpDirectory = e.nextElement();
        removeVoiceMailBox(contextDirectory.getPath(), new File(tmpDirectory.getPath()).getName());
      }
      
      mainDirectory.removeChildDirectory(contextDirectory.getPath()); 
    } else {
      logger.error("Removing context failed: context does not exist");
    }
  }
  
  /**
   * Adds a mailbox under an already tracked context, creates its folders in the model, watches it
   * and recurses into the folder directories already present.
   */
  private void addVoiceMailBox(String parentPath, String directoryName) {
    File mailBoxFile = new File(parentPath + File.separator + directoryName);
    
    try {
      if(Utilities.isSymlink(mailBoxFile)) {
        return;
      }
    } catch(IOException e) {
      logger.error("Failed to check for symlink state", e);
      return;
    }
    
    logger.debug("Adding voice mail box ParentPath:{} Directory:{}", parentPath, directoryName);
    
    Directory contextDirectory = null;
    
    // The parent must already be a tracked Directory, so a mailbox under an untracked context is
    // logged and dropped.
    if( (contextDirectory = getDirectory(mainDirectory, parentPath)) != null
        && !contextDirectory.getChildDirectories().containsKey(mailBoxFile.getAbsolutePath())
        && mailBoxFile.isDirectory()) {
      
      AsteriskVoiceMailBox voiceMailBox = new AsteriskVoiceMailBox((AsteriskVoiceMailContext)contextDirectory.getObject(), directoryName);

      // All five folders are created in the model up front, whether or not their directories
      // exist; addVoiceMailFolder only looks them up and attaches a watcher.
      voiceMailBox.addFolder(new AsteriskVoiceMailFolder(voiceMailBox, AsteriskVoiceMailFolder.Type.INBOX)); //create inbox for mail box
      voiceMailBox.addFolder(new AsteriskVoiceMailFolder(voiceMailBox, AsteriskVoiceMailFolder.Type.OLD)); //create old for mail box
      voiceMailBox.addFolder(new AsteriskVoiceMailFolder(voiceMailBox, AsteriskVoiceMailFolder.Type.WORK)); //create work for mail box
      voiceMailBox.addFolder(new AsteriskVoiceMailFolder(voiceMailBox, AsteriskVoiceMailFolder.Type.FAMILY)); //create family for mail box
      voiceMailBox.addFolder(new AsteriskVoiceMailFolder(voiceMailBox, AsteriskVoiceMailFolder.Type.FRIENDS)); //create friend for mail box

      ((AsteriskVoiceMailContext)contextDirectory.getObject()).addVoiceMailBox(voiceMailBox);

      int wd = -1;

      if((wd = FolderWatcher.addWatcher(mailBoxFile.getAbsolutePath(), null, new MailBoxDirectoryWatchAdapter())) != -1) { //watch directory
        Directory mailBoxtDirectory = new Directory(contextDirectory, wd, mailBoxFile.getAbsolutePath(), voiceMailBox);
        contextDirectory.addChildDirectory(mailBoxFile.getAbsolutePath(), mailBoxtDirectory);
      }

      File[] files = mailBoxFile.listFiles(new VoiceMailFolderFilter());  //find out if we missed any events

      for(int i=0; i<files.length; i++) {
        addVoiceMailFolder(mailBoxFile.getAbsolutePath(), files[i].getName());
      }
      
    } else {
      logger.error("Adding mail box failed: did not pass checks");
    }
  }
  
  /**
   * Removes the mailbox from its context, stops its watcher, removes each tracked folder and then
   * detaches its Directory from the context's Directory.
   */
  private void removeVoiceMailBox(String parentPath, String directoryName) {
    logger.debug("Removing voice mail box ParentPath:{} Directory:{}", parentPath, directoryName);
    
    Directory mailBoxDirectory = null;
    
    if( (mailBoxDirectory = getDirectory(mainDirectory, parentPath + File.separator + directoryName)) != null) {
      
      AsteriskVoiceMailBox voiceMailBox = (AsteriskVoiceMailBox)mailBoxDirectory.getObject();
      voiceMailBox.getVoiceMailContext().removeVoiceMailBox(voiceMailBox); //remove mail box from its context

      FolderWatcher.removeWatcher(mailBoxDirectory.getWd());
      
      Enumeration<Directory> e = mailBoxDirectory.getChildDirectories().elements();
      
      while(e.hasMoreElements()) {
        Directory tmpDirectory = e.nextElement();
        removeVoiceMailFolder(mailBoxDirectory.getPath(), new File(tmpDirectory.getPath()).getName());
      }
      
      mailBoxDirectory.getParent().removeChildDirectory(mailBoxDirectory.getPath());
    } else {
      logger.debug("Removing mail box failed: mail box does not exist");
    }
  }
  
  /**
   * Binds an existing folder directory to the matching folder object, watches it and loads the
   * metadata files already inside it.
   */
  private void addVoiceMailFolder(String parentPath, String directoryName) {
    File folderFile = new File(parentPath + File.separator + directoryName);
    
    try {
      if(Utilities.isSymlink(folderFile)) {
        return;
      }
    } catch(IOException e) {
      logger.error("Failed to check for symlink state", e);
      return;
    }
    
    logger.debug("Adding voice mail folder ParentPath:{} Directory:{}", parentPath, directoryName);
    
    Directory mailBoxDirectory = null;
    
    if( (mailBoxDirectory = getDirectory(mainDirectory, parentPath)) != null
        && !mailBoxDirectory.getChildDirectories().containsKey(folderFile.getAbsolutePath())
        && folderFile.isDirectory()) {
      
      AsteriskVoiceMailBox voiceMailBox = (AsteriskVoiceMailBox)mailBoxDirectory.getObject();

      AsteriskVoiceMailFolder voiceMailFolder = null;

      // Maps the directory name to the folder created by addVoiceMailBox. Any other name leaves
      // voiceMailFolder null and is logged below.
      if(directoryName.equals("INBOX")) {
        voiceMailFolder = voiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.INBOX);
      } else if(directoryName.equals("Old")) {
        voiceMailFolder = voiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.OLD);
      } else if(directoryName.equals("Work")) {
        voiceMailFolder = voiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.WORK);
      } else if(directoryName.equals("Family")) {
        voiceMailFolder = voiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.FAMILY);
      } else if(directoryName.equals("Friends")) {
        voiceMailFolder = voiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.FRIENDS);
      }

      if(voiceMailFolder != null) {
        int wd = -1;

        // Only this level passes ".txt" to addWatcher; the other levels pass null.
        if((wd = FolderWatcher.addWatcher(folderFile.getAbsolutePath(), ".txt", new FolderDirectoryWatchAdapter())) != -1) { //watch directory
          Directory folderDirectory = new Directory(mailBoxDirectory, wd, folderFile.getAbsolutePath(), voiceMailFolder);
          mailBoxDirectory.addChildDirectory(folderFile.getAbsolutePath(), folderDirectory);
        }

        File[] files = folderFile.listFiles(new VoiceMailMetaDataFileFilter()); //find out if we missed any events

        // Each file is tried on its own, so one bad metadata file does not stop the rest from
        // loading.
        for(int i=0; i<files.length; i++) {
          try {
            addVoiceMail(folderFile.getAbsolutePath(), files[i].getName());
          } catch(Exception e) {
            logger.error("Exception attempting to add voicemail, skipping this one: ", e);
          }
        }
      } else {
        logger.error("Adding voice mail folder failed: invalid folder type");
      }
    } else {
      logger.error("Adding voice mail folder failed: did not pass checks");
    }
  }
  
  /**
   * Stops the folder's watcher, removes every voicemail it recorded and drops its Directory. The
   * AsteriskVoiceMailFolder itself stays in the mailbox, since nothing here removes it.
   */
  private void removeVoiceMailFolder(String parentPath, String directoryName) {
    logger.debug("Removing voice mail folder ParentPath:{} Directory:{}", parentPath, directoryName);
    
    Directory folderDirectory = null;
    
    if( (folderDirectory = getDirectory(mainDirectory, parentPath + File.separator + directoryName)) != null) {
      
      FolderWatcher.removeWatcher(folderDirectory.getWd());

      Enumeration<AsteriskVoiceMail> e = folderDirectory.getVoiceMail().elements();
    
      while(e.hasMoreElements()) {
        AsteriskVoiceMail voiceMail = e.nextElement();
        removeVoiceMail(folderDirectory.getPath(), new File(voiceMail.getFilePath()).getName());
      }
    
      folderDirectory.getParent().removeChildDirectory(folderDirectory.getPath());
    } else {
      logger.debug("Removing voice mail folder failed: folder does not exist");
    }    

  }
  
  /**
   * Parses one metadata file and records the result both in the model folder and in the folder's
   * Directory.
   */
  private void addVoiceMail(String parentPath, String fileName) {
    File voiceMailFile = new File(parentPath + File.separator + fileName);
    
    try {
      if(Utilities.isSymlink(voiceMailFile)) {
        return;
      }
    } catch(IOException e) {
      logger.error("Failed to check for symlink state", e);
      return;
    }

    logger.debug("Adding voice mail ParentPath:{} File:{}", parentPath, fileName);
    
    Directory folderDirectory = null;
    AsteriskVoiceMail voiceMail = null;
      
    if( (folderDirectory = getDirectory(mainDirectory, parentPath)) != null) {
      // A file that cannot be parsed is logged and skipped, leaving both the folder and the
      // Directory unchanged.
      if( (voiceMail = translateMetaFileToObject((AsteriskVoiceMailFolder)folderDirectory.getObject(), voiceMailFile)) != null) {
        ((AsteriskVoiceMailFolder)folderDirectory.getObject()).addVoiceMail(voiceMail);
        // Keyed by the absolute metadata path, the key that removeVoiceMail, renameVoiceMail and
        // recurseRename look up.
        folderDirectory.addVoiceMail(voiceMail.getFilePath(), voiceMail);
      } else {
        logger.error("Adding voice mail failed: did not pass checks");
      }
    } else {
      logger.error("Adding voice mail failed: did not pass checks");
    }
  }
  
  /**
   * Finds the voicemail by absolute path in the folder's Directory and never reads the file, so
   * this still works after the file is deleted. Only mails recorded by addVoiceMail can be found.
   */
  private void removeVoiceMail(String parentPath, String fileName) {
    logger.debug("Removing voice mail ParentPath:{} File:{}", parentPath, fileName);
    
    File voiceMailFile = new File(parentPath + File.separator + fileName);
    
    AsteriskVoiceMail voiceMail = null;
    Directory folderDirectory = null;
      
    if( (folderDirectory = getDirectory(mainDirectory, parentPath)) != null) {
      if( (voiceMail = folderDirectory.getVoiceMail().get(voiceMailFile.getAbsolutePath())) != null) {
        voiceMail.getFolder().removeVoiceMail(voiceMail);
        folderDirectory.removeVoiceMail(voiceMailFile.getAbsolutePath());
      } else {
        logger.error("Removing voice mail failed: voice mail does not exist");
      }
    } else {
      logger.error("Removing voice mail failed: voice mail does not exist");
    }
    
  }
  
  /**
   * Updates the existing object in place, keeping its id, then refreshes its token path and
   * re-keys it under the new absolute path.
   */
  private void renameVoiceMail(String parentPath, String oldName, String newName) {
    logger.debug("Renaming voice mail ParentPath:{} OldName:{} NewName:{}", parentPath, oldName, newName);
    
    File oldVoiceMailFile = new File(parentPath + File.separator + oldName);
    File newVoiceMailFile = new File(parentPath + File.separator + newName);
    
    AsteriskVoiceMail voiceMail = null;
    Directory folderDirectory = null;
      
    if( (folderDirectory = getDirectory(mainDirectory, parentPath)) != null) {
      if( (voiceMail = folderDirectory.getVoiceMail().get(oldVoiceMailFile.getAbsolutePath())) != null) {
        voiceMail.setFilePath(newVoiceMailFile.getAbsolutePath());
        setVoicemailTokenFilePath(voiceMail);
        folderDirectory.removeVoiceMail(oldVoiceMailFile.getAbsolutePath());
        folderDirectory.addVoiceMail(voiceMail.getFilePath(), voiceMail);
      } else {
        logger.error("Renaming voice mail failed: voice mail does not exist");
      }
    } else {
      logger.error("Renaming voice mail failed: voice mail does not exist");
    }
  }
  
  private void renameDirectory(String oldPath, String newPath) {
    logger.debug("Renaming directory OldPath:{} NewPath:{}", oldPath, newPath);
    
    File newFile = new File(newPath);

    Directory rootDirectory = null;    
    
    if( (rootDirectory = getDirectory(mainDirectory, oldPath)) != null) {
      // Contexts and mailboxes take their name from their directory, so the last element of the
      // new path becomes that name. Folder directories keep their type.
      if(rootDirectory.getObject() instanceof AsteriskVoiceMailContext) {
        AsteriskVoiceMailContext voiceMailContext = (AsteriskVoiceMailContext)rootDirectory.getObject();
        voiceMailContext.setContext(newFile.getName());
      } else if(rootDirectory.getObject() instanceof AsteriskVoiceMailBox) {
        AsteriskVoiceMailBox voiceMailBox = (AsteriskVoiceMailBox)rootDirectory.getObject();
        voiceMailBox.setName(newFile.getName());
      }

      recurseRename(rootDirectory, oldPath, newPath);
    }  
  }
  
  /**
   * Depth-first search for an exact match on the path string, returning null when nothing matches.
   * Only child directories are searched, and a path in any other form, such as one with a trailing
   * separator, is not found.
   */
  private Directory getDirectory(Directory root, String path) {
    if(root.getPath().equals(path)) {
      return root;
    }
    
    Directory found;
    
    for (Directory dir : root.getChildDirectories().values()) {
      if (null != (found = getDirectory(dir, path))) {
        return found;
      }
    }
    
    return null;
    
  }
  
  /**
   * Rewrites the stored paths of a renamed subtree. For example, with oldRoot "/vm/a" and newRoot
   * "/vm/b", a Directory at "/vm/a/100/INBOX" moves to "/vm/b/100/INBOX", and its voicemail
   * "/vm/a/100/INBOX/msg.txt" moves to "/vm/b/100/INBOX/msg.txt".
   */
  private void recurseRename(Directory directory, String oldRoot, String newRoot) {
    File oldFile = new File(directory.getPath());
    // Only a leading oldRoot is replaced.
    File newFile = new File(directory.getPath().startsWith(oldRoot) ? newRoot + directory.getPath().substring(oldRoot.length()) : directory.getPath());
    
    directory.setPath(newFile.getAbsolutePath());
    // The directory is re-keyed in its parent under the new path, while its watch descriptor is
    // kept as it is.
    directory.getParent().addChildDirectory(directory.getPath(), directory);
    directory.getParent().removeChildDirectory(oldFile.getAbsolutePath());
    
    if(directory.getObject() instanceof AsteriskVoiceMailFolder) {
      // The voicemails are copied into a list first, because the loop adds and removes keys in the
      // same table it walks.
      Enumeration<AsteriskVoiceMail> e = Collections.enumeration(Collections.list(directory.getVoiceMail().elements()));
      
      while(e.hasMoreElements()) {
        AsteriskVoiceMail voiceMail = e.nextElement();
        
        File oldVoiceMailFile = new File(voiceMail.getFilePath());
        File newVoiceMailFile = new File(voiceMail.getFilePath().startsWith(oldRoot) ? newRoot + voiceMail.getFilePath().substring(oldRoot.length()) : voiceMail.getFilePath());
        
        voiceMail.setFilePath(newVoiceMailFile.getAbsolutePath());
        setVoicemailTokenFilePath(voiceMail);
        
        directory.addVoiceMail(voiceMail.getFilePath(), voiceMail);
        directory.removeVoiceMail(oldVoiceMailFile.getAbsolutePath());
      }
    } else {
      // Child directories are copied first for the same reason: recurseRename re-keys them in this
      // directory's table.
      Enumeration<Directory> e = Collections.enumeration(Collections.list(directory.getChildDirectories().elements()));
      
      while(e.hasMoreElements()) {
        recurseRename(e.nextElement(), oldRoot, newRoot);
      }
    }
  }
  
  /**
   * Reads origtime, duration and callerid lines from a metadata file and builds an
   * AsteriskVoiceMail from them, returning null when the file can't be read or parsed.
   */
  private AsteriskVoiceMail translateMetaFileToObject(AsteriskVoiceMailFolder folder, File metaFile) {
    if(!metaFile.canRead()) {
      logger.error("Could not read voice mail meta data file: " + metaFile.getAbsolutePath());
      return null;
    }
    
    FileReader fileReader = null;
    
    try {
      fileReader = new FileReader(metaFile);

      BufferedReader bufferdFileReader = new BufferedReader(fileReader);
    
      String line = null;
      LinkedList<String> splitString = null;
    
      long duration = 0;
      String time = null;
    
      CallerIdDescriptor callerId = null;

      while((line = bufferdFileReader.readLine()) != null) {
        // Splits on every "=", so a value keeps only the text before any second "=". A key with no
        // value gives an empty time, zero duration or an empty caller id, and when a key repeats,
        // its last line wins.
        splitString = new LinkedList<String>(Arrays.asList(line.split("=")));
      
        if(splitString.size() > 0) {
          if(splitString.get(0).equals("origtime")) {
            time =  splitString.size() > 1 ? splitString.get(1) : "";
          } else if(splitString.get(0).equals("duration")) {
            duration = splitString.size() > 1 ? Long.parseLong(splitString.get(1)) : 0;
          } else if(splitString.get(0).equals("callerid")) {
            callerId = parseCallerId(splitString.size() > 1 ? splitString.get(1) : "");
          }
        }
      }

      fileReader.close();
      
      // The id is the MD5 of name, number, duration and time joined together; name "Front Desk",
      // number "1234", duration 30 and time "1000" hash the string "Front Desk1234301000". Files
      // with the same four values get the same id.
      String id = Utilities.MD5(callerId.name + callerId.number + duration + time);
      
      // A missing callerid line leaves callerId null, and a missing or non-numeric origtime makes
      // parseLong throw; either way the catch below logs and returns null.
      AsteriskVoiceMail asteriskVoiceMail = new AsteriskVoiceMail(folder, id, identifier, metaFile.getAbsolutePath(), callerId.name, callerId.number, duration, Long.parseLong(time));
      setVoicemailTokenFilePath(asteriskVoiceMail);
      
      return asteriskVoiceMail;
    } catch(Exception e) {
      if(fileReader != null) {
        try {
          fileReader.close();
        } catch(IOException ioe) {
          logger.error("Could not close voice mail meta data file: " + metaFile.getAbsolutePath(), e);
        }
      }
      
      logger.error("Could not read voice mail meta data file: " + metaFile.getAbsolutePath());
      
      return null;
    }
    
  }
  
  /**
   * "\"Front Desk\" <1234>" gives name "Front Desk" and number "1234", the name running from the
   * first to the last quote. A value not starting with a quote or lacking either angle bracket,
   * such as "1234", becomes the number with an empty name.
   */
  private CallerIdDescriptor parseCallerId(String rawCallerId) {
    boolean isNameAndNumber = rawCallerId.startsWith("\"") && rawCallerId.contains("<") && rawCallerId.contains(">");
    
    if(isNameAndNumber) {
      int openingNameIndex = rawCallerId.indexOf("\"") + 1;
      int closingNameIndex = rawCallerId.lastIndexOf("\"");
      
      int openingNumberIndex = rawCallerId.indexOf("<") + 1;
      int closingNumberIndex = rawCallerId.indexOf(">");
      
      return new CallerIdDescriptor(rawCallerId.substring(openingNameIndex, closingNameIndex), rawCallerId.substring(openingNumberIndex, closingNumberIndex));
    } else {
      return new CallerIdDescriptor("", rawCallerId);
    }
  }
    
  /**
   * Turns the metadata path into a path relative to rootPath with resourceExtension added. With
   * rootPath "/vm" and resourceExtension "wav", a helper result of "/vm/a/100/INBOX/msg" becomes
   * "a/100/INBOX/msg.wav".
   */
  private void setVoicemailTokenFilePath(AsteriskVoiceMail asteriskVoiceMail) {  
    String rawFilePath = com.evleren.panel.lib.util.Utilities.getFilePathWithoutExt(new File(asteriskVoiceMail.getFilePath()));
    // Only a leading rootPath is removed.
    String urlFilePath = rawFilePath.startsWith(rootPath) ? rawFilePath.substring(rootPath.length()) : rawFilePath;
    
    // Removes one leading slash left after rootPath is stripped, so the token path stays relative.
    urlFilePath = urlFilePath.startsWith("/") ? urlFilePath.replaceFirst("/", "") : urlFilePath; 
    
    asteriskVoiceMail.setTokenFilePath(urlFilePath + "." + resourceExtension);
  }
  
}
