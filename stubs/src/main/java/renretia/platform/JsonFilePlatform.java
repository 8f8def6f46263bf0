package renretia.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import renretia.fig.Config;
import renretia.model.Field;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;

/**
 * STAND-IN for the search server, which is not part of this project: it searches the records of
 * a JSON file on the class path (setting "file"), an array of objects. A result holds the terms
 * of the query, each in one of its values; numbers, booleans and arrays give Double, Boolean and
 * several values.
 */
public class JsonFilePlatform implements Platform {

    private final List<Result> records = new ArrayList<Result>();

    public JsonFilePlatform(Config config) throws IOException {
        try (Reader reader = new InputStreamReader(Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(config.value("file").as_string()), StandardCharsets.UTF_8)) {
            for (JsonElement record : JsonParser.parseReader(reader).getAsJsonArray()) {
                Result result = new Result();
                for (Map.Entry<String, JsonElement> entry : record.getAsJsonObject().entrySet()) {
                    Field<Serializable> field = new Field<Serializable>(entry.getKey());
                    JsonArray values = new JsonArray();
                    if (entry.getValue().isJsonArray()) {
                        values = entry.getValue().getAsJsonArray();
                    } else {
                        values.add(entry.getValue());
                    }
                    for (JsonElement value : values) {
                        JsonPrimitive primitive = value.getAsJsonPrimitive();
                        field.getValues().add(new Value<Serializable>(primitive.isNumber() ? (Serializable) primitive.getAsDouble()
                                : primitive.isBoolean() ? (Serializable) primitive.getAsBoolean() : primitive.getAsString()));
                    }
                    result.getFields().put(entry.getKey(), field);
                }
                records.add(result);
            }
        }
    }

    @Override
    public Response search(Query query) {
        List<Result> matches = new ArrayList<Result>();
        for (Result record : records) {
            if (matches(record, query.getQ())) {
                matches.add(record);
            }
        }
        int from = (int) Math.min(query.getStart(), matches.size());
        int to = (int) Math.min(from + query.getResultsPerPage(), matches.size());
        return new Response(query, new ArrayList<Result>(matches.subList(from, to)));
    }

    private boolean matches(Result record, String q) {
        if (q == null || q.isBlank() || q.equals("*")) {
            return true;
        }
        for (String term : q.toLowerCase(Locale.ROOT).split("\\s+")) {
            boolean found = false;
            for (Field<?> field : record.getFields().values()) {
                for (Value<?> value : field.getValues()) {
                    found |= value.getActualAsString().toLowerCase(Locale.ROOT).contains(term);
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

}
