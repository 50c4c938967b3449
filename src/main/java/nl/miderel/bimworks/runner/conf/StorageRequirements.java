/*
 * Maps type names to the durability scope that their storage needs, held as a JSON object whose
 * values are scope names.
 */
package nl.miderel.bimworks.runner.conf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.miderel.bimworks.storage.DurabilityScope;
import nl.garririo.backplanepublic.common.Response;

public class StorageRequirements {
    private ObjectNode types;

    public ObjectNode getTypes() {
        return types;
    }

    public void setTypes(ObjectNode types) {
        this.types = types;
    }

    public DurabilityScope getDurabilityScopeFor(String name) {
        // Falls back to the DEFAULT entry and then to GLOBAL_SYNC when neither entry exists. A
        // text that is not an enum constant name makes valueOf throw IllegalArgumentException.
        JsonNode durabilityScopeNode = types.get(name);
        if (durabilityScopeNode == null) {
            JsonNode defaultNode = types.get("DEFAULT");
            if (defaultNode == null) {
                return DurabilityScope.GLOBAL_SYNC;
            }
            return DurabilityScope.valueOf(defaultNode.asText());
        }
        return DurabilityScope.valueOf(durabilityScopeNode.asText());
    }

    public static StorageRequirements createDefault() {
       StorageRequirements result = new StorageRequirements();
       // Every type without its own entry then resolves to SYSTEM_REBOOT through the DEFAULT key.
       result.types = Response.createObject();
       result.types.put("DEFAULT", DurabilityScope.SYSTEM_REBOOT.name());
       return result;
    }
}
