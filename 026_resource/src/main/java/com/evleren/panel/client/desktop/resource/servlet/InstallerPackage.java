package com.evleren.panel.client.desktop.resource.servlet;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This object provides the definitions for one Desktop Client installer build. A build is host in a folder. A folder
 * may contains multiple installers, each for one specific platform. Currently we supports
 * <ol>
 * <li>Windows
 * <li>OS X
 * <li>Linux
 * </ol>
 * </p>
 * 
 *
 */
public class InstallerPackage implements Comparable<InstallerPackage> {
	
	/**
	 * compareTo reads exactly this many dot-separated parts, which the "version" group always
	 * supplies.
	 */
	private static final int SEMVER_SEGMENTS = 3;
	/**
	 * Includes the hyphen because the "releaseName" group captures it, e.g. "-FINAL" from
	 * "1.2.3-FINAL".
	 */
	private static final String FINAL_PRE_RELEASE_NAME = "-FINAL";

	public enum Platform{
		WINDOWS,
		DARWIN,
		LINUX
	}
	
	
	/**
	 * <p>
	 * This regular expression builds a 
	 * <a href="https://semver.org/">Semantice Version</a> like
	 * string. Different from the specification, the string literal
	 * is customized to provides the build number.
	 * </p>
	 * 
	 * <p>
	 * Examples of the version string are
	 * 
	 * <ol>
	 * <li>1.2.3-LATEST-RELEASE.1234
	 * <li>1.2.3-SNAPSHOT.1234
	 * <li>1.2.3-FINAL
	 * <li>1.2.3
	 * </ol>
	 * </p>
	 * 
	 */
	public static final Pattern VERSION = Pattern.compile("(?<version>\\d{1,10}\\.\\d{1,10}\\.\\d{1,10})+(?<releaseName>\\-[0-9A-Za-z\\-]+)?\\.?(?<buildnumber>\\d{1,10})?");
	
	private final Path packageDirectory;
	private Path orginalPackage;
	private final Map<Platform,String> installerMap = new HashMap<>();
	private String version = "0.0.0";
	private String releaseName = ""; 
	private String buildNumber = "";
	
	/**
	 * This constructor accepts the package folder and the version string.
	 * A package is valid if the description is complied with the pattern.
	 * @param packageDirectory
	 * @param version
	 */
	public InstallerPackage(Path packageDirectory, String version) {
		
		Matcher matcher = VERSION.matcher(version);
		if (matcher.matches()) {
			
			this.version       = matcher.group("version");
			// Missing groups become "" so getReleaseName and compareTo need no null checks.
			// "1.2.3-SNAPSHOT.1234" gives "1.2.3", "-SNAPSHOT" and "1234".
			this.releaseName   = matcher.group("releaseName") == null ? "" : matcher.group("releaseName"); 
			this.buildNumber   =  matcher.group("buildnumber") == null ? "" : matcher.group("buildnumber"); 
			this.packageDirectory = packageDirectory;
		
		} else {
			
			 throw new IllegalArgumentException("Malformed version String: " + version + ". Valid strings are: 2.0.0-NAME.1234, 2.0.0-SNAPSHOT or 2.0.0");
		
		}
		
	}

	public Path getPackageDirectory() {
	
		return packageDirectory;
	
	}
	
	public void addPlatformInstaller(Platform platform, String installer) {
		
		installerMap.put(platform, installer);

	}
	
	public Optional<Path> getInstallerFor(Platform platform) {
		
		// Empty when no installer was added for the platform; otherwise the file name is resolved
		// against the package directory.
		return Optional.ofNullable(installerMap.get(platform)).map(fileName -> packageDirectory.resolve(fileName));
	
	}

	public String getVersion() {
		return version + getReleaseName();
	}
	
	public String getReleaseName() {
		
		// "-SNAPSHOT" with build "1234" gives "-SNAPSHOT.1234". A build with no release name gives
		// ".1234".
		return releaseName + (!buildNumber.equals("") ? "." + buildNumber : "");
	
	}
	
	public int installerCount() {
		
		return installerMap.size();

	}

	public Path getOrginalPackage() {
		return orginalPackage;
	}

	public void setOrginalPackage(Path orginalPackage) {
		this.orginalPackage = orginalPackage;
	}
	
	@Override
	public String toString() {
		return "InstallerPackage [packageDirectory=" + packageDirectory + ", version=" + getVersion() + ", releaseName="
				+ getReleaseName() + "]";
	}

	/**
	 * Only version, release name and build number count, so packages in different directories with
	 * the same version are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buildNumber == null) ? 0 : buildNumber.hashCode());
		result = prime * result + ((releaseName == null) ? 0 : releaseName.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InstallerPackage other = (InstallerPackage)obj;
		if (buildNumber == null) {
			if (other.buildNumber != null)
				return false;
		} else if (!buildNumber.equals(other.buildNumber))
			return false;
		if (releaseName == null) {
			if (other.releaseName != null)
				return false;
		} else if (!releaseName.equals(other.releaseName))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		
		return true;
	}

	/**
	 * This method parses a version segment. An empty segment is regarded as 0.
	 * If the segment is not a valid integer, "MAX INTEGER" is returned for the
	 * ordering purpose.
	 * 
	 * @param srcVersionSegmentString
	 */
	private int parseInt(String srcVersionSegmentString) {
		
		if (srcVersionSegmentString.equals("")) {
		
			return 0;
		
		} else {
			
			try {
			
				return Integer.parseInt(srcVersionSegmentString);
			
			} catch (NumberFormatException e) {
				
				// Segments are up to ten digits, so values above Integer.MAX_VALUE (e.g.
				// "9999999999") land here.
				return Integer.MAX_VALUE;
			
			}
		
		}
		
	}
	
	/**
	 * The order is newest first: 1.3.0 sorts before 1.2.3, a higher build before a lower one.
	 */
	@Override
	public int compareTo(InstallerPackage o) {

		String thisVersionSegments []     = this.version.split("\\.");
		String checkedVersionSegments [] = o.version.split("\\.");
		
		int versionResult = 0;
		for(int i =0; i < SEMVER_SEGMENTS; i++) {
		
		    int cv = parseInt(checkedVersionSegments[i]);
		    int tv = parseInt(thisVersionSegments[i]);
			
			if (cv > tv) {

				versionResult = 1;
				break;

			} else if (cv < tv) {

				versionResult = -1;
				break;

			}
		
		}
		
		// Release names compare case-insensitively and in reverse. "-FINAL" comes before any other
		// name of the same version, and any name comes before none ("" against "-SNAPSHOT" puts
		// "-SNAPSHOT" first).
		int releaseNameResult = o.releaseName.toLowerCase().compareTo(this.releaseName.toLowerCase());
		if (releaseNameResult != 0 && o.releaseName.toUpperCase().equals(FINAL_PRE_RELEASE_NAME)) {

			releaseNameResult = 1;;

		} else if (releaseNameResult != 0 && this.releaseName.toUpperCase().equals(FINAL_PRE_RELEASE_NAME)) {

			releaseNameResult = -1;;

		}
	
		// Both values lie between 0 and Integer.MAX_VALUE, so the subtraction cannot overflow.
		int buildNumberResult = parseInt(o.buildNumber) - parseInt(this.buildNumber);

		if (versionResult != 0) 
			return versionResult;
		
		else if (releaseNameResult != 0) 
			return releaseNameResult;
		
		else 
			return buildNumberResult;
	
	}

}
