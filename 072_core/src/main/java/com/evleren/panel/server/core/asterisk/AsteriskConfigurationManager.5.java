package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationCreateReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationDeleteReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationEditReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationEditRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisableQueueReply;
import com.evleren.panel.lib.admin.asterisk.request.DisableQueueRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnableQueueReply;
import com.evleren.panel.lib.admin.asterisk.request.EnableQueueRequest;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskConfigurationManager  implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener {
	
	private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);
	
	private final AsteriskConfigurationModel configurationModel;
	private final CoreServerConfigurationModel coreServerConfigurationModel;
	
	private Document xmlConfig;
	
	/**
	 * Builds an XPath string literal for value, because XPath 1.0 has no escape for quotes inside
	 * a literal. Values without an apostrophe go in single quotes, and values without a double
	 * quote go in double quotes. Values with both are split on apostrophes and joined with
	 * concat(); a'b"c becomes concat('a', "'", 'b"c').
	 */
	private static String xpathLiteral(String value) {
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		StringBuilder builder = new StringBuilder("concat(");
		// The -1 limit keeps trailing empty parts. Without it, ab' would split to just "ab" and
		// the trailing apostrophe would be lost; with it, the result is concat('ab', "'", '').
		String[] parts = value.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				builder.append(", \"'\", ");
			}
			builder.append('\'').append(parts[i]).append('\'');
		}
		return builder.append(')').toString();
	}
	
	/**
	 * Deletes each requested extension independently. A failure is logged and the loop moves on,
	 * so the reply reports the extensions that were fully removed plus the last exception seen.
	 * The XML file is saved once after the loop, even if some deletions failed.
	 */
	private Reply handle (AsteriskExtensionConfigurationDeleteRequest request) {
		Exception exception = null;
		Set<AsteriskExtensionConfiguration> deletedExtensions = new HashSet<AsteriskExtensionConfiguration>();
		
		for (AsteriskExtensionConfiguration extension : request.getExtensions()) {
			//Delete the extension from the xml configuration
			//1. Remove the extension from any extension groups which it is a member of.
			//2. Remove the extension from any users which have set it as available.
			//3. Make sure any users with the extension set as default have it unset when the extension is deleted.
			//4. Remove the extension
			
			try {
				// The extension's XML element is detached before the in-memory objects are looked
				// up.
				Nodes extensionNode = this.xmlConfig.query("/Configuration/Extensions/Extension[@id=" + xpathLiteral(String.valueOf(extension.getId())) + "]");
				
				if (extensionNode.size() == 0) {
					exception = new Exception("Extension xml element not found");
					logger.error("Exception deleting extension", exception);
					continue;
				}
				
				Element extensionElement = (Element) extensionNode.get(0);
				extensionElement.detach();
				
			} catch (Exception e) {
				exception = e;
				logger.error("Exception deleting extension", e);
				continue;
			}
			
			Extension extensionObj = this.getPbxModel().getExtensions().get("configurationId", extension.getId());
			
			if (extensionObj == null) {
				//Shouldn't happen.
				logger.error("Failed to locate the extension object for extension configuration with id {}", extension.getId());
				exception = new Exception("Failed to locate the extension object for extension configuration with id {}" + extension.getId());
				continue;
			}
			//Remove the extension from any extension groups which it is a member of.
			
			ExtensionGroup extensionGroupObj;
			for (AsteriskExtensionGroupConfiguration config : this.configurationModel.getExtensionGroups()) {
				if (config.getExtensions().contains(extension)) {
					//Remove the extension from the extension group
					extensionGroupObj = this.getPbxModel().getExtensionGroups().get("configurationId", config.getId());
					
					if (extensionGroupObj == null) {
						//Shouldn't happen.
						logger.error("Failed to locate the extension group object for extension configuration group with id {}", extension.getId());
						exception = new Exception("Failed to locate the extension group object for extension group configuration with id {}" + extension.getId());
						continue;
					}
					
					// The "all" group gets no XML removal here. Only other groups have their
					// GroupExtension entry detached.
					if (!(config.getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId))) {
					
						Nodes extensionNode = this.xmlConfig.query("/Configuration/ExtensionGroups/ExtensionGroup/GroupExtensions/GroupExtension[.=" + xpathLiteral(String.valueOf(extension.getId())) + "]");
						
						if (extensionNode.size() == 0) {
							exception = new Exception("Extension group extension xml element not found");
							logger.error("Exception deleting extension", exception);
							continue;
						}
						
						Element extensionElement = (Element) extensionNode.get(0);
						extensionElement.detach();
					}
					
					config.removeExtension(extension);
					extensionGroupObj.removeExtension(extensionObj);
					
					//Remove the extension from any users which have set it as available.
					UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> extensions;
					UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> sharedRecordingExtensions;
					UserConfigurationParameter param;
					AsteriskExtensionConfiguration defaultExt;
					
					// Clears the extension from every user's available and shared recording
					// collections, and resets a default extension that equals it to null.
					for (UserConfiguration userConfig : this.coreServerConfigurationModel.getUsers()) {
						extensions = AsteriskAdminUtils.loadUserExtensionCollection(userConfig);
						
						if (extensions != null) {
							extensions.removeElement(extension);
						}
						
						sharedRecordingExtensions = AsteriskAdminUtils.loadUserSharedRecordingExtensionCollection(userConfig);
						
						if (sharedRecordingExtensions != null) {
							sharedRecordingExtensions.removeElement(extension);
						}
						
						param = userConfig.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
						
						if (param != null) {
							defaultExt = (AsteriskExtensionConfiguration) param.getValue();
							
							if (defaultExt != null && defaultExt.equals(extension)) {
								logger.debug("Updating config default extension because the default extension has been deleted.");
								param.setValue(null);
							}
						}
						
					}
				}
			}
			
			//Remove the extension
			this.configurationModel.removeExtension(extension);
			
			//Remove the extension from the "all" extension group
			((AsteriskExtensionGroupConfiguration) this.configurationModel.getExtensionGroups().get("id", ExtensionGroup.allExtensionGroupConfigId)).removeExtension(extension);
			
			deletedExtensions.add(extension);
		}
		
		//Save the XML configuration
		try {
			this.saveXmlConfiguration();
		} catch (Exception e1) {
			logger.error("Exception saving xml configuration", e1);
			exception = e1;
		}
		
		if (exception != null) {
			return new AsteriskExtensionConfigurationDeleteReply(deletedExtensions, exception);
		}
		else {
			return new AsteriskExtensionConfigurationDeleteReply(deletedExtensions);
		}
		
	}
	
	/**
	 * Creates a queue only when both its id and its identifier are unused. The XML is written and
	 * saved first, and the queue is added to the model only after a successful save.
	 */
	private Reply handle (AsteriskQueueConfigurationCreateRequest request) {
		logger.debug("Editing asterisk queue configuration: [queueIdentifier={}]", request.getQueue().getIdentifier());
		AsteriskQueueConfiguration queue = request.getQueue();
		
		//make sure the queue does not exist
		if (this.configurationModel.getQueues().containsIndex("id", queue.getId())) {
			return new AsteriskQueueConfigurationCreateReply(new ConfigurationException("Queue with the given id already exists."));
		}
		
		//make sure no queue exists with the given identifier
		if (this.configurationModel.getQueues().containsIndex("identifier", queue.getIdentifier())) {
			return new AsteriskQueueConfigurationCreateReply(new ConfigurationException("Another queue exists with this identifier."));
		}
		
		//Add the queue to the xml configuration
		try {
			Element queuesElement = null;
			
			// The Queues container is created on first use, so a configuration without queues
			// still accepts one.
			if ((queuesElement = this.xmlConfig.getRootElement().getFirstChildElement("Queues")) == null) {
				queuesElement = new Element("Queues");
				this.xmlConfig.getRootElement().appendChild(queuesElement);
			}
			
			Element queueElement = new Element("Queue");
			queueElement.addAttribute(new Attribute("id", queue.getId()));
			queueElement.addAttribute(new Attribute("identifier", queue.getIdentifier()));
			queueElement.addAttribute(new Attribute("displayName", queue.getDisplayName()));
			queueElement.addAttribute(new Attribute("enabled", String.valueOf(queue.isEnabled())));
			
			Element destinationElement = new Element("Destination");
			destinationElement.addAttribute(new Attribute("extension", queue.getDestinationExtension()));
			destinationElement.addAttribute(new Attribute("context", queue.getDestinationContext()));
			queueElement.appendChild(destinationElement);
			queuesElement.appendChild(queueElement);
			// Each alert id becomes an empty QueueAlert element under the queue.
			queue.getAlerts().forEach(alert->{
				Element alertElement = new Element("QueueAlert");
				alertElement.addAttribute(new Attribute("id", alert));
				queueElement.appendChild(alertElement);
			});
		
			this.saveXmlConfiguration();
		} catch (Exception e) {
			return new AsteriskQueueConfigurationCreateReply(e);
		}
		
		this.configurationModel.addQueue(queue);
		
		// The enabled flag is applied through the same enable or disable handling used elsewhere,
		// after the queue is already in the model. A failure there is reported, but the queue
		// stays added.
		if (queue.isEnabled()) {
			EnableQueueRequest enableRequest = new EnableQueueRequest(queue);
			EnableQueueReply enableQueueReply = (EnableQueueReply) this.handle(enableRequest);
			if (enableQueueReply.getException() != null) {
				return new AsteriskQueueConfigurationCreateReply(enableQueueReply.getException());
			}
			else if (enableQueueReply.getMessage() != null){
				// When enabling returns a message instead of an exception, the queue is flagged
				// disabled in memory and the message is returned.
				queue.setEnabled(false);
				return new AsteriskQueueConfigurationCreateReply(enableQueueReply.getMessage());
			}
		}
		else {
			DisableQueueRequest disableRequest = new DisableQueueRequest(queue);
			DisableQueueReply disableQueueReply = (DisableQueueReply) this.handle(disableRequest);
			if (disableQueueReply.getException() != null) {
				return new AsteriskQueueConfigurationCreateReply(disableQueueReply.getException());
			}
		}
		
		return new AsteriskQueueConfigurationCreateReply();
	}
	
	/**
	 * Updates display name, identifier, destination and alerts of an existing queue. Its XML
	 * element is matched by id.
	 */
	private Reply handle (AsteriskQueueConfigurationEditRequest request) {
		logger.debug("Editing asterisk queue configuration: [queue={}]", request.getQueue());
		AsteriskQueueConfiguration queue = request.getQueue();
		AsteriskQueueConfiguration original = null;
		//make sure the queue exist
		if ((original = this.configurationModel.getQueues().get("id", queue.getId())) == null) {
			return new AsteriskQueueConfigurationEditReply(new ConfigurationException("Queue does not exist."));
		}
		
		//make sure no queue exists with the give identifier
		AsteriskQueueConfiguration checkQueue = null;
		// A queue may keep its own identifier. The check fails only when the identifier belongs to
		// a different queue.
		if ((checkQueue = this.configurationModel.getQueues().get("identifier", queue.getIdentifier())) != null && !(checkQueue.equals(original))) {
			return new AsteriskQueueConfigurationEditReply(new ConfigurationException("Another queue exists with this queue identifier."));
		}
		
		//Update the queue in the xml configuration
		Nodes queueNode = this.xmlConfig.query("/Configuration/Queues/Queue[@id=" + xpathLiteral(String.valueOf(queue.getId())) + "]");
		
		if (queueNode.size() == 0) {
			return new AsteriskQueueConfigurationEditReply(new Exception("Queue xml element not found"));
		}
		
		Element queueElement = (Element) queueNode.get(0);
		queueElement.getAttribute("displayName").setValue(queue.getDisplayName());
		queueElement.getAttribute("identifier").setValue(queue.getIdentifier());
		
		Element destinationNode = queueElement.getFirstChildElement("Destination");
		destinationNode.getAttribute("context").setValue(queue.getDestinationContext());
		destinationNode.getAttribute("extension").setValue(queue.getDestinationExtension());
		
		Nodes alertNodes = queueElement.query("QueueAlert");
		// This is a copy, so removing matched ids below leaves the request's alert list untouched.
		Set<String> alerts = new HashSet<String>(queue.getAlerts());
		Element alertElement;
		boolean contains;
		Set<String> removeAlerts = new HashSet<String>();
		// Diffs the stored alert ids against the requested ones. Afterwards, alerts holds only ids
		// that are new and removeAlerts holds ids that were dropped. With stored A,B and requested
		// A,C, B is detached and C is appended.
		for(int i = 0; i < alertNodes.size(); ++i) {
			alertElement =  (Element) alertNodes.get(i);
			contains = alerts.remove(alertElement.getAttribute("id").getValue()); 
			if (!contains) {
				alertElement.detach();
				removeAlerts.add(alertElement.getAttribute("id").getValue());
			}
		}
		
		alerts.forEach(alertId->{
			Element alertElement1 = new Element("QueueAlert");
			alertElement1.addAttribute(new Attribute("id", alertId));
			queueElement.appendChild(alertElement1);
		});
		
		try {
			this.saveXmlConfiguration();
		} catch (Exception e) {
			return new AsteriskQueueConfigurationEditReply(e);
		}
		
		// The original is held locked while several of its fields change, and unlocked only after
		// the alert sets are applied.
		original.setLocked(true);
		original.setIdentifier(queue.getIdentifier());
		original.setDisplayName(queue.getDisplayName());
		original.setDestinationContext(queue.getDestinationContext());
		original.setDestinationExtension(queue.getDestinationExtension());
		// The in-memory queue is only updated after the XML save succeeds. A failed save leaves
		// the model as it was.
		alerts.forEach(original::addAlert);
		removeAlerts.forEach(original::removeAlert);
		
		original.setLocked(false);
		
		// The requested enabled state is applied after the edit has been saved.
		if (queue.isEnabled()) {
			EnableQueueRequest enableRequest = new EnableQueueRequest(queue);
			EnableQueueReply enableQueueReply = (EnableQueueReply) this.handle(enableRequest);
			if (enableQueueReply.getException() != null) {
				return new AsteriskQueueConfigurationEditReply(enableQueueReply.getException());
			}
			else if (enableQueueReply.getMessage() != null) {
				return new AsteriskQueueConfigurationEditReply(enableQueueReply.getMessage());
			}
		}
		else {
			DisableQueueRequest disableRequest = new DisableQueueRequest(queue);
			DisableQueueReply disableQueueReply = (DisableQueueReply) this.handle(disableRequest);
			if (disableQueueReply.getException() != null) {
				return new AsteriskQueueConfigurationEditReply(disableQueueReply.getException());
			}
		}
		
		return new AsteriskQueueConfigurationEditReply();
	}
	
	/**
	 * Each queue is deleted independently, and only queues whose XML element was found and
	 * detached are removed from the model. The file is saved once at the end, and the reply
	 * carries the last exception seen.
	 */
	private Reply handle (AsteriskQueueConfigurationDeleteRequest request) {
		Exception exception = null;
		
		Set<AsteriskQueueConfiguration> deletedQueues = new HashSet<AsteriskQueueConfiguration>();
		
		for (AsteriskQueueConfiguration queue : request.getQueues()) {
			//Delete the queue from the xml configuration
			
			try {
				Nodes queueNode = this.xmlConfig.query("/Configuration/Queues/Queue[@id=" + xpathLiteral(String.valueOf(queue.getId())) + "]");
				
				if (queueNode.size() == 0) {
					exception = new Exception("queue xml element not found");
					logger.error("Exception deleting queue", exception);
					continue;
				}
				
				Element queueElement = (Element) queueNode.get(0);
				queueElement.detach();
				
			} catch (Exception e) {
				exception = e;
				logger.error("Exception deleting queue", e);
				continue;
			}
			
			//Remove the queue
			this.configurationModel.removeQueue(queue);
			
			deletedQueues.add(queue);
		}
		
		//Save the XML configuration
		try {
			this.saveXmlConfiguration();
		} catch (Exception e1) {
			logger.error("Exception saving xml configuration", e1);
			exception = e1;
		}
		
		if (exception != null) {
			return new AsteriskQueueConfigurationDeleteReply(deletedQueues, exception);
		}
		else {
			return new AsteriskQueueConfigurationDeleteReply(deletedQueues);
		}
		
	}
	
	private Reply handle(AsteriskQueueAlertConfigurationRequest request) {
		// Dispatches on the request type. A type without a case throws instead of returning a
		// reply.
		switch(request.getType()) {
		case ADD:
			return this.handleQueueAlertAdd(request);
		case DELETE:
			return this.handleQueueAlertDelete(request);
		case UPDATE:
			return this.handleQueueAlertUpdate(request);
		default:
			throw new IllegalStateException("Unsupported AsteriskQueueAlertConfigurationRequest Type: " + request.getType());
		}
	}
	
	/**
	 * Adds each queue alert set on its own. The XML is saved after every set, so a failed save
	 * skips only that set. All failures are collected and returned together with the sets that
	 * were added.
	 */
	private Reply handleQueueAlertAdd(AsteriskQueueAlertConfigurationRequest request) {
		AsteriskQueueAlertConfiguration[] queueAlerts = request.getQueueAlerts();
		List<Exception> exceptions = new LinkedList<Exception>();
		Set<AsteriskQueueAlertConfiguration> addedQueueAlerts = new HashSet<AsteriskQueueAlertConfiguration>();
		for (AsteriskQueueAlertConfiguration queueAlert : queueAlerts) {
			
			//make sure the queue does not exist
			if (this.configurationModel.getQueues().containsIndex("id", queueAlert.getId())) {
				logger.warn("Failed Adding Queue Alert - Queue Alert with the given id already exists: {}", queueAlert);
				exceptions.add(new ConfigurationException("Queue Alert with the given id already exists."));
				continue;
			}
			
			Element queueAlertsElement = null;
			// The QueueAlerts container is created on first use.
			if ((queueAlertsElement = this.xmlConfig.getRootElement().getFirstChildElement("QueueAlerts")) == null) {
				queueAlertsElement = new Element("QueueAlerts");
				this.xmlConfig.getRootElement().appendChild(queueAlertsElement);
			}
			
			Element queueAlertSet = new Element("QueueAlertSet");
			queueAlertSet.addAttribute(new Attribute("id", queueAlert.getId()));
			queueAlertSet.addAttribute(new Attribute("displayName", queueAlert.getDisplayName()));
			// Included users, excluded users and included user groups are each written as an
			// element carrying only an id attribute.
			queueAlert.getIncludedUsers().forEach(iu->{
				Element includedUser = new Element("IncludedUser");
				includedUser.addAttribute(new Attribute("id", iu));
				queueAlertSet.appendChild(includedUser);
			});
			queueAlert.getExcludedUsers().forEach(eu->{
				Element excludedUser = new Element("ExcludedUser");
				excludedUser.addAttribute(new Attribute("id", eu));
				queueAlertSet.appendChild(excludedUser);
			});
			queueAlert.getIncludedUserGroups().forEach(iug->{
				Element includedUserGroup = new Element("IncludedUserGroup");
				includedUserGroup.addAttribute(new Attribute("id", iug));
				queueAlertSet.appendChild(includedUserGroup);
			});
		
			// Each alert stores its range as separate min and max attributes, and its type by enum
			// name.
			queueAlert.getAlerts().forEach((id, alert)->{
				Element alertElement = new Element("QueueAlert");
				alertElement.addAttribute(new Attribute("id", alert.getId()));
				alertElement.addAttribute(new Attribute("notification", String.valueOf(alert.isNotification())));
				alertElement.addAttribute(new Attribute("type", alert.getType().name()));
				alertElement.addAttribute(new Attribute("min", String.valueOf(alert.getRange().getMin())));
				alertElement.addAttribute(new Attribute("max", String.valueOf(alert.getRange().getMax())));
				alertElement.addAttribute(new Attribute("color",String.valueOf( alert.getColor())));
				queueAlertSet.appendChild(alertElement);
			});
			queueAlertsElement.appendChild(queueAlertSet);
			try {
				this.saveXmlConfiguration();
			} catch (IOException e) {
				logger.error("Failed Adding Queue Alert - Exception saving xml configuration: {}", queueAlert, e);
				exceptions.add(e);
				continue;
			}
		
			// The model receives a copy, while the reply set holds the request's own instance.
			this.configurationModel.addQueueAlert((AsteriskQueueAlertConfiguration) queueAlert.copy());
			addedQueueAlerts.add(queueAlert);
		}
		
		if (!exceptions.isEmpty()) {
			return new AsteriskQueueAlertConfigurationReply(addedQueueAlerts, AsteriskQueueAlertConfigurationReply.Type.ADD, exceptions);
		}
		else {
			return new AsteriskQueueAlertConfigurationReply(addedQueueAlerts, AsteriskQueueAlertConfigurationReply.Type.ADD);
		}
	}
	
}
