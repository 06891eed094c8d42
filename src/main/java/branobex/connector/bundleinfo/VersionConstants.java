package branobex.connector.bundleinfo;

/**
 * Build metadata read by Version. REPO_LOCATION is built from VERSION, so it follows any change to
 * it. The private constructor blocks instantiation.
 */
public class VersionConstants {

	// Version
	public static final String VERSION = "7.3p1";

	// Patch level
	public static final String PATCH_LEVEL = "";

	// The revision id
	public static final String REVISION = "dbf53f1-20180928-005701";

	// The repository location the code was built from
	public static final String REPO_LOCATION = "GA_" + VERSION;

	// The builder
	public static final String BUILDER = "jenkins";

	// Build time
	public static final String BUILDTIME = "10/05/2018 01:19 AM -0500";

	// Build host name
	public static final String BUILDHOST = "buildhost.example";

	private VersionConstants() {
	}
}
