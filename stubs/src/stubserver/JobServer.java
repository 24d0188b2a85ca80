/*
 * JobServer: a stand-in that replaces the app's job-board server for local runs and tests.
 *
 * It answers, from an in-memory copy of a JSON data file (stubs/jobserver-data.json):
 *   POST /mobiaudit/sync.asp                             login; lists the account's companies (XML)
 *   POST /mobiaudit/getDataSet.asp                       data sets on the aggregator (root) base
 *   POST /company/<companyId>/mobiaudit/getDataSet.asp   data sets on a company base
 * Data sets: account activation (token), inbox, reschedule dates, reschedule, accept, decline
 * and submit. Changes (used tokens, accepted, rescheduled, declined, submitted jobs) live in
 * memory only and are lost when the server stops. Any other path answers 404.
 *
 * Run it alone (JDK 17 source launcher, Gson 2.10.1 on the class path):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
 *       stubs/src/stubserver/JobServer.java 8080 [stubs/jobserver-data.json]
 * Tests start it in-process: new JobServer(path).start(0) returns the port; stop() ends it.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobServer
{
	private static final String ACTIVATION = "MAJAggregator_SecurityUsers_CreateMAJShopper";
	private static final List<String> JOB_DATA_SETS = List.of("MAJ_GetRescheduleDates", "MAJ_RescheduleJob",
			"MAJ_AcceptJob", "MAJ_DeclineJob", "MAJ_SubmitJob");
	private static final Duration TOKEN_LIFETIME = Duration.ofHours(48);

	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final int minAppVersion;
	private final List<JsonObject> accounts = new ArrayList<>();
	private final Map<String, JsonObject> companies = new LinkedHashMap<>();
	private final Map<String, JsonObject> tokens = new LinkedHashMap<>();
	private final Map<String, JsonObject> jobs = new LinkedHashMap<>();
	private HttpServer server;

	/** One HTTP answer. */
	private record Reply(int status, String contentType, String body)
	{
	}

	public JobServer(Path dataFile) throws IOException
	{
		JsonObject data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
		minAppVersion = data.get("minAppVersion").getAsInt();
		for (JsonElement e : data.getAsJsonArray("accounts"))
		{
			accounts.add(e.getAsJsonObject().deepCopy());
		}
		for (JsonElement e : data.getAsJsonArray("companies"))
		{
			companies.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject().deepCopy());
		}
		// Token ages are relative to the moment the data is loaded.
		Instant loaded = Instant.now();
		for (JsonElement e : data.getAsJsonArray("tokens"))
		{
			JsonObject token = e.getAsJsonObject().deepCopy();
			long ageMillis = (long) (token.get("issuedHoursAgo").getAsDouble() * 3_600_000);
			token.addProperty("issuedAt", loaded.minusMillis(ageMillis).toEpochMilli());
			token.addProperty("used", bool(token, "used"));
			tokens.put(str(token, "token"), token);
		}
		// Each job's object is also its live state: declined, declineReason, submitted and
		// plannedOn (an absolute yyyy-MM-dd, set once the job is rescheduled) are added here.
		for (JsonElement e : data.getAsJsonArray("jobs"))
		{
			JsonObject job = e.getAsJsonObject().deepCopy();
			job.addProperty("declined", false);
			job.addProperty("submitted", false);
			jobs.put(str(job, "id"), job);
		}
	}

	/** Binds 127.0.0.1 on port (0 = any free port), starts, and returns the actual port. */
	public int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	/** A copy of the job's current state, or null when there is no such job. */
	public synchronized JsonObject job(String jobId)
	{
		JsonObject job = jobs.get(jobId);
		return job == null ? null : job.deepCopy();
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("Usage: JobServer <port> [data file, default stubs/jobserver-data.json]");
			System.exit(2);
		}
		JobServer jobServer = new JobServer(Path.of(args.length > 1 ? args[1] : "stubs/jobserver-data.json"));
		int port = jobServer.start(Integer.parseInt(args[0]));
		System.out.println("JobServer listening on http://127.0.0.1:" + port);
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Reply reply;
			synchronized (this)
			{
				try
				{
					reply = route(exchange);
				}
				catch (RuntimeException e)
				{
					reply = new Reply(500, "text/plain; charset=utf-8", "Server error: " + e);
				}
			}
			byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", reply.contentType());
			exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private Reply route(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if (!"POST".equals(exchange.getRequestMethod()))
		{
			return notFound(path);
		}
		// A company base is /company/<id>; everything else is on the aggregator root.
		JsonObject company = null;
		String rest = path;
		if (path.startsWith("/company/"))
		{
			int slash = path.indexOf('/', "/company/".length());
			company = slash < 0 ? null : companies.get(path.substring("/company/".length(), slash));
			if (company == null)
			{
				return notFound(path);
			}
			rest = path.substring(slash);
		}
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (company == null && rest.equalsIgnoreCase("/mobiaudit/sync.asp"))
		{
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null)
			{
				host = "127.0.0.1:" + server.getAddress().getPort();
			}
			return new Reply(200, "text/xml; charset=utf-8", login(form, "http://" + host));
		}
		if (rest.equalsIgnoreCase("/mobiaudit/getDataSet.asp"))
		{
			return new Reply(200, "application/json; charset=utf-8", gson.toJson(dataSet(form.get("post"), company)));
		}
		return notFound(path);
	}

	private static Reply notFound(String path)
	{
		return new Reply(404, "text/plain; charset=utf-8", "Not found: " + path);
	}

	private static Map<String, String> parseForm(String body)
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&"))
		{
			if (!pair.isEmpty())
			{
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	// ---- Login ----

	private String login(Map<String, String> form, String root)
	{
		JsonObject account = account(form.get("username"), form.get("password"));
		if (account == null)
		{
			return "<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>";
		}
		StringBuilder xml = new StringBuilder("<Response stat=\"ok\" username=\"").append(xmlEscape(str(account, "username")))
				.append("\" identityAlias=\"").append(xmlEscape(str(account, "identityAlias"))).append("\">");
		for (JsonElement id : account.getAsJsonArray("companies"))
		{
			JsonObject company = companies.get(id.getAsString());
			if (company != null)
			{
				xml.append("<Survey url=\"").append(xmlEscape(root + "/company/" + str(company, "id")))
						.append("\" mspName=\"").append(xmlEscape(str(company, "name")))
						.append("\" mspEmail=\"").append(xmlEscape(str(company, "email")))
						.append("\" mspPhone=\"").append(xmlEscape(str(company, "phone")))
						.append("\" mspId=\"").append(xmlEscape(str(company, "id"))).append("\"/>");
			}
		}
		return xml.append("</Response>").toString();
	}

	private static String xmlEscape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	// ---- Data sets ----

	private JsonObject dataSet(String post, JsonObject company)
	{
		String name;
		Map<String, String> params = new HashMap<>();
		try
		{
			JsonObject request = JsonParser.parseString(post == null ? "" : post).getAsJsonObject();
			name = request.getAsJsonObject("dataset").get("datasetname").getAsString();
			if (request.has("parameters"))
			{
				for (JsonElement e : request.getAsJsonArray("parameters"))
				{
					params.put(str(e.getAsJsonObject(), "name"), str(e.getAsJsonObject(), "value"));
				}
			}
		}
		catch (RuntimeException e)
		{
			return stat("badRequest");
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.equals(ACTIVATION))
		{
			return activate(params.get("AuthenticationToken"));
		}
		if (!name.equals("MAJ_Inbox") && !JOB_DATA_SETS.contains(name))
		{
			return stat("unknownDataSet");
		}
		if (!versionOk(params.get("AppVersion")))
		{
			return stat("versionConflict");
		}
		JsonObject account = account(params.get("Username"), params.get("Password"));
		if (account == null)
		{
			return stat("authenticationFailure");
		}
		if (name.equals("MAJ_Inbox"))
		{
			return inbox(account, company);
		}
		JsonObject job = openJob(params.get(name.equals("MAJ_RescheduleJob") ? "SurveyID" : "ServerID"), account, company);
		if (job == null)
		{
			return stat("notFound");
		}
		switch (name)
		{
			case "MAJ_GetRescheduleDates":
				return rescheduleDates(job);
			case "MAJ_RescheduleJob":
				return reschedule(job, params.get("Date"));
			case "MAJ_AcceptJob":
				job.addProperty("acceptanceRequired", false);
				return stat(null);
			case "MAJ_DeclineJob":
				if ("1".equals(str(job, "isNotDecline")))
				{
					return stat("declineNotAllowed");
				}
				job.addProperty("declined", true);
				job.addProperty("declineReason", params.getOrDefault("Reason", ""));
				return stat(null);
			default: // MAJ_SubmitJob
				if (!"complete".equals(str(job, "stat")) && !"1".equals(str(job, "allowSendIncomplete")))
				{
					return stat("notComplete");
				}
				job.addProperty("submitted", true);
				return stat(null);
		}
	}

	/** {"dataset":{"schema":{"parameters":[{"name":"Stat","returnvalue":text}]}}}; null text = success. */
	private static JsonObject stat(String text)
	{
		return obj("dataset", obj("schema", obj("parameters", arr(obj("name", "Stat", "returnvalue", text)))));
	}

	private boolean versionOk(String appVersion)
	{
		try
		{
			return appVersion != null && Integer.parseInt(appVersion.trim()) >= minAppVersion;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private JsonObject activate(String tokenValue)
	{
		JsonObject token = tokenValue == null ? null : tokens.get(tokenValue.trim());
		JsonObject row;
		if (token == null || bool(token, "used"))
		{
			row = obj("stat", "Authentication token is not valid!");
		}
		else if (Instant.ofEpochMilli(token.get("issuedAt").getAsLong()).plus(TOKEN_LIFETIME).isBefore(Instant.now()))
		{
			row = obj("stat", "Authentication token has expired!");
		}
		else
		{
			token.addProperty("used", true);
			row = obj("stat", "ok", "Email", str(token, "email"));
		}
		return obj("dataset", obj("data", arr(new JsonArray(), arr(row))));
	}

	private JsonObject inbox(JsonObject account, JsonObject company)
	{
		JsonArray surveys = new JsonArray();
		for (JsonObject job : jobs.values())
		{
			if (isOpenJobOf(job, account, company))
			{
				surveys.add(survey(job));
			}
		}
		return obj("inboxJSONLocal", obj("surveys", surveys));
	}

	private JsonObject survey(JsonObject job)
	{
		long planned = plannedDate(job).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		JsonArray custom = job.has("pay") ? arr(obj("name", "Pay", "value", str(job, "pay"))) : new JsonArray();
		return obj("id", str(job, "id"), "serverID", str(job, "id"), "name", str(job, "name"),
				"location", str(job, "location"), "plannedDate", planned, "packageID", str(job, "packageID"),
				"stat", str(job, "stat"), "allowSendIncomplete", job.has("allowSendIncomplete") ? str(job, "allowSendIncomplete") : "0",
				"certIDsCSV", str(job, "certIDsCSV"), "acceptanceRequired", bool(job, "acceptanceRequired"),
				"returnedToShopper", false, "hasAttachments", false, "warnings", 0,
				"isNotDecline", job.has("isNotDecline") ? str(job, "isNotDecline") : "0",
				"protoId", str(job, "protoId"), "locid", str(job, "locid"), "customProperties", custom,
				"template", false, "sync", false);
	}

	private JsonObject rescheduleDates(JsonObject job)
	{
		LocalDate today = LocalDate.now();
		JsonArray weekdays = new JsonArray();
		for (JsonElement day : array(job, "blockedWeekdays"))
		{
			weekdays.add(obj("DayOfTheWeek", day.getAsInt()));
		}
		JsonArray ranges = new JsonArray();
		int days = intOf(job, "rescheduleDays");
		if (days > 0)
		{
			// Nothing up to today, nothing after the last allowed day, then the blocked ranges.
			ranges.add(range(null, today));
			ranges.add(range(today.plusDays(days + 1), null));
			for (JsonElement e : array(job, "blockedRanges"))
			{
				JsonObject r = e.getAsJsonObject();
				ranges.add(range(today.plusDays(intOf(r, "fromInDays")), today.plusDays(intOf(r, "toInDays"))));
			}
		}
		return obj("dataset", obj("data", arr(weekdays, ranges)));
	}

	private static JsonObject range(LocalDate from, LocalDate to)
	{
		return obj("DateFrom", from == null ? null : from.toString(), "DateTo", to == null ? null : to.toString());
	}

	private JsonObject reschedule(JsonObject job, String dateText)
	{
		LocalDate today = LocalDate.now();
		LocalDate date;
		try
		{
			date = LocalDate.parse(dateText == null ? "" : dateText.trim());
		}
		catch (DateTimeParseException e)
		{
			return stat("dateNotAvailable");
		}
		boolean free = date.isAfter(today) && !date.isAfter(today.plusDays(intOf(job, "rescheduleDays")));
		int weekday = date.getDayOfWeek().getValue() % 7 + 1; // Calendar numbering, 1 = Sunday
		for (JsonElement day : array(job, "blockedWeekdays"))
		{
			free &= day.getAsInt() != weekday;
		}
		for (JsonElement e : array(job, "blockedRanges"))
		{
			JsonObject r = e.getAsJsonObject();
			free &= date.isBefore(today.plusDays(intOf(r, "fromInDays"))) || date.isAfter(today.plusDays(intOf(r, "toInDays")));
		}
		if (!free)
		{
			return stat("dateNotAvailable");
		}
		job.addProperty("plannedOn", date.toString());
		return stat(null);
	}

	// ---- Lookups and helpers ----

	/** The account with this user name (trimmed, any case) and password, or null. */
	private JsonObject account(String username, String password)
	{
		if (username == null || password == null)
		{
			return null;
		}
		for (JsonObject account : accounts)
		{
			if (str(account, "username").equalsIgnoreCase(username.trim()) && str(account, "password").equals(password))
			{
				return account;
			}
		}
		return null;
	}

	/** The job with this id when it is the account's, in this company, and neither declined nor submitted. */
	private JsonObject openJob(String jobId, JsonObject account, JsonObject company)
	{
		JsonObject job = jobId == null ? null : jobs.get(jobId.trim());
		return job != null && isOpenJobOf(job, account, company) ? job : null;
	}

	private static boolean isOpenJobOf(JsonObject job, JsonObject account, JsonObject company)
	{
		return company != null && str(job, "company").equals(str(company, "id"))
				&& str(job, "user").equalsIgnoreCase(str(account, "username"))
				&& !bool(job, "declined") && !bool(job, "submitted");
	}

	private static LocalDate plannedDate(JsonObject job)
	{
		if (job.has("plannedOn"))
		{
			return LocalDate.parse(str(job, "plannedOn"));
		}
		return LocalDate.now().plusDays(intOf(job, "plannedInDays"));
	}

	private static String str(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static boolean bool(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	private static JsonArray array(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
	}

	/** 0 when absent. */
	private static int intOf(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	/** A JSON object from key, value pairs; a value is a JsonElement, String, Number, Boolean or null. */
	private static JsonObject obj(Object... keysAndValues)
	{
		JsonObject o = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			Object v = keysAndValues[i + 1];
			o.add((String) keysAndValues[i], v instanceof JsonElement e ? e : v == null ? JsonNull.INSTANCE
					: v instanceof Boolean b ? new JsonPrimitive(b) : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	private static JsonArray arr(JsonElement... items)
	{
		JsonArray a = new JsonArray();
		for (JsonElement item : items)
		{
			a.add(item);
		}
		return a;
	}
}
