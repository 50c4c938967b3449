/*
 * Marks whether a node version is live or has been deleted.
 */
package nl.miderel.bimworks;

public enum NodeVersionDeletedStatus {
    ACTIVE,
    DELETED;

}
