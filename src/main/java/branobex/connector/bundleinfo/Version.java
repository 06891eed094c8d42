/*
 * Reports a connector bundle's build and version details by reading fixed constants.
 * getFullVersion joins the version, patch level and revision into one string.
 */
package branobex.connector.bundleinfo;

public class Version implements ConnectorBundleVersionable {

	public String getVersion() {
		return VersionConstants.VERSION;
	}

	public String getPatchLevel() {
		String patchLevel = VersionConstants.PATCH_LEVEL;
		// An empty or unfilled build placeholder means no patch level
		if (null == patchLevel || patchLevel.length() == 0
				|| patchLevel.equals("${patchLevel}")) {
			patchLevel = "";
		}
		return patchLevel;
	}

	/**
	 * The patch level is appended directly and the revision after one space; either is skipped
	 * when empty. For example, version "1.0", patch "p2" and revision "r9" give "1.0p2 r9".
	 */
	public String getFullVersion() {
		String fullVersion = getVersion();

		String patchLevel = getPatchLevel();
		if (null != patchLevel && patchLevel.length() > 0) {
			fullVersion += patchLevel;
		}

		String revision = getRevision();
		if (null != revision && revision.length() > 0) {
			fullVersion += " " + revision;
		}

		return fullVersion;
	}

	public String getRevision() {
		return VersionConstants.REVISION;
	}

	public String getRepoLocation() {
		return VersionConstants.REPO_LOCATION;
	}

	public String getBuilder() {
		return VersionConstants.BUILDER;
	}

	public String getBuildDate() {
		return VersionConstants.BUILDTIME;
	}

	public String getBuildHost() {
		return VersionConstants.BUILDHOST;
	}

}
