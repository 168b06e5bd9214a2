package com.google.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class q extends al {
	private al a;

	/**
	 * The delegate can be set only once. A second call throws AssertionError.
	 */
	public void a(al delegate) {
		if (this.a != null) {
			throw new AssertionError();
		}
		a = delegate;
	}

	@Override
	public void a(JsonWriter out, Object value) throws IOException {
		// Reading or writing before a delegate is set throws IllegalStateException.
		if (a == null) {
			throw new IllegalStateException();
		}
		a.a(out, value);
	}

	@Override
	public Object b(JsonReader in) throws IOException {
		if (a == null) {
			throw new IllegalStateException();
		}
		return a.b(in);
	}
}
