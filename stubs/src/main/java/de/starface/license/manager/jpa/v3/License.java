// Stand-in for the PBX: a licence of its licence store.
package de.starface.license.manager.jpa.v3;

import java.util.List;

public class License {

	private final String productName;
	private final String licenseKey;
	private final List<License> children;

	public License(String productName, String licenseKey, List<License> children) {
		this.productName = productName;
		this.licenseKey = licenseKey;
		this.children = children;
	}

	public String getProductName() {
		return productName;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public List<License> getChildren() {
		return children;
	}
}
