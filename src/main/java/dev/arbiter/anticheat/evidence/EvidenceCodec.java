package dev.arbiter.anticheat.evidence;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Encodes an incident as the gzipped JSON bundle the replay page reads: the incident's fields by
 * name, with terrain cells as {@code [x, y, z, shape, material]} arrays and missing numbers
 * (NaN) as absent.
 */
public final class EvidenceCodec {

    /** JSON has no NaN or infinity; such values are left out. */
    private static final TypeAdapter<Number> FINITE = new TypeAdapter<>() {
        @Override
        public void write(JsonWriter out, Number value) throws IOException {
            if (value == null || !Double.isFinite(value.doubleValue())) out.nullValue();
            else out.value(value);
        }

        @Override
        public Number read(JsonReader in) {
            throw new UnsupportedOperationException();
        }
    };

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(double.class, FINITE).registerTypeAdapter(Double.class, FINITE)
            .registerTypeAdapter(float.class, FINITE).registerTypeAdapter(Float.class, FINITE)
            // Drain cursors and palette lookups are bookkeeping, not evidence; cells are written
            // apart, below.
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getName().endsWith("DrainedThrough") || f.getName().endsWith("Index")
                            || f.getName().equals("cells");
                }

                @Override
                public boolean shouldSkipClass(Class<?> c) {
                    return false;
                }
            })
            .create();

    private EvidenceCodec() {
    }

    public static byte[] gzippedJson(Incident incident) {
        JsonObject json = GSON.toJsonTree(incident).getAsJsonObject();
        // Packed keys use all 64 bits, more than a JavaScript number holds exactly.
        JsonArray cells = new JsonArray();
        incident.cells().forEach((key, indices) -> {
            JsonArray cell = new JsonArray();
            cell.add(TerrainPatch.unpackX(key));
            cell.add(TerrainPatch.unpackY(key));
            cell.add(TerrainPatch.unpackZ(key));
            cell.add(TerrainPatch.shapeIndex(indices));
            cell.add(TerrainPatch.materialIndex(indices));
            cells.add(cell);
        });
        json.add("cells", cells);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
