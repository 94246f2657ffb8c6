/*
 * Runs MybatisDatabaseServiceProvider against a temporary config folder and a temporary module
 * tree, then checks sessions through a small annotated mapper. The module tree holds one framework
 * module with two migration scripts: the changelog script copied from the test classpath and a
 * generated NOTE table script. Before each test, setup points the modules system property at that
 * tree, starts the provider with a stub context that answers only the config path, and then
 * registers the mapper. After each test, the provider is shut down and the property is cleared, so
 * a new tree and database are used for every test.
 */
package com.evleren.panel.server.core.database.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class MybatisDatabaseServiceProviderTest {

	public interface NoteMapper {
		@Insert("INSERT INTO NOTE (ID, TEXT) VALUES (#{id}, #{text})")
		int insert(@Param("id") int id, @Param("text") String text);

		@Select("SELECT TEXT FROM NOTE WHERE ID = #{id}")
		String text(int id);

		/**
		 * Counts the rows the migrations wrote into CHANGELOG; the first test expects 2, one for
		 * each script in the migrations directory.
		 */
		@Select("SELECT COUNT(*) FROM CHANGELOG")
		int appliedMigrations();
	}

	private static final String CHANGELOG_SCRIPT = "20140101000000_create_changelog.sql";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final MybatisDatabaseServiceProvider provider = new MybatisDatabaseServiceProvider();
	private File configDir;

	@Before
	public void startup() throws Exception {
		configDir = folder.newFolder("config");
		// A framework module whose migrations are the shipped changelog script and one table.
		File modules = folder.newFolder("modules");
		// The provider is expected to look for scripts here, under the module named framework
		// inside the modules directory.
		Path migrations = modules.toPath().resolve("framework/database/install/database");
		Files.createDirectories(migrations);
		// getResourceAsStream returns null when the script is absent from the test classpath, and
		// Files.copy then fails before the provider ever starts.
		try (InputStream in = getClass().getResourceAsStream("/install/database/" + CHANGELOG_SCRIPT)) {
			Files.copy(in, migrations.resolve(CHANGELOG_SCRIPT));
		}
		// The generated script follows the same layout as the copied one: a "-- //" description
		// line, the forward SQL, and then the rollback SQL after "-- //@UNDO".
		Files.write(migrations.resolve("20140101000001_create_note.sql"),
				("-- // create note\nCREATE TABLE NOTE (ID INTEGER NOT NULL PRIMARY KEY, TEXT VARCHAR(100));\n"
						+ "-- //@UNDO\nDROP TABLE NOTE;\n").getBytes(StandardCharsets.UTF_8));
		// The property must be set before startup so the provider can find the module tree.
		// Teardown clears it so the value does not leak into other test classes running in the
		// same JVM.
		System.setProperty("com.evleren.panel.path.modules", modules.getAbsolutePath());

		provider.startup(componentContext(configDir.getAbsolutePath()));
		provider.addMapper(NoteMapper.class);
	}

	@After
	public void shutdown() {
		provider.shutdown();
		System.clearProperty("com.evleren.panel.path.modules");
	}

	@Test
	public void opensDefaultDatabaseRunsMigrationsAndCommits() throws Exception {
		// The config folder starts empty, so this database.xml must have been written by the
		// provider during startup.
		assertTrue(new File(configDir, "database.xml").isFile());
		try (MapperSession<NoteMapper> session = provider.session(NoteMapper.class)) {
			assertEquals(2, session.mapper().appliedMigrations());
			// The row becomes visible in a second, separate session, which shows the transaction
			// committed when the lambda returned normally.
			session.transaction(mapper -> mapper.insert(1, "hello"));
		}
		try (MapperSession<NoteMapper> session = provider.session(NoteMapper.class)) {
			assertEquals("hello", session.mapper().text(1));
		}
	}

	@Test
	public void failedTransactionIsRolledBack() throws Exception {
		try (MapperSession<NoteMapper> session = provider.session(NoteMapper.class)) {
			try {
				// The insert of id 1 runs before the throw, and the later assertNull on id 1 shows
				// that it was rolled back.
				session.transaction(mapper -> {
					mapper.insert(1, "dropped");
					throw new IllegalStateException("fails after the insert");
				});
				fail("the failure must reach the caller");
			} catch (IllegalStateException expected) {
			}
			// The next transaction on the same session commits its own work only.
			session.transaction(mapper -> mapper.insert(2, "kept"));
		}
		try (MapperSession<NoteMapper> session = provider.session(NoteMapper.class)) {
			assertNull(session.mapper().text(1));
			assertEquals("kept", session.mapper().text(2));
		}
	}

	/**
	 * Each stub throws UnsupportedOperationException for any other method, so an unexpected call
	 * fails the test instead of silently returning null. getProperty returns null for every key
	 * except the config path.
	 */
	private static ComponentContext componentContext(String configPath) {
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getProperty")) {
						return "com.evleren.panel.config.path".equals(args[0]) ? configPath : null;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		return (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getBundleContext")) {
						return bundleContext;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
