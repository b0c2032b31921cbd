package com.syrelio.budka.taxitv.models;

/**
 * Wraps a single reboot timestamp int as an immutable value.
 */
public class RebootTimeResponse {

	public final int rebootTimestamp;

	public RebootTimeResponse(int rebootTimestamp) {
		this.rebootTimestamp = rebootTimestamp;
	}
}
