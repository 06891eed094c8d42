// Stand-in for the host platform class branobex.scim.common.SCIMTypeConverter (SCIM value formats).
package branobex.scim.common;

import java.time.format.DateTimeFormatter;
import java.util.Date;

public class SCIMTypeConverter {

	public static String formatDate(Date date) {
		return date == null ? null : DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
	}
}
