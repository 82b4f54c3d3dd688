package im.common.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

/**
 Wraps Gson's JsonWriter, together with the adapter for values of any type, for JsonSerialize classes.
 */
public class JsonWriterGood {

  /**
   Wraps the writer; general writes values of any type.
   */
  public static JsonWriterGood wrapping(JsonWriter writer, TypeAdapter<Object> general) {
    return new JsonWriterGood(writer, general);
  }

  private final TypeAdapter<Object> _general;
  private final JsonWriter _writer;

  private JsonWriterGood(JsonWriter writer, TypeAdapter<Object> general) {
    _writer = writer;
    _general = general;
  }
}
