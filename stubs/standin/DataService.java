package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the drugstore data service: serves the SQLite database built from drugstores.txt
 * (with an ETag, and 304 when the client has it), the duty-guard shifts of a date and the
 * drugstores of a shift as GeoJSON.
 *
 * Shifts rotate over the dates: the 24-hour duty guard "gl" every day, one of four groups of
 * ordinary drugstores; the short one "gc" on weekdays that are the first of a month (a holiday);
 * the reinforcement "gr" on Saturdays of even weeks; each of these with one of two groups.
 */
class DataService {
	private final StandInServer server;
	private final byte[] database;
	private final String etag;
	/** Phones and places of the ordinary drugstores, in data order. */
	private final List<String[]> ordinary = new ArrayList<String[]>();

	DataService(StandInServer server) throws IOException {
		this.server = server;
		try {
			database = buildDatabase();
			etag = "\"" + String.format("%040x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-1").digest(database))) + "\"";
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads drugstores.txt into a new SQLite database and returns its bytes.
	 */
	private byte[] buildDatabase() throws Exception {
		File file = File.createTempFile("drugstores", ".db");
		file.delete();
		Class.forName("org.sqlite.JDBC");
		Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		BufferedReader reader = new BufferedReader(new InputStreamReader(DataService.class.getResourceAsStream("drugstores.txt"), StandardCharsets.UTF_8));
		PreparedStatement insert = null;
		String table = null;
		for (String line; (line = reader.readLine()) != null;) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("table ")) {
				String[] words = line.split(" ");
				table = words[1];
				StringBuilder columns = new StringBuilder(), marks = new StringBuilder();
				for (int i = 2; i < words.length; i++) {
					String[] column = words[i].split(":");
					columns.append(i > 2 ? ", " : "").append(column[0]).append(' ').append(column[1]);
					marks.append(i > 2 ? ", ?" : "?");
				}
				Statement create = connection.createStatement();
				create.execute("CREATE TABLE " + table + " (" + columns + ")");
				create.close();
				insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")");
				continue;
			}
			String[] values = line.split("\\|");
			for (int i = 0; i < values.length; i++)
				insert.setString(i + 1, values[i]);
			insert.executeUpdate();
			if (table.equals("drugstores") && values[5].equals("o"))
				ordinary.add(values);
		}
		reader.close();
		connection.close();
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		return bytes;
	}

	void register(HttpServer http) {
		http.createContext("/db", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				server.log(exchange);
				exchange.getResponseHeaders().set("ETag", etag);
				if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
					StandInServer.send(exchange, 304, null, null);
				else
					StandInServer.send(exchange, 200, "application/octet-stream", database);
			}
		});
		http.createContext("/shifts", json(new Answer() {
			public JSONObject answer(Map<String, String> query) throws Exception {
				return shifts(query.get("DATE"));
			}
		}, 400));
		http.createContext("/geojson", json(new Answer() {
			public JSONObject answer(Map<String, String> query) throws Exception {
				return drugstoresOfShift(query.get("SHIFT"));
			}
		}, 404));
	}

	private interface Answer {
		JSONObject answer(Map<String, String> query) throws Exception;
	}

	/**
	 * Answers with the JSON made from the request's query, or with the failure status and the
	 * reason when it can't be made.
	 */
	private HttpHandler json(final Answer answer, final int failure) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				server.log(exchange);
				try {
					byte[] body = answer.answer(StandInServer.query(exchange)).toString().getBytes(StandardCharsets.UTF_8);
					StandInServer.send(exchange, 200, "application/json; charset=utf-8", body);
				} catch (Exception e) {
					StandInServer.send(exchange, failure, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
				}
			}
		};
	}

	/**
	 * The shifts of a date given as dd/MM/yyyy: {"shifts":[{"gl":"L3"},...]}.
	 */
	JSONObject shifts(String date) throws ParseException, JSONException {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTime(format.parse(date));
		long epochDay = day.getTimeInMillis() / 86400000L;
		int weekday = day.get(Calendar.DAY_OF_WEEK);
		JSONArray shifts = new JSONArray();
		shifts.put(new JSONObject().put("gl", "L" + (epochDay % 4 + 1)));
		if (day.get(Calendar.DAY_OF_MONTH) == 1 && weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY)
			shifts.put(new JSONObject().put("gc", "C" + (epochDay % 2 + 1)));
		if (weekday == Calendar.SATURDAY && day.get(Calendar.WEEK_OF_YEAR) % 2 == 0)
			shifts.put(new JSONObject().put("gr", "R" + (epochDay % 2 + 1)));
		return new JSONObject().put("shifts", shifts);
	}

	/**
	 * The ordinary drugstores of a shift: shift L<n> has those whose position in the data is n - 1
	 * modulo 4, C<n> and R<n> those whose position is n - 1 modulo 2.
	 */
	JSONObject drugstoresOfShift(String shift) throws JSONException {
		int groups = shift.startsWith("L") ? 4 : 2;
		if (!shift.matches("[LCR][1-4]") || Integer.parseInt(shift.substring(1)) > groups)
			throw new IllegalArgumentException("No such shift: " + shift);
		int group = Integer.parseInt(shift.substring(1)) - 1;
		JSONArray features = new JSONArray();
		for (int i = group; i < ordinary.size(); i += groups) {
			String[] drugstore = ordinary.get(i);
			JSONObject geometry = new JSONObject().put("type", "Point")
					.put("coordinates", new JSONArray().put(Double.parseDouble(drugstore[0])).put(Double.parseDouble(drugstore[1])));
			JSONObject properties = new JSONObject().put("ref", "tel:" + drugstore[4].replaceAll("\\s+", "")).put("name", drugstore[2]);
			features.put(new JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", properties));
		}
		return new JSONObject().put("type", "FeatureCollection").put("features", features);
	}
}
