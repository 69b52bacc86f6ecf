/*
 * Creates Gson JsonWriter instances over a Writer with Gson's default settings.
 */
package com.esri.arcgisruntime.internal.util;

import com.google.gson.stream.JsonWriter;

import java.io.Writer;

public final class JsonUtils {

	private JsonUtils() {
	}

	public static JsonWriter createJsonWriter(Writer writer) {
		return new JsonWriter(writer);
	}
}
