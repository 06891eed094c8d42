// Stand-in for the host platform's value coercion failure (branobex.tools.CoersionException).
package branobex.tools;

public class CoersionException extends GeneralException {
    private static final long serialVersionUID = 1L;

    public CoersionException(String message) { super(message); }
}
