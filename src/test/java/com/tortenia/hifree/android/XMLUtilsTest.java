package com.tortenia.hifree.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.tortenia.hifree.android.util.KKHttpClient;
import com.tortenia.hifree.android.xml.XMLUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer = path.equals("/broken") ? "<a><b></a>"
					: "<r><method>" + exchange.getRequestMethod() + "</method><body>" + body + "</body></r>";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getFormPostAndBodyPost() {
		Document get = XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/a");
		assertEquals("GET", XMLUtils.getNodeText(get, "method"));

		Document form = XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/a",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("hn", "A B")));
		assertEquals("POST", XMLUtils.getNodeText(form, "method"));
		assertEquals("hn=A+B", XMLUtils.getNodeText(form, "body"));

		Document body = XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/a", "PFg+");
		assertEquals("PFg+", XMLUtils.getNodeText(body, "body"));
		assertEquals("GET", XMLUtils.getNodeText(XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/a", ""), "method"));
		assertNull(XMLUtils.getNodeText(body, "absent"));
	}

	@Test
	public void nonOkAndUnparsableAnswersGiveNull() {
		assertNull(XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/missing"));
		assertNull(XMLUtils.getDocument(KKHttpClient.getFreeClient(), base + "/broken", "x"));
	}
}
