package nl.garririo.backplane.conf;

/**
 * A connector of the container; it holds no settings yet.
 */
public class Connector
{
}
