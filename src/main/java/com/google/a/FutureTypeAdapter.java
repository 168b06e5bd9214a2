/*
 * Stands in for an adapter that is not built yet, so a reference can be handed out first and the
 * real adapter supplied later through setDelegate. Once a delegate is set, every read and write is
 * forwarded to it, so setDelegate must run before first use.
 */
package com.google.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class FutureTypeAdapter extends TypeAdapter {
	private TypeAdapter delegate;

	/**
	 * The delegate can be set only once. A second call throws AssertionError.
	 */
	public void setDelegate(TypeAdapter delegate) {
		if (this.delegate != null) {
			throw new AssertionError();
		}
		this.delegate = delegate;
	}

	@Override
	public void write(JsonWriter out, Object value) throws IOException {
		// Reading or writing before a delegate is set throws IllegalStateException.
		if (delegate == null) {
			throw new IllegalStateException();
		}
		delegate.write(out, value);
	}

	@Override
	public Object read(JsonReader in) throws IOException {
		if (delegate == null) {
			throw new IllegalStateException();
		}
		return delegate.read(in);
	}
}
