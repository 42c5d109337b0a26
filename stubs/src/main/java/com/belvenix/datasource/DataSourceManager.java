// Stand-in for the DataSource layer that MCPServlet calls (no package registry serves it):
// definitions are read from ds/<ID>.ds.json on the classpath, records are kept in memory.
package com.belvenix.datasource;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class DataSourceManager {
    private static final String SUFFIX = ".ds.json";
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Map<String, DataSource> dataSources = new HashMap<>();

    public static Collection<String> getDefinedDataSourceIdentifiers() throws Exception {
        URL dir = DataSourceManager.class.getClassLoader().getResource("ds");
        if (dir == null) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(Path.of(dir.toURI()))) {
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(SUFFIX))
                    .map(n -> n.substring(0, n.length() - SUFFIX.length()))
                    .sorted()
                    .toList();
        }
    }

    // One shared DataSource per ID for the life of the server
    public static synchronized DataSource getDataSource(String id) throws Exception {
        DataSource ds = dataSources.get(id);
        if (ds == null) {
            URL definition = DataSourceManager.class.getClassLoader().getResource("ds/" + id + SUFFIX);
            if (definition == null) {
                return null;
            }
            ds = new DataSource(mapper.readValue(definition, new TypeReference<Map<String, Object>>() {
            }));
            dataSources.put(id, ds);
        }
        return ds;
    }
}
