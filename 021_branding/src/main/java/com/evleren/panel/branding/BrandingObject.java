package com.evleren.panel.branding;

/**
 * Value holder for branding text; fields are set only in the constructor and have no setters, so
 * an instance never changes.
 */
public class BrandingObject {
	private String name;
	private String provider;
	private String website;
	private String copyright;
	private String eula;
	private String version;
	private String revision;
	private String build;
	private String buildDate;
	private String aboutText;
	private String maintenanceRenewURL;
	private String maintenanceUpgradeInfoURL;

	/**
	 * Arguments are stored as given, with no checks; any of them may be null when branding failed
	 * to load.
	 */
	public BrandingObject(String name, String provider, String website, String copyright, String eula, String version, String revision, String build, String buildDate, String aboutText, String maintenanceRenewURL, String maintenanceUpgradeInfoURL) {
		this.name = name;
		this.provider = provider;
		this.website = website;
		this.copyright = copyright;
		this.eula = eula;
		this.version = version;
		this.revision = revision;
		this.build = build;
		this.buildDate = buildDate;
		this.aboutText = aboutText;
		this.maintenanceRenewURL = maintenanceRenewURL;
		this.maintenanceUpgradeInfoURL = maintenanceUpgradeInfoURL;
	}

	public String getName() {
		return name;
	}

	public String getProvider() {
		return provider;
	}

	public String getWebsite() {
		return website;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getEula() {
		return eula;
	}

	public String getVersion() {
		return version;
	}

	public String getRevision() {
		return revision;
	}

	public String getBuild() {
		return build;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public String getAboutText() {
		return aboutText;
	}

	public String getMaintenanceRenewURL() {
		return maintenanceRenewURL;
	}

	public String getMaintenanceUpgradeInfoURL() {
		return maintenanceUpgradeInfoURL;
	}
}
