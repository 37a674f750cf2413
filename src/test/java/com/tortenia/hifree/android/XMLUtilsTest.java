/*
 * Tests XMLUtils and KKXMLParser against a loopback HttpServer whose single handler echoes the
 * request method and body inside an r element. The handler answers 404 for /missing and malformed
 * XML for /broken. The tests check that getDocument sends GET with no form, POST with form pairs,
 * and GET for an empty body string. They also check that getNodeText gives null for an absent tag
 * and that 404 or unparsable answers give null. Finally, parseXMLStream must report start, end and
 * text events with entities decoded, skip the prolog and comment, and stop at the root's close.
 */
package com.tortenia.hifree.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.tortenia.hifree.android.util.KKHttpClient;
import com.tortenia.hifree.android.xml.KKXMLEventHandler;
import com.tortenia.hifree.android.xml.KKXMLParser;
import com.tortenia.hifree.android.xml.XMLUtils;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/** XMLUtils against a local server that echoes the request back as XML. */
@RunWith(RobolectricTestRunner.class)
public class XMLUtilsTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which base reads back after start; a backlog of
		// 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// In the /broken body, a closes while b is still open, so any XML parser rejects it.
			String answer = path.equals("/broken") ? "<a><b></a>"
					: "<r><method>" + exchange.getRequestMethod() + "</method><body>" + body + "</body></r>";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// /missing still sends the echo XML, so a null for it comes from the 404 status, not
			// from parsing.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, freeing the port for the next test's server.
		server.stop(0);
	}

	@Test
	public void getFormPostAndBodyPost() {
		Document get = XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/a");
		assertEquals("GET", XMLUtils.getNodeText(get, "method"));

		Document form = XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/a",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("hn", "A B")));
		assertEquals("POST", XMLUtils.getNodeText(form, "method"));
		// Form pairs arrive URL-encoded, so the space in "A B" is echoed as a plus sign.
		assertEquals("hn=A+B", XMLUtils.getNodeText(form, "body"));

		Document body = XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/a", "PFg+");
		assertEquals("PFg+", XMLUtils.getNodeText(body, "body"));
		// An empty body string still gives a GET.
		assertEquals("GET", XMLUtils.getNodeText(XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/a", ""), "method"));
		assertNull(XMLUtils.getNodeText(body, "absent"));
	}

	@Test
	public void nonOkAndUnparsableAnswersGiveNull() {
		assertNull(XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/missing"));
		// Even with a 200 status, the mismatched tags of /broken give null.
		assertNull(XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/broken", "x"));
	}

	@Test
	public void streamParserGivesEachDocumentsEventsUpToItsRootsClose() throws Exception {
		List<String> events = new ArrayList<>();
		KKXMLEventHandler handler = new KKXMLEventHandler() {
			public void tagStarted(String tag) { events.add("<" + tag); }
			public void tagEnded(String tag) { events.add("/" + tag); }
			// Null or empty text events are dropped, so adjacent tags add no entries between them.
			public void plaintextEncountered(String text) { if (text != null && !text.isEmpty()) events.add(text); }
		};
		KKXMLParser.parseXMLStream(KKHttpClient.getFreeClient(),
				new StringReader("<?xml version=\"1.0\"?><!-- list --><a><b>1 &lt; 2</b></a>"), handler);
		// The expected list ends at the outer /r, so d after the root's close is never reported,
		// and the nested r's close must not end the document early.
		KKXMLParser.parseXMLStream(KKHttpClient.getFreeClient(), new StringReader("<r><r>x</r><c/></r><d/>"), handler);
		assertEquals(Arrays.asList("<a", "<b", "1 < 2", "/b", "/a", "<r", "<r", "x", "/r", "<c", "/c", "/r"), events);
	}
}
