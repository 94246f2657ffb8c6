/*
 * Builds the MyBatis configuration and session factory from database.xml in the configured
 * directory, then applies migration scripts found under module install/database directories. The
 * configuration and factory fields are shared state: startup must succeed before openSession,
 * session or addMapper are useful, and shutdown clears both. If startup fails, openSession returns
 * null and addMapper does nothing.
 */
package com.evleren.panel.server.core.database.impl;

import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.server.core.database.MybatisDatabaseService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidParameterException;

import javax.sql.DataSource;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.migration.ConnectionProvider;
import org.apache.ibatis.migration.FileMigrationLoader;
import org.apache.ibatis.migration.JdbcConnectionProvider;
import org.apache.ibatis.migration.operations.UpOperation;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.TransactionIsolationLevel;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MybatisDatabaseServiceProvider implements MybatisDatabaseService {
	/**
	 * Directory visitor that runs a MyBatis migration up-operation for each directory whose path
	 * matches the module install pattern.
	 */
	private class InstallMigrationExecutor extends SimpleFileVisitor<Path> {
		/**
		 * The regex is matched against the whole path string with forward slashes, e.g.
		 * "/opt/modules/billing/install/database" matches.
		 */
		private static final String REGEX_MODULES_INSTALL_DATABASE = "regex:.+/modules/.+/install/database";
		private final PathMatcher matcher = FileSystems.getDefault().getPathMatcher(REGEX_MODULES_INSTALL_DATABASE);
		private final ConnectionProvider connectionProvider;

		public InstallMigrationExecutor(final ConnectionProvider connectionProvider) {
			this.connectionProvider = connectionProvider;
		}

		@Override
		public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
			// Migration output goes to an in-memory stream and is logged only if non-empty.
			if (matcher.matches(dir)) {
				final ByteArrayOutputStream debugos = new ByteArrayOutputStream();
				final PrintStream debugps = new PrintStream(debugos);

				try {
					logger.debug("Running migrations in directory:{}", dir.toFile().getAbsolutePath());
					new UpOperation().operate(connectionProvider, new FileMigrationLoader(dir.toFile(), "UTF-8", null),
							null, debugps);
					final String debugContent = debugos.toString("UTF-8");
					if (debugContent != null && !debugContent.isEmpty()) {
						logger.debug("Changes applied by upgrade operation:" + Utilities.getSystemNewLine()
								+ debugos.toString("UTF-8"));
					}
				} catch (final Throwable t) {
					// Catching Throwable here keeps one module's failed migrations from stopping
					// the walk over the other modules.
					logger.error("Failed to apply database upgrade operations from {}", dir.toString(), t);
				} finally {
					debugps.close();
				}
				// The matched directory's subtree is skipped because its scripts were just loaded.
				return FileVisitResult.SKIP_SUBTREE;
			}
			return FileVisitResult.CONTINUE;
		}
	}

	private final static Logger logger = LoggerFactory.getLogger(MybatisDatabaseServiceProvider.class);
	private static final String CONFIG_FILENAME = "database.xml"; //$NON-NLS-1$

	private Configuration configuration = null;
	private SqlSessionFactory factory = null;

	public MybatisDatabaseServiceProvider() {
	}

	public void startup(final ComponentContext context) {
		logger.debug("Starting up");

		final BundleContext bundleContext = context.getBundleContext();
		// The config directory comes from an OSGi framework property; startup cannot continue
		// without it.
		final String configPath = bundleContext.getProperty("com.evleren.panel.config.path");
		if (configPath == null || configPath.isEmpty()) {
			throw new IllegalArgumentException("No configuration path provided.");
		}

		// SLF4J logging is selected before parsing so MyBatis logs from configuration parsing go
		// through the same logger.
		LogFactory.useSlf4jLogging();
		final File databaseXML = new File(new StringBuilder(configPath).append(File.separator).append(CONFIG_FILENAME)
				.toString());
		try {
			// A default database.xml is written from the bundled "/database.xml" resource if
			// needed; on failure startup returns with configuration and factory left null and no
			// migrations run.
			Utilities.checkAndWriteDefaultConfig(MybatisDatabaseServiceProvider.class, databaseXML,
					new StringBuilder("/").append(CONFIG_FILENAME).toString());
		} catch (final IOException e) {
			logger.error("Failed to default database.xml", e);
			return;
		}

		InputStream is = null;
		try {
			is = new FileInputStream(databaseXML.getAbsolutePath());
			final ConfigurationBuilder builder = new ConfigurationBuilder(is);
			// The builder is given the config directory as well as the XML stream.
			builder.setConfigurationPath(configPath);
			configuration = builder.parse();
			configuration.getEnvironment();
			factory = new SqlSessionFactoryBuilder().build(configuration);
		} catch (final IOException e) {
			// Both fields are reset so a partial parse never leaves a configuration without a
			// factory.
			configuration = null;
			factory = null;
			logger.error("Exception attempting to initialize database connection: ", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final Exception e) {
				}
			}
		}

		try {
			// If the factory is null here, the resulting exception is caught below and logged, so
			// startup itself does not fail.
			final ConnectionProvider connectionProvider = createJDBCConnectionProvider(
					factory.getConfiguration().getEnvironment().getDataSource());
			final InstallMigrationExecutor installMigrationExecutor = new InstallMigrationExecutor(connectionProvider);

			// The framework directory is walked first so its migrations apply before those of
			// other modules; the second walk covers the whole modules tree.
			final Path frameworkPath = Paths.get(new StringBuilder(
					String.valueOf(System.getProperty("com.evleren.panel.path.modules")))
					.append(File.separator).append("framework").toString());

			Files.walkFileTree(frameworkPath, installMigrationExecutor);
			Files.walkFileTree(Paths.get(System.getProperty("com.evleren.panel.path.modules")),
					installMigrationExecutor);
		} catch (final Exception e) {
			logger.error("Failed to run database migrations", e);
		}
	}

	public void shutdown() {
		logger.debug("Shutting down");
		if (configuration != null) {
			final DataSource dataSource = configuration.getEnvironment().getDataSource();
			// Only a pooled data source holds open connections to force closed; other kinds need
			// no cleanup.
			if (dataSource instanceof PooledDataSource) {
				((PooledDataSource) dataSource).forceCloseAll();
			}
		}
		factory = null;
		configuration = null;
	}

	/**
	 * Open a new database session.
	 */
	@Override
	public SqlSession openSession() {
		if (factory != null) {
			// Sessions from here use auto-commit, unlike those from session().
			return factory.openSession(true);
		}

		logger.warn("openSession called with null factory; returning null.");
		return null;
	}

	@Override
	public <T> void addMapper(final Class<T> type) {
		logger.debug("Registering mapper: {}", type);
		// Mappers added before startup succeeds, or after shutdown, are dropped without error.
		if (configuration != null) {
			configuration.addMapper(type);
		}
	}

	/**
	 * Migrations use their own JDBC connection, so the driver, URL and credentials are copied out
	 * of the MyBatis data source; data source types other than the two MyBatis built-in ones are
	 * rejected.
	 */
	private static JdbcConnectionProvider createJDBCConnectionProvider(final DataSource dataSource) throws Exception {
		if (dataSource instanceof PooledDataSource) {
			final PooledDataSource pooledDataSource = (PooledDataSource) dataSource;
			return new JdbcConnectionProvider(pooledDataSource.getDriver(), pooledDataSource.getUrl(),
					pooledDataSource.getUsername(), pooledDataSource.getPassword());
		} else if (dataSource instanceof UnpooledDataSource) {
			final UnpooledDataSource unpooledDataSource = (UnpooledDataSource) dataSource;
			return new JdbcConnectionProvider(unpooledDataSource.getDriver(), unpooledDataSource.getUrl(),
					unpooledDataSource.getUsername(), unpooledDataSource.getPassword());
		}
		throw new InvalidParameterException(
				new StringBuilder("Data source no supported:").append(dataSource.getClass()).toString());
	}

	@Override
	public <T> MapperSession<T> session(final Class<T> mapperClass) {
		// The factory is used directly, so this needs a successful startup. Sessions are
		// SERIALIZABLE and not auto-committed, so changes persist only through
		// MapperSession.transaction or an explicit commit.
		final SqlSession session = factory.openSession(TransactionIsolationLevel.SERIALIZABLE);
		return new MapperSession<>(mapperClass, session);
	}
}
