/*
 * Groups a service's network endpoints into three lists, bind, private and public, stored under
 * those JSON keys, and derives addresses from them. The @JsonIgnore getters compute their values
 * instead of storing them, so they stay out of serialized output. quick builds a minimal HTTPS
 * setup from one bind entry by IP and one public entry by DNS that share a port.
 */
package nl.garririo.backplane.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NetworkingConfiguration
{
	@JsonProperty("bind")
	private List<NetworkConfiguration> binds = new ArrayList<>();
	@JsonProperty("private")
	private List<NetworkConfiguration> privateNetworks = new ArrayList<>();
	@JsonProperty("public")
	private List<NetworkConfiguration> publicNetworks = new ArrayList<>();



	public List<NetworkConfiguration> getBinds()
	{
		return binds;
	}



	public void setBinds(List<NetworkConfiguration> binds)
	{
		this.binds = binds;
	}



	public List<NetworkConfiguration> getPrivateNetworks()
	{
		return privateNetworks;
	}



	public void setPrivateNetworks(List<NetworkConfiguration> privateNetworks)
	{
		this.privateNetworks = privateNetworks;
	}



	public List<NetworkConfiguration> getPublicNetworks() {
		return publicNetworks;
	}



	public void setPublicNetworks(List<NetworkConfiguration> publicNetworks)
	{
		this.publicNetworks = publicNetworks;
	}

	@JsonIgnore
	public String getDefaultPublicUrl()
	{
		for(NetworkConfiguration nc : publicNetworks)
		{
			if(nc.getDns()!=null)
			{
				return nc.getProtocol()+"://"+nc.getDns()+":"+nc.getPort();
			}
			else if(nc.getIp()!=null)
			{
				return nc.getProtocol()+"://"+nc.getIp()+":"+nc.getPort();
			}
		}
		return null;
	}

	@JsonIgnore
	public Set<String> getVirtualHosts()
	{
		// A set, so a host that appears in both the public and private lists is returned only
		// once.
		Set<String> result = new HashSet<>();


		for(NetworkConfiguration nc : publicNetworks)
		{
			result.add(nc.getDnsOrIp());
		}


		for(NetworkConfiguration nc : privateNetworks)
		{
			result.add(nc.getDnsOrIp());
		}

		return result;
	}

	public static NetworkingConfiguration quick(String ip, int port,String dns)
   {
		NetworkingConfiguration result = new NetworkingConfiguration();

		// Binding uses only the IP and publishing uses only the DNS name, with both entries on the
		// same port.
		NetworkConfiguration bindNetwork = new HttpsNetworkConfiguration();
		bindNetwork.setIp(ip);
		bindNetwork.setPort(port);
		result.getBinds().add(bindNetwork);

		NetworkConfiguration publicNetwork = new HttpsNetworkConfiguration();
		publicNetwork.setDns(dns);
		publicNetwork.setPort(port);
		result.getPublicNetworks().add(publicNetwork);
	    
	   return result;
    }

	@JsonIgnore
   public NetworkConfiguration getBestPrivateNetwork()
   {
	  // Falls back to the first public entry only when there are no private ones, and returns null
	  // when both lists are empty.
	  Iterator<NetworkConfiguration> i = privateNetworks.iterator();
	  if(i.hasNext())
	  {
		  return i.next();
	  }
	  else
	  {
		  i = publicNetworks.iterator(); 
	  }
	  if(i.hasNext())
	  {
		  return i.next();
	  }
	  else
	  {
		  return null;
	  }
   }

	@JsonIgnore
	public NetworkConfiguration getFirstPublicNetwork()
	{
		// Unlike getBestPrivateNetwork there is no fallback here: an empty public list makes
		// next() throw NoSuchElementException.
		return publicNetworks.iterator().next();
	}
}
