package um;

import cn.Log;

/**
 * The mapping of a usage row's tcode, program and type to the transaction, program and type they
 * stand for. No mapping source exists in the database, so every mapping is the identity: the
 * mapped fields hold the tcode, program and type they were asked for, nulls included.
 */
public class UsageMapping {

	public final String mapped_transaction;
	public final String mapped_program;
	public final String mapped_type;

	/**
	 * Private, so getMapping is the only source. The final fields never change after this.
	 */
	private UsageMapping(final String tcode, final String program, final String type) {
		this.mapped_transaction = tcode;
		this.mapped_program = program;
		this.mapped_type = type;
	}

	/**
	 * Only logs: the identity mapping is the same for every system and client.
	 */
	public static void setSystemClient(final String system, final String client) {
		Log.log("um.UsageMapping for " + system + " / " + client
				+ ": no mapping source, tcodes, programs and types map to themselves.");
	}

	/**
	 * Never returns null; a new object is made on every call.
	 */
	public static UsageMapping getMapping(final String tcode, final String program, final String type) {
		// Nothing is cached, so equal arguments give equal but separate objects.
		return new UsageMapping(tcode, program, type);
	}
}
