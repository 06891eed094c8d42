// Stand-in for the host platform's iterator that holds resources until closed (branobex.tools.CloseableIterator).
package branobex.tools;

public interface CloseableIterator<E> {
    boolean hasNext();
    E next();
    void close();
}
