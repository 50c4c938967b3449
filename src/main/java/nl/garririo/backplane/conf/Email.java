package nl.garririo.backplane.conf;

/**
 * Mail settings of the container; it holds none yet.
 */
public class Email
{
}
