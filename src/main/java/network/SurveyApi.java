/*
 * Builds one JSON request per job action, posts it to the profile's server through HttpRequest and
 * returns the raw reply, from which readStat can read the Stat parameter. Every call carries the
 * profile's user name, password and app version code, followed by the action's own name and value
 * pairs. A missing reply becomes ServerException for HTTP status 400 or above and NetworkException
 * otherwise.
 */
package network;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.QuanoTo.BuildConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import errors.NetworkException;
import errors.ServerException;
import http.HttpRequest;
import util.UrlUtils;

/**
 * The job calls of the server's data set interface. Each returns the reply text as it came.
 */
public class SurveyApi {
	private static final String DATASET_PATH = "/Apps/com.MobiAuditJobs/";

	/**
	 * The profile's server, or the app's server when the profile has no URL of its own.
	 */
	public static String getBaseUrl(Profile profile) {
		String url = profile.getUrl();
		// An empty URL counts as missing, just like null.
		return (url == null || url.equals("")) ? MobiAuditApplication.serverUrl : url;
	}

	/**
	 * The Stat return value of a reply: null when the call was accepted, else the refusal text.
	 * Throws when the reply has no Stat.
	 */
	public static String readStat(String reply) {
		// Walks dataset, schema and parameters; a reply missing any of these levels throws from
		// Gson instead of returning null.
		JsonArray parameters = JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("dataset")
				.getAsJsonObject("schema").getAsJsonArray("parameters");
		for (JsonElement parameter : parameters) {
			if (parameter.getAsJsonObject().get("name").getAsString().equals("Stat")) {
				JsonElement value = parameter.getAsJsonObject().get("returnvalue");
				// A JSON null return value means accepted; any other value, such as a refusal
				// text, is returned as a string.
				return value.isJsonNull() ? null : value.getAsString();
			}
		}
		throw new IllegalStateException("Missing Stat param");
	}

	public static String getInbox(Profile profile) throws NetworkException, ServerException {
		return callDataSet(profile, "MAJ_Inbox");
	}

	public static String getRescheduleDates(Profile profile, String serverId) throws NetworkException, ServerException {
		return callDataSet(profile, "MAJ_GetRescheduleDates", "ServerID", serverId);
	}

	public static String rescheduleSurvey(Profile profile, String surveyId, String date) throws NetworkException, ServerException {
		return callDataSet(profile, "MAJ_RescheduleJob", "SurveyID", surveyId, "Date", date);
	}

	public static String acceptSurvey(Profile profile, String serverId) throws NetworkException, ServerException {
		return callDataSet(profile, "MAJ_AcceptJob", "ServerID", serverId);
	}

	public static String declineSurvey(Profile profile, String serverId, String reason) throws NetworkException, ServerException {
		return callDataSet(profile, "MAJ_DeclineJob", "ServerID", serverId, "Reason", reason);
	}

	public static String submitSurvey(Profile profile, String serverId) throws NetworkException, ServerException {
		return callDataSet(profile, "MAJ_SubmitJob", "ServerID", serverId);
	}

	/**
	 * Sends the user's credentials, the app version and the given name/value pairs.
	 */
	private static String callDataSet(Profile profile, String dataSetName, String... nameValues) throws NetworkException, ServerException {
		JsonObject dataset = new JsonObject();
		dataset.addProperty("datasetname", DATASET_PATH + dataSetName);
		dataset.addProperty("dataformat", "json");
		JsonArray parameters = new JsonArray();
		addParameter(parameters, "Username", profile.getUsername());
		addParameter(parameters, "Password", profile.getPassword());
		addParameter(parameters, "AppVersion", String.valueOf(BuildConfig.VERSION_CODE));
		// nameValues must hold pairs; rescheduleSurvey passes SurveyID and Date, so the parameters
		// become Username, Password, AppVersion, SurveyID and Date in that order.
		for (int i = 0; i < nameValues.length; i += 2) {
			addParameter(parameters, nameValues[i], nameValues[i + 1]);
		}
		JsonObject data = new JsonObject();
		data.addProperty("action", "exec");
		data.add("dataset", dataset);
		data.add("parameters", parameters);

		HttpRequest request = new HttpRequest();
		request.setUrl(getBaseUrl(profile) + "/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true");
		// The whole JSON travels URL-encoded in the single form field "post", after the fixed
		// query flags on the URL.
		request.setBody("post=" + UrlUtils.encode(data.toString()));
		String reply = request.execute();
		if (reply == null) {
			// A status of -1 or one below 400 means the connection or the read failed, so it is
			// reported as a network problem.
			if (request.getResponseCode() >= 400) {
				throw new ServerException(request.getResponseCode());
			}
			throw new NetworkException("No reply from " + getBaseUrl(profile));
		}
		return reply;
	}

	/**
	 * Each parameter becomes an object with name and value members; a null value, such as a
	 * missing password, is stored as JSON null.
	 */
	private static void addParameter(JsonArray parameters, String name, String value) {
		JsonObject parameter = new JsonObject();
		parameter.addProperty("name", name);
		parameter.addProperty("value", value);
		parameters.add(parameter);
	}
}
