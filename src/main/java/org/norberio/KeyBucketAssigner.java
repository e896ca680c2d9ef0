/*
 * Assigns each Row to a file-sink bucket named after one field's value, so key "country" with
 * value "PT" yields bucket "country=PT". Bucket ids are plain strings, serialized with Flink's
 * versioned string serializer.
 */
package org.norberio;

import java.util.Objects;

import org.apache.flink.annotation.PublicEvolving;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.streaming.api.functions.sink.filesystem.BucketAssigner;
import org.apache.flink.streaming.api.functions.sink.filesystem.bucketassigners.SimpleVersionedStringSerializer;
import org.apache.flink.types.Row;

@PublicEvolving
public class KeyBucketAssigner <IN>
        implements BucketAssigner<IN, String> {


    private static final long serialVersionUID = 1L;

    private String key;

    /**
     * Creates a new {@code KeyBucketAssigner} that buckets rows by the value of the given field.
     */
    public KeyBucketAssigner(String key) {
        this.key = key;
    }

    @Override
    public String getBucketId(IN element, BucketAssigner.Context context) {
        // Throws NullPointerException when the field is null and ClassCastException when the
        // element is not a Row.
        return key + "=" + Objects.requireNonNull(((Row) element).getField(key));
    }

    @Override
    public SimpleVersionedSerializer<String> getSerializer() {
        // Bucket ids are strings, so the stock string serializer fits them.
        return SimpleVersionedStringSerializer.INSTANCE;
    }

    @Override
    public String toString() {
        return "KeyBucketAssigner{" +
                "key='" + key + '\'' +
                '}';
    }
}
