package com.ez.eclient.service.rsrv.resolutions;

import com.ez.mainframe.override.resolutions.Translate;
import com.ez.mainframe.override.resolutions.model.JournalEntry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Stand-in for the manual resolutions service: an HTTP server on loopback that keeps an in-memory
 * journal of entries per project name and reads and writes their JSON through Translate. A reply
 * is {"data": ...} with status 200; an error is {"error": ..., "code": ..., "msg": ...} with a 4xx
 * status. A project with no journal yet answers 404 to every call but register.
 */
public class ResolutionsServer {

	/** The query parameters that name a location, in the order of {@link #location}. */
	private static final String[] LOCATION = { "dp", "dl", "st", "rt", "ri", "cn", "cp", "cs" };

	private static final int DELETED = 1;

	private final Map<String, List<JournalEntry>> journals = new HashMap<>();
	private final HttpServer server;
	private long lastDate;

	/**
	 * Starts the server on loopback.
	 * 
	 * @param port
	 *            the port, or 0 for any free one
	 */
	public ResolutionsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL of the server, for the system property resolutions.url. */
	public String getUrl() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonObjectBuilder reply = Json.createObjectBuilder();
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			JsonObject body = "GET".equals(exchange.getRequestMethod()) ? null
					: Json.createReader(exchange.getRequestBody()).readObject();
			String project = body != null ? body.getString("project") : query.get("pn");
			reply.add("data", answer(exchange.getRequestURI().getPath().substring(1), project, query, body));
		} catch (Failure f) {
			status = f.status;
			reply.add("error", status == 404 ? "Not Found" : "Bad Request").add("code", status).add("msg",
					f.getMessage());
		}
		byte[] bytes = reply.build().toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonValue answer(String call, String project, Map<String, String> query, JsonObject body) {
		if (call.equals("register")) {
			if (!body.getBoolean("save")) {
				return JsonValue.EMPTY_JSON_OBJECT;
			}
			String type = body.getString("type");
			int programType;
			try {
				programType = Integer.parseInt(type);
			} catch (NumberFormatException e) {
				throw new Failure(400, "the program type " + type + " is not a number");
			}
			return Translate.entryAsJSON(append(journals.computeIfAbsent(project, p -> new ArrayList<>()),
					body.getJsonObject("toApply"), programType, body.getString("id"),
					body.getString("ancestor", null)));
		}
		List<JournalEntry> journal = journals.get(project);
		if (journal == null) {
			throw new Failure(404, "no journal for project " + project);
		}
		switch (call) {
		case "current":
			return array(journal.stream().filter(e -> e.used && e.state != DELETED));
		case "last":
			boolean onlyManual = "true".equals(query.get("om"));
			JournalEntry last = null;
			for (JournalEntry e : journal) {
				if (at(e, query) && e.state != DELETED
						&& (!onlyManual || (e.resolution != null && e.resolution.isManual()))) {
					last = e;
				}
			}
			return last == null ? JsonValue.EMPTY_JSON_OBJECT : Translate.entryAsJSON(last);
		case "applied":
			return array(journal.stream().filter(e -> at(e, query)));
		case "delete":
			JournalEntry deleted = find(journal, body.getJsonObject("delete"));
			deleted.state = DELETED;
			deleted.used = false;
			return Translate.entryAsJSON(deleted);
		case "reapply":
			return reapply(journal, body);
		case "matching":
			List<String> location = location(Translate.toEntry(body.getJsonObject("entry")));
			return array(journal.stream().filter(e -> location(e).equals(location)));
		default:
			throw new Failure(404, "no call " + call);
		}
	}

	/**
	 * The overriden entry becomes unused; toApply is appended with the program type and context of
	 * the unused entry, else of the overriden one; with no toApply, the unused entry is used again.
	 */
	private JsonValue reapply(List<JournalEntry> journal, JsonObject body) {
		JournalEntry unused = find(journal, body.getJsonObject("unused"));
		JournalEntry overriden = find(journal, body.getJsonObject("overriden"));
		JsonObject toApply = body.getJsonObject("toApply");
		JournalEntry from = unused != null ? unused : overriden;
		if (toApply != null && from == null) {
			throw new Failure(400, "no entry gives the program type of the resolution to reapply");
		}
		if (overriden != null) {
			overriden.used = false;
		}
		if (toApply != null) {
			return Translate.entryAsJSON(append(journal, toApply, from.programType, from.contextSid,
					body.getString("ancestor", null)));
		}
		if (unused != null) {
			unused.used = true;
		}
		return JsonValue.EMPTY_JSON_OBJECT;
	}

	/**
	 * Appends a used entry made from a resolution's JSON, which already holds the entry's stmtType,
	 * resType, index, contextName, contextPath and contextSeq; the entries at its location are no
	 * longer used, and its rank is how many entries the location now has.
	 */
	private JournalEntry append(List<JournalEntry> journal, JsonObject toApply, int programType,
			String contextSid, String ancestor) {
		lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
		JournalEntry entry = Translate.toEntry(Json.createObjectBuilder(toApply).add("date", "date(" + lastDate + ")")
				.add("user", System.getProperty("user.name")).add("used", true).add("state", 0)
				.add("callPath", toApply.getString("path")).add("callLine", toApply.getInt("line"))
				.add("programType", programType).add("rank", 1).add("contextSid", contextSid)
				.add("resolution", toApply).build());
		entry.newValues = entry.resolution.values;
		entry.programAncestor = ancestor;
		List<String> location = location(entry);
		for (JournalEntry e : journal) {
			if (location(e).equals(location)) {
				e.used = false;
				entry.rank++;
			}
		}
		journal.add(entry);
		return entry;
	}

	/** The entry of the journal with the date of the given entry; null for no entry. */
	private static JournalEntry find(List<JournalEntry> journal, JsonObject entry) {
		if (entry == null) {
			return null;
		}
		Date date = Translate.toEntry(entry).date;
		return journal.stream().filter(e -> e.date.equals(date)).findFirst()
				.orElseThrow(() -> new Failure(404, "no entry of " + date.getTime() + " in the journal"));
	}

	private static List<String> location(JournalEntry e) {
		return Arrays.asList(e.callPath, String.valueOf(e.callLine), String.valueOf(e.stmtType),
				String.valueOf(e.resType), String.valueOf(e.index), e.contextName, e.contextPath,
				String.valueOf(e.contextSeq));
	}

	/** Whether the entry is at the query's location; a parameter missing or "null" matches any value. */
	private static boolean at(JournalEntry e, Map<String, String> query) {
		List<String> location = location(e);
		for (int i = 0; i < LOCATION.length; i++) {
			String value = query.get(LOCATION[i]);
			if (value != null && !value.equals("null") && !value.equals(location.get(i))) {
				return false;
			}
		}
		return true;
	}

	private static JsonValue array(Stream<JournalEntry> entries) {
		JsonArrayBuilder array = Json.createArrayBuilder();
		entries.forEach(e -> array.add(Translate.entryAsJSON(e)));
		return array.build();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String parameter : raw.split("&")) {
				String[] pair = parameter.split("=", 2);
				query.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** An error reply. */
	private static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}
}
