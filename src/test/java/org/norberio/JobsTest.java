/*
 * Checks JsonEncoder output through an in-memory stream and KeyBucketAssigner ids with their
 * serializer round trip. It then runs Example end to end on a temporary CSV and reads back the
 * part files in each bucket folder. The TemporaryFolder rule gives each test a fresh directory.
 */
package org.norberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.types.Row;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests the encoder, the bucket assigner and both inside a FileSink job. */
public class JobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String encode(JsonEncoder<Row> encoder, Row row) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.encode(row, out);
        // ISO-8859-1 maps each byte to exactly one char, so the string length equals the encoded
        // byte count.
        return out.toString("ISO-8859-1");
    }

    private static Row city(Object value) {
        Row row = Row.withNames();
        row.setField("city", value);
        return row;
    }

    @Test
    public void encodesPrettyJsonInCharset() throws Exception {
        assertEquals("{\n  \"city\" : \"Paris\"\n}\n", encode(new JsonEncoder<>(), city("Paris")));
        // The JSON frame around the value is 18 bytes. The default charset writes "é" as two
        // bytes, giving 20, while ISO-8859-1 writes it as one, giving 19.
        assertEquals(20, encode(new JsonEncoder<>(), city("\u00e9")).length());
        assertEquals(19, encode(new JsonEncoder<>("ISO-8859-1"), city("\u00e9")).length());
    }

    @Test
    public void encoderRejectsNullFieldAndUnnamedRow() {
        assertThrows(NullPointerException.class, () -> encode(new JsonEncoder<>(), city(null)));
        // Row.of builds a positional row without field names.
        assertThrows(NullPointerException.class, () -> encode(new JsonEncoder<>(), Row.of("Paris")));
    }

    @Test
    public void assignsKeyValueBucket() throws Exception {
        KeyBucketAssigner<Row> assigner = new KeyBucketAssigner<>("city");
        // The bucket id is key=value, and a null context is accepted here.
        assertEquals("city=Paris", assigner.getBucketId(city("Paris"), null));
        SimpleVersionedSerializer<String> s = assigner.getSerializer();
        assertEquals("city=Oslo", s.deserialize(s.getVersion(), s.serialize("city=Oslo")));
        assertThrows(NullPointerException.class, () -> assigner.getBucketId(city(null), null));
    }

    @Test
    public void exampleWritesOneFolderPerValue() throws Exception {
        File csv = tmp.newFile("rows.csv");
        Files.writeString(csv.toPath(), "city,name\nParis,Ann\nOslo,Bo\nParis,Cy\n");
        File out = new File(tmp.getRoot(), "out");
        Example.main(new String[] {csv.getPath(), "city", out.getPath()});
        // Two distinct city values give exactly two folders, with both Paris rows in one of them.
        assertEquals(2, out.list().length);
        assertEquals("Ann,Cy", names(new File(out, "city=Paris")));
        assertEquals("Bo", names(new File(out, "city=Oslo")));
    }

    /**
     * Joins every part file in the bucket, since rows may be spread over several. It pulls out
     * each name value and sorts them, so neither file order nor row order affects the result; \w+
     * matches only letters, digits and underscores.
     */
    private static String names(File bucket) throws Exception {
        StringBuilder text = new StringBuilder();
        for (File part : bucket.listFiles()) {
            text.append(Files.readString(part.toPath()));
        }
        return Pattern.compile("\"name\" : \"(\\w+)\"").matcher(text).results()
                .map(match -> match.group(1)).sorted().collect(Collectors.joining(","));
    }
}
