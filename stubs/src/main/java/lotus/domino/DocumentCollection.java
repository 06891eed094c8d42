// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

/** Documents a search found; a cursor walks them. */
public class DocumentCollection {
	private final List<Document> docs;
	private int pos;

	DocumentCollection(List<Document> docs) {
		this.docs = new ArrayList<Document>(docs);
	}

	public int getCount() throws NotesException {
		return docs.size();
	}

	public Document getFirstDocument() throws NotesException {
		pos = 0;
		return docs.isEmpty() ? null : docs.get(0);
	}

	public Document getNextDocument() throws NotesException {
		return ++pos < docs.size() ? docs.get(pos) : null;
	}

	/** Removes the document from this collection (not from the database). */
	public void deleteDocument(Document doc) throws NotesException {
		int i = docs.indexOf(doc);
		if (i < 0)
			throw new NotesException(4405, "Document is not in the collection");
		docs.remove(i);
		if (i <= pos)
			pos--;
	}
}
