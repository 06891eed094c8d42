package eldevan;

/**
 * A right on a target that an object holds, e.g. "Assigned" on a token or "read,write" on a
 * resource, with an optional note.
 */
public class Permission {

    private String target;
    private String rights;
    private String annotation;

    public Permission() {
    }

    public String getTarget() {
        return this.target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getRights() {
        return this.rights;
    }

    public String getAnnotation() {
        return this.annotation;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }
}
