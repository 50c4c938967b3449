package nl.garririo.backplane.conf;

/**
 * Settings of this node; it holds none yet.
 */
public class NodeConf
{
}
