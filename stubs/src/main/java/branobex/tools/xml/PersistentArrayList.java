// Stand-in for the host platform's list type that its persisted objects hand out (branobex.tools.xml.PersistentArrayList).
package branobex.tools.xml;

import java.util.ArrayList;
import java.util.Collection;

public class PersistentArrayList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    public PersistentArrayList() { super(); }
    public PersistentArrayList(Collection<? extends E> c) { super(c); }
}
