package nl.miderel.bimworks.client;

/**
 * Thrown by BimQuery.of when the query JSON carries a version other than the supported one.
 */
public class UnsupportedBimQueryVersion extends Exception {
    public UnsupportedBimQueryVersion(int found, int supported) {
        super("Unsupported query version " + found + ", supported version is " + supported);
    }
}
