package nl.garririo.backplane.lightcontainer.conf;

/**
 * Address of a ZooKeeper server; it holds nothing yet.
 */
public class ZookeeperAddress
{
}
