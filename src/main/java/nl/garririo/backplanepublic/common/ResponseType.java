package nl.garririo.backplanepublic.common;

/**
 * The kinds of update a task can receive. Each has a one-byte id, which the binary WebSocket
 * frames carry.
 */
public enum ResponseType {
	RESPONSE(0),
	ASYNC_RESPONSE(1),
	LOG(2),
	TASK_INFO(3),
	BINARY_DATA_PUSH(4),
	DATA_PUSH(5),
	PROGRESS(6),
	METRIC_UPDATE(7);

	private final byte id;

	private ResponseType(int id) {
		this.id = (byte) id;
	}

	public byte getId() {
		return id;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static ResponseType fromId(byte id) {
		for (ResponseType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
}
