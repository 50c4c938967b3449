/*
 * Names a cluster and holds the Zookeeper addresses it uses; it is built field by field or through
 * of(name), which leaves zookeeper null.
 */
package nl.garririo.backplane.conf;

public class Cluster
{
	private String name;
	private Zookeeper zookeeper;

	
	public String getName()
	{
		return name;
	}

	
	public void setName(String name)
	{
		this.name = name;
	}


	public static Cluster of(String name)
	{
		Cluster result = new Cluster();
		result.setName(name);
		return result;
	}


	public Zookeeper getZookeeper()
	{
		return zookeeper;
	}


	public void setZookeeper(Zookeeper zookeeper)
	{
		this.zookeeper = zookeeper;
	}



}
