/*
 * Runs DefaultPhonebookService against a real MyBatis database built from two shipped scripts in a
 * temporary modules folder. A PhonebookIndex proxy records every contact passed to addToIndex, and
 * the owner supplier returns a set the tests change as they go. The tests cover indexing on
 * create, storing and updating a contact with its child lists, and zombie directories. A last test
 * checks that PhonebookEndpointHandler removes every user listener it added. Setup runs before
 * each test and teardown closes the database and clears the modules property.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.contact.database.CustomField;
import com.evleren.panel.lib.contact.database.Address;
import com.evleren.panel.lib.contact.database.PhoneNumber;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.server.core.database.MybatisDatabaseService;
import com.evleren.panel.server.core.database.impl.MybatisDatabaseServiceProvider;
import com.evleren.panel.server.core.lucene.service.LuceneService;
import com.evleren.panel.server.core.model.service.UserService;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class DefaultPhonebookServiceTest {
    private static final String[] SCRIPTS = { "20140101000000_create_changelog.sql", "20140101000300_create_phonebook.sql" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MybatisDatabaseServiceProvider database = new MybatisDatabaseServiceProvider();
    /**
     * The supplier returns this set itself, not a copy, so adding or clearing owners in a test
     * changes what the next service call sees.
     */
    private final Set<String> owners = new HashSet<String>();
    /**
     * Contacts handed to addToIndex, in call order.
     */
    private final List<FullContact> indexed = new ArrayList<FullContact>();
    private DefaultPhonebookService phonebook;
    private ComponentContext context;

    @Before
    public void startup() throws Exception {
        // The shipped scripts, in a framework module folder as the database service finds them.
        Path migrations = folder.newFolder("modules", "framework", "phonebook", "install", "database").toPath();
        for (String script : SCRIPTS) {
            try (InputStream in = getClass().getResourceAsStream("/install/database/" + script)) {
                Files.copy(in, migrations.resolve(script));
            }
        }
        System.setProperty("com.evleren.panel.path.modules", folder.getRoot().toPath().resolve("modules").toString());
        String configPath = folder.newFolder("config").getAbsolutePath();
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> configPath);
        context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext);
        database.startup(context);
        // The contact mapper is added once, here; the endpoint test relies on it already being
        // registered.
        database.addMapper(ContactMapper.class);
        PhonebookIndex index = (PhonebookIndex) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PhonebookIndex.class }, (proxy, method, args) -> {
                    if (method.getName().equals("addToIndex")) {
                        // args[0] is the set of contacts passed to the index.
                        indexed.addAll((Set<FullContact>) args[0]);
                    }
                    return null;
                });
        // The service gets the database, the recording index and the owner supplier directly,
        // without OSGi binding.
        phonebook = new DefaultPhonebookService(database, index, () -> owners);
    }

    @After
    public void shutdown() {
        database.shutdown();
        System.clearProperty("com.evleren.panel.path.modules");
    }

    @Test
    public void createdContactIsIndexedUnderItsNewId() {
        // createDirectory returns the stored directory, which carries its generated id.
        long dir = phonebook.createDirectory("ann", new FullContactDirectory(false)).getId();
        FullContact contact = new FullContact();
        contact.setName("Bob");
        long id = phonebook.createContact("ann", dir, contact);
        assertEquals(1, indexed.size());
        // The indexed contact carries the id createContact returned, so indexing comes after the
        // id is assigned.
        assertEquals(id, indexed.get(0).getId());
    }

    @Test
    public void contactIsStoredUpdatedAndItsDirectoryBecomesAZombieWhenTheOwnerGoes() {
        long dir = phonebook.createDirectory("ann", new FullContactDirectory(false)).getId();
        FullContact contact = new FullContact();
        contact.setName("Bob");
        // The first argument 0 marks items not yet stored, just as the new cell number in the
        // update does.
        contact.setPhoneNumbers(Arrays.asList(new PhoneNumber(0, "work", "300", ""), new PhoneNumber(0, "home", "301", "")));
        contact.setCustomFields(Collections.singletonList(new CustomField(0, "team", "blue")));
        Address address = new Address();
        address.setCity("Turin");
        contact.setAddresses(Collections.singletonList(address));
        long id = phonebook.createContact("ann", dir, contact);

        // findContact returns an Optional, and get throws if no contact matches the owner,
        // directory and id.
        FullContact stored = phonebook.findContact("ann", dir, id).get();
        assertEquals("Bob", stored.getName());
        assertEquals(2, stored.getPhoneNumbers().size());
        assertEquals("blue", stored.getCustomFields().get(0).getValue());
        assertEquals("Turin", stored.getAddresses().get(0).getCity());

        // Items left out of an update are removed, kept ones stay, new ones are added.
        stored.setPhoneNumbers(Arrays.asList(stored.getPhoneNumbers().get(1), new PhoneNumber(0, "cell", "302", "")));
        // An empty list removes the one stored custom field.
        stored.setCustomFields(Collections.<CustomField>emptyList());
        phonebook.updateContact("ann", dir, id, stored);
        FullContact updated = phonebook.findContact("ann", dir, id).get();
        Set<String> numbers = new HashSet<String>();
        updated.getPhoneNumbers().forEach(n -> numbers.add(n.getNumber()));
        // 300 was left out and removed, 301 was kept, and 302 was added.
        assertEquals(new HashSet<String>(Arrays.asList("301", "302")), numbers);
        assertTrue(updated.getCustomFields().isEmpty());

        owners.add("ann");
        // While ann is an owner, her directory does not count as a zombie.
        assertEquals(0, phonebook.countZombieDirs());
        owners.clear();
        owners.add("carl");
        // With only carl in the set, ann's one directory becomes a zombie; deleting returns that
        // one directory and leaves ann with none.
        assertEquals(1, phonebook.countZombieDirs());
        assertEquals(1, phonebook.deleteAllZombieDirs().size());
        assertTrue(phonebook.listDirectories("ann").isEmpty());
    }

    @Test
    public void theEndpointStopsFollowingTheUsersAtShutdown() {
        // Holds listeners added and not yet removed; the HashSet matches a removal to its add by
        // equality.
        Set<Object> userListeners = new HashSet<Object>();
        PhonebookEndpointHandler endpoint = new PhonebookEndpointHandler();
        // The mapper is added already, and the database refuses it a second time.
        endpoint.setDatabaseService((MybatisDatabaseService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MybatisDatabaseService.class },
                (proxy, method, args) -> method.getName().equals("addMapper") ? null : method.invoke(database, args)));
        endpoint.setLuceneService((LuceneService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LuceneService.class },
                (proxy, method, args) -> new ArrayList<Long>()));
        endpoint.setTaskExecutorService((TaskExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TaskExecutorService.class },
                (proxy, method, args) -> null));
        endpoint.setRequestServer((RequestServer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RequestServer.class },
                (proxy, method, args) -> null));
        endpoint.setUserService((UserService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UserService.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("addCollectionChangeListener")) {
                        userListeners.add(args[0]);
                    } else if (method.getName().equals("removeCollectionChangeListener")) {
                        userListeners.remove(args[0]);
                    }
                    // getAll returns an empty list so startup finds no users; every other method
                    // returns null.
                    return method.getName().equals("getAll") ? Collections.emptyList() : null;
                }));

        // Uses the same context the database was started with.
        endpoint.startup(context);
        endpoint.shutdown();

        // An empty set means each listener added during startup was removed again at shutdown.
        assertTrue(userListeners.isEmpty());
    }
}
