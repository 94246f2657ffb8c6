/*
 * Holds a four-part version number (major, minor, micro, qualifier), and any part may be null.
 * parseVerson builds a version from a dot-separated string. toParsableString writes all four parts
 * back, with null parts as 0. compareTo orders versions and treats null parts as 0. equals and
 * hashCode keep null distinct from 0, so two versions can compare as 0 yet be unequal.
 */
package com.evleren.panel.lib.license.model;

import java.io.Serializable;

public class Version implements Comparable<Version>, Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private Integer major;
	private Integer minor;
	private Integer micro;
	private Long qualifier;
	
	
	private static final String SEPARATOR = ".";
	
	/**
	 * Regex form of SEPARATOR, because String.split takes a pattern and an unescaped dot would
	 * match any character.
	 */
	private static final String SEPARATOR_REGEX = "\\.";

	public Version(Integer major, Integer minor, Integer micro, Long qualifier) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.qualifier = qualifier;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	public Integer getMicro() {
		return micro;
	}

	public Long getQualifier() {
		return qualifier;
	}

	public String toParsableString() {
		return 
			new StringBuilder(this.major != null ? this.major.toString() : "0")
				.append(SEPARATOR)
				.append(this.minor != null ? this.minor.toString() : "0")
				.append(SEPARATOR)
				.append(this.micro != null ? this.micro.toString() : "0")
				.append(SEPARATOR)
				.append(this.qualifier != null ? this.qualifier.toString() : "0")
				.toString();
	}
	
	public static Version parseVerson(String version) throws IllegalArgumentException {
		if (version == null) {
			throw new IllegalArgumentException("Value is null");
		}
		// Parts past the fourth are ignored, and missing parts stay null, so "1.2" yields a null
		// micro and qualifier. An empty string splits to one empty part, which fails to parse.
		String[] parts = version.split(SEPARATOR_REGEX);
		Integer major =null; 
		Integer minor =null; 
		Integer micro =null; 
		Long qualifier =null;
		for (int i = 0; i < parts.length; i++) {
			try {
				if (i == 0) {
					major = Integer.parseInt(parts[i]);
				} else if (i == 1) {
					minor = Integer.parseInt(parts[i]);
				} else if (i == 2) {
					micro = Integer.parseInt(parts[i]);
				} else if (i == 3) {
					qualifier = Long.parseLong(parts[i]);
				}
			} catch (NumberFormatException e) {
				// Number errors, including values beyond the int or long range, surface as
				// IllegalArgumentException carrying the parser's message.
				throw new IllegalArgumentException(e.getMessage());
			}
		}
		return new Version(major, minor, micro, qualifier);
	}
	
	@Override
	public int compareTo(Version version) {
		// A null argument sorts below any version.
		if (version == null) return 1;
		Integer major = this.major == null ? 0 : this.major;
		Integer minor = this.minor == null ? 0 : this.minor;
		Integer micro = this.micro == null ? 0 : this.micro;
		Long qualifier = this.qualifier == null ? 0 : this.qualifier;
		
		Integer majorToCompare = (version.getMajor() == null ? 0 : version.getMajor());
		Integer minorToCompare = (version.getMinor() == null ? 0 : version.getMinor());
		Integer microToCompare = (version.getMicro() == null ? 0 : version.getMicro());
		Long qualifierToCompare = (version.getQualifier() == null ? 0 : version.getQualifier());
		
		int majorCompare = major.compareTo(majorToCompare);
		if (majorCompare != 0) {
			return majorCompare; 
		}
		int minorCompare = minor.compareTo(minorToCompare);
		if (minorCompare != 0) {
			return minorCompare; 
		}
		int microCompare = micro.compareTo(microToCompare);
		if (microCompare != 0) {
			return microCompare; 
		}
		int qualifierCompare = qualifier.compareTo(qualifierToCompare);
		if (qualifierCompare != 0) {
			return qualifierCompare; 
		}
		return 0;
	}
	
	public String toString() {
		// Omits null parts, unlike toParsableString, and a null major prints as "null".
		return major + (minor != null ? ("."+minor) : "") + (micro != null ? ("."+micro) : "") + (qualifier != null ? ("."+qualifier) : "");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((major == null) ? 0 : major.hashCode());
		result = prime * result + ((micro == null) ? 0 : micro.hashCode());
		result = prime * result + ((minor == null) ? 0 : minor.hashCode());
		result = prime * result + ((qualifier == null) ? 0 : qualifier.hashCode());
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
		Version other = (Version) obj;
		if (major == null) {
			if (other.major != null)
				return false;
		} else if (!major.equals(other.major))
			return false;
		if (micro == null) {
			if (other.micro != null)
				return false;
		} else if (!micro.equals(other.micro))
			return false;
		if (minor == null) {
			if (other.minor != null)
				return false;
		} else if (!minor.equals(other.minor))
			return false;
		if (qualifier == null) {
			if (other.qualifier != null)
				return false;
		} else if (!qualifier.equals(other.qualifier))
			return false;
		return true;
	}
}
