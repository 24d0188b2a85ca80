/*
 * Turns a JSON number into a Date directly and passes any other form to a plain Gson.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads a date given as epoch milliseconds (as the server sends it) or as text in the form that a
 * plain Gson writes (as the app stores it).
 */
public class DateAdapter implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// A number is taken as milliseconds, so 1000 gives one second after the epoch; a string as
		// Gson writes it goes to the default parsing below.
		if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
			return new Date(json.getAsLong());
		}
		return new Gson().fromJson(json, Date.class);
	}
}
