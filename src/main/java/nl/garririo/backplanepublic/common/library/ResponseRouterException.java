package nl.garririo.backplanepublic.common.library;

/**
 * An update registration could not be made.
 */
public class ResponseRouterException extends Exception {
}
