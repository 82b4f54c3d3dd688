package im.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.time.DateTime;

import java.io.IOException;
import java.io.StringReader;

import javax.annotation.Nullable;

/**
 A simple json wrapper.
 */
public class Json {

  /**
   Turns the input into a json string.
   */
  public static String encode(Object theInput) {
    return Ensure.notNull(_gson.toJson(theInput));
  }

  /**
   Create an object following the structure defined by the jsonString and parse it as a object of
   theType. This assumes the string is already in valid Json format
   */
  public static <T> T decode(String jsonString, Class<T> theType) {
    return decode(jsonString, 0, theType);
  }

  /**
   Create an object following the structure defined by the jsonString and parse it as a object of
   theType, after skipping the first skipCharacters characters. This assumes the string is already
   in valid Json format
   */
  public static <T> T decode(String jsonString, int skipCharacters, Class<T> theType) {
    // A zero or negative count parses the whole string; a positive count drops that many leading
    // characters first, e.g. 3 on "abc{...}" parses "{...}".
    if (skipCharacters <= 0) {
      return Ensure.notNull(_gson.fromJson(jsonString, theType));
    } else {
      StringReader reader = new StringReader(jsonString);
      try {
        // StringReader.skip stops at the end of the string, so a count longer than the input
        // leaves nothing to parse rather than throwing.
        reader.skip(skipCharacters);
        return Ensure.notNull(_gson.fromJson(reader, theType));

      } catch (IOException theException) {

        // A StringReader has no real I/O, so an IOException here is rethrown unchecked instead of
        // being declared.
        throw ProgramError.insteadOf(theException);
      } finally {
        reader.close();
      }
    }
  }

  private static class DateTimeAdaptor extends TypeAdapter<DateTime> {
    @Override
    public DateTime read(@Nullable JsonReader in) throws IOException {
      // JSON null never reaches here because the adaptor is registered through nullSafe(), so the
      // token is expected to be a string.
      return DateTime.fromJson(Ensure.notNull(Ensure.notNull(in).nextString())
      );
    }

    @Override
    public void write(JsonWriter out, @Nullable DateTime value) throws IOException {
      if (value == null) {
        out.nullValue();
      } else {
        out.value(value.toStringJson());
      }
    }
  }

  private static class DiscoveryBasedSerialization implements TypeAdapterFactory {
    @Nullable
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      Class<? super T> rawType = type.getRawType();
      // Only JsonSerialize types get this adapter; returning null lets Gson fall through to its
      // other factories and built-in adapters.
      if (JsonSerialize.class.isAssignableFrom(rawType)) {
        return new DiscoveryBasedSerializer<T>(gson);
      }
      return null;
    }
  }

  /**
   Serialize all T values.  To differentiate them from other GSON supported objects, a class
   should implement JsonSerialize.
   */
  private static class DiscoveryBasedSerializer<T> extends TypeAdapter<T> {

    private final TypeAdapter<Object> _general;

    public DiscoveryBasedSerializer(Gson gson) {
      // The general Object adapter is handed to JsonWriterGood so it can write nested values
      // through this same Gson instance.
      _general = Ensure.notNull(gson.getAdapter(Object.class));
    }

    @Override
    public T read(@Nullable JsonReader in) throws IOException {
      throw ProgramError.notImplementedYet();
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
      JsonWriterGood writer = JsonWriterGood.wrapping(out, _general);
      JsonSerialize data = (JsonSerialize) value;
      data.writeTo(writer);
    }
  }

  /**
   * nullSafe() maps JSON null to a null DateTime, and writes a null DateTime as null, without
   * calling the adaptor.
   */
  private static final com.google.gson.Gson _gson =
      Ensure.notNull(new GsonBuilder().
          registerTypeAdapterFactory(new DiscoveryBasedSerialization()).
          registerTypeAdapter(DateTime.class, new DateTimeAdaptor().nullSafe()).
          create());

}
