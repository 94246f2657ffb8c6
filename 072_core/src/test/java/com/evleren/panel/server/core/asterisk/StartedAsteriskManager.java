/*
 * Builds a started AsteriskManager for tests from a map of answers keyed by class. It first fills
 * in default models the caller left out, which changes the caller's map. It then binds each
 * service, using either the map entry itself or a proxy that answers from the map. Finally it
 * starts the manager inside fake OSGi contexts that give the config folder for the config path
 * property and "core1" for anything else. put lets tests write straight into a private map field
 * of a driver.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.service.model.CoreServerPbxModelService;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.configuration.CoreServerConfigurationService;
import com.evleren.panel.server.core.license.activation.LicenseActivationPropertyService;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.CoreServerLicenseService;
import com.evleren.panel.server.core.model.service.UserService;
import com.evleren.panel.server.core.recording.service.RecordingService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Starts an asterisk manager, with its driver, on services that answer each call with the object
 * of its return type in the answers (false for a boolean), or are that answer themselves. Empty
 * models answer for those the answers lack.
 */
public final class StartedAsteriskManager {

    public static AsteriskManager start(File config, Map<Class<?>, Object> answers) {
        // putIfAbsent keeps any entry the caller supplied, so callers can override these defaults.
        answers.putIfAbsent(CoreServerModel.class, new CoreServerModel());
        answers.putIfAbsent(CoreServerConfigurationModel.class, new CoreServerConfigurationModel("core1"));
        answers.putIfAbsent(CoreServerLicenseModel.class, new CoreServerLicenseModel());
        answers.putIfAbsent(PBXModel.class, new PBXModel());
        // Every method declared to return a Collection gets this one shared mutable list, so
        // anything added through one call is seen by all later calls.
        answers.putIfAbsent(Collection.class, new ArrayList<Object>());
        AsteriskManager manager = new AsteriskManager();
        manager.bindCoreServerModelService(service(CoreServerModelService.class, answers));
        manager.bindCoreServerPbxModelService(service(CoreServerPbxModelService.class, answers));
        manager.bindCoreServerConfigurationService(service(CoreServerConfigurationService.class, answers));
        manager.bindUserService(service(UserService.class, answers));
        manager.bindPermissionEngineService(service(CoreServerPermissionService.class, answers));
        manager.setLicenseService(service(CoreServerLicenseService.class, answers));
        manager.setLicenseActivationPropertyService(service(LicenseActivationPropertyService.class, answers));
        manager.setRecordingService(service(RecordingService.class, answers));
        manager.setRequestServer(service(RequestServer.class, answers));
        manager.setRequestClient(service(RequestClient.class, answers));
        manager.setModelClient(service(ModelClient.class, answers));
        // Each call's first argument is compared with the config path property name. That name
        // yields the folder; any other argument yields "core1".
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
                new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> "com.evleren.panel.config.path".equals(args[0]) ? config.getAbsolutePath() : "core1");
        // The component context returns the same bundle context for every call.
        manager.startup((ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
                new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext));
        return manager;
    }

    @SuppressWarnings("unchecked")
    public static <T> T service(Class<T> type, Map<Class<?>, Object> answers) {
        // An entry that is already an instance of the type is returned as it is.
        // TokenURLRequestTest supplies its own permission proxy this way, and RecordingDriverTest
        // supplies a real recording service. isInstance(null) is false, so a type with no entry
        // gets a proxy.
        if (type.isInstance(answers.get(type))) return (T) answers.get(type);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : answers.get(method.getReturnType()));
    }

    /** Puts an entry into a map the owner keeps in the named field. */
    @SuppressWarnings("unchecked")
    public static void put(Object owner, String field, Object key, Object value) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        ((Map<Object, Object>) f.get(owner)).put(key, value);
    }
}
