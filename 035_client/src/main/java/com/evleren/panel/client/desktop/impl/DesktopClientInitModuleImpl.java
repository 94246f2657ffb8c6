/*
 * Serves one desktop client connection for the current UI. At startup it reads the
 * desktopSessionId request parameter, and every later query or send is forwarded to the injected
 * DesktopClientService with that id as the key. Startup runs before the getters so that the id is
 * in place, and the service must be set before any send, or before a getter is called with a
 * non-null id.
 */
package com.evleren.panel.client.desktop.impl;

import com.evleren.panel.client.desktop.DesktopClientInitModule;
import com.evleren.panel.client.desktop.ws.service.DesktopClientService;
import com.evleren.panel.client.module.BaseClientModule;

import org.osgi.service.component.ComponentContext;

public class DesktopClientInitModuleImpl extends BaseClientModule implements DesktopClientInitModule {
	private static final String DESKTOP_SESSION_ID_PARAM_NAME = "desktopSessionId";
	
	private String desktopSessionId;
	
	private DesktopClientService desktopClientService;
	
	public DesktopClientInitModuleImpl() {
		super();
	}
	
	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		
		// A request without this parameter leaves the id null. The two lookups below then return
		// null, while the send methods still pass the null id on.
		this.desktopSessionId = rootUI.getRequest().getParameter(DESKTOP_SESSION_ID_PARAM_NAME);
	}
	
	public void setDesktopClientService(DesktopClientService service) {
		this.desktopClientService = service;
	}
	
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	public Class<?> getClassReference() {
		return DesktopClientInitModule.class;
	}

	@Override
	public String getDesktopSessionId() {
		return desktopSessionId;
	}

	@Override
	public String getClientId() {
		// A null id returns null at once, so the service is never asked about a missing session.
		if(desktopSessionId == null)
			return null;
		
		return desktopClientService.getClientId(desktopSessionId);
	}

	@Override
	public String getBinaryArgumentFormatString() {
		if(desktopSessionId == null)
			return null;
		
		return desktopClientService.getBinaryArgumentFormatString(desktopSessionId);
	}

	@Override
	public void sendDesktopNotificationMessage(String title, String body, String icon, int timeout) throws Exception {
		desktopClientService.sendDesktopNotificationMessage(desktopSessionId, title, body, icon, timeout);
	}

	@Override
	public void sendLaunchExecutableMessage(String arguments) throws Exception {
		desktopClientService.sendLaunchExecutableMessage(desktopSessionId, arguments);
	}

}
