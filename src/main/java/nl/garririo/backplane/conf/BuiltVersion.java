/*
 * Represents a numbered major.minor.patch release with an optional build timestamp, and converts
 * it to and from a Jackson JSON object. Instances come from the private constructor, reached only
 * through the three static of factories or incrementPatch, though the setters still let callers
 * change fields afterwards. toJson writes the same major, minor, patch and build_date_time keys
 * that of(JsonNode) reads, plus a derived version_string.
 */
package nl.garririo.backplane.conf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import nl.garririo.backplanepublic.common.Response;

public class BuiltVersion implements Version
{
	private int major;
	private int minor;
	private int patch;
	private LocalDateTime buildDateTime;

	
	private BuiltVersion(int major, int minor, int patch, LocalDateTime builtDateTime)
	{
		super();
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.buildDateTime = builtDateTime;
	}

	
	public int getMajor()
	{
		return major;
	}

	
	public void setMajor(int major)
	{
		this.major = major;
	}

	
	public int getMinor()
	{
		return minor;
	}

	
	public void setMinor(int minor)
	{
		this.minor = minor;
	}

	
	public int getPatch()
	{
		return patch;
	}

	
	public void setPatch(int patch)
	{
		this.patch = patch;
	}

	@Override
	public String getVersionString()
	{
		// For 1, 4, 12 this yields 1.4.12; the numbers are not padded.
		return major + "." + minor + "." + patch;
	}

	public LocalDateTime getBuildDateTime()
	{
		return buildDateTime;
	}

	
	public void setBuildDateTime(LocalDateTime builtDateTime)
	{
		this.buildDateTime = builtDateTime;
	}


	public static BuiltVersion of(JsonNode node)
	{
		// get returns null for an absent key, so a node without major, minor or patch fails here
		// with a NullPointerException.
		int major = node.get("major").asInt();
		int minor = node.get("minor").asInt();
		int patch = node.get("patch").asInt();
		LocalDateTime builtDateTime = null;
		// The timestamp is optional; without it buildDateTime stays null and toJson leaves the key
		// out.
		if(node.has("build_date_time"))
		{
			String builtDateTimeString = node.get("build_date_time").asText();
			// ISO_DATE_TIME also accepts an offset or zone, but LocalDateTime::from keeps only the
			// local date and time, so any offset is dropped.
			builtDateTime = DateTimeFormatter.ISO_DATE_TIME.parse(builtDateTimeString,LocalDateTime::from);
		}
		
		return new BuiltVersion(major,minor,patch,builtDateTime);
	}


	@Override
	public ObjectNode toJson()
	{
		ObjectNode node = Response.createObject();
		if(buildDateTime!=null)
		{
			node.put("build_date_time", DateTimeFormatter.ISO_DATE_TIME.format(buildDateTime));
		}
		
		node.put("version_string", getVersionString());
		node.put("major", major);
		node.put("minor", minor);
		node.put("patch", patch);
		
		return node;
	}


	/**
	 * Returns a new object and leaves this one unchanged; major and minor never roll over, so
	 * 1.4.12 becomes 1.4.13 stamped with now.
	 */
	public BuiltVersion incrementPatch(LocalDateTime now)
	{
		return new BuiltVersion(major,minor,patch+1,now);
	}


	public static BuiltVersion of(int major, int minor, int patch, LocalDateTime now)
   {
		return new BuiltVersion(major,minor,patch,now);
   }


	public boolean hasBuiltDateTime()
   {
	   return buildDateTime!=null;
   }


	public static BuiltVersion of(String versionString, LocalDateTime now)
   {
		// split takes a regex, hence the escaped dot; 2.0.7 gives 2, 0 and 7. Fewer than three
		// parts throws ArrayIndexOutOfBoundsException, a non-numeric part throws
		// NumberFormatException, and parts after the third are ignored.
		String[] parts = versionString.split("\\.");
		
		return new BuiltVersion(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),Integer.parseInt(parts[2]), now);
   }

}
