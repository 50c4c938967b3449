/*
 * Holds one application's deployment settings as a mutable bean: project identity, environment,
 * version, the class to load and how to load it, a free-form JSON config, networking, resources
 * and storage tiers. Each field is read and written through a plain accessor with no validation,
 * so any field stays null until it is set. Instances are collected in the apps list of
 * LightContainerConfiguration.
 */
package nl.garririo.backplane.conf;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

import nl.miderel.bimworks.storage.conf.StorageConfiguration;
import nl.garririo.LoaderType;

public class App
{
	private String projectFullName;
	private String env;
	private String projectName;
	private UUID uuid;
	private String repositoryFullName;
	/**
	 * Can hold any Version, such as a BuiltVersion or LocalDevVersion.INSTANCE as returned by
	 * Version.of.
	 */
	private Version version;
	private String appClassName;
	private LoaderType loaderType;
	/**
	 * Kept as a raw Jackson tree, so nothing here checks its keys or shape.
	 */
	private ObjectNode applicationConfig;
	private NetworkingConfiguration networkConfiguration;
	private Resources resources;
	/**
	 * Despite the plural name, this holds a single StorageConfiguration object.
	 */
	private StorageConfiguration storageTiers;

	
	public String getProjectFullName()
	{
		return projectFullName;
	}

	
	public void setProjectFullName(String projectFullName)
	{
		this.projectFullName = projectFullName;
	}

	
	public String getEnv()
	{
		return env;
	}

	
	public void setEnv(String env)
	{
		this.env = env;
	}

	
	public String getProjectName()
	{
		return projectName;
	}

	
	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	
	public UUID getUuid()
	{
		return uuid;
	}

	
	public void setUuid(UUID uuid)
	{
		this.uuid = uuid;
	}

	
	public String getRepositoryFullName()
	{
		return repositoryFullName;
	}

	
	public void setRepositoryFullName(String repositoryFullName)
	{
		this.repositoryFullName = repositoryFullName;
	}

	
	public Version getVersion()
	{
		return version;
	}

	
	public void setVersion(Version version)
	{
		this.version = version;
	}

	
	public String getAppClassName()
	{
		return appClassName;
	}

	
	public void setAppClassName(String appClassName)
	{
		this.appClassName = appClassName;
	}

	
	public LoaderType getLoaderType()
	{
		return loaderType;
	}

	
	public void setLoaderType(LoaderType loaderType)
	{
		this.loaderType = loaderType;
	}


	public ObjectNode getApplicationConfig()
	{
		return applicationConfig;
	}


	public void setApplicationConfig(ObjectNode applicationConfig)
	{
		this.applicationConfig = applicationConfig;
	}


	/**
	 * Under bean naming this setter defines a property called network while the getter defines
	 * networkConfiguration, so the two do not pair as one property.
	 */
	public void setNetwork(NetworkingConfiguration network)
	{
		this.networkConfiguration = network;
	}


	public NetworkingConfiguration getNetworkConfiguration()
	{
		return networkConfiguration;
	}


	public Resources getResources()
	{
		return resources;
	}


	public void setResources(Resources resources)
	{
		this.resources = resources;
	}

	public void setStorageTiers(StorageConfiguration storageTiers)
   {		this.storageTiers = storageTiers;

   }

	public StorageConfiguration getStorageTiers()
   {
		return storageTiers;
   }
}
