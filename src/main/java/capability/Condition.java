package capability;

/**
 * A condition on an access right; AccessRight holds a list of them, and nothing reads a member.
 */
public class Condition {

}
