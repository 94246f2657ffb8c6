/*
 * Builds a "user defaults" section from pluggable parts: startup looks up every OSGi component
 * factory registered under one factory name, creates one instance from each with the root UI and
 * the edited user as properties, and adds each resulting configuration's row after a heading. The
 * created instances and the factory service references are kept so that shutdown can dispose the
 * instances and release the services. After the field group commits, postCommit asks each
 * configuration to save itself. startup must run before postCommit, because otherwise the set of
 * configurations is empty.
 */
package com.evleren.panel.admin.ui.user.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Label;
import com.evleren.panel.admin.user.defaults.UserDefaultConfiguration;
import com.evleren.panel.admin.user.service.UserFormSection;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultsUserForm extends UserFormSection implements FieldGroup.CommitHandler
{
	private static final long serialVersionUID = -6827897645129400243L;
	private static final Logger logger = LoggerFactory.getLogger(DefaultsUserForm.class);
	/**
	 * A TreeSet keeps rows and saves in the configurations' natural order. An instance that
	 * compares equal to one already held is not added, so it gets no row and is not saved, but it
	 * stays in instances and is disposed at shutdown.
	 */
	private SortedSet<UserDefaultConfiguration> defaults = new TreeSet<>();
	/**
	 * Holds only what shutdown must undo: each instance created in startup, and each reference
	 * whose service was obtained.
	 */
	private Set<ComponentInstance> instances = new HashSet<>();
	private Set<ServiceReference<ComponentFactory>> serviceReferences = new HashSet<>();

	@Override
	public void startup(ComponentContext context)
	{
		super.startup(context);

		Label title = new Label(rootUI.__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserDefaultsLabel"));
		title.addStyleName("h2");
		components.add(title);

		String filter = "(component.factory=com.evleren.panel.admin.factory.UserDefaultConfiguration)";
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();

		Collection<ServiceReference<ComponentFactory>> services;

		try
		{
			services = bundleContext.getServiceReferences(ComponentFactory.class, filter);
		}
		catch (InvalidSyntaxException e)
		{
			logger.error("InvalidSyntaxException loading form section providers: ", e);
			// With a malformed filter the section keeps only its title, and the later calls have
			// empty sets to work on.
			return;
		}

		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("rootUI", rootUI);
		props.put("user", user);

		ComponentFactory factory;
		for (ServiceReference<ComponentFactory> service : services)
		{
			factory = bundleContext.getService(service);
			// The reference is recorded before the instance is created, so it is released at
			// shutdown even if creation fails.
			serviceReferences.add(service);
			ComponentInstance instance;

			try
			{
				instance = factory.newInstance(props);
				instances.add(instance);
				UserDefaultConfiguration defaultConfig = (UserDefaultConfiguration) instance.getInstance();
				defaults.add(defaultConfig);
			}
			catch (Throwable e)
			{
				// Any failure here is logged and that factory is skipped: a null service, an
				// exception from newInstance, or an instance that is not a
				// UserDefaultConfiguration. An instance whose cast failed has already been added
				// to instances.
				logger.error("Exception initializing user default: ", e);
			}
		}

		for (UserDefaultConfiguration config : defaults)
		{
			components.add(config.getRow());
		}
	}

	@Override
	public void shutdown(ComponentContext context)
	{
		for (ComponentInstance instance : instances)
		{
			instance.dispose();
		}

		instances.clear();
		defaults.clear();

		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();

		for (ServiceReference<ComponentFactory> service : serviceReferences)
		{
			// startup got each recorded reference's service exactly once, so one unget per
			// reference balances it.
			bundleContext.ungetService(service);
		}

		serviceReferences.clear();

		super.shutdown(context);
	}

	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException
	{

	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException
	{
		// Each save is tried on its own. A failing one is logged as a warning and the rest still
		// run, so commit never fails here.
		for (UserDefaultConfiguration config : defaults)
		{
			try
			{
				config.save();
			}
			catch (Throwable e)
			{
				logger.warn("Exception attempting to save UserDefaultConfiguration: ", e);
			}
		}
	}

	@Override
	public int getSortOrder()
	{
		return 100;
	}
}
