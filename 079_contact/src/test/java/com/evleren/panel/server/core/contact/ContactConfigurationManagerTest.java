/*
 * Writes a contacts.xml holding user u1, whose contact has a first name and a home address in
 * Turin. It starts ContactConfigurationManager on that folder with proxies for the model, request
 * server and user service. It then sends an update that sets only a new first name. The saved file
 * must hold both the new name and the old city, so an update that carries no addresses must leave
 * the stored ones in place.
 */
package com.evleren.panel.server.core.contact;

import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.request.UpdateUserContactRequest;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class ContactConfigurationManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updatingAContactKeepsItsAddressInTheSavedFile() throws Exception {
        // The file sits at the root of the folder that the bundle context reports as the config
        // path.
        File contacts = new File(folder.getRoot(), "contacts.xml");
        Files.write(contacts.toPath(), ("<Configuration><Users><User id=\"u1\"><Contact><FirstName>Ann</FirstName>"
                + "<Addresses><Address city=\"Turin\" type=\"home\"/></Addresses></Contact></User></Users></Configuration>")
                .getBytes(StandardCharsets.UTF_8));
        CoreServerConfigurationModel model = new CoreServerConfigurationModel();
        // The id "u1" matches the User element's id in the file, which ties the stored contact to
        // this user.
        UserConfiguration user = new UserConfiguration("u1", "ann", "secret");
        model.addUser(user);
        BundleContext bundleContext = proxy(BundleContext.class,
                (proxy, method, args) -> "com.evleren.panel.config.path".equals(args[0]) ? folder.getRoot().getPath() : "core1");
        ContactConfigurationManager manager = new ContactConfigurationManager();
        manager.bindCoreServerModelService(proxy(CoreServerModelService.class, (proxy, method, args) -> model));
        manager.setRequestServer(proxy(RequestServer.class, (proxy, method, args) -> null));
        manager.setUserService(proxy(UserService.class, (proxy, method, args) -> null));
        manager.startup(proxy(ComponentContext.class, (proxy, method, args) -> bundleContext));

        // Only the first name is set; the update's addresses are left as a fresh Contact has them.
        Contact update = new Contact();
        update.setFirstName("Anna");
        manager.handleRequest(new UpdateUserContactRequest(user, update));

        String saved = new String(Files.readAllBytes(contacts.toPath()), StandardCharsets.UTF_8);
        // Passing the file text as the assertion message shows what was written when the check
        // fails.
        assertTrue(saved, saved.contains("Anna") && saved.contains("Turin"));
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, handler);
    }
}
