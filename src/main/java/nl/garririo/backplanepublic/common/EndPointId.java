/*
 * Base for endpoint ids written with a one-letter type code. fromString picks the subclass from
 * that letter, and equals and hashCode use only the runtime class and getSpecifiedId.
 */
package nl.garririo.backplanepublic.common;

import java.util.UUID;

import nl.garririo.backplanepublic.common.library.InvalidEndPointException;

public abstract class EndPointId {
	protected String id;

	/**
	 * Removes one leading w, i, h, z, s or q, so "w42" and "42" both store "42"; an uppercase S is
	 * kept.
	 */
	public EndPointId(String id) {
		if (id.startsWith("w") || id.startsWith("i") || id.startsWith("h")
				|| id.startsWith("z") || id.startsWith("s") || id.startsWith("q")) {
			id = id.substring(1);
		}
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public abstract String getSpecifiedId();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (" + getSpecifiedId() + ")";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getSpecifiedId() == null) ? 0 : getSpecifiedId().hashCode());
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

		EndPointId other = (EndPointId) obj;
		if (getSpecifiedId() == null) {
			if (other.getSpecifiedId() != null)
				return false;
		} else if (!getSpecifiedId().equals(other.getSpecifiedId()))
			return false;
		return true;
	}

	/**
	 * Maps the first character to a subclass: w WebSocket, h HTTP, i local (the rest must parse as
	 * a UUID), s socket, q sync HTTP, S sub-execution. Any other start, including z or an empty
	 * string, throws InvalidEndPointException.
	 */
	public static EndPointId fromString(String prefixedId)
			throws InvalidEndPointException {
		if (prefixedId.startsWith("w")) {
			return new WebSocketEndPointId(prefixedId.substring(1));
		} else if (prefixedId.startsWith("h")) {
			return new HttpEndPointId(prefixedId.substring(1));

		} else if (prefixedId.startsWith("i")) {
			return new LocalEndPointId(UUID.fromString(prefixedId.substring(1)));
		} else if (prefixedId.startsWith("s")) {
			return new SocketEndPointId(prefixedId.substring(1));
		} else if (prefixedId.startsWith("q")) {
			return new SyncHttpEndPointId(prefixedId.substring(1));
		} else if (prefixedId.startsWith("S")) {
			return new SubExecutionEndPointId(prefixedId.substring(1));
		}
		throw new InvalidEndPointException(prefixedId);
	}
}
