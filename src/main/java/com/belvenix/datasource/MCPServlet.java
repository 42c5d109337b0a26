/*
 * Serves JSON-RPC 2.0 requests over HTTP POST that list and invoke data-access tools built from a
 * DataSource. doPost parses the body and dispatches on "method" to a fixed initialize reply, to
 * toolsList or to toolsCall, and each path ends in writeJsonRpcResult or writeJsonRpcError.
 * toolsList turns the fields of the one exposed DataSource into JSON Schema maps through
 * recordSchema, schemaForField and jsonTypeFor, and advertises fetch, add, update and remove tools
 * named ds.<id>.<op>. toolsCall splits such a name back apart, checks the arguments, copies them
 * into a DSRequest, runs it and returns the DSResponse as JSON text. Failures travel as UserError,
 * whose code and data become the JSON-RPC error.
 */
package com.belvenix.datasource;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

@WebServlet(name = "MCPServlet", urlPatterns = {"/isomorphic/mcp"})
public class MCPServlet extends HttpServlet {
    // One shared mapper serves parsing, conversion and writing for every request; the servlet
    // keeps no other state between calls.
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Encoding and content type are set before any branch writes, so error replies are JSON
        // too. The HTTP status is never set here, so errors are reported only in the body.
        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("application/json");

        JsonNode root;
        try {
            // Any body that is not valid JSON ends the request with -32700 and a null id, because
            // no id could be read.
            root = mapper.readTree(req.getInputStream());
        } catch (Exception e) {
            writeJsonRpcError(resp, null, -32700, "Parse error: " + e.getMessage(), null);
            return;
        }

        // The id is kept as a raw node so that both replies can echo it back unchanged, whether it
        // is a number, a string or absent.
        JsonNode idNode = root.get("id");
        // str returns null for a missing or JSON-null method, which gives -32600. A method that is
        // an object yields an empty string and falls through to "Method not found".
        String method = str(root.get("method"));
        if (method == null) {
            writeJsonRpcError(resp, idNode, -32600, "Invalid Request: missing 'method'", null);
            return;
        }

