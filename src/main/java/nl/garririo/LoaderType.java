/*
 * A fixed choice between two loader kinds, given as enum constants.
 */
package nl.garririo;

public enum LoaderType {
	LOCAL_DEV, BUNCH_OF_JARS;
}
