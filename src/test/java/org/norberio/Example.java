/*
 * Reads a CSV whose first line holds column names, turns each later line into a named Row of
 * strings, and runs a batch Flink job. The job writes every row as JSON through a FileSink into
 * one folder per value of the chosen column. Arguments are, in order: the input path, the
 * bucketing field and the output directory.
 */
package org.norberio;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.connector.file.sink.FileSink;
import org.apache.flink.core.fs.Path;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.types.Row;

/** Example job: {@code Example ROWS.csv FIELD OUT} writes the CSV's rows as JSON, bucketed by FIELD. */
public class Example {

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        String[] names = lines.get(0).split(",");
        List<Row> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split(",");
            Row row = Row.withNames();
            for (int i = 0; i < names.length; i++) {
                // split drops trailing empty strings, so a short line leaves its later columns
                // null and extra values are ignored; under "city,name" the line "Paris," gives
                // name null.
                row.setField(names[i], i < values.length ? values[i] : null);
            }
            rows.add(row);
        }
        // Every column is typed as STRING to match the split text values.
        TypeInformation<?>[] types = new TypeInformation<?>[names.length];
        Arrays.fill(types, Types.STRING);
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // Batch mode lets the bounded job finish and finalize its part files, which callers can
        // then read.
        env.setRuntimeMode(RuntimeExecutionMode.BATCH);
        env.fromData(rows, Types.ROW_NAMED(names, types))
                .sinkTo(FileSink.forRowFormat(new Path(args[2]), new JsonEncoder<Row>())
                        .withBucketAssigner(new KeyBucketAssigner<>(args[1]))
                        .build());
        env.execute("Example");
    }
}
