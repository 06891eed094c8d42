package branobex.connector.bundleinfo;

/**
 * What the host asks a connector bundle about its version and build.
 */
public interface ConnectorBundleVersionable {

	String getVersion();

	String getPatchLevel();

	String getFullVersion();

	String getRevision();

	String getRepoLocation();

	String getBuilder();

	String getBuildDate();

	String getBuildHost();
}
