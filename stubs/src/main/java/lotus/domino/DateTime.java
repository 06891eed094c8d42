// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

import java.util.Calendar;

public class DateTime {
	final Calendar calendar = Calendar.getInstance();

	public void setNow() throws NotesException {
		calendar.setTimeInMillis(System.currentTimeMillis());
	}

	public void adjustYear(int years) throws NotesException {
		calendar.add(Calendar.YEAR, years);
	}
}
