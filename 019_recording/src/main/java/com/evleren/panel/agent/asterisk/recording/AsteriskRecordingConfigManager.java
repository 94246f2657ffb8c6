/*
 * Loads recording.xml from the directory named by a bundle property and copies its RecordingAgent
 * and Resource attributes into a config model. It publishes that model and serves edit requests
 * that change those attributes. startup needs setModelServer and setRequestServer called first,
 * because it publishes the model and registers this object as a request listener. The identifier
 * read from the XML ends both topic names, and shutdown rebuilds the same names to undo the
 * publication and registration. The parsed XML Document and the model are shared by startup and
 * request handling. On an edit, the document is written to disk before the model is changed, so
 * the model changes only after a save succeeds.
 */
package com.evleren.panel.agent.asterisk.recording;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskRecordingAgentConfigModel;
import com.evleren.panel.lib.admin.asterisk.request.EditAsteriskRecAgentConfigRequest;
import com.evleren.panel.lib.communication.mtl.ModelServer;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import java.io.File;
import java.io.IOException;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskRecordingConfigManager implements RequestServer.RequestListener {

  private static final Logger logger = LoggerFactory.getLogger(AsteriskRecordingConfigManager.class);

  private Document xmlConfig;

  private ModelServer modelServer;

  private RequestServer requestServer;

  /**
   * A single model instance is published once, and edits mutate it in place, so the published
   * object never changes identity.
   */
  private final AsteriskRecordingAgentConfigModel configModel = new AsteriskRecordingAgentConfigModel();

  private String configPath;

  public void setModelServer(ModelServer modelServer) {
    this.modelServer = modelServer;
  }

  public void setRequestServer(RequestServer requestServer) {
    this.requestServer = requestServer;
  }

  public AsteriskRecordingAgentConfigModel getConfigModel() {
    return configModel;
  }

  public void startup(ComponentContext context) throws ValidityException, ParsingException, IOException, XMLException {
    logger.debug("Loading recording configuration manager");
    // The file sits in the directory named by the bundle property
    // "com.evleren.panel.config.path".
    configPath = context.getBundleContext().getProperty("com.evleren.panel.config.path") + File.separator
        + "recording.xml";
    // configPath must be set before this line, because saveXmlConfiguration writes back to the
    // same path.
    xmlConfig = XMLUtilities.loadXML(configPath);
    parseConfig();
    saveXmlConfiguration();
    // The address and host name lookups fall back to "unknown" and only log on failure, so startup
    // does not stop because of them.
    String ip = "unknown";
    try {
      ip = Utilities.getLocalIp();
    } catch (Exception e) {
      logger.error("Failed to get system ip", e);
    }
    configModel.setIp(ip);
    String hostName = "unknown";
    try {
      hostName = Utilities.getLocalHostName();
    } catch (Exception e) {
      logger.error("Failed to get system hostname", e);
    }
    configModel.setHostName(hostName);
    // For example, identifier "rec1" gives topics "...recording.config-rec1" and
    // "...recording.config.request-rec1". shutdown must build identical strings.
    modelServer.publishModel("com.evleren.panel.asterisk.recording.config-" +
        configModel.getIdentifier(), configModel);
    requestServer.registerRequestListener("com.evleren.panel.asterisk.recording.config.request-" +
        configModel.getIdentifier(), this);
  }

  public void shutdown() {
    logger.debug("Disconnecting recordig configuration manager from broker");
    requestServer.unregisterRequestListener("com.evleren.panel.asterisk.recording.config.request-" +
        configModel.getIdentifier());
    modelServer.unpublishModel("com.evleren.panel.asterisk.recording.config-" +
        configModel.getIdentifier(), configModel);
  }

  /**
   * All five attributes are required, and a missing one throws IllegalStateException, so startup
   * ends before anything is published. Only the first match of each query is used when several
   * elements carry the attribute.
   */
  private void parseConfig() throws XMLException {
    Nodes nodes = xmlConfig.query("//RecordingAgent/@identifier");
    if (nodes.size() == 0)
      throw new IllegalStateException("Failed to locate recording agent identifier");
    configModel.setIdentifier(((Attribute) nodes.get(0)).getValue());
    nodes = xmlConfig.query("//RecordingAgent/@rootDirectory");
    if (nodes.size() == 0)
      throw new IllegalStateException("Failed to locate recording root directory");
    configModel.setRootPath(((Attribute) nodes.get(0)).getValue());
    nodes = xmlConfig.query("//RecordingAgent/@fileNameMask");
    if (nodes.size() == 0)
      throw new IllegalStateException("Failed to locate recording file name mask");
    configModel.setFileNameMask(((Attribute) nodes.get(0)).getValue());
    nodes = xmlConfig.query("//Resource/@host");
    if (nodes.size() == 0)
      throw new IllegalStateException("Failed to locate the recording resource host");
    configModel.setResourceHost(((Attribute) nodes.get(0)).getValue());
    nodes = xmlConfig.query("//Resource/@extension");
    if (nodes.size() == 0)
      throw new IllegalStateException("Failed to locate the recording resource extension");
    configModel.setResourceExtension(((Attribute) nodes.get(0)).getValue());
  }

  private Reply handle(EditAsteriskRecAgentConfigRequest request) {
    logger.debug("Handling EditAsteriskRecAgentConfigRequest");
    // When all four editable fields already match, the method replies with success and writes
    // nothing. The identifier, address and host name are never changed by a request.
    if (configModel.getRootPath().equals(request.getConfig().getRootPath()) &&
        configModel.getFileNameMask().equals(request.getConfig().getFileNameMask()) &&
        configModel.getResourceHost().equals(request.getConfig().getResourceHost()) &&
        configModel.getResourceExtension().equals(request.getConfig().getResourceExtension())) {
      return new Reply();
    }
    ((Attribute) xmlConfig.query("//RecordingAgent/@rootDirectory").get(0)).setValue(request.getConfig().getRootPath());
    ((Attribute) xmlConfig.query("//RecordingAgent/@fileNameMask").get(0))
        .setValue(request.getConfig().getFileNameMask());
    ((Attribute) xmlConfig.query("//Resource/@host").get(0)).setValue(request.getConfig().getResourceHost());
    ((Attribute) xmlConfig.query("//Resource/@extension").get(0)).setValue(request.getConfig().getResourceExtension());
    // If the save fails, a Reply carrying the exception is returned and the model keeps its old
    // values.
    try {
      saveXmlConfiguration();
    } catch (Exception e) {
      logger.error("Failed to save recording configuration xml", e);
      return new Reply(e);
    }
    configModel.setRootPath(request.getConfig().getRootPath());
    configModel.setFileNameMask(request.getConfig().getFileNameMask());
    configModel.setResourceHost(request.getConfig().getResourceHost());
    configModel.setResourceExtension(request.getConfig().getResourceExtension());
    return new Reply();
  }

  /**
   * synchronized keeps two writes of the shared document from overlapping.
   */
  private synchronized void saveXmlConfiguration() throws IOException {
    XMLUtilities.writeXML(configPath, xmlConfig);
  }

  @Override
  public Reply handleRequest(Request request) {
    // Only edit requests get an answer; any other request type gets null.
    if (request instanceof EditAsteriskRecAgentConfigRequest) {
      return handle((EditAsteriskRecAgentConfigRequest) request);
    } else {
      return null;
    }
  }

  /**
   * Actions are accepted and ignored.
   */
  @Override
  public void handleAction(Action action) {
  }
}
