package nl.garririo.backplane.conf;

/**
 * Resource settings of the container or an app; it holds none yet.
 */
public class Resources
{
}
