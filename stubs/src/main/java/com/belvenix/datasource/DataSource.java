// Stand-in for the DataSource layer that MCPServlet calls (no package registry serves it):
// a definition's fields and its records, kept in memory and empty at each start.
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSource {
    private final String id;
    private final List<DSField> fields = new ArrayList<>();
    private final List<String> primaryKeys = new ArrayList<>();
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final Map<String, Integer> sequences = new HashMap<>();

    @SuppressWarnings("unchecked")
    DataSource(Map<String, Object> definition) {
        id = (String) definition.get("ID");
        for (Object f : (List<?>) definition.get("fields")) {
            DSField field = new DSField((Map<String, Object>) f);
            fields.add(field);
            if (Boolean.TRUE.equals(field.getBoolean("primaryKey"))) {
                primaryKeys.add(field.getName());
            }
        }
    }

    public String getID() {
        return id;
    }

    public List<DSField> getFields() {
        return fields;
    }

    // Records are handed out as copies, so they can be written while another request changes the store
    public synchronized DSResponse execute(DSRequest request) {
        Map<?, ?> values = request.values == null ? Map.of() : request.values;
        return switch (request.operationType) {
            case "fetch" -> fetch(request);
            case "add" -> add(values);
            case "update", "remove" -> {
                int i = indexOfKey(values);
                if (i < 0) {
                    yield new DSResponse(-1, Map.of(String.join(",", primaryKeys), "No record with this key"));
                }
                Map<String, Object> record = "remove".equals(request.operationType) ? records.remove(i) : records.get(i);
                values.forEach((k, v) -> {
                    if (!primaryKeys.contains(String.valueOf(k))) {
                        record.put(String.valueOf(k), v);
                    }
                });
                yield one(record);
            }
            default -> new DSResponse(-1, Map.of("operationType", "Unknown operation: " + request.operationType));
        };
    }

    private DSResponse fetch(DSRequest request) {
        List<Map<String, Object>> matches = new ArrayList<>();
        for (Map<String, Object> record : records) {
            if (matches(record, request.criteria, request.textMatchStyle)) {
                matches.add(record);
            }
        }
        if (request.sortBy != null) {
            boolean descending = request.sortBy[0].startsWith("-");
            String name = descending ? request.sortBy[0].substring(1) : request.sortBy[0];
            Comparator<Map<String, Object>> order = (a, b) -> compare(a.get(name), b.get(name));
            matches.sort(descending ? order.reversed() : order);
        }
        int total = matches.size();
        int start = Math.min(Math.max(request.startRow, 0), total);
        int end = request.endRow == null ? total : Math.min(Math.max(request.endRow, start), total);
        return new DSResponse(matches.subList(start, end).stream().<Map<String, Object>>map(LinkedHashMap::new).toList(),
                total, start, end);
    }

    private DSResponse add(Map<?, ?> values) {
        Map<String, Object> record = new LinkedHashMap<>();
        values.forEach((k, v) -> record.put(String.valueOf(k), v));
        Map<String, String> errors = new LinkedHashMap<>();
        for (DSField f : fields) {
            if (Boolean.TRUE.equals(f.isRequired()) && text(record.get(f.getName())).isEmpty()) {
                errors.put(f.getName(), "Field is required");
            }
        }
        if (!errors.isEmpty()) {
            return new DSResponse(-4, errors);
        }
        for (DSField f : fields) {
            if ("sequence".equals(f.getString("type")) && record.get(f.getName()) == null) {
                record.put(f.getName(), sequences.merge(f.getName(), 1, Integer::sum));
            }
        }
        records.add(record);
        return one(record);
    }

    private int indexOfKey(Map<?, ?> values) {
        for (int i = 0; i < records.size() && !primaryKeys.isEmpty(); i++) {
            boolean same = true;
            for (String key : primaryKeys) {
                same &= values.get(key) != null && text(values.get(key)).equals(text(records.get(i).get(key)));
            }
            if (same) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(Map<String, Object> record, Map<?, ?> criteria, String textMatchStyle) {
        if (criteria == null) {
            return true;
        }
        for (Map.Entry<?, ?> e : criteria.entrySet()) {
            String have = text(record.get(String.valueOf(e.getKey())));
            String want = text(e.getValue());
            boolean match = switch (textMatchStyle == null ? "exact" : textMatchStyle) {
                case "substring" -> have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
                case "startswith" -> have.toLowerCase(Locale.ROOT).startsWith(want.toLowerCase(Locale.ROOT));
                default -> have.equals(want);
            };
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        return text(a).compareTo(text(b));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static DSResponse one(Map<String, Object> record) {
        return new DSResponse(List.of(new LinkedHashMap<>(record)), 1, 0, 1);
    }
}
