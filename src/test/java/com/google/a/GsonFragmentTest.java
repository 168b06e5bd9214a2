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
 * The com.google.a fragment: r builds a Gson, and the adapters ai (through q), n and o write and
 * read JSON with it.
 */
public class GsonFragmentTest {

    private final Gson gson = new r().a();

    @Test
    public void dateAdapterWritesAndReadsADate() throws IOException {
        TypeToken dateType = TypeToken.get(Date.class);
        al adapter = ai.a(dateType, new DefaultDateTypeAdapter("yyyy-MM-dd HH:mm:ss")).a(gson, dateType);
        assertTrue(adapter instanceof ai);
        q future = new q();
        future.a(adapter);

        Date date = new Date(120, 0, 2, 3, 4, 5);
        String json = write(future, date);
        assertEquals("\"2020-01-02 03:04:05\"", json);
        assertEquals(date, read(future, json));
        assertNull(read(future, "null"));
    }

    @Test
    public void doubleAndFloatAdaptersWriteNumbersAndReadNull() throws IOException {
        assertEquals("1.5", write(new n(gson), 1.5d));
        assertEquals("2.25", write(new o(gson), 2.25f));
        assertEquals(0.5d, read(new n(gson), "0.5"));
        assertNull(read(new n(gson), "null"));
        assertNull(read(new o(gson), "null"));
    }

    @Test
    public void nanAndInfinitiesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> write(new n(gson), Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> write(new o(gson), Float.POSITIVE_INFINITY));
    }

    private static String write(al adapter, Object value) throws IOException {
        StringWriter out = new StringWriter();
        adapter.a(new JsonWriter(out), value);
        return out.toString();
    }

    private static Object read(al adapter, String json) throws IOException {
        return adapter.b(new JsonReader(new StringReader(json)));
    }
}
