package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The response types, each with its tags, that a task wants pushed. Its JSON is an object keyed by
 * type name, each holding an array of tags ("[ALL]" for untagged).
 */
public class Registration {

	private final Map<ResponseType, Set<String>> tags = new EnumMap<>(ResponseType.class);

	public Registration() {
	}

	public Registration(ResponseType responseType) {
		add(new RegistrationItem(responseType));
	}

	/**
	 * Null tags register the type untagged.
	 */
	public Registration(ResponseType responseType, Set<String> tags) {
		if (tags == null) {
			add(new RegistrationItem(responseType));
		} else {
			for (String tag : tags) {
				add(new RegistrationItem(responseType, tag));
			}
		}
	}

	public Registration(ObjectNode json) {
		json.fields().forEachRemaining(field -> field.getValue().forEach(
				tag -> add(new RegistrationItem(ResponseType.valueOf(field.getKey()), tag.asText()))));
	}

	public void add(RegistrationItem item) {
		tags.computeIfAbsent(item.getResponseType(), type -> new TreeSet<>()).add(item.getTag());
	}

	public ObjectNode toJson() {
		ObjectNode json = Response.createObject();
		tags.forEach((type, names) -> names.forEach(json.putArray(type.name())::add));
		return json;
	}
}
