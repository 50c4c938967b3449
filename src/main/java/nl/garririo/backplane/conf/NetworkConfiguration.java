package nl.garririo.backplane.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One network address: an IP and/or DNS name with a port. The JSON "type" property picks the
 * subclass, which gives the protocol.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
	@JsonSubTypes.Type(value = HttpNetworkConfiguration.class, name = "http"),
	@JsonSubTypes.Type(value = HttpsNetworkConfiguration.class, name = "https")
})
public abstract class NetworkConfiguration
{
	private String ip;
	private String dns;
	private int port;


	public String getIp()
	{
		return ip;
	}


	public void setIp(String ip)
	{
		this.ip = ip;
	}


	public String getDns()
	{
		return dns;
	}


	public void setDns(String dns)
	{
		this.dns = dns;
	}


	public int getPort()
	{
		return port;
	}


	public void setPort(int port)
	{
		this.port = port;
	}


	@JsonIgnore
	public abstract String getProtocol();


	/**
	 * The DNS name when set, else the IP.
	 */
	@JsonIgnore
	public String getDnsOrIp()
	{
		return dns != null ? dns : ip;
	}
}
