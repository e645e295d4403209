// Stand-in for the platform's matrix.util.UUID: a small working replacement, not the platform's code.
package matrix.util;

public class UUID {
    /** A new unique id as 32 upper-case hex characters (the store's physical id form). */
    public static java.lang.String getNewUUIDHEXString() {
        return standin.Store.newPhysicalId();
    }
}
