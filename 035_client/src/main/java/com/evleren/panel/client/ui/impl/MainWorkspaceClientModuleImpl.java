package com.evleren.panel.client.ui.impl;

import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.client.core.user.menu.ui.EULAWindow;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.ui.MainWorkspaceClientModule;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main workspace screen. It holds a zero-size holder for invisible components, a heartbeat label,
 * the header, the dashboard and the info footer. It then places itself in the root UI's main
 * layout.
 */
public class MainWorkspaceClientModuleImpl extends BaseClientModule implements MainWorkspaceClientModule {

    private static final Logger logger = LoggerFactory.getLogger(MainWorkspaceClientModuleImpl.class);    
    
    private static final String I18N_KEY_PROVIDER_PREFIX_LABEL            = "com.evleren.panel.client.ui.impl.MainWorkspaceClientModuleImpl.ProviderPrefixLabel";
    
    private VerticalLayout rootLayout;
    
    private CssLayout invisibleLayout;
    
    private HorizontalLayout headerLayout;
    
    private Component actionButtonLayout;
    
    private Component userMenu;
    
    private Component notificationMenu;
    
    private OverlayWrapper dashboardWrapper;
    
    /**
     * Header slot shift. It is 1 when a logo image sits in slot 0, otherwise 0. With a logo the
     * slots are: logo 0, action 1, user menu 2, notification menu 3.
     */
    private int headerImageOffset = 0;
    
    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        
        // Root layout containing all other components.
        rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();

        // Add CSS class "main-workspace" to be able to easily modify all styles and effects.
        rootLayout.addStyleName("main-workspace");
        rootLayout.setMargin(false);
        rootLayout.setSpacing(false);
        
        // Utility components.
        invisibleLayout = new CssLayout();
        
        // Set the size to zero, so that the height of the entire page won't be affected.
        invisibleLayout.setWidth("0px");
        invisibleLayout.setHeight("0px");
        rootLayout.addComponent(invisibleLayout);
        rootLayout.addComponent(new HeartBeatLabel());
        
        // Add main components.
        rootLayout.addComponent(buildHeader());
        
        dashboardWrapper = new OverlayWrapper();
        dashboardWrapper.setSizeFull();
        dashboardWrapper.setAlign(Alignment.TOP_CENTER);
        dashboardWrapper.setOverlayAlign(Alignment.TOP_CENTER);
        dashboardWrapper.setY(1); // Place it below the header border.
        rootLayout.addComponent(dashboardWrapper);
        // Expand ratio 1 gives the dashboard all height left after the header and footer.
        rootLayout.setExpandRatio(dashboardWrapper, 1);
        
        // Build info footer layout showing provider, version, copyright information, etc.
        HorizontalLayout appInfoFooter = Utilities.getInfoFooter(
                rootUI, 
                Branding.getProvider(), 
                Branding.getWebsite(), 
                Branding.getName(), 
                Branding.getVersion(), 
                Branding.getCopyright(), 
                new EULAWindow(rootUI), 
                rootUI.__(I18N_KEY_PROVIDER_PREFIX_LABEL));
        rootLayout.addComponent(appInfoFooter);
        rootLayout.setComponentAlignment(appInfoFooter, Alignment.BOTTOM_RIGHT);
        
