/*
 * Mirrors call recordings reported by remote recording agents into the recording service, and
 * fills in missing call details from the PBX call-detail (CDR) databases. The constructor first
 * waits for the main server configuration model. It then registers listeners for PBX server
 * configurations, remote agents, channel removal, CDR connections, the tenant id and the recording
 * event topic. An agent's recordings are requested once some PBX server names its identifier and a
 * matching remote agent exists; recording events then add, update, move or delete Recording rows
 * keyed by agent identifier plus base file name. Added and updated rows are queued to
 * RecordingMetadataUpdater on a scheduled pool, where per-database failure times decide which CDR
 * databases are queried.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.asterisk.event.AsteriskRecordingAddBatchEvent;
import com.evleren.panel.lib.asterisk.event.AsteriskRecordingAddEvent;
import com.evleren.panel.lib.asterisk.event.AsteriskRecordingDirectoryRemoveEvent;
import com.evleren.panel.lib.asterisk.event.AsteriskRecordingDirectoryUpdateEvent;
import com.evleren.panel.lib.asterisk.event.AsteriskRecordingRemoveEvent;
import com.evleren.panel.lib.asterisk.event.AsteriskRecordingUpdateEvent;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecording;
import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecordingModel;
import com.evleren.panel.lib.asterisk.request.AsteriskRecordingGetRequest;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.server.core.recording.service.RecordingService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.asteriskjava.live.CallerId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingDriver
{
  /**
   * Default time, in milliseconds, that a CDR database is skipped after a failed query (one
   * minute). It can be overridden by the system property below and is read into RETRY_TIME.
   */
  private static final long DEFAULT_DATABASE_CONNECT_RETRY_TIME = 60000L;
  
  private static final String DATABASE_CONNECT_RETRY_TIME_PROPERTY_NAME = "com.evleren.panel.server.core.asterisk.driver.rec.dbretrytime";
  
  /**
   * Default for LOG_LIMIT: a failing CDR database logs a warning on its first consecutive failure
   * and then on every tenth one after it.
   */
  private static final int DEFAULT_DATABASE_FAILURE_LOG_LIMIT = 10;
  
  private static final String DATABASE_FAILURE_LOG_LIMIT_PROPERTY_NAME = "com.evleren.panel.server.core.asterisk.driver.rec.dblogfaillimit";
  
  private static final String RECORDING_METADATA_UPDATER_THREAD_POOL_CORE_SIZE_PROP_NAME = "com.evleren.panel.server.core.asterisk.driver.rec.scheduledthreadpool.coresize";
  
  /**
   * These system properties are read once, when the class is initialised, so changing them at
   * runtime has no effect on a loaded driver.
   */
  private static final long RETRY_TIME = Long.getLong(DATABASE_CONNECT_RETRY_TIME_PROPERTY_NAME, DEFAULT_DATABASE_CONNECT_RETRY_TIME).longValue();
  
  private static final int LOG_LIMIT = Integer.getInteger(DATABASE_FAILURE_LOG_LIMIT_PROPERTY_NAME, DEFAULT_DATABASE_FAILURE_LOG_LIMIT).intValue();
  
  /**
   * Number of times one RecordingMetadataUpdater reschedules itself after
   * updateRecordingInformationFromCdr throws AsteriskDriverException.
   */
  private static final int RECORDING_METADATA_UPDATER_RETRY_COUNT = 3;
  
  /**
   * Delay before the first retry, in milliseconds. Each retry multiplies it by 3, so the three
   * retries wait 1 s, 3 s and 9 s.
   */
  private static final long INITIAL_RECORDING_METADATA_UPDATER_RETRY_DELAY = 1000L;
  
  /**
   * Core size of the scheduled pool that runs metadata updates and their retries. Unless the
   * property is set, it is 3, taken from the retry count constant.
   */
  private static final int RECORDING_METADATA_UPDATER_THREAD_POOL_CORE_SIZE = Integer.getInteger(RECORDING_METADATA_UPDATER_THREAD_POOL_CORE_SIZE_PROP_NAME, RECORDING_METADATA_UPDATER_RETRY_COUNT).intValue();
  
  private static final String UPDATE_BATCH_SIZE_LABEL = "com.evleren.panel.server.core.asterisk.driver.RecordingDriver.batchsize";
  
  private static final int DEFAULT_BATCH_SIZE = 1000;
  
  /**
   * Page size used by updateAsteriskRecordingsDirectory when it reads the rows of a moved
   * directory.
   */
  private static final int BATCH_SIZE = Integer.getInteger(UPDATE_BATCH_SIZE_LABEL, DEFAULT_BATCH_SIZE).intValue();
  
  /**
   * Number of CDR lookups in progress. Together with updateCDR, it lets cdrFetchCount send a
   * single full refresh when the last lookup finishes and at least one of them changed a row.
   */
  private final AtomicInteger atomicCDRCount = new AtomicInteger(0);
  
  private Boolean updateCDR = new Boolean(false);
  private AsteriskDriver asteriskDriver;
  /**
   * Agent identifiers whose recording model listener is registered.
   * checkForAsteriskRecordingModelBindState uses this set so that it binds or unbinds an agent
   * once per change of state.
   */
  private Set<String> requestingIdentifiers;
  private Set<RemoteAgent> boundRemoteAgents;
  /**
   * Recording models keyed by agent identifier. They are added and removed by
   * AsteriskRecordingModelListener on the task executor, and re-added by reloadAsteriskRecordings.
   */
  private Map<String, AsteriskRecordingModel> asteriskRecordingModels;
  /**
   * CDR unique id mapped to the recordings added for that call through single add events. When a
   * channel whose id equals that key is removed, those recordings get a fresh CDR lookup.
   */
  private Map<String, Set<Recording>> recordingChannelHangupWaitMap;
  private ConfigurationModel mainServerConfigurationModel;
  /**
   * Set by MainServerConfigurationModelListener; the constructor blocks on it before using
   * mainServerConfigurationModel.
   */
  private WaitableBoolean mainServerConfigurationModelAvailable;
  private RemoteAgentListener remoteAgentListener;
  private EventSubscriber eventSubscriber;
  private AsteriskRecordingModelListener asteriskRecordingModelListener;
  private MainServerConfigurationModelListener mainServerConfigurationModelListener;
  private RecordingDriver.PBXServerListener pbxServerListener;
  private RecordingDriver.PBXServerRecAgentIdentifierListener pbxAgentIdentifierListener;
  private RecordingDriver.CDRConnectionListener cdrConnectionListener;
  private RecordingDriver.AsteriskChannelManagerCollectionListener asteriskChannelManagerCollectionListener;
  private RecordingDriver.TenantIdListener tenantIdListener;
  private RecordingService recordingService;
  /**
   * Per-database time of the last failed query, where 0 means no failure in the current window,
   * and per-database consecutive failure count. getCdr creates both entries lazily.
   */
  private final ConcurrentHashMap<SqlSessionFactory, AtomicLong> databaseConnectionFailureTimes = new ConcurrentHashMap();
  private final ConcurrentHashMap<SqlSessionFactory, AtomicInteger> databaseConnectionFailureCounts = new ConcurrentHashMap();
  private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(this.RECORDING_METADATA_UPDATER_THREAD_POOL_CORE_SIZE);
  private static Logger logger = LoggerFactory.getLogger(RecordingDriver.class);
  
  /**
   * Every listener object is created before any of them is registered, so a callback fired during
   * registration finds its fields set.
   */
  public RecordingDriver(AsteriskDriver asteriskDriver)
  {
    this.asteriskDriver = asteriskDriver;
    this.mainServerConfigurationModelAvailable = new WaitableBoolean();
    this.requestingIdentifiers = new CopyOnWriteArraySet();
    this.boundRemoteAgents = new CopyOnWriteArraySet();
    this.recordingChannelHangupWaitMap = new ConcurrentHashMap();
    this.asteriskRecordingModels = new ConcurrentHashMap();
    this.asteriskRecordingModelListener = new AsteriskRecordingModelListener();
    this.remoteAgentListener = new RemoteAgentListener();
    this.mainServerConfigurationModelListener = new MainServerConfigurationModelListener();
    this.pbxServerListener = new PBXServerListener();
    this.pbxAgentIdentifierListener = new PBXServerRecAgentIdentifierListener();
    this.cdrConnectionListener = new CDRConnectionListener();
    this.asteriskChannelManagerCollectionListener = new RecordingDriver.AsteriskChannelManagerCollectionListener();
    this.tenantIdListener = new TenantIdListener();
    
    this.eventSubscriber = asteriskDriver.getAsteriskManager().getEventSubscriber();
    this.recordingService = asteriskDriver.getAsteriskManager().getRecordingService();
    try
    {
      // The main configuration model must be known before the remote-agent listener can be added
      // to it, so the constructor waits up to 5 s for modelRegistered. On a timeout or any
      // exception, the error is logged and the constructor returns with none of the later
      // listeners registered.
      asteriskDriver.getAsteriskManager().getCommunicationService().getModelTransportConnection().addModelListener("com.evleren.panel.server.model.config", this.mainServerConfigurationModelListener);
      if (!this.mainServerConfigurationModelAvailable.waitUntilTrue(5000L)) {
        throw new AsteriskDriverException("Timeout while waiting for main server configuration model");
      }
    }
    catch (Exception e)
    {
      this.logger.error("Failed to get main server configuration model", e);
      return;
    }
    asteriskDriver.getAsteriskManager().getAsteriskChannelManager().addCollectionChangeListener(this.asteriskChannelManagerCollectionListener);
    

    asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().addCollectionChangeListener("pbxServer", this.pbxServerListener);
    this.mainServerConfigurationModel.addCollectionChangeListener("remoteAgent", this.remoteAgentListener);
    
    // CDR connection changes re-run the metadata lookup for stored rows; see
    // CDRConnectionListener.
    asteriskDriver.getCdrDriver().addCDRDriverListener(this.cdrConnectionListener);
    
    asteriskDriver.getAsteriskManager().getAsteriskConfigurationModel().addPropertyChangeListener("tenantId", this.tenantIdListener);
    
    // The event listener is registered last, so recording events are handled once the
    // configuration and channel listeners are in place.
    this.eventSubscriber.addEventListener("com.evleren.panel.server.core.asterisk.event", new AsteriskRecordingEventListener());
  }
  
  /**
   * Returns the live CopyOnWriteArraySet rather than a copy. Iteration sees a snapshot, but
   * changes made through the result alter the driver's own state.
   */
  public Set<RemoteAgent> getBoundRemoteAgents()
  {
    return this.boundRemoteAgents;
  }
  
  public AsteriskRecordingModel getAsteriskRecordingModel(String recordingAgentIdentifier)
  {
    return this.asteriskRecordingModels.get(recordingAgentIdentifier);
  }
  
  /**
   * A model stored under the same identifier is replaced.
   */
  private void addAsteriskRecordingModel(AsteriskRecordingModel asteriskRecordingModel)
  {
    this.logger.debug("Adding asterisk recording model {}.", asteriskRecordingModel);
    
    this.asteriskRecordingModels.put(asteriskRecordingModel.getIdentifier(), asteriskRecordingModel);
  }
  
  private void removeAsteriskRecordingModel(AsteriskRecordingModel asteriskRecordingModel)
  {
    this.logger.debug("Removing asterisk recording model {}", asteriskRecordingModel);
    
    this.asteriskRecordingModels.remove(asteriskRecordingModel.getIdentifier());
  }
  
  /**
   * Synchronized with removeAsteriskPBXServerConfiguration, so bind checks and listener changes
   * for PBX servers do not interleave. The bind check runs before the property listener is
   * attached, so the identifier the server already has is taken into account.
   */
  private synchronized void addAsteriskPBXServerConfiguration(AsteriskPbxServerConfiguration asteriskPbxServerConfiguration)
    throws Exception
  {
    this.logger.debug("Adding asterisk PBX server configuration {}", asteriskPbxServerConfiguration);
    if (asteriskPbxServerConfiguration.getRecordingAgentIdentifier() != null) {
      checkForAsteriskRecordingModelBindState(asteriskPbxServerConfiguration.getRecordingAgentIdentifier());
    }
    asteriskPbxServerConfiguration.addPropertyChangeListener("recordingAgentIdentifier", this.pbxAgentIdentifierListener);
  }
  
  /**
   * The property listener is detached first, so later identifier changes on this configuration no
   * longer trigger bind checks. The agent it named is then re-evaluated against the current PBX
   * server list.
   */
  private synchronized void removeAsteriskPBXServerConfiguration(AsteriskPbxServerConfiguration asteriskPbxServerConfiguration)
    throws Exception
  {
    this.logger.debug("Removing asterisk PBX server configuration {}", asteriskPbxServerConfiguration);
    
    asteriskPbxServerConfiguration.removePropertyChangeListener("recordingAgentIdentifier", this.pbxAgentIdentifierListener);
    if (asteriskPbxServerConfiguration.getRecordingAgentIdentifier() != null) {
      checkForAsteriskRecordingModelBindState(asteriskPbxServerConfiguration.getRecordingAgentIdentifier());
    }
  }
  
  /**
   * Batch path: per-row refreshes and channel tracking are turned off, and a single full refresh
   * follows the whole set.
   */
  private void addAsteriskRecordings(Set<AsteriskRecording> asteriskRecordings)
  {
    
    this.logger.debug("Adding set of asterisk recordings");
    for (AsteriskRecording asteriskRecording : asteriskRecordings) {
      addAsteriskRecording(asteriskRecording, false, false);
    }
    this.recordingService.refreshEvent(null, true);
  }
  
  /**
   * Builds a Recording row from the agent's data and stores it. trackChannel adds the row to the
   * hangup wait map, and event sends a refresh limited to the row's two extensions.
   */
  private void addAsteriskRecording(AsteriskRecording asteriskRecording, boolean trackChannel, boolean event)
  {
    this.logger.debug("Adding asterisk recording {}", asteriskRecording);
    
    String tenantId = this.asteriskDriver.getAsteriskManager().getAsteriskConfigurationModel().getTenantId();
    // An empty configured tenant id accepts every recording. Otherwise, only recordings with an
    // equal tenant id are stored.
    if ((!tenantId.isEmpty()) && (!tenantId.equals(asteriskRecording.getTenantId())))
    {
      this.logger.debug("Filtering recording: tenant id \"{}\" does not match for recording {}", tenantId, asteriskRecording);
      return;
    }
    Recording recording = new Recording();
    // The primary key joins the agent identifier and the base file name with no separator; for
    // example, agent "rec1" and base name "call-42" give "rec1call-42". removeAsteriskRecording
    // and updateAsteriskRecording rebuild keys the same way.
    recording.setpKey(asteriskRecording.getAgentIdentifier() + asteriskRecording.getBaseFilename());
    // Null caller id fields become empty strings, because updateRecordingInformationFromCdr tests
    // them with isEmpty to decide whether to take the CDR caller id.
    recording.setCallerIdName(asteriskRecording.getCallerIdName() == null ? "" : asteriskRecording.getCallerIdName());
    recording.setCallerIdNumber(asteriskRecording.getCallerIdNumber() == null ? "" : asteriskRecording.getCallerIdNumber());
    recording.setAgentIdentifier(asteriskRecording.getAgentIdentifier());
    recording.setSrcExtension(asteriskRecording.getSrcExtension());
    recording.setDstExtension(asteriskRecording.getDstExtension());
    recording.setLength(asteriskRecording.getLength());
    recording.setTimeStamp(asteriskRecording.getTimestamp());
    recording.setTag(asteriskRecording.getTag());
    recording.setBaseFileName(asteriskRecording.getBaseFilename());
    recording.setFileName(asteriskRecording.getFileName());
    recording.setTokenFilePath(asteriskRecording.getTokenFilePath());
    recording.setTenantId(asteriskRecording.getTenantId());
    recording.setDirectory(asteriskRecording.getDirectory());
    recording.setForeignKey(asteriskRecording.getCdrUniqueId());
    
    this.recordingService.addRecording(recording);
    // The CDR lookup is queued for every stored row, whether or not an event refresh or channel
    // tracking follows.
    this.scheduledExecutorService.execute(new RecordingMetadataUpdater(recording));
    if (event)
    {
      Set<String> extensions = new HashSet();
      extensions.add(recording.getDstExtension());
      extensions.add(recording.getSrcExtension());
      this.recordingService.refreshEvent(extensions, false);
    }
    // Tracking needs both the flag and a CDR unique id, since that id is the key matched against
    // removed channels.
    if ((!trackChannel) || (asteriskRecording.getCdrUniqueId() == null)) {
      return;
    }
    this.logger.debug("Adding channel hangup tracker for uniqueId {} and recording {}", asteriskRecording.getCdrUniqueId(), recording);
    
    // The set for a unique id is created on its first recording. Later recordings of the same call
    // join it, so one channel removal re-runs all their lookups.
    Set<Recording> recordings = (Set)this.recordingChannelHangupWaitMap.get(asteriskRecording.getCdrUniqueId());
    if (recordings == null)
    {
      recordings = new CopyOnWriteArraySet();
      this.recordingChannelHangupWaitMap.put(asteriskRecording.getCdrUniqueId(), recordings);
    }
    recordings.add(recording);
  }
  
  /**
   * Deletes each row by the rebuilt key and gathers both extensions of every recording. A single
   * refresh then covers them all; an empty input still sends one refresh with an empty extension
   * set.
   */
  private void removeAsteriskRecording(Set<AsteriskRecording> asteriskRecordings)
  {
    this.logger.debug("Removing asterisk recording {}", asteriskRecordings);
    String pKey;
    Set<String> extensions = new HashSet();
    for (AsteriskRecording asteriskRecording : asteriskRecordings)
    {
      pKey = asteriskRecording.getAgentIdentifier() + asteriskRecording.getBaseFilename();
      this.recordingService.deleteRecording(pKey);
      extensions.add(asteriskRecording.getSrcExtension());
      extensions.add(asteriskRecording.getDstExtension());
    }
    this.recordingService.refreshEvent(extensions, false);
  }
  
  /**
   * Bulk delete of all rows whose field equals value for the agent, bracketed by the loading flag
   * and followed by a full refresh. On unbind, field is "agentIdentifier" and value is the agent
   * itself.
   */
  private void removeAsteriskRecordings(String field, String value, String agentIdentifier)
  {
    this.logger.debug("Removing asterisk recordings for field: {} with value: {}", field, value);
    
    this.recordingService.setLoading(true);
    this.recordingService.deleteRecordingsByField(field, value, agentIdentifier);
    this.recordingService.setLoading(false);
    this.recordingService.refreshEvent(null, true);
  }
  
  /**
   * oldpKey names the stored row before the change. For example, if the base name changes so the
   * key goes from "rec1a" to "rec1b", the "rec1a" row is deleted and a new "rec1b" row is added,
   * and the refresh covers both the old and the new extensions.
   */
  private void updateAsteriskRecording(AsteriskRecording asteriskRecording, String oldpKey)
  {
    this.logger.debug("Updating asterisk recording for recording {}", asteriskRecording);
    Set<String> extensions = new HashSet();
    String pKey = asteriskRecording.getAgentIdentifier() + asteriskRecording.getBaseFilename();
    
    Recording oldRecording = this.recordingService.getRecording(oldpKey);
    boolean keyChanged = !pKey.equals(oldpKey);
    
    String tenantId = this.asteriskDriver.getAsteriskManager().getAsteriskConfigurationModel().getTenantId();
    // A tenant mismatch deletes any stored row, sends a refresh for its extensions if one was
    // deleted, and stops without storing the new data.
    boolean tenantBlock = (!tenantId.isEmpty()) && (!tenantId.equals(asteriskRecording.getTenantId()));
    if ((keyChanged) || (tenantBlock))
    {
      if (oldRecording != null)
      {
        extensions.add(oldRecording.getSrcExtension());
        extensions.add(oldRecording.getDstExtension());
        this.recordingService.deleteRecording(oldpKey);
        
        // Cleared so that the code below adds the new key instead of updating a row that no longer
        // exists.
        oldRecording = null;
        if (tenantBlock) {
          this.recordingService.refreshEvent(extensions, false);
        }
      }
      if (tenantBlock) {
        return;
      }
    }
    Recording recording = new Recording();
    recording.setpKey(pKey);
    recording.setCallerIdName(asteriskRecording.getCallerIdName() == null ? "" : asteriskRecording.getCallerIdName());
    recording.setCallerIdNumber(asteriskRecording.getCallerIdNumber() == null ? "" : asteriskRecording.getCallerIdNumber());
    recording.setAgentIdentifier(asteriskRecording.getAgentIdentifier());
    recording.setSrcExtension(asteriskRecording.getSrcExtension());
    recording.setDstExtension(asteriskRecording.getDstExtension());
    recording.setLength(asteriskRecording.getLength());
    recording.setTimeStamp(asteriskRecording.getTimestamp());
    recording.setTag(asteriskRecording.getTag());
    recording.setBaseFileName(asteriskRecording.getBaseFilename());
    recording.setFileName(asteriskRecording.getFileName());
    recording.setTokenFilePath(asteriskRecording.getTokenFilePath());
    recording.setTenantId(asteriskRecording.getTenantId());
    recording.setDirectory(asteriskRecording.getDirectory());
    
    recording.setForeignKey(asteriskRecording.getCdrUniqueId());
    // Add is used when no row existed under oldpKey, or when it was just deleted; otherwise the
    // existing row is updated in place.
    if (oldRecording == null) {
      this.recordingService.addRecording(recording);
    } else {
      this.recordingService.updateRecording(recording);
    }
    this.scheduledExecutorService.execute(new RecordingMetadataUpdater(recording));
    
    extensions.add(recording.getSrcExtension());
    extensions.add(recording.getDstExtension());
    this.recordingService.refreshEvent(extensions, false);
  }
  
  /**
   * Rewrites the rows of one agent whose directory is oldPath so that their file name, token path
   * and directory point at newPath. Rows of other agents in oldPath are left unchanged and are
   * stepped over by the offset.
   */
  private void updateAsteriskRecordingsDirectory(String oldPath, String newPath, String rootPath, String resourceExtension, String agentIdentifier)
  {
    // The count is taken once before paging starts. Each page advances the offset by the number of
    // rows returned, and each page ends with a full refresh. A moved row leaves the query, so it
    // takes one off both the offset and the count.
    int size = this.recordingService.getRecordingCountByField("directory", oldPath);
    int start = 0;
    while (start < size)
    {
      // The query is by directory only, so the agent filter below decides which rows move.
      List<Recording> recSet = this.recordingService.getRecordingsByFieldPaged("directory", oldPath, start, BATCH_SIZE);
      start += recSet.size();
      for (Recording recording : recSet) {
        if (recording.getAgentIdentifier().equals(agentIdentifier))
        {
          recording.setFileName(newPath + File.separator + Utilities.getFileNameWithoutExt(recording.getFileName()));
          // Must run after the file name is rewritten, because the token path is derived from the
          // new file name.
          setRecordingTokenFilePath(recording, rootPath, resourceExtension);
          recording.setDirectory(newPath);
          this.recordingService.updateRecording(recording);
          start--;
          size--;
        }
      }
      this.recordingService.refreshEvent(null, true);
    }
  }
  
  /**
   * Derives the token path by removing rootPath from the file name and then one leading slash, and
   * appending the extension. For example, file "/var/rec/a/call" with root "/var/rec" and
   * extension "mp3" gives "a/call.mp3". String.replace removes every occurrence of rootPath, not
   * just a leading one.
   */
  private void setRecordingTokenFilePath(Recording recording, String rootPath, String resourceExtension)
  {
    String rawFilePath = recording.getFileName();
    String urlFilePath = rawFilePath.replace(rootPath, "");
    urlFilePath = urlFilePath.startsWith("/") ? urlFilePath.replaceFirst("/", "") : urlFilePath;
    recording.setTokenFilePath(urlFilePath + "." + resourceExtension);
  }
  
  /**
   * Sends an empty get request on the agent-specific topic. The reply is only logged; this method
   * reads no recordings from it.
   */
  private void requestAsteriskRecordings(String agentIdentifier)
  {
    AsteriskRecordingGetRequest asteriskRecordingGetRequest = new AsteriskRecordingGetRequest();
    
    this.logger.info("Requesting asterisk recordings for: {}", "com.evleren.panel.asterisk.recording.request-" + agentIdentifier);
    
    this.asteriskDriver.getAsteriskManager().getRequestClient().send("com.evleren.panel.asterisk.recording.request-" + agentIdentifier, asteriskRecordingGetRequest, new RequestClient.Callback()
    {
      public void onSuccess(Reply reply)
      {
        RecordingDriver.this.logger.info("Received reply to requestAsteriskRecordings request: {}", reply);
      }
      
      public void onException(Exception exception)
      {
        RecordingDriver.this.logger.error("Exception in request to get asterisk recordings: {}", exception);
      }
    });
  }
  
  /**
   * Called with increment=true when a lookup starts and false when it ends. For example, with
   * three lookups in flight where only the second changes a row, updateCDR becomes true and the
   * full refresh happens once, when the third brings the count to 0.
   */
  private void cdrFetchCount(boolean increment, boolean updated)
  {
    int i;
    if (increment) {
      i = this.atomicCDRCount.incrementAndGet();
    } else {
      i = this.atomicCDRCount.decrementAndGet();
    }
    synchronized (this.updateCDR)
    {
      // Only true is ever written here, so a lookup that changed nothing does not clear a change
      // recorded by another.
      if (updated) {
        this.updateCDR = Boolean.valueOf(updated);
      }
      if ((i == 0) && (this.updateCDR.booleanValue())) {
        this.updateCDR = Boolean.valueOf(false);
        this.recordingService.refreshEvent(null, true);
      }
    }
  }
  
  /**
   * Runs on a tenant id change. For each stored model, it queues a task that drops the model,
   * clears the recording database, refreshes, re-requests recordings from every bound agent and
   * then puts the model back. With no stored models, nothing is queued.
   */
  private synchronized void reloadAsteriskRecordings()
  {
    for (final AsteriskRecordingModel model : this.asteriskRecordingModels.values()) {
      this.asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(() -> {
        RecordingDriver.this.removeAsteriskRecordingModel(model);
        RecordingDriver.this.recordingService.clearDatabase();
        RecordingDriver.this.recordingService.refreshEvent(null, true);
        for (RemoteAgent agent : RecordingDriver.this.boundRemoteAgents) {
          RecordingDriver.this.requestAsteriskRecordings(agent.getIdentifier());
        }
        RecordingDriver.this.addAsteriskRecordingModel(model);
      });
    }
  }
  
  /**
   * Re-queues the CDR lookup for every stored row, so rows whose details were missing can be
   * filled from a newly added or changed database.
   */
  private void refreshAsteriskRecordings()
  {
    for (Recording recording : this.recordingService.getAllRecordings()) {
      this.scheduledExecutorService.execute(new RecordingMetadataUpdater(recording));
    }
  }
  
  /**
   * Fills empty caller id, null extensions, unknown length and zero timestamp from the call's CDR,
   * and writes the row back only if something changed. The only exception it raises is for a row
   * without a unique id, and that exception is what makes RecordingMetadataUpdater retry.
   */
  private void updateRecordingInformationFromCdr(Recording recording)
    throws AsteriskDriverException
  {
    this.logger.debug("Attempting to update recording information for recording {}", recording);
    if (recording.getForeignKey() == null) {
      throw new AsteriskDriverException("Recording does not contain a unique ID");
    }
    // Counted as in progress before the query; both return paths below decrement the count, so a
    // finished lookup is not left counted.
    cdrFetchCount(true, false);
    CDR cdr = getCdr(recording);
    if (cdr == null)
    {
      this.logger.debug("Failed to locate CDR record for recording :{}", recording);
      cdrFetchCount(false, false);
      return;
    }
    boolean updated = false;
    // If either caller id field is empty, both are replaced from the CDR clid, parsed by
    // asterisk-java's CallerId; for example, "\"Front Desk\" <100>" gives name "Front Desk" and
    // number "100".
    if ((recording.getCallerIdName().isEmpty()) || (recording.getCallerIdNumber().isEmpty()))
    {
      CallerId cdrCid = CallerId.valueOf(cdr.getClid());
      recording.setCallerIdName(cdrCid.getName() == null ? "" : cdrCid.getName());
      recording.setCallerIdNumber(cdrCid.getNumber() == null ? "" : cdrCid.getNumber());
      updated = true;
    }
    if (recording.getSrcExtension() == null)
    {
      recording.setSrcExtension(cdr.getSrc());
      updated = true;
    }
    if (recording.getDstExtension() == null)
    {
      recording.setDstExtension(cdr.getDst());
      updated = true;
    }
    // -1 marks an unknown length. The CDR duration in seconds is converted to milliseconds, so 42
    // becomes 42000.
    if (recording.getLength() == -1L)
    {
      recording.setLength(cdr.getDuration() * 1000);
      updated = true;
    }
    // A zero timestamp marks an unknown time; the CDR call date is stored as epoch milliseconds.
    if (recording.getTimeStamp() == 0L)
    {
      recording.setTimeStamp(cdr.getCalldate().getTime());
      updated = true;
    }
    if (updated) {
      this.recordingService.updateRecording(recording);
    }
    cdrFetchCount(false, updated);
  }
  
  /**
   * Tries the CDR databases one at a time, in the order the factory map gives, and returns the
   * first record found. A database that failed within RETRY_TIME is skipped.
   */
  private CDR getCdr(Recording recording)
  {
    this.logger.debug("Querying the CDR databases for additional call recording with uniqueId {} and filename {}", recording.getForeignKey(), recording.getBaseFileName());
    CDRDriver cdrDriver = this.asteriskDriver.getCdrDriver();
    
    for (SqlSessionFactory factory : cdrDriver.getPbxServerToSqlSessionFactoryMap().values())
    {
      // putIfAbsent makes concurrent lookups for the same factory share one counter. Whichever
      // thread loses the race adopts the winner's object.
      AtomicLong failureTime = this.databaseConnectionFailureTimes.get(factory);
      if (failureTime == null)
      {
        AtomicLong value = new AtomicLong(0L);
        failureTime = this.databaseConnectionFailureTimes.putIfAbsent(factory, value);
        if (failureTime == null) {
          failureTime = value;
        }
      }
      AtomicInteger failureCount = this.databaseConnectionFailureCounts.get(factory);
      if (failureCount == null)
      {
        AtomicInteger value = new AtomicInteger(0);
        failureCount = this.databaseConnectionFailureCounts.putIfAbsent(factory, value);
        if (failureCount == null) {
          failureCount = value;
        }
      }
      // A new entry holds 0, so it is never skipped. For example, after a failure at 100000 ms
      // with RETRY_TIME 60000, the factory is skipped until 160000 ms.
      if (System.currentTimeMillis() - failureTime.get() < RETRY_TIME) {
        this.logger.debug("Skipping database connection: {} failure time: {}", factory, failureTime);
      } else {
        SqlSession openSession = null;
        try
        {
          openSession = factory.openSession();
          CDRMapper mapper = openSession.getMapper(CDRMapper.class);
          // The lookup is by unique id first, then by recording file name. A PersistenceException
          // on the file lookup marks that factory so later lookups stop trying by file name.
          CDR cdr = mapper.selectWithUniqueId(recording.getForeignKey());
          if ((cdr == null) && (!cdrDriver.isFactoryRecordingFileDisabled(factory))) {
            try
            {
              cdr = mapper.selectWithFile(recording.getBaseFileName());
            }
            catch (PersistenceException e)
            {
              cdrDriver.markFactoryRecordingFileDisabled(factory);
              this.logger.debug("A PersistenceException was thrown trying to lookup a cdr by filename. The recordingfile column may not exist in the cdr database", e);
            }
          }
          // Any query that completes, even one that finds no row, clears the failure window and
          // the consecutive count for that factory.
          failureTime.set(0L);
          failureCount.set(0);
          if (cdr == null) {
            this.logger.debug("Failed to locate a CDR entry for call recording with uniqueId {} and filename {}", recording.getForeignKey(), recording.getBaseFileName());
          } else {
            // The first factory that finds the call decides the result; a factory that finds
            // nothing leaves the search to the remaining factories.
            return cdr;
          }
        }
        catch (Exception e)
        {
          // getAndIncrement yields the count before this failure. With LOG_LIMIT 10, failures 0,
          // 10, 20 and so on are logged, and only the first one includes the stack trace.
          int failureCountVal = failureCount.getAndIncrement();
          if (failureCountVal % LOG_LIMIT == 0) {
            if (failureCountVal == 0) {
              this.logger.warn("Failed to query CDR database for recording information.", e);
            } else {
              this.logger.warn("Failed to query CDR database for recording information.");
            }
          }
          // Starts the skip window for this factory at the time of the failure.
          failureTime.set(System.currentTimeMillis());                 
        }
        finally
        {
          // The session is closed on every path, including the early return of a found record.
          if (openSession != null) {
            openSession.close();
          }
        }
      }
    }
    // Reached when there are no factories or every factory was skipped, failed or found nothing.
    return null;
  }
  
  /**
   * An agent counts as registered when some PBX server names it as its recording agent and the
   * main configuration has a remote agent with that identifier. A newly registered agent gets its
   * model listener and a recordings request; a newly unregistered one loses the listener and has
   * its rows deleted.
   */
  private void checkForAsteriskRecordingModelBindState(String identifier)
    throws Exception
  {
    boolean identifierSet = false;
    for (AsteriskPbxServerConfiguration asteriskPbxServerConfiguration : this.asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getPbxServers()) {
      if (identifier.equals(asteriskPbxServerConfiguration.getRecordingAgentIdentifier()))
      {
        identifierSet = true;
        break;
      }
    }
    RemoteAgent remoteAgent = (RemoteAgent)this.mainServerConfigurationModel.getRemoteAgents().get("identifier", identifier, true);
    
    boolean registered = (identifierSet) && (remoteAgent != null);
    if ((registered) && (!this.requestingIdentifiers.contains(identifier)))
    {
      this.logger.debug("Adding request for asterisk recording model for identifier {}", identifier);
      // The identifier is recorded before the listener and request are issued, so a repeated check
      // for a still-registered agent does nothing.
      this.requestingIdentifiers.add(identifier);
      this.boundRemoteAgents.add(remoteAgent);
      this.asteriskDriver.getAsteriskManager().updateFreePBXLicenseProperty();
      this.asteriskDriver.getAsteriskManager().getModelClient().addModelListener("com.evleren.panel.asterisk.recording.model-" + identifier, this.asteriskRecordingModelListener);
      
      requestAsteriskRecordings(identifier);
    }
    else if ((!registered) && (this.requestingIdentifiers.contains(identifier)))
    {
      this.logger.debug("Removing request for asterisk recording model for identifier {}", identifier);
      this.requestingIdentifiers.remove(identifier);
      this.boundRemoteAgents.remove(remoteAgent);
      // The licence property is recomputed after the bound set changes, on both the bind and the
      // unbind path.
      this.asteriskDriver.getAsteriskManager().updateFreePBXLicenseProperty();
      this.asteriskDriver.getAsteriskManager().getModelClient().removeModelListener("com.evleren.panel.asterisk.recording.model-" + identifier, this.asteriskRecordingModelListener);
      
      removeAsteriskRecordings("agentIdentifier", identifier, identifier);
    }
  }

  /**
   * Publishes the main configuration model and signals the constructor waiting on
   * mainServerConfigurationModelAvailable; on unregistration the signal is cleared.
   */
  private class MainServerConfigurationModelListener
    implements IModelListener
  {
    private MainServerConfigurationModelListener() {}
    
    public void modelRegistered(Model model)
    {
      RecordingDriver.this.mainServerConfigurationModel = ((ConfigurationModel)model);
      RecordingDriver.this.mainServerConfigurationModelAvailable.setValue(true);
    }
    
    public void modelUnregistered(Model model)
    {
      RecordingDriver.this.mainServerConfigurationModelAvailable.setValue(false);
      RecordingDriver.this.mainServerConfigurationModel = ((ConfigurationModel)model);
    }
  }
  
  /**
   * Any change to the remote agent collection re-evaluates the bind state of the agent involved.
   */
  private class RemoteAgentListener
    implements CollectionChangeListener
  {
    private RemoteAgentListener() {}
    
    public void collectionChange(CollectionChangeEvent event)
    {
      try
      {
        RecordingDriver.this.checkForAsteriskRecordingModelBindState(((RemoteAgent)event.getValue()).getIdentifier());
      }
      catch (Exception e)
      {
        RecordingDriver.logger.error("Failed to check asterisk recording agent bind", e);
      }
    }
  }
  
  /**
   * ADD events register the PBX server configuration; every other event type is handled as a
   * removal.
   */
  private class PBXServerListener
    implements CollectionChangeListener
  {
    private PBXServerListener() {}
    
    public void collectionChange(CollectionChangeEvent event)
    {
      AsteriskPbxServerConfiguration asteriskPbxServerConfiguration = (AsteriskPbxServerConfiguration)event.getValue();
      if (event.getType() == CollectionChangeEvent.Type.ADD) {
        try
        {
          RecordingDriver.this.addAsteriskPBXServerConfiguration(asteriskPbxServerConfiguration);
        }
        catch (Exception e)
        {
          RecordingDriver.logger.error("Failed to add asterisk PBX server configuration", e);
        }
      } else {
        try
        {
          RecordingDriver.this.removeAsteriskPBXServerConfiguration(asteriskPbxServerConfiguration);
        }
        catch (Exception e)
        {
          RecordingDriver.logger.error("Failed to remove asterisk PBX server configuration", e);
        }
      }
    }
  }
  
  /**
   * When a PBX server's recording agent changes, the old agent is re-checked so it can unbind if
   * no other server names it, and the new agent is re-checked so it can bind.
   */
  private class PBXServerRecAgentIdentifierListener
    implements PropertyChangeListener
  {
    private PBXServerRecAgentIdentifierListener() {}
    
    public void propertyChange(PropertyChangeEvent evt)
    {
      String oldValue = (String)evt.getOldValue();
      String newValue = (String)evt.getNewValue();
      if (oldValue != null) {
        try
        {
          RecordingDriver.this.checkForAsteriskRecordingModelBindState(oldValue);
        }
        catch (Exception e)
        {
          RecordingDriver.logger.error("Failed to check asterisk recording agent bind", e);
        }
      }
      if (newValue != null) {
        try
        {
          RecordingDriver.this.checkForAsteriskRecordingModelBindState(newValue);
        }
        catch (Exception e)
        {
          RecordingDriver.logger.error("Failed to check asterisk recording agent bind", e);
        }
      }
    }
  }
  
  /**
   * CDR connection changes are handled on the task executor so the CDR driver's callback does not
   * wait for the refresh. Removal also forgets the factory's failure time before every row is
   * looked up again.
   */
  private class CDRConnectionListener
    implements CDRDriverListener
  {
    private CDRConnectionListener() {}
    
    public void asteriskPBXServerCDRConnectionAdded(AsteriskPbxServerConfiguration server, SqlSessionFactory sessionFactory)
    {
      RecordingDriver.this.asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(() -> {
        RecordingDriver.this.refreshAsteriskRecordings();
      });
    }
    
    public void asteriskPBXServerCDRConnectionRemoved(AsteriskPbxServerConfiguration server, SqlSessionFactory sessionFactory)
    {
      RecordingDriver.this.asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(() -> {
        RecordingDriver.this.databaseConnectionFailureTimes.remove(sessionFactory);
        RecordingDriver.this.refreshAsteriskRecordings();
      });
    }
  }
  
  /**
   * Any tenant id change reloads all recordings, because the tenant filter decides which rows are
   * stored.
   */
  private class TenantIdListener
    implements PropertyChangeListener
  {
    private TenantIdListener() {}
    
    public void propertyChange(PropertyChangeEvent evt)
    {
      RecordingDriver.this.reloadAsteriskRecordings();
    }
  }
  
  /**
   * Model availability changes are applied on the task executor rather than on the model client's
   * thread.
   */
  private class AsteriskRecordingModelListener
    implements ModelClient.ModelListener
  {
    private AsteriskRecordingModelListener() {}
    
    public void modelAvailable(String key, final Model model)
    {
      RecordingDriver.this.asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(() -> {
        RecordingDriver.this.addAsteriskRecordingModel((AsteriskRecordingModel)model);
      });
    }
    
    public void modelUnavailable(String key, final Model model)
    {
      RecordingDriver.this.asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(() -> {
        RecordingDriver.this.removeAsteriskRecordingModel((AsteriskRecordingModel)model);
      });
    }
  }
  
  /**
   * Dispatches recording events by their concrete type. Single adds are tracked against channel
   * hangup and refresh their own extensions; batches are stored untracked and refreshed once.
   */
  private class AsteriskRecordingEventListener
    implements EventSubscriber.EventListener
  {
    private AsteriskRecordingEventListener() {}
    
    public void handleEvent(Event event)
    {
      if ((event instanceof AsteriskRecordingAddEvent)) {
        RecordingDriver.this.addAsteriskRecording(((AsteriskRecordingAddEvent)event).getAsteriskRecording(), true, true);
      } else if ((event instanceof AsteriskRecordingAddBatchEvent)) {
        Set<AsteriskRecording> recordings = ((AsteriskRecordingAddBatchEvent)event).getAsteriskRecordings();
        // The loading flag is taken from every batch event, even an empty one, so an empty batch
        // can still change the loading state.
        RecordingDriver.this.recordingService.setLoading(((AsteriskRecordingAddBatchEvent)event).isLoading());
        if (!recordings.isEmpty()) {
          RecordingDriver.this.addAsteriskRecordings(recordings);
        }
      } else if ((event instanceof AsteriskRecordingRemoveEvent)) {
        RecordingDriver.this.removeAsteriskRecording(((AsteriskRecordingRemoveEvent)event).getAsteriskRecordings());
      } else if ((event instanceof AsteriskRecordingDirectoryRemoveEvent)) {
        RecordingDriver.this.removeAsteriskRecordings("directory", ((AsteriskRecordingDirectoryRemoveEvent)event).getDirectory(), ((AsteriskRecordingDirectoryRemoveEvent)event).getAgentIdentifier());
      } else if ((event instanceof AsteriskRecordingUpdateEvent)) {
        RecordingDriver.this.updateAsteriskRecording(((AsteriskRecordingUpdateEvent)event).getAsteriskRecording(), ((AsteriskRecordingUpdateEvent)event).getOldpKey());
      } else if ((event instanceof AsteriskRecordingDirectoryUpdateEvent)) {
        AsteriskRecordingDirectoryUpdateEvent asteriskEvent = (AsteriskRecordingDirectoryUpdateEvent)event;
        RecordingDriver.this.updateAsteriskRecordingsDirectory(asteriskEvent.getOldDirectory(), asteriskEvent.getNewDirectory(), asteriskEvent.getRootPath(), asteriskEvent.getResourceExtension(), asteriskEvent.getAgentIdentifier());
      } else {
        RecordingDriver.logger.error("Event type not registered for event {}", event);
      }
    }
  }
  
  /**
   * When a channel is removed, the recordings waiting on its id get their CDR lookup run again.
   */
  private class AsteriskChannelManagerCollectionListener implements CollectionChangeListener {
    private AsteriskChannelManagerCollectionListener() {}
    
    public void collectionChange(CollectionChangeEvent event) {
      if (event.getType() == CollectionChangeEvent.Type.REMOVE)
      {
        AsteriskChannel asteriskChannel = (AsteriskChannel)event.getValue();
        // remove takes the set out of the map, so each waiting set is handled once and the map
        // does not keep ended calls.
        Set<Recording> recordings = (Set)RecordingDriver.this.recordingChannelHangupWaitMap.remove(asteriskChannel.getChannelId());
        if (recordings != null) {
          for (Recording recording : recordings) {
            RecordingDriver.this.scheduledExecutorService.execute(new RecordingMetadataUpdater(recording));
          }
        }
      }
    }
  }
  
  /**
   * Runs one CDR lookup for a row and reschedules this same instance on AsteriskDriverException,
   * so retryCount and retryDelay carry over between attempts. That gives one run plus three
   * retries, after 1 s, 3 s and 9 s, before a warning is logged.
   */
  private class RecordingMetadataUpdater
    implements Runnable
  {
    private final Recording recording;
    private int retryCount = RECORDING_METADATA_UPDATER_RETRY_COUNT;
    private volatile long retryDelay = INITIAL_RECORDING_METADATA_UPDATER_RETRY_DELAY;
    
    public RecordingMetadataUpdater(Recording recording)
    {
      this.recording = recording;
    }
    
    public void run()
    {
      try
      {
        RecordingDriver.this.updateRecordingInformationFromCdr(this.recording);
      }
      catch (AsteriskDriverException e)
      {
        if (this.retryCount > 0)
        {
          this.retryCount -= 1;
          RecordingDriver.this.scheduledExecutorService.schedule(this, this.retryDelay, TimeUnit.MILLISECONDS);
          this.retryDelay *= 3L;
        }
        else
        {
          RecordingDriver.logger.warn("Failed to update the recording information", e);
        }
      }
    }
  }
}
