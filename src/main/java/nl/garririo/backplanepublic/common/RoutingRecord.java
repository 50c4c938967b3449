/*
 * Immutable record of where a reply should go: its response type and subtype, task id, source node
 * and target endpoint, plus the session it belongs to. equals and hashCode use the first five
 * fields only, so two records that differ just in session are equal and hash alike.
 */
package nl.garririo.backplanepublic.common;

import java.util.UUID;

public class RoutingRecord {

	public RoutingRecord(ResponseType responseType, String subType, String taskId, UUID sourceNodeUuid, EndPointId targetNodeId, Session session) {
		this.responseType = responseType;
		this.subType = subType;
		this.taskId = taskId;
		this.sourceNodeUuid = sourceNodeUuid;
		this.targetNodeId = targetNodeId;
		this.session = session;
	}

	private final ResponseType responseType;
	private final String subType;
	private final String taskId;
	private final UUID sourceNodeUuid;
	private final EndPointId targetNodeId;
	private final Session session;

	public Session getSession() {
		return session;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public String getSubType() {
		return subType;
	}

	public String getTaskId() {
		return taskId;
	}

	public UUID getSourceNodeUuid() {
		return sourceNodeUuid;
	}

	public EndPointId getTargetNodeUuid() {
		return targetNodeId;
	}

	@Override
	public int hashCode() {
		// A hash over the same five fields equals compares, with a multiplier of 31 and each null
		// field counting as 0; session is left out so both stay consistent.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((responseType == null) ? 0 : responseType.hashCode());
		result = prime * result + ((sourceNodeUuid == null) ? 0 : sourceNodeUuid.hashCode());
		result = prime * result + ((subType == null) ? 0 : subType.hashCode());
		result = prime * result + ((targetNodeId == null) ? 0 : targetNodeId.hashCode());
		result = prime * result + ((taskId == null) ? 0 : taskId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RoutingRecord other = (RoutingRecord) obj;
		// responseType is compared by reference with !=; the other fields use null-aware equals.
		if (responseType != other.responseType)
			return false;
		if (sourceNodeUuid == null) {
			if (other.sourceNodeUuid != null)
				return false;
		} else if (!sourceNodeUuid.equals(other.sourceNodeUuid))
			return false;
		if (subType == null) {
			if (other.subType != null)
				return false;
		} else if (!subType.equals(other.subType))
			return false;
		if (targetNodeId == null) {
			if (other.targetNodeId != null)
				return false;
		} else if (!targetNodeId.equals(other.targetNodeId))
			return false;
		if (taskId == null) {
			if (other.taskId != null)
				return false;
		} else if (!taskId.equals(other.taskId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Example: with subType null this reads RESPONSE.null: <source uuid> -> <target>; task id
		// and session are not shown.
		return responseType.name() + "." + subType + ": " + sourceNodeUuid + " -> " + targetNodeId;
	}

}
