/*
 * Fetches XML from the services over HTTP and parses it into DOM documents, with helpers to read
 * element text and attributes. Each public fetch builds a GET or POST and hands it to the private
 * getDocument. That method buffers the whole body and parses it only on a 200 status. A network
 * error, a non-200 status or a parse error is logged and turned into null, so callers test for
 * null rather than catch.
 */
package com.tortenia.hifree.android.xml;

import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.KKHttpClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches and parses the XML answers of the music and member services.
 */
public class XMLUtils {

	public static Document getDocument(HttpClient client, String url) {
		return getDocument(client, new HttpGet(url));
	}

	public static Document getDocument(HttpClient client, String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			// UrlEncodedFormEntity sends the pairs as a form body. An encoding failure while
			// building it is caught below and yields null.
			post.setEntity(new UrlEncodedFormEntity(params));
			return getDocument(client, post);
		} catch (Exception e) {
			KKDebug.e("XMLUtils.getDocument()", e.toString() + "\n [url]:" + url);
			return null;
		}
	}

	/** An empty body means a GET; otherwise the body is posted as it is. */
	public static Document getDocument(HttpClient client, String url, String body) {
		// For example, an empty string sends a GET to the same URL rather than a POST with no
		// body.
		if (body == null || body.length() == 0)
			return getDocument(client, url);
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(body));
			return getDocument(client, post);
		} catch (Exception e) {
			KKDebug.e("XMLUtils.getDocument()", e.toString() + "\n [url]:" + url);
			return null;
		}
	}

	public static Document getDocumentFromBase64(String base64) {
		try {
			// A string that is not valid Base64 makes the decoder throw, and that is caught below
			// and returned as null.
			return parse(new ByteArrayInputStream(android.util.Base64.decode(base64, android.util.Base64.DEFAULT)));
		} catch (Exception e) {
			KKDebug.e("XMLUtils.getDocumentFromBase64()", e.toString());
			return null;
		}
	}

	public static InputStream getInputStream(KKHttpClient client, String url) {
		try {
			HttpResponse response = execute(client, new HttpGet(url));
			// On a 200 status the caller gets the live entity stream and must close it to release
			// the connection.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return response.getEntity().getContent();
		} catch (Exception e) {
			KKDebug.e("XMLUtils.getInputStream()", e.toString() + "\n [url]:" + url);
		}
		return null;
	}

	/** Text of the first element with this tag, or null when there is none. */
	public static String getNodeText(Document doc, String tag) {
		if (doc == null)
			return null;
		NodeList nodes = doc.getElementsByTagName(tag);
		// Elements come back in document order, so with repeated tags the first occurrence wins.
		// getTextContent joins the text of every descendant.
		return nodes.getLength() == 0 ? null : getNodeText(nodes.item(0));
	}

	public static String getNodeText(Node node) {
		return node == null ? null : node.getTextContent();
	}

	public static String getNodeAttribute(Node node, String name) {
		// Only element nodes carry attributes. Other nodes return null here and so yield null.
		Node attr = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return attr == null ? null : attr.getNodeValue();
	}

	private static HttpResponse execute(HttpClient client, HttpUriRequest request) throws Exception {
		// A KKHttpClient keeps the request so that cancel() can abort it.
		return client instanceof KKHttpClient ? ((KKHttpClient) client).executeRequest(request) : client.execute(request);
	}

	private static Document getDocument(HttpClient client, HttpUriRequest request) {
		try {
			HttpResponse response = execute(client, request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Consuming the entity releases the connection for reuse even though the body is
				// discarded.
				EntityUtils.consume(response.getEntity());
				return null;
			}
			// The whole body is read into memory before parsing, so the response stream is already
			// finished when the parser runs.
			return parse(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
		} catch (Exception e) {
			KKDebug.e("XMLUtils.getDocument()", e.toString() + "\n [url]:" + request.getURI());
			return null;
		}
	}

	private static Document parse(InputStream is) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
	}
}
