/*
 * Feeds command classes fixed engine replies through a Machine built by answering(), whose connect
 * and execute both return the same lines. It then checks what the parsers keep, skip or refuse: a
 * first line without a status code, a truncated event count, event lines with too few fields,
 * replies with no data lines, a certificate line missing its last column, and the naming of
 * key-usage bits.
 */
package de.sollezo.dceconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.sollezo.dceconnections.commands.Eventcount;
import de.sollezo.dceconnections.commands.Eventlog;
import de.sollezo.dceconnections.commands.GetCerts;
import de.sollezo.dceconnections.commands.Status;
import de.sollezo.dceconnections.exception.MalformedResponseException;
import de.sollezo.dcemodel.CertificateType;
import de.sollezo.dcemodel.Engine;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * Parsing rules on replies the engine stand-in never sends.
 */
public class ResponseParsingTest {

	/** A machine that answers every command with the given lines. */
	private static Machine answering(final String... lines) {
		return new SingleThreadedMachine() {
			@Override
			public String getEngineName() {
				return "test";
			}

			@Override
			public List<String> connect(Engine e) {
				// A new LinkedList on every call, because Arrays.asList is fixed-size; a parser
				// that removes lines from the reply would otherwise fail, or would drain the list
				// before a later call.
				return new LinkedList<String>(Arrays.asList(lines));
			}

			@Override
			public List<String> execute(String command) {
				return new LinkedList<String>(Arrays.asList(lines));
			}

			@Override
			public List<CommandResponse> getHistory() {
				return null;
			}

			@Override
			public List<String> getServerResponse() {
				return new LinkedList<String>();
			}
		};
	}

	@Test
	public void malformedFirstLineIsRefused() throws Exception {
		try {
			// The first word is not a status code, so the test expects a
			// MalformedResponseException naming the status command and the malformed_response key.
			new Status().execute(answering("hello engine"));
			fail();
		} catch (MalformedResponseException ex) {
			assertEquals("status", ex.getCommand());
			assertEquals("malformed_response", ex.getMessageKey());
		}
	}

	@Test
	public void shortEventcountLeavesTheCountsAtZero() throws Exception {
		Eventcount count = new Eventcount();
		// The Last line is missing, so the test expects none of the values to be taken over, not
		// even the Count of 5.
		count.execute(answering("100 OK", "Count: 5", "First: 1"));
		assertEquals(0, count.getLogEntriesCount());
		assertEquals(0, count.getLast());
	}

	@Test
	public void eventLinesWithoutSixFieldsAreSkipped() throws Exception {
		Eventlog log = new Eventlog(1, 3);
		// After the header there are three lines. The first has six fields and is kept. The second
		// has only four and is dropped. The third ends in an empty sixth field and still counts.
		// That leaves two events, with messages "kept" and "".
		log.execute(answering("100 OK", "header", "1|1|8|2026.01.02 03:04:05|f|kept", "2|1|8|only four", "3|2|4|2026.01.02 03:04:06|f|", "EVENT-LOG-END"));
		assertEquals(2, log.getEvents().size());
		assertEquals("kept", log.getEvents().get(0).getMessage());
		assertEquals("", log.getEvents().get(1).getMessage());
	}

	@Test
	public void statusLineAloneGivesEmptyLists() throws Exception {
		Eventlog log = new Eventlog(1, 3);
		log.execute(answering("100 OK"));
		assertTrue(log.getEvents().isEmpty());
		GetCerts certs = new GetCerts();
		certs.execute(answering("100 OK"));
		assertTrue(certs.getCertificates().isEmpty());
	}

	@Test
	public void certificateWithoutQualifiedFlagIsUnknown() throws Exception {
		GetCerts certs = new GetCerts();
		// Nine fields, with the qualified column absent. The test expects UNKOWN and that the 101
		// code is kept as the server return code.
		certs.execute(answering("101 OK", "header", "AB|FP|CN=x|x@y|O|CN=ca|64|2026.01.01 00:00:00|2027.01.01 00:00:00", "CERTIFICATE-LIST-END"));
		assertEquals(1, certs.getCertificates().size());
		assertEquals(CertificateType.UNKOWN, certs.getCertificates().get(0).getQualified());
		assertEquals(Integer.valueOf(101), certs.getServerReturnCode());
	}

	@Test
	public void keyUsageBitsAreNamed() {
		// 0x100 | 0x80 | 0x40 is 448, and the names are expected in exactly this order; zero gives
		// an empty array.
		assertEquals(Arrays.asList("DECIPHER_ONLY", "DIGITAL_SIGNATURE", "NON_REPUDIATION"),
				Arrays.asList(KeyUsageParser.getKeyusageDescription(0x100 | 0x80 | 0x40)));
		assertEquals(0, KeyUsageParser.getKeyusageDescription(0).length);
	}
}
