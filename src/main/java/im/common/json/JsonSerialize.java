package im.common.json;

import java.io.IOException;

/**
 Implemented by classes that write their own json, instead of Gson's reflection based output.
 */
public interface JsonSerialize {
  void writeTo(JsonWriterGood writer) throws IOException;
}
