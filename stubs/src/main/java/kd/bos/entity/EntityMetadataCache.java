package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.exception.KDException;

/** Stand-in for the hosting platform: entity metadata, loaded from schema/&lt;entity&gt;.schema on the classpath. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final String[] HISTORY = {"boid long", "iscurrentversion boolean", "datastatus text", "bsed date",
            "bsled date", "sourcevid long", "firstbsed date"};

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::load);
    }

    /**
     * The properties argument is ignored here and the whole entity type comes back, whereas the
     * platform builds a type holding only the named properties.
     */
    public static DynamicObjectType getSubDataEntityType(String entity, Collection<String> properties) {
        return getDataEntityType(entity);
    }

    private static MainEntityType load(String entity) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("schema/" + entity + ".schema");
        if (in == null) {
            throw new KDException("no metadata for entity " + entity);
        }
        List<String[]> lines = new ArrayList<>();
        String table = "t_" + entity;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
                if (w[0].equals("table")) {
                    table = w[1];
                } else if (w[0].equals("history")) {
                    Stream.of(HISTORY).forEach(h -> lines.add(h.split(" ")));
                } else if (!w[0].isEmpty()) {
                    lines.add(w);
                }
            }
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
        MainEntityType t = new MainEntityType(entity, table);
        for (String[] w : lines) {
            if (w[0].equals("entry")) {
                t.entries.put(w[1], new EntityType(w[1]));
                continue;
            }
            int dot = w[0].indexOf('.');
            DynamicObjectType owner = dot < 0 ? t : t.entries.get(w[0].substring(0, dot));
            String name = w[0].substring(dot + 1);
            boolean ref = w[1].startsWith("ref:");
            owner.fields.put(name, new Field(name, ref ? "ref" : w[1], w.length > 2 ? w[2] : "f" + name,
                    ref ? w[1].substring(4) : null));
        }
        return t;
    }

    /** Stand-in only: every entity with a schema file on the classpath (the SQL runner needs their tables). */
    public static List<MainEntityType> all() {
        List<MainEntityType> all = new ArrayList<>();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("schema");
            while (urls.hasMoreElements()) {
                try (Stream<Path> files = Files.list(Path.of(urls.nextElement().toURI()))) {
                    files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".schema"))
                            .forEach(n -> all.add(getDataEntityType(n.substring(0, n.length() - 7))));
                }
            }
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
        return all;
    }
}
