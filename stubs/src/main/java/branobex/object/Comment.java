// Stand-in for the host platform API class branobex.object.Comment (a dated remark by an author).
package branobex.object;

import java.util.Date;
import java.util.Map;

public class Comment extends BranoBexObject {

	private String _author;
	private String _comment;
	private Date _date = new Date();

	public Comment() {
	}

	public Comment(String comment, String author) {
		_comment = comment;
		_author = author;
	}

	public String getAuthor() { return _author; }
	public void setAuthor(String a) { _author = a; }
	public String getComment() { return _comment; }
	public void setComment(String c) { _comment = c; }
	public Date getDate() { return _date; }
	public void setDate(Date d) { _date = d; }

	public String toString() { return _author + " " + _date + ": " + _comment; }

	protected void xmlProps(Map<String, Object> p) {
		p.put("author", _author);
		p.put("date", _date);
		p.put("comment", _comment);
	}
}
