/*
 * Unit tests that call the adapters directly on a JsonWriter and a JsonReader instead of going
 * through toJson and fromJson, using one Gson built with default settings. The write and read
 * helpers wrap a string, so each assertion compares exact JSON text. The tests cover a date round
 * trip through a delegating adapter, plain number output, reading null, and refusal of values that
 * are not finite.
 */
package com.google.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

/**
 * The com.google.a fragment: GsonBuilder builds a Gson, and the adapters TreeTypeAdapter (through
 * FutureTypeAdapter), DoubleAdapter and FloatAdapter write and read JSON with it.
 */
public class GsonFragmentTest {

    private final Gson gson = new GsonBuilder().create();

    @Test
    public void dateAdapterWritesAndReadsADate() throws IOException {
        TypeToken dateType = TypeToken.get(Date.class);
        // The factory is made for the Date type token, so create yields the adapter for that type,
        // which the next line checks before it is wrapped.
        TypeAdapter adapter = TreeTypeAdapter.newFactory(dateType, new DefaultDateTypeAdapter("yyyy-MM-dd HH:mm:ss")).create(gson, dateType);
        assertTrue(adapter instanceof TreeTypeAdapter);
        // The round trips below go through this wrapper, which works only once setDelegate has
        // given it the adapter to forward to.
        FutureTypeAdapter future = new FutureTypeAdapter();
        future.setDelegate(adapter);

        // The deprecated constructor counts years from 1900 and months from 0, so these fields
        // give the text asserted below.
        Date date = new Date(120, 0, 2, 3, 4, 5);
        String json = write(future, date);
        assertEquals("\"2020-01-02 03:04:05\"", json);
        assertEquals(date, read(future, json));
        // A JSON null literal reads back as Java null instead of throwing.
        assertNull(read(future, "null"));
    }

    @Test
    public void doubleAndFloatAdaptersWriteNumbersAndReadNull() throws IOException {
        assertEquals("1.5", write(new DoubleAdapter(gson), 1.5d));
        assertEquals("2.25", write(new FloatAdapter(gson), 2.25f));
        // read returns an Object, so this uses assertEquals(Object, Object), and 0.5d is boxed to
        // a Double to compare equal.
        assertEquals(0.5d, read(new DoubleAdapter(gson), "0.5"));
        assertNull(read(new DoubleAdapter(gson), "null"));
        assertNull(read(new FloatAdapter(gson), "null"));
    }

    @Test
    public void nanAndInfinitiesAreRefused() {
        // write sits inside the lambda because it declares IOException, which the runnable that
        // assertThrows takes is allowed to throw.
        assertThrows(IllegalArgumentException.class, () -> write(new DoubleAdapter(gson), Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> write(new FloatAdapter(gson), Float.POSITIVE_INFINITY));
    }

    /**
     * Writes one value and returns exactly the text the adapter produced, with no surrounding
     * whitespace.
     */
    private static String write(TypeAdapter adapter, Object value) throws IOException {
        StringWriter out = new StringWriter();
        adapter.write(new JsonWriter(out), value);
        return out.toString();
    }

    private static Object read(TypeAdapter adapter, String json) throws IOException {
        return adapter.read(new JsonReader(new StringReader(json)));
    }
}
