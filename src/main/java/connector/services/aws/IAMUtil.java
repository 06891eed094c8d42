package connector.services.aws;

/** ARN helpers for the AWS connectors. */
public class IAMUtil {

    /** The account id of an IAM ARN (arn:aws:iam::ACCOUNT:...). */
    public static String getAccountIdfromARN(String arn) {
        String[] parts = arn == null ? new String[0] : arn.split(":");
        return parts.length > 4 ? parts[4] : null;
    }

    /** The account id of an Organizations account ARN (arn:aws:organizations::MASTER:account/o-x/ACCOUNT). */
    public static String getAccountIdfromAccountARN(String arn) {
        return getNativeIdentity(arn);
    }

    /** The policy name of an inline policy id "ENTITY-ARN:InlinePolicy:NAME". */
    public static String getInlinePolicyName(String id) {
        return id == null ? null : id.substring(id.lastIndexOf(':') + 1);
    }

    /** The last path element of an ARN: the name or id of the object. */
    public static String getNativeIdentity(String arn) {
        return arn == null ? null : arn.substring(arn.lastIndexOf('/') + 1);
    }

    public static String getNativeIdentity(String id, boolean isArn) {
        return isArn ? getNativeIdentity(id) : id;
    }

    public static String prepareAssumeRoleARN(String accountId, String roleName) {
        return "arn:aws:iam::" + accountId + ":role/" + roleName;
    }
}