        try {
            switch (method) {
                case "initialize" -> writeJsonRpcResult(resp, idNode, Map.of(
                        "protocolVersion", "2025-03-26",
                        "capabilities", Map.of("tools", Map.of()),
                        "serverInfo", Map.of("name", "mcp-servlet", "version", "1.0-SNAPSHOT")));
                case "tools/list" -> writeJsonRpcResult(resp, idNode, toolsList());
                // root.path never returns null, so a missing params arrives at toolsCall as a
                // missing node; its own check rejects it and it does not throw a
                // NullPointerException.
                case "tools/call" -> writeJsonRpcResult(resp, idNode, toolsCall(root.path("params")));
                default -> writeJsonRpcError(resp, idNode, -32601, "Method not found: " + method, null);
            }
        } catch (UserError ue) {
            // UserError is caught before the general handler, so its own code and data reach the
            // client. Every other exception becomes -32000 with only its message.
            writeJsonRpcError(resp, idNode, ue.code, ue.getMessage(), ue.data);
        } catch (Exception ex) {
            writeJsonRpcError(resp, idNode, -32000, "Internal error: " + ex.getMessage(), null);
        }
    }

    // ---- tools/list ----
    private Map<String, Object> toolsList() throws Exception {
        List<Map<String, Object>> tools = new ArrayList<>();
        Map<String, Object> defs = new LinkedHashMap<>();

        // The identifiers are copied into a fresh list so that the loop and the log line work on a
        // snapshot.
        List<String> ids = new ArrayList<>(DataSourceManager.getDefinedDataSourceIdentifiers());
        System.out.println("[MCPServlet] tools/list: found " + ids.size() + " DS IDs: " + ids);

        for (String id : ids) {

            // Only the "SCReference" DataSource is exposed as tools
            if ("SCReference".equals(id)) {
                // resolve the DataSource instance
                DataSource ds;
                try {
                    // A lookup that throws or returns null skips this id only and does not fail
                    // tools/list.
                    ds = DataSourceManager.getDataSource(id);
                } catch (Exception e) {
                    System.out.println("[MCPServlet] tools/list: getDataSource(" + id + ") threw "
                            + e.getClass().getName() + ": " + e.getMessage());
                    continue;
                }
                if (ds == null) {
                    System.out.println("[MCPServlet] tools/list: getDataSource(" + id + ") returned null (skipping)");
                    continue;
                }

                try {
                    // The four tools are added one after another, so if a later schema step
                    // throws, the tools added before it stay in the list while its record
                    // definition is left out.
                    tools.add(tool("ds." + id + ".fetch", "Fetch " + id, fetchInputSchemaInline()));
                    tools.add(tool("ds." + id + ".add", "Add " + id, addOrUpdateInputSchemaInline(ds)));
                    tools.add(tool("ds." + id + ".update", "Update " + id, addOrUpdateInputSchemaInline(ds)));
                    tools.add(tool("ds." + id + ".remove", "Remove " + id, removeInputSchemaInline(ds)));

                    // The key "record:<id>" keeps one definition per DataSource apart from the
                    // shared "criteria" entry.
                    defs.put("record:" + id, recordSchema(ds));
                } catch (Exception ex) {
                    // Don't let one bad DS stop the whole response; log and continue
                    System.out.println("[MCPServlet] tools/list: error building schemas for DS '" + id + "': "
                            + ex.getClass().getName() + ": " + ex.getMessage());
                }
            }
        }

        // Shared criteria schema (shown once)
        defs.put("criteria", criteriaSchema());

        if (tools.isEmpty()) {
            System.out.println("[MCPServlet] tools/list: no resolvable DataSources. Check your DS definitions/paths "
                    + "or register DSs at startup.");
        }

        // An empty tool list is still a valid result: the reply carries "tools": [] plus the
        // criteria definition.
        return Map.of("tools", tools, "definitions", defs);
    }

    // ---- tool builders ----
    private Map<String, Object> tool(String name, String description, Map<String, Object> inputSchema) {
        // A LinkedHashMap keeps name, description and inputSchema in this order in the JSON
        // output.
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("name", name);
        t.put("description", description);
        t.put("inputSchema", inputSchema);
        return t;
    }

    private Map<String, Object> fetchInputSchemaInline() {
        // maxItems 1 on sortBy matches the single-sort check in toolsCall. The textMatchStyle enum
        // is only advertised, since toolsCall passes whatever string it gets.
        return Map.of(
                "type", "object",
                "properties", Map.of(
                        "criteria", Map.of("type", "object", "additionalProperties", true),
                        "startRow", Map.of("type", "integer", "minimum", 0),
                        "endRow", Map.of("type", "integer", "minimum", 0),
                        "sortBy", Map.of("type", "array", "maxItems", 1, "items", Map.of("type", "string")),
                        "textMatchStyle", Map.of("type", "string", "enum", List.of("exact", "substring", "startswith"))
                )
        );
    }

    // add and update share this schema, and data is the whole record schema, so fields marked
    // required there are required on both operations.
    private Map<String, Object> addOrUpdateInputSchemaInline(DataSource ds) {
        // data is the full record for this DS
        return Map.of(
                "type", "object",
                "properties", Map.of(
                        "data", recordSchema(ds)  // inlined per-DS record
                ),
                "required", List.of("data")
        );
    }

    private Map<String, Object> recordInputSchemaRef() {
        return Map.of(
                "type", "object",
                "properties", Map.of(
                        "data", Map.of("$ref", "#/definitions/record")
                ),
                "required", List.of("data")
        );
    }

    private Map<String, Object> removeInputSchema(DataSource ds) {
        // Try primary key props; if none, fall back to required fields
        Map<String, Object> pkProps = primaryKeyProps(ds);
        List<String> pkNames = new ArrayList<>(pkProps.keySet());
        if (pkNames.isEmpty()) {
            // fallback to required fields
            pkProps = requiredProps(ds);
            pkNames = new ArrayList<>(pkProps.keySet());
        }

        Map<String, Object> dataObj = Map.of(
                "type", "object",
                "properties", pkProps,
                "required", pkNames
        );

        return Map.of(
                "type", "object",
                "properties", Map.of("data", dataObj),
                "required", List.of("data")
        );
    }

    // Build properties for required fields only
    private Map<String, Object> requiredProps(DataSource ds) {
        Map<String, Object> props = new LinkedHashMap<>();
        for (DSField f : ds.getFields()) {
            if (Boolean.TRUE.equals(f.isRequired())) {
                props.put(f.getName(), jsonTypeFor(f));
            }
        }
        return props;
    }


    // The data object needs the primary-key fields. For a DataSource with no primary key it falls
    // back to the required fields, and if there are none of those either, data has empty
    // properties and an empty required list.
    private Map<String, Object> removeInputSchemaInline(DataSource ds) {
        // Try primary key props; if none, fall back to required fields
        Map<String, Object> pkProps = primaryKeyProps(ds);
        List<String> pkNames = new ArrayList<>(pkProps.keySet());
        if (pkNames.isEmpty()) {
            // fallback to required fields
            pkProps = requiredProps(ds);
            pkNames = new ArrayList<>(pkProps.keySet());
        }

        Map<String, Object> dataObj = Map.of(
                "type", "object",
                "properties", pkProps,
                "required", pkNames
        );
        return Map.of(
                "type", "object",
                "properties", Map.of("data", dataObj),
                "required", List.of("data")
        );
    }

    // ---- tools/call ----
    private Map<String, Object> toolsCall(JsonNode params) throws Exception {
        // params arrives from root.path, so the missing-node case is also rejected here, because a
        // missing node reports isNull() as true.
        if (params == null || params.isNull()) {
            throw new UserError(-32602, "Missing 'params'", null);
        }

        String name = str(params.get("name"));
        if (name == null || name.isEmpty()) {
            throw new UserError(-32602, "Missing 'params.name'", null);
        }

        // convertValue throws when arguments is not a JSON object, for example an array, and that
        // ends as the generic -32000 error. A missing or null arguments gives an empty map, so
        // every later args.get returns null.
        Map<String, Object> args = params.hasNonNull("arguments")
                ? mapper.convertValue(params.get("arguments"), new TypeReference<Map<String, Object>>() {
        })
                : Collections.emptyMap();

        if (!name.startsWith("ds.")) {
            throw new UserError(-32601, "Unknown tool: " + name, null);
        }
        // A name of "ds.SCReference.fetch" splits into ["ds", "SCReference", "fetch"], giving dsId
        // "SCReference" and op "fetch".
        String[] parts = name.split("\\.");
        if (parts.length < 3) {
            throw new UserError(-32601, "Unknown tool: " + name, null);
        }

        final String dsId = parts[1];
        final String op = parts[2]; // add|update|remove|fetch

        // Only the tools advertised by tools/list may be called
        if (parts.length != 3 || !"SCReference".equals(dsId)
                || !List.of("fetch", "add", "update", "remove").contains(op)) {
            throw new UserError(-32601, "Unknown tool: " + name, null);
        }

        DataSource ds = DataSourceManager.getDataSource(dsId);
        if (ds == null) {
            throw new UserError(-32602, "No such DataSource: " + dsId, null);
        }

        // These checks run only for fetch and before the DSRequest is built, so a rejected call
        // never reaches the DataSource.
        if ("fetch".equals(op)) {
            Object criteria = args.get("criteria");
            // Flat criteria such as {"status": "open"} pass. Criteria that carry _constructor
            // "AdvancedCriteria", or both "operator" and "criteria", are refused.
            if (isAdvancedCriteria(criteria)) {
                throw new UserError(-32602, "fetch only supports simple (flat) criteria",
                        Map.of("hint", "use a flat object of field:value"));
            }
            List<String> sortBy = asStringList(args.get("sortBy"));
            if (sortBy != null && sortBy.size() > 1) {
                throw new UserError(-32602, "fetch supports only single-field sort",
                        Map.of("hint", "use [\"field\"] or [\"-field\"]"));
            }
        }

        // Build actual platform DSRequest
        DSRequest r = new DSRequest(dsId, op);
        // Only map-valued criteria and data are copied; a string or list in these slots is
        // silently ignored and not reported.
        Object c = args.get("criteria");
        if (c instanceof Map<?, ?> m) {
            r.setCriteria(m);
        }
        Object d = args.get("data");
        if (d instanceof Map<?, ?> m) {
            r.setValues(m);
        }
        // asInt truncates numbers and parses numeric strings, so 2.9 becomes 2 and "10" becomes
        // 10, while a value like "abc" becomes null and the row bound is left unset.
        Integer startRow = asInt(args.get("startRow"));
        Integer endRow = asInt(args.get("endRow"));
        if (startRow != null) {
            r.setStartRow(startRow);
        }
        if (endRow != null) {
            r.setEndRow(endRow);
        }
        List<String> sortBy = asStringList(args.get("sortBy"));
        // For non-fetch operations sortBy is not length-checked and is passed on as given.
        if (sortBy != null && !sortBy.isEmpty()) {
            r.setSortBy(sortBy.toArray(String[]::new));
        }
        String tms = asString(args.get("textMatchStyle"));
        if (tms != null) {
            r.setTextMatchStyle(tms);
        }

        // Execute via the DSRequest object
        DSResponse res = ds.execute(r);

        // Any nonzero status counts as failure, and that status is reused as the JSON-RPC error
        // code, with the errors list attached when the response has one.
        if (res.getStatus() != 0) {
            Map<String, Object> errData = new LinkedHashMap<>();
            errData.put("status", res.getStatus());
            if (res.getErrors() != null) {
                errData.put("errors", res.getErrors());
            }
            throw new UserError(res.getStatus(), "DataSource error", errData);
        }

        Object data = res.getDataList();
        // A LinkedHashMap is used here and not Map.of because the response getters may return
        // null, which Map.of rejects.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("status", res.getStatus());
        payload.put("totalRows", res.getTotalRows());
        payload.put("startRow", res.getStartRow());
        payload.put("endRow", res.getEndRow());
        // A null data list is replaced with an empty list, so clients always get an array.
        payload.put("data", (data != null) ? data : Collections.emptyList());
        // The payload is serialized to a string and wrapped as a text content item, so clients
        // must parse that text to get the rows.
        return wrapJsonContent(mapper.writeValueAsString(payload));
    }

    // ---- schemas ----
    private boolean isAdvancedCriteria(Object criteria) {
        if (criteria instanceof Map<?, ?> m) {
            Object ctor = m.get("_constructor");
            // String.valueOf turns an absent _constructor into "null", which never matches, so the
            // equals call needs no null check.
            if ("AdvancedCriteria".equals(String.valueOf(ctor))) {
                return true;
            }
            // A criteria map with both keys is treated as advanced whatever their values are.
            if (m.containsKey("operator") && m.containsKey("criteria")) {
                return true; // classic SmartGWT advanced key
            }
            return false;
        }
        return false;
    }

    private Map<String, Object> recordSchema(DataSource ds) {
        Map<String, Object> props = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        for (DSField f : ds.getFields()) {
            String name = fStr(f, "name");
            // Fields with no name are skipped, since they could not be keyed in properties.
            if (name == null) continue;

            props.put(name, schemaForField(f));

            if (Boolean.TRUE.equals(fBool(f, "required"))) {
                required.add(name);
            }
        }

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("title", ds.getID());
        schema.put("type", "object");
        schema.put("properties", props);
        // "required" is emitted only when at least one field is marked required, so a record with
        // none has no required array at all.
        if (!required.isEmpty()) {
            schema.put("required", required);
        }
        return schema;
    }

    private Map<String, Object> criteriaSchema() {
        return Map.of(
                "type", "object",
                "additionalProperties", true
        );
    }

    // --- typed getters for DSField properties ---
    private static Boolean fBool(DSField f, String k) {
        return f.getBoolean(k);
    }

    private static Integer fInt(DSField f, String k) {
        return f.getInteger(k);
    }

    private static Number fNum(DSField f, String k) {
        // The cast throws ClassCastException if the property holds a non-number, such as a numeric
        // string; in tools/list that drops the whole DataSource's schemas.
        return (Number) f.get(k);
    }

    private static String fStr(DSField f, String k) {
        return f.getString(k);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> fList(DSField f, String k) {
        Object v = f.get(k);
        return (v instanceof List) ? (List<T>) v : null;
    }

    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> fMap(DSField f, String k) {
        Object v = f.get(k);
        return (v instanceof Map) ? (Map<K, V>) v : null;
    }

    private Map<String, Object> schemaForField(DSField f) {
        Map<String, Object> base = jsonTypeFor(f);     // {type:...}
        // A copy is taken so that base stays a plain type map, reusable as the items schema when
        // the field is multiple.
        Map<String, Object> s = new LinkedHashMap<>(base);

        // --- multiple => array
        if (Boolean.TRUE.equals(fBool(f, "multiple"))) {
            // A multiple field becomes {"type":"array","items":{type of one value}}, for example
            // an integer field giving an array whose items are integers.
            s = new LinkedHashMap<>();
            s.put("type", "array");
            s.put("items", base);
        }

        // --- valueMap
        Object vmRaw = f.get("valueMap");
        if (vmRaw instanceof Map<?, ?> vm) {
            // With a valueMap of {"A":"Active","I":"Inactive"} the enum is ["A","I"], the stored
            // keys, and x-valueMapDisplay keeps the full key-to-label map for display.
            List<String> stored = vm.keySet().stream().map(String::valueOf).collect(Collectors.toList());
            if (!stored.isEmpty()) {
                s.put("enum", stored);
            }
            // Preserve the display values of the value map
            s.put("x-valueMapDisplay", new LinkedHashMap<>(vm));
        } else if (vmRaw instanceof List<?> list) {
            if (!list.isEmpty()) {
                // A list-form valueMap has no separate display values, so only the enum is set.
                s.put("enum", list.stream().map(String::valueOf).toList());
            }
        }

        // --- bounds
        Integer minLen = fInt(f, "minLength");
        Integer maxLen = fInt(f, "maxLength");
        Number min = fNum(f, "min");
        Number max = fNum(f, "max");
        if (minLen != null) s.put("minLength", minLen);
        if (maxLen != null) s.put("maxLength", maxLen);
        if (min != null) s.put("minimum", min);
        if (max != null) s.put("maximum", max);

        // --- numeric precision/scale
        Integer precision = fInt(f, "precision");
        Integer scale = fInt(f, "scale");
        if (precision != null) s.put("x-precision", precision);
        if (scale != null) s.put("x-scale", scale);

        // --- keys
        if (Boolean.TRUE.equals(fBool(f, "primaryKey"))) s.put("x-primaryKey", true);

        // The foreignKey text is copied as it stands and is not resolved against any other
        // DataSource.
        String fk = fStr(f, "foreignKey"); // e.g. "Department.departmentId"
        if (fk != null) s.put("x-foreignKey", fk);

        // --- UI-ish hints namespaced to avoid colliding with JSON Schema
        Map<String, Object> xui = new LinkedHashMap<>();
        Boolean canEdit = fBool(f, "canEdit");
        Boolean hidden = fBool(f, "hidden");
        String roDisp = fStr(f, "readOnlyDisplay");
        if (canEdit != null) xui.put("canEdit", canEdit);
        if (hidden != null) xui.put("hidden", hidden);
        if (roDisp != null) xui.put("readOnlyDisplay", roDisp);
        // x-ui is added only when at least one of its three hints is present, so fields without
        // hints get no empty object.
        if (!xui.isEmpty()) s.put("x-ui", xui);

        // --- relation helpers (optionDataSource)
        Map<String, Object> xrel = new LinkedHashMap<>();
        String optDS = fStr(f, "optionDataSource");
        String dFld = fStr(f, "displayField");
        String vFld = fStr(f, "valueField");
        if (optDS != null) xrel.put("optionDataSource", optDS);
        if (dFld != null) xrel.put("displayField", dFld);
        if (vFld != null) xrel.put("valueField", vFld);
        if (!xrel.isEmpty()) s.put("x-rel", xrel);

        // --- validators -> notes
        List<?> validators = fList(f, "validators");
        if (validators != null && !validators.isEmpty()) {
            List<Map<String, Object>> notes = new ArrayList<>();
            for (Object v : validators) {
                // Each validator is reduced to its String.valueOf text, so structured validator
                // settings appear only in whatever form their toString gives.
                notes.add(Map.of("note", String.valueOf(v)));
            }
            s.put("x-validator", notes);
        }

        return s;
    }

    private static Object tryParseIntOrString(String v) {
        try {
            if (v == null) return null;
            if (v.matches("^-?\\d+$")) return Integer.valueOf(v);
            return v;
        } catch (Exception e) {
            return v;
        }
    }

    private Map<String, Object> jsonTypeFor(DSField f) {
        // Map the field's type to a JSON Schema type
        String t = String.valueOf(fStr(f, "type")).toLowerCase(Locale.ROOT);
        Map<String, Object> m = new LinkedHashMap<>();

        switch (t) {
            case "int", "integer" -> {
                m.put("type", "integer");
            }
            case "float", "double", "decimal" -> {
                m.put("type", "number");
            }
            case "boolean" -> {
                m.put("type", "boolean");
            }
            case "date" -> {
                m.put("type", "string");
                m.put("format", "date");
            }
            case "datetime" -> {
                m.put("type", "string");
                m.put("format", "date-time");
            }
            case "time" -> {
                m.put("type", "string");
                m.put("format", "time");
            }
            // Treat enum, intEnum, sequence, link, image, etc. as string
            case "enum", "intenum", "sequence", "link", "image", "binary", "imagefile", "password",
                    "modifier", "modifiertimestamp", "creator", "creatortimestamp" -> m.put("type", "string");

            // Any unlisted type, including custom ones, maps to a plain string.
            default -> m.put("type", "string");
        }
        return m;
    }

    private Map<String, Object> primaryKeyProps(DataSource ds) {
        Map<String, Object> props = new LinkedHashMap<>();
        for (DSField f : ds.getFields()) {
            if (Boolean.TRUE.equals(fBool(f, "primaryKey"))) {
                // Properties keep field order, so the required list built from their keys in the
                // remove schema has that same order.
                props.put(f.getString("name"), jsonTypeFor(f));
            }
        }
        return props;
    }

    private Map<String, Object> wrapJsonContent(String jsonText) {
        return Map.of("content", List.of(Map.of("type", "text", "text", jsonText)));
    }

    // ---- JSON-RPC helpers ----
    private void writeJsonRpcResult(HttpServletResponse resp, JsonNode idNode, Map<String, Object> result) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jsonrpc", "2.0");
        // A missing or JSON-null id is written as null. Any other id is converted to a plain Java
        // value so that it serializes exactly as received.
        out.put("id", (idNode == null || idNode.isNull()) ? null : mapper.convertValue(idNode, Object.class));
        out.put("result", result);
        mapper.writeValue(resp.getOutputStream(), out);
    }

    private void writeJsonRpcError(HttpServletResponse resp, JsonNode idNode, int code, String message, Object data) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jsonrpc", "2.0");
        out.put("id", (idNode == null || idNode.isNull()) ? null : mapper.convertValue(idNode, Object.class));
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        // data is left out when null, so plain errors carry only code and message.
        if (data != null) {
            err.put("data", data);
        }
        out.put("error", err);
        mapper.writeValue(resp.getOutputStream(), out);
    }

    // ---- misc helpers ----
    private static class UserError extends RuntimeException {
        /**
         * code is the JSON-RPC error code sent back as given, including a DataSource status reused
         * by toolsCall.
         */
        final int code;
        /**
         * data may be null, and writeJsonRpcError then leaves the data member out.
         */
        final Object data;

        UserError(int code, String msg, Object data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }

    private static String str(JsonNode n) {
        // asText returns an empty string for object or array nodes, so callers must check for
        // empty as well as null, as toolsCall does for the tool name.
        return (n == null || n.isNull()) ? null : n.asText();
    }

    private static String asString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static Integer asInt(Object o) {
        if (o == null) return null;
        if (o instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(String.valueOf(o));
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> asStringList(Object o) {
        if (o instanceof List<?> l) {
            // Each element goes through String.valueOf, so a list like [1, null] becomes ["1",
            // "null"] and is not rejected.
            return l.stream().map(String::valueOf).collect(Collectors.toList());
        }
        return null;
    }
}
