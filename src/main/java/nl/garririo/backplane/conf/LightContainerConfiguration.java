/*
 * Root configuration of one light container node: the cluster and node it belongs to, its base
 * directory and environment, the apps it runs, and its vault, email, network and resource
 * settings. It is a plain mutable bean with a no-argument constructor and a setter for every
 * field. apps starts as an empty list, so callers can add to getApps() without a null check, but
 * setApps may replace it with any list, including null.
 */
package nl.garririo.backplane.conf;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LightContainerConfiguration
{
	private Cluster cluster;
	private NodeConf node;
	private String baseDirectory;
	private String env;
	/**
	 * getApps returns this same list, so changes made through it alter the configuration directly.
	 */
	private List<App> apps = new ArrayList<>();
	private UUID uuid;
	private EnvironmentConfig environment;
	/**
	 * Stored as an untyped JSON tree; nothing here restricts its keys.
	 */
	private ObjectNode vault;
	private Email email;
	private NetworkingConfiguration network;
	private Resources resources;
	
	
	/**
	 * Leaves every field null except apps, which its initializer sets to an empty list.
	 */
	public LightContainerConfiguration()
	{
		
	}


	public Cluster getCluster()
	{
		return cluster;
	}


	public void setCluster(Cluster cluster)
	{
		this.cluster = cluster;
	}


	public NodeConf getNode()
	{
		return node;
	}


	public void setNode(NodeConf node)
	{
		this.node = node;
	}


	public String getBaseDirectory()
	{
		return baseDirectory;
	}


	public void setBaseDirectory(String directory)
	{
		this.baseDirectory = directory;
	}
	
	
	public String getEnv()
	{
		return env;
	}


	
	public void setEnv(String env)
	{
		this.env = env;
	}


	public List<App> getApps()
	{
		return apps;
	}


	
	public void setApps(List<App> apps)
	{
		this.apps = apps;
	}


	public UUID getUuid()
	{
		return uuid;
	}


	
	public void setUuid(UUID uuid)
	{
		this.uuid = uuid;
	}


	public EnvironmentConfig getEnvironment()
	{
		return environment;
	}


	public void setEnvironment(EnvironmentConfig environment)
	{
		this.environment = environment;
	}


	
	public ObjectNode getVault()
	{
		return vault;
	}


	
	public void setVault(ObjectNode vault)
	{
		this.vault = vault;
	}


	public Email getEmail()
	{
		return email;
	}


	
	public void setEmail(Email email)
	{
		this.email = email;
	}


	public void setNetwork(NetworkingConfiguration network)
	{
		this.network = network;
	}


	public NetworkingConfiguration getNetwork()
	{
		return network;
	}


	public Resources getResources()
	{
		return resources;
	}


	
	public void setResources(Resources resources)
	{
		this.resources = resources;
	}
}
