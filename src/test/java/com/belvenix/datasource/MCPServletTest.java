/*
 * Starts an embedded Jetty server on a free port with MCPServlet mounted at /isomorphic/mcp, then
 * drives it over HTTP with JSON-RPC 2.0 posts and checks the answers. rpc sends a raw body and
 * parses the reply, call wraps it into a tools/call for a ds.SCReference tool and unwraps the
 * result, and add and titles build on call. The server and the records it keeps are static and
 * shared by every test in the class, so records added by one test stay visible to the others.
 * Tests stay independent by using unique titles or the ids that add returns, never absolute record
 * counts or ids.
 */
package com.belvenix.datasource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MCPServletTest {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Server server;
    private static URI endpoint;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free port; the real port is only read back after
        // start.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(MCPServlet.class, "/isomorphic/mcp");
        server.setHandler(context);
        server.start();
        // This must run after server.start(), because the connector has no local port until it is
        // bound; Server(int) creates a single ServerConnector, which the cast relies on.
        endpoint = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/isomorphic/mcp");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * The body is posted as given and the reply is parsed as JSON whatever the HTTP status, so
     * protocol errors are expected to come back as JSON bodies; a non-JSON reply makes readTree
     * throw and fails the test.
     */
    private static JsonNode rpc(String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(endpoint).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return mapper.readTree(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    // The answer of a tool: its result's JSON content, or the whole answer where it is an error
    private static JsonNode call(String tool, String arguments) throws Exception {
        // The arguments text is spliced in raw, so callers must pass a valid JSON object; the
        // request id is always 1. On success the first content item must have type text, and that
        // text is itself JSON, which is parsed a second time.
        JsonNode answer = rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"ds.SCReference."
                + tool + "\",\"arguments\":" + arguments + "}}");
        if (answer.has("error")) {
            return answer;
        }
        assertEquals("text", answer.at("/result/content/0/type").asText());
        return mapper.readTree(answer.at("/result/content/0/text").asText());
    }

    private static JsonNode add(String title, int version) throws Exception {
        // Returns the first element of the result's data array, which is the stored record
        // including the id the server assigned.
        return call("add", "{\"data\":{\"title\":\"" + title + "\",\"version\":" + version + "}}").at("/data/0");
    }

    /**
     * Appends each record's title followed by ';', so order matters: records "A" and "B" give
     * "A;B;", and an empty data array gives "".
     */
    private static String titles(JsonNode result) {
        StringBuilder s = new StringBuilder();
        result.get("data").forEach(r -> s.append(r.get("title").asText()).append(';'));
        return s.toString();
    }

    @Test
    void initializeAnswersTheHandshakeWithToolsCapability() throws Exception {
        JsonNode result = rpc("{\"jsonrpc\":\"2.0\",\"id\":0,\"method\":\"initialize\","
                + "\"params\":{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{}}}").get("result");
        // The protocolVersion the client sent is expected to be echoed back.
        assertEquals("2025-03-26", result.get("protocolVersion").asText());
        assertTrue(result.at("/capabilities/tools").isObject());
        assertTrue(result.at("/serverInfo/name").isTextual());
    }

    @Test
    void toolsListDescribesTheFourToolsFromTheDefinition() throws Exception {
        JsonNode result = rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}").get("result");
        // The four tool names must appear in exactly this order.
        assertEquals("ds.SCReference.fetch,ds.SCReference.add,ds.SCReference.update,ds.SCReference.remove",
                String.join(",", result.get("tools").findValuesAsText("name")));
        // Tool 3 is remove, whose data needs only the id.
        assertEquals("[\"id\"]", result.at("/tools/3/inputSchema/properties/data/required").toString());
        JsonNode record = result.at("/definitions/record:SCReference");
        assertTrue(record.at("/properties/id/x-primaryKey").asBoolean());
        assertEquals("[\"title\"]", record.get("required").toString());
        assertEquals("[\"api\",\"guide\",\"sample\"]", record.at("/properties/category/enum").toString());
        assertEquals(1, record.at("/properties/version/minimum").asInt());
        assertEquals("date", record.at("/properties/published/format").asText());
        assertEquals("object", result.at("/definitions/criteria/type").asText());
    }

    @Test
    void addStoresARecordWithANewIdAndRequiresTitle() throws Exception {
        JsonNode first = add("Add one", 1);
        JsonNode second = add("Add two", 2);
        assertEquals("Add one", first.get("title").asText());
        // Ids are only compared as consecutive, for example 7 then 8, because earlier tests may
        // already have used lower ids.
        assertEquals(first.get("id").asInt() + 1, second.get("id").asInt());

        // A record without a title must be refused with code -4 and an errors map keyed by the
        // field name.
        JsonNode error = call("add", "{\"data\":{\"category\":\"api\"}}").get("error");
        assertEquals(-4, error.get("code").asInt());
        assertTrue(error.at("/data/errors").has("title"));
    }

    @Test
    void fetchMatchesSortsAndPages() throws Exception {
        // The nanoTime tag keeps these titles apart from records left behind by other tests.
        String tag = "Fetch" + System.nanoTime();
        add(tag + " alpha", 5);
        add(tag + " beta", 30);
        add(tag + " gamma", 4);
        String lower = tag.toLowerCase();

        assertEquals(tag + " beta;", titles(call("fetch", "{\"criteria\":{\"title\":\"" + tag + " beta\"}}")));
        // Exact matching is case sensitive: the lowercased title finds nothing. Substring and
        // startswith ignore case, so the lowercased tag below still matches.
        assertEquals(0, call("fetch", "{\"criteria\":{\"title\":\"" + lower + " beta\"}}").get("totalRows").asInt());
        // Sorting by "-version" is descending: beta (30), alpha (5), gamma (4).
        assertEquals(tag + " beta;" + tag + " alpha;" + tag + " gamma;", titles(call("fetch",
                "{\"criteria\":{\"title\":\"" + lower + "\"},\"textMatchStyle\":\"substring\",\"sortBy\":[\"-version\"]}")));
        // "alpha" is not at the start of any title, because every title begins with the tag.
        assertEquals(0, call("fetch", "{\"criteria\":{\"title\":\"alpha\"},\"textMatchStyle\":\"startswith\"}")
                .get("totalRows").asInt());
        assertEquals(3, call("fetch", "{\"criteria\":{\"title\":\"" + lower + "\"},\"textMatchStyle\":\"startswith\"}")
                .get("totalRows").asInt());

        // Ascending by version gives gamma (4), alpha (5), beta (30). Rows 1 to 2, with the end
        // excluded, leave only alpha. totalRows still counts all 3 matches, and the row bounds are
        // echoed back.
        JsonNode page = call("fetch", "{\"criteria\":{\"title\":\"" + tag
                + "\"},\"textMatchStyle\":\"substring\",\"sortBy\":[\"version\"],\"startRow\":1,\"endRow\":2}");
        assertEquals(tag + " alpha;", titles(page));
        assertEquals(3, page.get("totalRows").asInt());
        assertEquals(1, page.get("startRow").asInt());
        assertEquals(2, page.get("endRow").asInt());

        // AdvancedCriteria and a sortBy with more than one field are both expected to be refused
        // as invalid params.
        assertEquals(-32602, call("fetch", "{\"criteria\":{\"_constructor\":\"AdvancedCriteria\"}}").at("/error/code").asInt());
        assertEquals(-32602, call("fetch", "{\"sortBy\":[\"title\",\"version\"]}").at("/error/code").asInt());
    }

    @Test
    void updateChangesTheRecordFoundById() throws Exception {
        String id = add("Update before", 1).get("id").asText();
        assertEquals("Update after;", titles(call("update", "{\"data\":{\"id\":\"" + id + "\",\"title\":\"Update after\"}}")));
        // The id is sent as a JSON string to update but as a number here, and both forms must find
        // the same record.
        assertEquals("Update after;", titles(call("fetch", "{\"criteria\":{\"id\":" + id + "}}")));

        // An id that matches no record must fail with an errors map naming id.
        JsonNode error = call("update", "{\"data\":{\"id\":-5,\"title\":\"x\"}}").get("error");
        assertTrue(error.get("code").asInt() < 0);
        assertTrue(error.at("/data/errors").has("id"));
    }

    @Test
    void removeDeletesTheRecordOnce() throws Exception {
        String id = add("Remove me", 1).get("id").asText();
        assertEquals("Remove me;", titles(call("remove", "{\"data\":{\"id\":" + id + "}}")));
        assertEquals(0, call("fetch", "{\"criteria\":{\"id\":" + id + "}}").get("totalRows").asInt());
        // Removing the same id a second time must fail, since the record is already gone.
        assertTrue(call("remove", "{\"data\":{\"id\":" + id + "}}").at("/error/code").asInt() < 0);
    }

    @Test
    void protocolErrorsCarryTheirCodeAndTheRequestId() throws Exception {
        // No id is checked here, because the body could not be parsed. The cases below expect
        // -32600 when the method is missing, -32601 for an unknown method or tool, and -32602 for
        // tools/call without params.
        assertEquals(-32700, rpc("not json").at("/error/code").asInt());
        assertEquals("[-32600,7]", codeAndId(rpc("{\"jsonrpc\":\"2.0\",\"id\":7}")));
        assertEquals("[-32601,8]", codeAndId(rpc("{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"resources/list\"}")));
        assertEquals("[-32601,9]", codeAndId(rpc("{\"jsonrpc\":\"2.0\",\"id\":9,\"method\":\"tools/call\","
                + "\"params\":{\"name\":\"ds.Other.fetch\"}}")));
        assertEquals("[-32602,\"ten\"]", codeAndId(rpc("{\"jsonrpc\":\"2.0\",\"id\":\"ten\",\"method\":\"tools/call\"}")));
    }

    private static String codeAndId(JsonNode answer) {
        // JsonNode.toString gives JSON text, so a string id keeps its quotes, as in
        // [-32602,"ten"].
        return "[" + answer.at("/error/code") + "," + answer.get("id") + "]";
    }
}
