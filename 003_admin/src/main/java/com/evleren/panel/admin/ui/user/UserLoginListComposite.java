/*
 * Shows the core session's live user logins in a table whose only operation is forcing a logout.
 * The constructor fills a bean container with the current values of the live model's user login
 * map. It also passes that map and the live model to the base table. generateVisibleProperies
 * picks four columns, and getPropertyFromatters turns the user and connection time values into
 * text. getActions supplies one logout action, which sends a UserLogoutRequest to the active core
 * server's auth address and reports failures in an error dialog.
 */
package com.evleren.panel.admin.ui.user;

import com.vaadin.data.util.BeanItemContainer;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.MainComposite;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.core.request.UserLogoutRequest;
import com.evleren.panel.lib.vaadin.ITableAction;
import com.evleren.panel.lib.vaadin.ITablePropertyFormatter;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table that displays the current user logins and allows forcing a logout
 */
public class UserLoginListComposite extends ModelCollectionTable<UserLogin> {

	/**
	 * Kept alongside the inherited application reference because the time formatter and the logout
	 * action need the request locale, the communication module and the active core server from it.
	 */
	private final AdministrationRootUI rootUI;
	
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory
            .getLogger(UserLoginListComposite.class);

	public UserLoginListComposite(MainComposite mainComposite) {
	    // The live model is read three times: its user login values fill the container, and the
	    // map itself is passed under the name userLogin together with the live model.
	    super(
                mainComposite.getRootUI(),
                mainComposite,
                new BeanItemContainer<>(UserLogin.class,
                        mainComposite.getRootUI().getCoreSession()
                                .getLiveModel().getUserLogins().values()),
                mainComposite.getRootUI().getCoreSession().getLiveModel(),
                "userLogin", mainComposite.getRootUI().getCoreSession()
                        .getLiveModel().getUserLogins(), null);
	    // Set only after the super call, so rootUI is null while the base class is being
	    // constructed; the formatters and the action read it only when they run.
	    rootUI = mainComposite.getRootUI();
	    
	}

    @Override
    protected ModelCollectionTableProperty[] generateVisibleProperies() {
        // Column captions are looked up by key through app.__ rather than written in the code.
        AdministrationRootUI app = (AdministrationRootUI) application;
        // The first three columns pass true and a string filter type; the connection time column
        // passes false and no filter type.
        return new ModelCollectionTableProperty[] {
                new ModelCollectionTableProperty(
                        "user",
                        app.__("com_evleren_panel_admin_ui_user_UserLoginListComposite_UserNameLabel"),
                        true, ModelCollectionTableProperty.FilterType.STRING),
                new ModelCollectionTableProperty(
                        "ip",
                        app.__("com_evleren_panel_admin_ui_user_UserLoginListComposite_IPLabel"),
                        true, ModelCollectionTableProperty.FilterType.STRING),
                new ModelCollectionTableProperty(
                        "port",
                        app.__("com_evleren_panel_admin_ui_user_UserLoginListComposite_PortLabel"),
                        true, ModelCollectionTableProperty.FilterType.STRING),
                new ModelCollectionTableProperty(
                        "timeConnected",
                        app.__("com_evleren_panel_admin_ui_user_UserLoginListComposite_TimeConnectedLabel"),
                        false, null)

        };
    }

    /**
     * Adding, editing and deleting are all switched off and the matching perform hooks below do
     * nothing, so the logout action from getActions is the only change this table can request.
     */
    @Override
    protected boolean allowAdd() {
        return false;
    }

    @Override
    protected boolean allowEdit() {
        return false;
    }

    @Override
    protected boolean allowDelete() {
        return false;
    }

    @Override
    protected void performAdd() {
        
    }

    @Override
    protected void performEdit(UserLogin object) {
        
    }

    @Override
    protected void performDelete(Set<UserLogin> selectedObjects) {
        
    }

    @Override
	protected Map<String, ITablePropertyFormatter> getPropertyFromatters() {
        // Keyed by column property name; only user and timeConnected get a formatter, and ip and
        // port have none here.
        Map<String, ITablePropertyFormatter> formatters = new ConcurrentHashMap<String, ITablePropertyFormatter>();
        formatters.put("user", new ITablePropertyFormatter() {

            @Override
            public String format(Object o) {
                // The user column holds a User object, which is shown by its user name.
                return ((User) o).getUserName();
            }
        });
        formatters.put("timeConnected", new ITablePropertyFormatter() {
            
            @Override
            public String format(Object o) {
                // The value must be a non-null Long, read as milliseconds since the epoch, and is
                // formatted in medium date and time style for the current request's locale; for
                // example 0 gives the start of 1 January 1970 UTC, shown in the server's default
                // time zone.
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, rootUI.getRequest().getLocale()).
                        format(new Date((Long) o));
            }
        });
		return formatters;
    }

    @Override
    public List<ITableAction> getActions() {
        List<ITableAction> actions = new CopyOnWriteArrayList<ITableAction>();
        actions.add(new ITableAction() {
            
            @Override
            public String getText() {
                AdministrationRootUI app = (AdministrationRootUI) application;
                // The action's label is looked up by key, like the column captions.
                return app.__("com_evleren_panel_admin_ui_user_UserLoginListComposite_LogoutLabel");
            }
            
            @Override
            public void actionPerformed(Object item) {
                // The address is a fixed auth prefix plus the id of the core server that is active
                // when the action fires, and the selected row is cast to UserLogin and wrapped in
                // the request.
                rootUI
                        .getModule(CommunicationModule.class).send(
                        "com.evleren.panel.server.core.auth-"
                                + rootUI.getActiveCoreServer().getId(),
                        new UserLogoutRequest((UserLogin) item),
                        new RequestClient.Callback() {

                            // A successful reply changes nothing in the table.
                            @Override
                            public void onSuccess(Reply reply) {
                            }

                            @Override
                            public void onException(final Exception exception) {
                                // Logging and the error dialog run through rootUI.access, so the
                                // dialog opens under the UI's lock and not directly from the reply
                                // callback.
                                rootUI.access(new Runnable() {

                                    @Override
                                    public void run() {
                                        logger.error(
                                                "Exception forcing user log out: ",
                                                exception);
                                        rootUI.openErrorDialog(
                                                "There was a problem logging the user out: "
                                                        + exception
                                                                .getMessage(),
                                                exception);
                                    }
                                });
                            }
                        });
            }
        });
        return actions;
    }

}
