// Stand-in for the host platform API interface branobex.object.Resolver (looks up host objects by class and name).
package branobex.object;

public interface Resolver {
}
