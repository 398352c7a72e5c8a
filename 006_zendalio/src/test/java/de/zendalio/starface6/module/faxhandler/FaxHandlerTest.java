/*
 * Feeds faxes through FaxHandler to the XML-RPC call list that CallListService serves on a free
 * loopback port, then checks the call-list lines that service prints. Setup writes a two-page
 * 17.pdf into a temporary fax storage folder. The run helper places each test's fax steps between
 * a FaxHandler start with fixed settings and a closing start=false.
 */
package de.zendalio.starface6.module.faxhandler;

import calllist.CallListService;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import de.vertico.starface.module.core.runtime.Console;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.xmlrpc.webserver.WebServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FaxHandlerTest {

	private static final String FAX_HANDLER = FaxHandler.class.getName();
	private static Path faxStorage;
	private static WebServer callList;

	@BeforeAll
	static void receiveATwoPageFaxAndStartTheCallList() throws Exception {
		faxStorage = Files.createTempDirectory("fax");
		Document pdf = new Document();
		PdfWriter.getInstance(pdf, new FileOutputStream(faxStorage.resolve("17.pdf").toFile()));
		pdf.open();
		pdf.add(new Paragraph("page one"));
		pdf.newPage();
		pdf.add(new Paragraph("page two"));
		pdf.close();
		// Port 0 lets the server take a free port, which the tests read back with getPort.
		callList = CallListService.start(0);
	}

	@AfterAll
	static void stopTheCallList() {
		callList.shutdown();
	}

	private static String run(String instance, String... faxSteps) throws Exception {
		// Seven opening steps plus two closing ones: four fax steps give 13 slots, with the fax
		// steps at 7 to 10 and the closing pair at 11 and 12.
		String[] steps = new String[faxSteps.length + 9];
		String[] start = { "pbx.faxStorage=" + faxStorage + "/", FAX_HANDLER, "start=true", "instance=" + instance,
				"serverLocation=Berlin", "isdnKey=k1", "mappingTable=4930123=11" };
		System.arraycopy(start, 0, steps, 0, start.length);
		System.arraycopy(faxSteps, 0, steps, start.length, faxSteps.length);
		steps[steps.length - 2] = FAX_HANDLER;
		steps[steps.length - 1] = "start=false";
		return Console.run(steps);
	}

	@Test
	void aMappedFaxIsSentToTheCallListUnderItsMsnWithEachPageAndThePageCount() throws Exception {
		String out = run("127.0.0.1:" + callList.getPort(), "fax", "17", "4930123", "+4930555");
		// The mapping turns 4930123 into 11, and the caller +4930555 arrives as 004930555.
		assertTrue(out.contains("call-list: number_entry(11, 004930555, Berlin, k1, "), out);
		// The callID is cut from the number_entry line so that both pages and the page count can
		// be checked under it.
		String callId = out.replaceAll("(?s).*number_entry\\([^)]*\\) -> callID (\\d+).*", "$1");
		assertTrue(out.contains("call-list: insert_FaxPage(" + callId + ", 1, "));
		assertTrue(out.contains("call-list: insert_FaxPage(" + callId + ", 2, "));
		assertTrue(out.contains("call-list: update_FaxPageCount(" + callId + ", 2, k1)"));
		assertFalse(out.contains("[ERROR]"));
	}

	@Test
	void anUnmappedNumberAndAStoppedHandlerSendNothing() throws Exception {
		String out = run("127.0.0.1:" + callList.getPort(), "fax", "18", "4930999", "+4930555");
		assertTrue(out.contains("There is no mapping for the called (fax) number 4930999. Exiting."), out);
		// The output of both runs is joined, so the last check covers the unmapped fax and also
		// the fax sent after the handler was stopped.
		out += run("127.0.0.1:" + callList.getPort(), FAX_HANDLER, "start=false", "fax", "17", "4930123", "+4930555");
		assertFalse(out.contains("call-list:"));
	}

	@Test
	void aServiceThatCannotBeReachedIsLoggedAndStopsNothingElse() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String out = run("127.0.0.1:" + closedPort, "fax", "17", "4930123", "+4930555", "fax", "17", "4930123", "+4930555");
		// Splitting yields one piece more than there are errors, so 3 pieces mean both faxes
		// failed; the last line shows that the closing step still ran.
		assertEquals(2, out.split("\\[ERROR\\] Security - Error invoking XmlRpcRequest").length - 1, out);
		assertTrue(out.endsWith("Executing " + FAX_HANDLER + "\n"));
	}
}
