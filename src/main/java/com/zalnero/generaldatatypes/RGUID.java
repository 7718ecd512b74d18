package com.zalnero.generaldatatypes;

import java.util.UUID;

/**
 * A random globally unique id; its text form is the one stored and sent as a guid.
 */
public final class RGUID {

	private final UUID uuid;

	private RGUID(UUID uuid) {
		this.uuid = uuid;
	}

	public static RGUID generateNew() {
		return new RGUID(UUID.randomUUID());
	}

	@Override
	public String toString() {
		return uuid.toString();
	}
}
