/*
 * Turns each streamed element, cast to a Flink Row, into a pretty-printed JSON object that maps
 * every named field to its value's string form, then a newline, encoded in the configured charset.
 * The charset is resolved from its name on the first encode call.
 */
package org.norberio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Objects;

import org.apache.flink.annotation.PublicEvolving;
import org.apache.flink.api.common.serialization.Encoder;
import org.apache.flink.types.Row;

/** Encoder that writes each streamed Row as a pretty-printed json object. */
@PublicEvolving
public class JsonEncoder<IN> implements Encoder<IN> {
    //~ Instance fields --------------------------------------------------------

    private static final long serialVersionUID = 1L;

    private String charsetName;

    /**
     * Transient because Charset is not Serializable, so it is rebuilt from charsetName after the
     * encoder is deserialized.
     */
    private transient Charset charset;

    //~ Constructors -----------------------------------------------------------

    public JsonEncoder() {
        this("UTF-8");
    }

    public JsonEncoder(String charsetName) {
        this.charsetName = charsetName;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void encode(IN element, OutputStream stream) throws IOException {
        // After deserialization the charset is null, so it is resolved here once per encoder
        // instance.
        if (charset == null) {
            charset = Charset.forName(charsetName);
        }
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        ObjectNode data =  new ObjectMapper().createObjectNode();
        Row row = (Row) element;
        // Only rows with named fields return names here, so a position-based row throws
        // NullPointerException.
        for (String key : Objects.requireNonNull(row.getFieldNames(true))) {
            // A null field also throws, and every value becomes text, so an integer 5 is written
            // as "5".
            data.put(key, Objects.requireNonNull(row.getField(key)).toString());
        }
        String json = ow.writeValueAsString(data);
        stream.write(json.getBytes(charset));
        // The newline keeps consecutive objects on separate lines.
        stream.write('\n');
    }

}
