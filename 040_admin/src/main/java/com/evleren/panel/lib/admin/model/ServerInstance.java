/*
 * Models one managed server instance as a change-observable model object with a slug, a config
 * directory, a log file and a runtime context. It keeps three parameter groups (config.ini,
 * context and init), each held twice: as a set for callers and as a key-to-parameter map so that
 * setting a key already present replaces the old entry. The full constructor seeds the config.ini
 * entries and the "commandline" init parameter. setId, setConfigPath and setLogPath rewrite those
 * derived entries so they follow the fields.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.util.Xvrks;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ServerInstance extends ModelObject {
	
	/**
	 * Stays null if decoding fails in the block below; Boolean.getBoolean returns false for a null
	 * name, so dev mode is then simply off.
	 */
	private static String DEV_MODE_PROPERTY_NAME;
	
	static {
		try {
			// Resolved once at class load; it names the system property checked when building the
			// command line.
			DEV_MODE_PROPERTY_NAME = new String(Xvrks.decode(
					"Y29tLnhtbG5hbWVzcGFjZS5wYW5lbC5kZXZtb2Rl"));
		} catch (IOException e) {
			System.err.println("FAILED TO DECODE DEV MODE PROPERTY");
		}
	}

	/**
	 * Every entry passes true except the extension bundle, and only the first passes 2 instead of
	 * -1. The array is public, static and not final, so callers share and can replace it.
	 */
	public static ModuleBundle[] OSGI_FRAMEWORK_BUNDLES = new ModuleBundle[] {
			new ModuleBundle("org.eclipse.equinox.common", true, 2),
			new ModuleBundle("org.eclipse.equinox.http.servletbridge", true, -1),
			new ModuleBundle("org.eclipse.equinox.http.registry", true, -1),
			new ModuleBundle("org.apache.felix.scr", true, -1),
			new ModuleBundle("org.eclipse.equinox.util", true, -1),
			new ModuleBundle("org.eclipse.equinox.registry", true, -1),
			new ModuleBundle("org.eclipse.equinox.console", true, -1),
			new ModuleBundle("org.eclipse.equinox.cm", true, -1),
			new ModuleBundle("org.eclipse.osgi.services", true, -1),
			new ModuleBundle("org.apache.felix.gogo.runtime", true, -1),
			new ModuleBundle("org.apache.felix.gogo.shell", true, -1),
			new ModuleBundle("org.apache.felix.gogo.command", true, -1),

			new ModuleBundle("org.eclipse.equinox.servletbridge.extensionbundle", false, -1),

			new ModuleBundle("org.eclipse.equinox.http.servlet", true, -1),
			new ModuleBundle("org.eclipse.equinox.preferences", true, -1) };

	private static final long serialVersionUID = 1L;

	@IndexedCollection.Indexed(true)
	private String slug;

	/**
	 * The paths, parameter groups, deployment flag and context are marked JsonIgnore, so a Jackson
	 * JSON form of this object carries only the slug and inherited properties.
	 */
	@JsonIgnore
	private String configPath;

	@JsonIgnore
	private String logPath;

	@JsonIgnore
	private String initParamServlet = "bridge";

	@JsonIgnore
	private final Set<ServerInstanceParameter> configIniParameters;

	@JsonIgnore
	private final Set<ServerInstanceParameter> contextParameters;

	@JsonIgnore
	private final Set<ServerInstanceParameter> initParameters;

	@JsonIgnore
	private final Map<String, ServerInstanceParameter> configIniParameterMap;

	@JsonIgnore
	private final Map<String, ServerInstanceParameter> contextParameterMap;

	@JsonIgnore
	private final Map<String, ServerInstanceParameter> initParameterMap;

	@JsonIgnore
	private boolean deployed = false;

	/**
	 * Transient, so Java serialization skips it; it stays untyped here and is set only through
	 * setContext.
	 */
	@JsonIgnore
	private transient Object context;

	/**
	 * Leaves slug and paths null and seeds no parameters; only the four-argument constructor fills
	 * the config.ini and init groups.
	 */
	public ServerInstance() {
		super();

		this.configIniParameters = new CopyOnWriteArraySet<ServerInstanceParameter>();
		this.contextParameters = new CopyOnWriteArraySet<ServerInstanceParameter>();
		this.initParameters = new CopyOnWriteArraySet<ServerInstanceParameter>();

		this.configIniParameterMap = new ConcurrentHashMap<String, ServerInstanceParameter>();
		this.contextParameterMap = new ConcurrentHashMap<String, ServerInstanceParameter>();
		this.initParameterMap = new ConcurrentHashMap<String, ServerInstanceParameter>();
	}

	public ServerInstance(String id, String slug, String configPath, String logPath) {
		super(id);
		
		this.slug = slug;
		this.configPath = configPath;
		this.logPath = logPath;

		this.configIniParameters = new CopyOnWriteArraySet<ServerInstanceParameter>();
		this.contextParameters = new CopyOnWriteArraySet<ServerInstanceParameter>();
		this.initParameters = new CopyOnWriteArraySet<ServerInstanceParameter>();

		this.configIniParameterMap = new ConcurrentHashMap<String, ServerInstanceParameter>();
		this.contextParameterMap = new ConcurrentHashMap<String, ServerInstanceParameter>();
		this.initParameterMap = new ConcurrentHashMap<String, ServerInstanceParameter>();

		// Seeds the config.ini group with the config path, server id, log file and a clean flag
		// set to "true"; the matching setters later replace the path, id and log entries by key.
		this.setConfigIniParameter(new ServerInstanceParameter("com.evleren.panel.config.path", configPath));
		this.setConfigIniParameter(new ServerInstanceParameter("com.evleren.panel.server.id", id));
		this.setConfigIniParameter(new ServerInstanceParameter(
				"osgi.logfile", logPath));
		this.setConfigIniParameter(new ServerInstanceParameter("osgi.clean",
				"true"));

		// For configPath "/srv/a" this yields "-configuration /srv/a", or "-configuration /srv/a
		// -Dosgi.dev=bin" when the dev-mode system property is "true".
		String commandLine = "-configuration " + configPath;
		if (Boolean.getBoolean(DEV_MODE_PROPERTY_NAME)) {
			commandLine += " -Dosgi.dev=bin";
		}
		this.setInitParameter(new ServerInstanceParameter("commandline", commandLine));
	}

	@Override
	protected void setId(String id) {
		super.setId(id);

		// Keeps the server id entry in config.ini equal to the model id; setParameter swaps out
		// the previous entry with the same key.
		this.setConfigIniParameter(new ServerInstanceParameter("com.evleren.panel.server.id", id));
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		String oldValue = this.slug;
		this.slug = slug;

		this.getPropertyChangeSupport().firePropertyChange("slug", oldValue,
				slug);
	}

	public String getConfigPath() {
		return configPath;
	}

	public void setConfigPath(String configPath) {
		String oldValue = this.configPath;
		this.configPath = configPath;

		this.getPropertyChangeSupport().firePropertyChange("configPath",
				oldValue, configPath);
		// Rebuilds both derived values from the new path in the same way as the constructor, so
		// config.ini and the init command line never point to the old directory.
		this.setConfigIniParameter(new ServerInstanceParameter("com.evleren.panel.config.path", configPath));

		String commandLine = "-configuration " + configPath;
		if (Boolean.getBoolean(DEV_MODE_PROPERTY_NAME)) {
			commandLine += " -Dosgi.dev=bin";
		}
		this.setInitParameter(new ServerInstanceParameter("commandline", commandLine));
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		String oldValue = this.logPath;
		this.logPath = logPath;

		this.getPropertyChangeSupport().firePropertyChange("logPath", oldValue,
				logPath);
		// Replaces the "osgi.logfile" entry so that config.ini follows the new log path.
		this.setConfigIniParameter(new ServerInstanceParameter(
				"osgi.logfile", logPath));
	}

	public String getInitParamServlet() {
		return initParamServlet;
	}

	public void setInitParamServlet(String initParamServlet) {
		String oldValue = this.initParamServlet;
		this.initParamServlet = initParamServlet;

		this.getPropertyChangeSupport().firePropertyChange("initParamServlet",
				oldValue, initParamServlet);
	}

	@JsonIgnore
	public Object getContext() {
		return context;
	}

	public boolean isDeployed() {
		return deployed;
	}

	public void setDeployed(boolean deployed) {
		boolean oldValue = this.deployed;
		this.deployed = deployed;

		this.getPropertyChangeSupport().firePropertyChange("deployed", oldValue,
				deployed);
	}

	public void setContext(Object context) {
		this.context = context;
	}

	/**
	 * Returns the live CopyOnWriteArraySet; iteration works on a snapshot, but changing the set
	 * directly bypasses the key map used for replacement.
	 */
	public Set<ServerInstanceParameter> getContextParameters() {
		return contextParameters;
	}

	protected void setContextParameter(ServerInstanceParameter parameter) {
		this.setParameter("contextParameter", contextParameters,
				contextParameterMap, parameter);
	}

	public Set<ServerInstanceParameter> getInitParameters() {
		return initParameters;
	}

	public void setInitParameter(ServerInstanceParameter parameter) {
		this.setParameter("initParameter", initParameters, initParameterMap,
				parameter);
	}

	protected void removeInitParameter(String name) {
		// the set holds parameter objects, so look the parameter up by its key first
		ServerInstanceParameter parameter = name != null ? initParameterMap.remove(name) : null;
		if (parameter != null) {
			initParameters.remove(parameter);
		}
	}

	protected void setConfigIniParameter(ServerInstanceParameter parameter) {
		this.setParameter("configIniParameter", configIniParameters,
				configIniParameterMap, parameter);
	}

	public Set<ServerInstanceParameter> getConfigIniParameters() {
		return configIniParameters;
	}

	/**
	 * Shared by all three groups: a parameter whose key is already mapped first has its old object
	 * removed from both the set and the map, then the new one is stored in both. The set and map
	 * stay in step, one entry per key; for example, setting "osgi.clean" to "false" after "true"
	 * leaves only the "false" entry. No change event is fired here.
	 */
	protected void setParameter(String propertyName,
			Set<ServerInstanceParameter> parameterSet,
			Map<String, ServerInstanceParameter> parameterMap,
			ServerInstanceParameter parameter) {
		ServerInstanceParameter oldParameter = null;
		if ((oldParameter = parameterMap.get(parameter.getKey())) != null) {
			parameterSet.remove(oldParameter);
			parameterMap.remove(parameter.getKey());
		}
		if (parameter != null) {
			parameterSet.add(parameter);
			parameterMap.put(parameter.getKey(), parameter);
		}
	}
	
	@Override
	public String toString() {
		return "ServerInstance [slug=" + slug + "]";
	}
}
