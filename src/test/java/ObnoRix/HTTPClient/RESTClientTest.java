package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TestPKI;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** TElRESTClient against com.sun.net.httpserver on 127.0.0.1. */
@Timeout(20)
class RESTClientTest
{
	static final Charset CP1251 = Charset.forName("windows-1251");

	HttpServer server;
	String url;
	final RESTTestClient client = new RESTTestClient();
	/** What the server received last: method and Content-Type, and the body. */
	volatile String received;
	volatile byte[] receivedBody;
	/** What the server answers. */
	volatile String replyType;
	volatile byte[] reply;

	/**
	 * TElRESTClient behind the licence check. send() takes the steps of post/put(URL, TElJsonEntity or
	 * TElXMLDOMDocument) before their performRequest call. exchange() takes this client's initiateRequest (the
	 * override empties the output stream) and then, since this client cannot also be an HTTPTestClient, runs the
	 * exchange through one that sends this client's request parameters and writes into its output stream; the
	 * response headers are handed back to this client.
	 */
	static class RESTTestClient extends TElRESTClient
	{
		final HTTPTestClient http = new HTTPTestClient();

		int send(int Method, String URL, Object Content)
		{
			boolean json = Content instanceof TElJsonEntity;
			if (SBStrUtils.stringIsEmpty(FRequestParameters.getContentType()))
				FRequestParameters.setContentType(json ? "application/json" : "application/xml");
			TElMemoryStream ms = new TElMemoryStream();
			if (!json)
				((TElXMLDOMDocument) Content).saveToStream(ms, FXMLCanonicalizationMethod, FXMLCharset);
			else if (FJSONIndentChar != 0)
				((TElJsonEntity) Content).write(FJSONIndentChar, FJSONCharsPerIndentLevel, ms);
			else
				((TElJsonEntity) Content).write(ms);
			return exchange(Method, URL, TestPKI.bytes(ms));
		}

		int exchange(int Method, String URL, byte[] Body)
		{
			initiateRequest(Method, URL);
			http.setRequestParameters(FRequestParameters);
			http.setOutputStream(FOutputStream);
			int r = http.request(Method, URL, Body);
			FResponseHeaders.assign(http.getResponseHeaders());
			return r;
		}
	}

	@BeforeEach
	void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x ->
		{
			receivedBody = x.getRequestBody().readAllBytes();
			received = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type");
			x.getResponseHeaders().set("Content-Type", replyType);
			x.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
	}

	@AfterEach
	void stop()
	{
		client.http.close(true);
		server.stop(0);
	}

	void answer(String Type, byte[] Body)
	{
		replyType = Type;
		reply = Body;
	}

	@Test
	void postJsonAndPutXml()
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("name", "Жук");
		m.put("n", List.of(BigDecimal.ONE, new BigDecimal(2)));
		answer("application/json; charset=utf-8", "{\"ok\": true, \"id\": 7}".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, client.send(2, url, new TElJsonEntity(m)));
		assertEquals("POST application/json", received);
		assertEquals("{\"name\":\"Жук\",\"n\":[1,2]}", new String(receivedBody, StandardCharsets.UTF_8));
		assertEquals(2, client.getResponseType());
		assertEquals(Map.of("ok", true, "id", new BigDecimal(7)), client.getResponseJSON().getValue());

		client.getRequestParameters().setContentType("");
		client.setXMLCharset("windows-1251");
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLDOMElement e = doc.createElement("item");
		e.getNode().setTextContent("Жук");
		doc.appendChild(e);
		answer("text/xml", "<?xml version=\"1.0\" encoding=\"windows-1251\"?><r>Привет</r>".getBytes(CP1251));
		assertEquals(200, client.send(7, url, doc));
		assertEquals("PUT application/xml", received);
		String sent = new String(receivedBody, CP1251);
		assertTrue(sent.contains("encoding=\"windows-1251\"") && sent.endsWith("<item>Жук</item>"), sent);
		assertEquals(1, client.getResponseType());
		assertEquals("Привет", client.getResponseXML().getDocumentElement().getNode().getTextContent());
	}

	/** The text is decoded with the Content-Type charset, also when a parameter follows it; each body replaces the last. */
	@Test
	void textInResponseCharset()
	{
		answer("text/plain; charset=UTF-8", "Привет, мир".getBytes(StandardCharsets.UTF_8));
		client.exchange(1, url, null);
		assertEquals("Привет, мир", client.getResponseText());
		answer("text/plain; charset=windows-1251", "Привет, мир".getBytes(CP1251));
		client.exchange(1, url, null);
		assertEquals(0, client.getResponseType());
		assertEquals("Привет, мир", client.getResponseText());
		answer("text/plain; charset=ISO-8859-1; format=flowed", "café".getBytes(StandardCharsets.ISO_8859_1));
		client.exchange(1, url, null);
		assertEquals("café", client.getResponseText());
		answer("application/json", new byte[0]);
		client.exchange(1, url, null);
		assertEquals("", client.getResponseText());
		assertNull(client.getResponseJSON());
		assertNull(client.getResponseXML());
	}
}
