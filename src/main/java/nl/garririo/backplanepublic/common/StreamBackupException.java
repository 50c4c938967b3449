package nl.garririo.backplanepublic.common;

/**
 * A stream could not be backed up.
 */
public class StreamBackupException extends Exception {
}
