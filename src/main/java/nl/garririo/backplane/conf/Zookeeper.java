/*
 * Holds the list of ZookeeperAddress entries for a Cluster. The array constructor copies each
 * element into this object's own list, while setAddresses takes the caller's list as it is.
 */
package nl.garririo.backplane.conf;

import java.util.ArrayList;
import java.util.List;

import nl.garririo.backplane.lightcontainer.conf.ZookeeperAddress;

public class Zookeeper
{
	private List<ZookeeperAddress> addresses = new ArrayList<>();
	
	public Zookeeper(ZookeeperAddress[] addresses)
	{
		for(ZookeeperAddress a : addresses)
		{
			this.addresses.add(a);
		}
	}
	
	public Zookeeper()
	{
		
	}

	
	public List<ZookeeperAddress> getAddresses()
	{
		return addresses;
	}

	
	public void setAddresses(List<ZookeeperAddress> addresses)
	{
		this.addresses = addresses;
	}

	
	
}
