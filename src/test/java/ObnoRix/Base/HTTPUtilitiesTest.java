package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** URL parsing, URL encoding and JSON, which the HTTP and REST clients rest on. */
class HTTPUtilitiesTest
{
	static String parse(String URL, boolean SingleNameIsPage)
	{
		String[] pr = {""}, u = {""}, pw = {""}, h = {""}, pa = {""}, an = {""}, par = {""};
		short[] port = {0};
		SBStrUtils.parseURL(URL, SingleNameIsPage, pr, u, pw, h, port, pa, an, par, "http");
		return String.join("|", pr[0], u[0], pw[0], h[0], Integer.toString(port[0] & 0xffff), pa[0], par[0], an[0]);
	}

	@Test
	void parseURLSplitsEveryPart()
	{
		assertEquals("https|me|p:w|example.com|65535|/a/b|?x=1&y=@|top", parse("https://me:p:w@example.com:65535/a/b?x=1&y=@#top", false));
		assertEquals("http|||::1|8080|/|?q|", parse("[::1]:8080/?q", false));
		assertEquals("http|||example.com|0|||", parse("example.com", false));
		assertEquals("http||||0|page.html|?a|", parse("page.html?a", true), "a relative page");
		assertEquals("http||||0|/abs||", parse("/abs", false));
	}

	@Test
	void urlEncodeKeepsOnlyUnreservedCharacters()
	{
		assertEquals("a%20b%26c%3D%C3%A9-_.~", SBEncoding.urlEncode("a b&c=é-_.~"));
		assertEquals("%E9", SBEncoding.urlEncode("é", "iso-8859-1"));
	}

	@Test
	void jsonReadsAndWritesBack()
	{
		String text = "{\"a\": [1, 2.5e1, true, null, \"q\\\"\\u00e9\\n\"], \"b\": {}}";
		TElJsonEntity e = TElJsonEntity.read(TElJsonEntity.class, text.getBytes(StandardCharsets.UTF_8));
		List<?> a = (List<?>) ((Map<?, ?>) e.getValue()).get("a");
		assertEquals("q\"é\n", a.get(4));
		assertNull(a.get(3));
		TElMemoryStream s = new TElMemoryStream();
		e.write(s);
		assertEquals("{\"a\":[1,25,true,null,\"q\\\"é\\u000a\"],\"b\":{}}", new String(TestPKI.bytes(s), StandardCharsets.UTF_8));
		s = new TElMemoryStream();
		new TElJsonEntity(Map.of("k", List.of(1))).write(' ', 2, s);
		assertEquals("{\r\n  \"k\": [\r\n    1\r\n  ]\r\n}", new String(TestPKI.bytes(s), StandardCharsets.UTF_8));
		for (String bad : new String[] {"{", "[1,]", "{\"a\" 1}", "tru", "1 2"})
			assertThrows(EObnoRixError.class, () -> TElJsonEntity.read(TElJsonEntity.class, bad.getBytes(StandardCharsets.UTF_8)), bad);
	}
}
