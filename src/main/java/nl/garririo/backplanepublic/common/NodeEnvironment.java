/*
 * Supplies the ZooKeeper addresses available to a node.
 */
package nl.garririo.backplanepublic.common;

import nl.garririo.backplane.lightcontainer.conf.ZookeeperAddress;

public interface NodeEnvironment {

	ZookeeperAddress[] getZookeeperAddresses();
}