        // Add everything to the application root layout.
        rootUI.access(new Runnable() {
            
            @Override
            public void run() {
                // This runs inside rootUI.access, so the main layout is changed under the session
                // lock. Removing "login" takes the main layout out of its login styling.
                rootUI.getMainLayout().addComponent(rootLayout);
                rootUI.getMainLayout().setExpandRatio(rootLayout, 1);
                rootUI.getMainLayout().removeStyleName("login");
                rootUI.focus();
            }
            
        });
    }
    
    @Override
    public void shutdown(ComponentContext context) {
        // The workspace leaves the main layout under the session lock, as in startup.
        rootUI.access(new Runnable() {
            
            @Override
            public void run() {
                rootUI.getMainLayout().removeComponent(rootLayout);
            }
            
        });
        
        super.shutdown(context);
    }
    
    public String getFactoryName() {
        return "com.evleren.panel.client.module.view.main_workspace";
    }
    
    public Class<?> getClassReference() {
        return MainWorkspaceClientModule.class;
    }
    
    /**
     * Zero width and height keep the component in the UI without taking page space.
     */
    @Override
    public void addInvisibleComponent(Component component) {
        // Set the size to zero, so that the height of the entire page won't be affected.
        component.setWidth("0px");
        component.setHeight("0px");
        invisibleLayout.addComponent(component);
    }
    
    @Override
    public void removeInvisibleComponent(Component component) {
        invisibleLayout.removeComponent(component);
    }
    
    @Override
    public void setDashboardComponent(Component dashboard) {
        dashboardWrapper.setContent(dashboard);
    }
    
    /**
     * Replaces the component in header slot 1 + headerImageOffset. Passing null puts an empty
     * Label in that slot.
     */
    @Override
    public void setUserMenuComponent(Component userMenu) {
        // Remove old UserMenu. This doesn't throw any exceptions if userMenu isn't container in headerLayout.
        if (this.userMenu != null) {
            headerLayout.removeComponent(this.userMenu);
        }
        
        // Add the new UserMenu.
        this.userMenu = userMenu;
        if (this.userMenu != null) {
            headerLayout.addComponent(userMenu, 1 + headerImageOffset);
            headerLayout.setComponentAlignment(userMenu, Alignment.MIDDLE_RIGHT);
        } else {
            // Keep the header slot occupied with an empty label.
            this.userMenu = new Label();
            headerLayout.addComponent(this.userMenu, 1 + headerImageOffset);
        }
    }
    
    /**
     * Replaces the component in header slot 2 + headerImageOffset. Passing null puts an empty
     * Label in that slot.
     */
    @Override
    public void setNotificationMenuComponent(Component notificationMenu) {
        // Remove old NotificationMenu. This doesn't throw any exceptions if notificationMenu isn't container in headerLayout.
        if (this.notificationMenu != null) {
            headerLayout.removeComponent(this.notificationMenu);
        }
        
        // Add the new NotificationMenu.
        this.notificationMenu = notificationMenu;
        if (this.notificationMenu != null) {
            headerLayout.addComponent(notificationMenu, 2 + headerImageOffset);
            headerLayout.setComponentAlignment(notificationMenu, Alignment.MIDDLE_RIGHT);
        } else {
            // Keep the header slot occupied with an empty label.
            this.notificationMenu = new Label();
            headerLayout.addComponent(this.notificationMenu, 2 + headerImageOffset);
        }
    }
    
    /**
     * The action component goes right after the logo, at slot headerImageOffset.
     */
    @Override
    public void setClientActionComponent(Component clientActionLayout) {
        // Remove old actionButtonLayout. This doesn't throw any exceptions if actionButtonLayout isn't container in headerLayout.
        if (actionButtonLayout != null) {
            headerLayout.removeComponent(actionButtonLayout);
        }
        
        // Add the new actionButtonLayout
        this.actionButtonLayout = clientActionLayout;
        if (clientActionLayout != null) {
            headerLayout.addComponent(this.actionButtonLayout = clientActionLayout, headerImageOffset);
            headerLayout.setComponentAlignment(clientActionLayout, Alignment.MIDDLE_LEFT);
            // Expand ratio 1 makes the action area fill the free header width, which pushes the
            // menus to the right.
            headerLayout.setExpandRatio(clientActionLayout, 1);
        } else {
            // Keep the header slot occupied with an empty label.
            this.actionButtonLayout = new Label();
            headerLayout.addComponent(this.actionButtonLayout, headerImageOffset);
        }
    }
    
    @Override
    public void setFeedbackOverlayComponent(Component overlay) {
        dashboardWrapper.setOverlay(overlay);
    }
    
    /**
     * The logo stream opened here only tests whether a logo exists, and try-with-resources closes
     * it. The image reads fresh streams through LogoImageStreamSource.
     */
    private Component buildHeader() {
        headerLayout = new HorizontalLayout();
        headerLayout.setMargin(new MarginInfo(true, false, true, false));
        headerLayout.setSpacing(true);
        headerLayout.setWidth("100%");
        headerLayout.addStyleName("panel-header");
        
        // Try adding the logo image to the header layout.
        try (InputStream is = Branding.getHeaderLogoImageInputStream()) {
            if (is != null) {
                // Set before the placeholders below are inserted, since their slot indexes depend
                // on it.
                headerImageOffset = 1;
                LogoImageStreamSource logoImageStreamSource = new LogoImageStreamSource();
                Image logoImage = new Image(null, new StreamResource(logoImageStreamSource, "header_logo.png"));
                logoImage.setWidth("185px");
                logoImage.setHeight("36px");
                headerLayout.addComponent(logoImage);
                headerLayout.setComponentAlignment(logoImage, Alignment.MIDDLE_LEFT);
            }
        } catch (IOException e) {
            // The logo has already been added at this point, so only the close failure is logged.
            logger.error("Failed to automatically close the header logo input stream", e);
        }
        // Fill the slots in ascending order: offset, 1 + offset, 2 + offset. Each insert index
        // assumes the earlier slots already exist.
        setClientActionComponent(new Label());
        setUserMenuComponent(new Label());
        setNotificationMenuComponent(new Label());
        
        return headerLayout;
    }
    
    //-----------------------------------------
    // Utility component that periodically updates its value to trigger re-renders.
    
    private class HeartBeatLabel extends Label {
        
        private static final long serialVersionUID = 1L;

        private ScheduledFuture<?> future;

        private final Runnable thumpRunnable = new Runnable() {
            
            @Override
            public void run() {
                // The executor thread does not hold the session lock, so the value is changed
                // inside rootUI.access.
                rootUI.access(new Runnable() {

                    @Override
                    public void run() {
                        // A new timestamp on each tick guarantees a real value change.
                        HeartBeatLabel.this.setValue(String.valueOf(System.currentTimeMillis()));
                    }

                });
            }

        };

        // Interval in milliseconds.
        private static final long INTERVAL = 10000;
        
        public HeartBeatLabel() {
            super();
            // By setting its size to zero, this label will not affect the overall page height like other zero-size components.
            setWidth("0px");
            setHeight("0px");
        }
        
        @Override
        public void attach() {
            super.attach();

            // Scheduled on attach and cancelled on detach, so ticks only happen while the label is
            // in the UI.
            future = rootUI.getExecutorService().schedule(
                    thumpRunnable,
                    INTERVAL,
                    INTERVAL,
                    TimeUnit.MILLISECONDS);
        }

        @Override
        public void detach() {
            super.detach();

            // Null when detach comes without a prior attach.
            if (future != null) {
                future.cancel(false); // Don't interrupt current execution.
            }
        }
    }
    
    /**
     * Hands out a new logo stream per request, so the image can be served more than once.
     */
    private class LogoImageStreamSource implements StreamResource.StreamSource {
        
        private static final long serialVersionUID = 1L;

        @Override
        public InputStream getStream() {
            return Branding.getHeaderLogoImageInputStream();
        }
        
    }
    
}
