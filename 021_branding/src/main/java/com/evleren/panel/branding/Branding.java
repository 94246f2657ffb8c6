package com.evleren.panel.branding;

import com.evleren.panel.lib.util.Xvrks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Scanner;

/**
 * Holds the product branding loaded once from brand.properties and eula.txt, exposed through
 * static getters, plus per-call access to the bundled image files.
 */
public class Branding {
	private static long brandId;
	private static long releaseDate;
	private static String name;
	private static String provider;
	private static String website;
	private static String copyright;
	private static String eula;
	private static String version;
	private static String revision;
	private static String build;
	private static String buildDate;
	private static String aboutText;
	private static String maintenanceRenewURL;
	private static String maintenanceUpgradeInfoURL;
	private static String devModeResourcePath;
	private static String devModeProperty;
	private static String devModeResourcePathProperty;

	static {
		// Any exception stops loading at that point: fields assigned before it keep their values,
		// the rest stay null or 0.
		final Properties properties = new Properties();
		try {
			devModeProperty = new String(Xvrks.decode("Y29tLnhtbG5hbWVzcGFjZS5wYW5lbC5kZXZtb2Rl"));
			devModeResourcePathProperty = new String(Xvrks.decode("Y29tLnhtbG5hbWVzcGFjZS5wYW5lbC5kZXZtb2RlLnJlc291cmNlLnBhdGg="));
			// Boolean.parseBoolean is true only for "true" in any letter case, so any other value
			// selects the packaged resources.
			final boolean devMode = System.getProperty(devModeProperty) != null && Boolean.parseBoolean(System.getProperty(devModeProperty));
			devModeResourcePath = System.getProperty(devModeResourcePathProperty);
			if(devMode) {
				// Dev mode reads from the source tree under the parent of the working directory
				// instead of the classpath.
				final String filePath = new File("..").getAbsolutePath() + File.separator + "modules" + File.separator + "framework" + File.separator + "com.evleren.panel.branding" + File.separator + "src" + File.separator + "com" + File.separator + "xmlnamespace" + File.separator + "panel" + File.separator + "branding" + File.separator + "brand.properties";
				try (FileInputStream in = new FileInputStream(filePath)) { properties.load(in); }
			} else {
				try (InputStream in = Branding.class.getResourceAsStream("brand.properties")) { properties.load(in); }
			}
			// Parsed first, so a missing or non-numeric brandId leaves every other field null and
			// releaseDate 0.
			brandId = Long.parseLong(properties.getProperty("brandId"));
			name = properties.getProperty("name");
			provider = properties.getProperty("provider");
			website = properties.getProperty("website");
			copyright = properties.getProperty("copyright");
			aboutText = properties.getProperty("aboutText");
			maintenanceRenewURL = properties.getProperty("maintenanceRenewURL");
			maintenanceUpgradeInfoURL = properties.getProperty("maintenanceUpgradeInfoURL");
			version = properties.getProperty("version");
			revision = properties.getProperty("revision");
			build = properties.getProperty("build");
			buildDate = properties.getProperty("buildDate");
			// Stored as epoch milliseconds at midnight of that day in the default time zone; a
			// value not in year/month/day form fails loading here.
			releaseDate = new SimpleDateFormat("yyyy/MM/dd").parse(properties.getProperty("releaseDate")).getTime();
			if(devMode) {
				final String filePath = new File("..").getAbsolutePath() + File.separator + "modules" + File.separator + "framework" + File.separator + "com.evleren.panel.branding" + File.separator + "src" + File.separator + "com" + File.separator + "xmlnamespace" + File.separator + "panel" + File.separator + "branding" + File.separator + "eula.txt";
				// The "\\A" delimiter makes the whole stream one token; an empty file makes next()
				// throw, which leaves eula null.
				try (Scanner scanner = new Scanner(new FileInputStream(filePath))) { eula = scanner.useDelimiter("\\A").next(); }
			} else {
				try (Scanner scanner = new Scanner(Branding.class.getResourceAsStream("eula.txt"))) { eula = scanner.useDelimiter("\\A").next(); }
			}
		} catch (Exception e) {
			// Failures are only logged, so class loading still succeeds and getters may return
			// null or 0.
			System.err.println("Failed to load branding properties");
			e.printStackTrace();
		}
	}

	public static long getBrandId() {
		return brandId;
	}

	public static long getReleaseDate() {
		return releaseDate;
	}

	public static String getName() {
		return name;
	}

	public static String getProvider() {
		return provider;
	}

	public static String getWebsite() {
		return website;
	}

	public static String getCopyright() {
		return copyright;
	}

	public static String getEula() {
		return eula;
	}

	public static String getVersion() {
		return version;
	}

	public static String getRevision() {
		return revision;
	}

	public static String getBuild() {
		return build;
	}

	public static String getBuildDate() {
		return buildDate;
	}

	public static String getAboutText() {
		return aboutText;
	}

	public static InputStream getLogoImageInputStream() {
		return loadFileStream("logo.png");
	}

	public static InputStream getHeaderLogoImageInputStream() {
		return loadFileStream("header_logo.png");
	}

	public static InputStream getAboutImageInputStream() {
		return loadFileStream("about.png");
	}

	public static InputStream getBackgroundImageInputStream() {
		return loadFileStream("background.jpg");
	}

	/**
	 * Builds a new snapshot on each call; brandId and releaseDate are not included.
	 */
	public static BrandingObject getInstance() {
		return new BrandingObject(name, provider, website, copyright, eula, version, revision, build, buildDate, aboutText, maintenanceRenewURL, maintenanceUpgradeInfoURL);
	}

	private static InputStream loadFileStream(String fileName) {
		// Read on every call, so changing the property at runtime affects images but not the
		// values loaded once above.
		final boolean devMode = System.getProperty(devModeProperty) != null && Boolean.parseBoolean(System.getProperty(devModeProperty));
		if(devMode) {
			// Unlike the properties path, the root here comes from the resource-path system
			// property.
			final String filePath = new File(devModeResourcePath).getAbsolutePath() + File.separator + "modules" + File.separator + "framework" + File.separator + "com.evleren.panel.branding" + File.separator + "src" + File.separator + "com" + File.separator + "xmlnamespace" + File.separator + "panel" + File.separator + "branding" + File.separator + fileName;
			final File file = new File(filePath);
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// A missing file yields null rather than an exception, in both modes.
				return null;
			}
		} else {
			final InputStream is = Branding.class.getResourceAsStream(fileName);
			if(is != null) {
				// Delegating wrapper that also closes the resource stream when garbage collected
				return new InputStream() {

					@Override
					public int available() throws IOException {
						return is.available();
					}

					@Override
					public void close() throws IOException {
						is.close();
					}

					@Override
					public void mark(int readLimit) {
						is.mark(readLimit);
					}

					@Override
					public boolean markSupported() {
						return is.markSupported();
					}

					@Override
					public int read() throws IOException {
						return is.read();
					}

					@Override
					public void reset() throws IOException {
						is.reset();
					}

					@Override
					protected void finalize() throws Throwable {
						super.finalize();
						close();
					}
				};
			} else {
				return null;
			}
		}
	}
}
