/*
 * Parses JSON into the requested type with a Gson that reads Date values through DateAdapter.
 */
package json;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson with the app's date reading.
 */
public class JsonConverter {

	public Object fromJson(String json, Type type) {
		// A new Gson is built on every call.
		return new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create().fromJson(json, type);
	}
}
