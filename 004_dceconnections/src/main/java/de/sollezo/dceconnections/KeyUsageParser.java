/*
 * Turns a key-usage bit mask into the names of its set flags, using a fixed table of nine
 * single-bit values.
 */
package de.sollezo.dceconnections;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class KeyUsageParser {

	static final Hashtable<Integer, String> keyUsages = new Hashtable<Integer, String>();
	static {
		keyUsages.put(0x100, "DECIPHER_ONLY");
		keyUsages.put(0x80, "DIGITAL_SIGNATURE");
		keyUsages.put(0x40, "NON_REPUDIATION");
		keyUsages.put(0x20, "KEY_ENCIPHERMENT");
		keyUsages.put(0x10, "DATA_ENCIPHERMENT");
		keyUsages.put(0x08, "KEY_AGREEMENT");
		keyUsages.put(0x04, "CERTIFICATE_SIGNING");
		keyUsages.put(0x02, "CRL_SIGNING");
		keyUsages.put(0x01, "ENCIPHER_ONLY");
	}

	public static String[] getKeyusageDescription(int ku) {
		List<String> result = new ArrayList<String>();
		// Scans bits 15 down to 0, so names come out highest bit first; set bits without a table
		// entry are ignored. Example: 0xA0 yields DIGITAL_SIGNATURE, then KEY_ENCIPHERMENT.
		for (int i = 15; i >= 0; i--) {
			int currentInt = 0x01 << i;
			if (null != keyUsages.get(currentInt)) {
				int andResult = ku & currentInt;
				if (andResult == currentInt) {
					ku -= currentInt;
					result.add(keyUsages.get(currentInt));
				}
			}
		}
		return result.toArray(new String[0]);
	}
}
