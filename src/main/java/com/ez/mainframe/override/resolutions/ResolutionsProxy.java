/*
 * Turns project, code-location and journal-entry data into HTTP calls to the manual resolutions
 * service and parses its JSON replies into JournalEntry and Resolution objects. Each public
 * operation first resolves the ManualResolutionsService (through checkCCSService) to get its
 * endpoint URL. Read operations encode their arguments as query parameters and go through
 * runRequest; write operations serialize a JSON body and go through maybeChangeRequest. Both hand
 * the response to a ResolutionContentConsumer, which keeps either the 200 body or a
 * ResolutionException built from the service's error JSON. Most failures are logged and rethrown
 * wrapped in a RuntimeException carrying a localized message.
 */
package com.ez.mainframe.override.resolutions;

import com.ez.eclient.service.rsrv.resolutions.ManualResolutionsService;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.override.resolutions.internal.Messages;
import com.ez.mainframe.override.resolutions.model.JournalEntry;
import com.ez.mainframe.override.resolutions.model.Resolution;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.service.HTTPErrorHandler;
import com.ibm.ad.oauth2.service.SSOService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy between the client and the manual resolutions service.
 */
public class ResolutionsProxy {

	/** Copyright notice. */
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Example Vendor\n" //$NON-NLS-N$
			+ "5737-B16\n" //$NON-NLS-N$
			+ "© Copyright Example Vendor 2003, 2019.\n" //$NON-NLS-N$
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n" //$NON-NLS-N$
			+ "restricted by GSA ADP Schedule Contract with Example Vendor." //$NON-NLS-N$
			+ "\n\n"; //$NON-NLS-N$

	/**
	 * Shared by the static methods and by the nested consumer and error handler classes.
	 */
	private static final Logger L = LoggerFactory
			.getLogger(ResolutionsProxy.class);

	/**
	 * Get all current resolutions of the project.
	 */
	public static List<JournalEntry> getAllCurrentResolutions(ProjectInfo pInfo) throws Exception {
		// Stays empty if runRequest returns null, which happens when no SSOService is registered;
		// the caller then gets an empty list rather than an exception.
		List<JournalEntry> ret = new ArrayList<JournalEntry>();
		// Called outside the try, so a missing or stopped service reaches the caller as the
		// ResolutionException from checkCCSService, unwrapped.
		ManualResolutionsService srv = checkCCSService();
		// prep http/https request
		String prjName = pInfo.getName();
		try {
			String endpoint = srv.getCurrentResolutionEndpoint();
			String request = prepareURL(endpoint, new Pair<>("pn", prjName));
			String content = runRequest(request);
			// The reply is expected to be a JSON object whose "data" member is an array of
			// entries.
			if (content != null) {
				JsonReader reader = Json.createReader(new StringReader(content));
				JsonObject root = reader.readObject();
				ret = Translate.toEntryList(root.getJsonArray("data"));
			} else {
				L.error(
						"null response content getting all current resolutions for project {}",
						prjName);
			}
			return ret;
		} catch (Exception e) {
			L.debug("while getting all current resolutions for project {}",
					prjName, e);
			// ResolutionException, for example one raised by runRequest on a non-200 status, is
			// rethrown as is so the caller keeps the HTTP code and service error fields; anything
			// else is wrapped.
			if (e instanceof ResolutionException)
				throw e;
			String exceptMsg = Messages.getString(ResolutionsProxy.class,
					"allResolutions.exception", new String[] { prjName });
			throw new RuntimeException(exceptMsg, e);
		}
	}

	/**
	 * Asks the service for the newest journal entry at one code location, identified by definition
	 * path and line, statement type, resolution type and index, program name and path, and context
	 * sequence; onlyManual is passed through as the "om" flag. Returns null when there is no
	 * response content.
	 */
	public static JournalEntry getLastEntry(ProjectInfo pInfo, String defPath,
			int defLine, int stmtTypeId, Integer resType, Integer idx,
			String prgName, String prgPath, Integer contextSeq,
			boolean onlyManual) {
		JournalEntry entry = null;
		ManualResolutionsService srv = checkCCSService();
		String endpoint = srv.getLastResolutionEndpoint();
		String prjName = pInfo.getName();
		try {
			// Null Integer arguments go through String.valueOf(Object) and are sent as the text
			// "null"; a null String argument makes URLEncoder throw inside prepareURL, which ends
			// in the catch below.
			String request = prepareURL(endpoint, new Pair<>("pn", prjName),
					new Pair<>("dp", defPath), new Pair<>("dl",
							String.valueOf(defLine)), new Pair<>("st",
							String.valueOf(stmtTypeId)), new Pair<>("rt",
							String.valueOf(resType)),
					new Pair<>("ri", String.valueOf(idx)),
					new Pair<>("cn", prgName), new Pair<>("cp", prgPath),
					new Pair<>("cs", String.valueOf(contextSeq)), new Pair<>(
							"om", String.valueOf(onlyManual)));
			String content = runRequest(request);
			// The reply's "data" member must be a single JSON object here, not an array.
			if (content != null) {
				JsonReader reader = Json.createReader(new StringReader(content));
				JsonObject root = reader.readObject();
				entry = Translate.toEntry(root.getJsonObject("data"));
			} else {
				L.error(
						"empty/null response while getting last entry for a resolution in project {}",
						prjName);
			}
			return entry;
		} catch (Exception e) {
			L.debug("while getting resolutions for project {}", prjName, e);
			// Unlike getAllCurrentResolutions, every failure, including a ResolutionException from
			// runRequest, is wrapped, so callers see the HTTP details only through getCause().
			throw new RuntimeException(Messages.getString(
					ResolutionsProxy.class, "lastEntry.exception"), e);
		}
	}

	/**
	 * Same location parameters as getLastEntry, minus the onlyManual flag, but it returns every
	 * applied entry keyed by its date. Here null content is an error rather than an empty result.
	 */
	public static Map<Date, JournalEntry> getAllAppliedResolutions(
			ProjectInfo pInfo, String defPath, int defLine, int stmtTypeId,
			Integer resType, Integer idx, String prgName, String prgPath,
			Integer contextSeq) {
		// A HashMap keyed by Date: entries sharing the same date collapse to the last one in the
		// reply's order, and iteration order is not chronological.
		Map<Date, JournalEntry> entries = new HashMap<Date, JournalEntry>();
		ManualResolutionsService srv = checkCCSService();
		String endpoint = srv.getAppliedResEndpoint();
		String prjName = pInfo.getName();

		// prep http/https request
		try {
			String request = prepareURL(endpoint, new Pair<>("pn", prjName),
					new Pair<>("dp", defPath), new Pair<>("dl",
							String.valueOf(defLine)), new Pair<>("st",
							String.valueOf(stmtTypeId)), new Pair<>("rt",
							String.valueOf(resType)),
					new Pair<>("ri", String.valueOf(idx)),
					new Pair<>("cn", prgName), new Pair<>("cp", prgPath),
					new Pair<>("cs", String.valueOf(contextSeq)));
			String content = runRequest(request);
			if (content != null) {
				JsonReader reader = Json.createReader(new StringReader(content));
				JsonObject root = reader.readObject();
				List<JournalEntry> entryList = Translate.toEntryList(root
						.getJsonArray("data"));
				for (JournalEntry je : entryList) {
					entries.put(je.date, je);
				}
			} else {
				L.error(
						"empty/null response while getting all applied resolutions for project {}",
						prjName);
				// This exception is raised inside the try, so the catch below wraps it again under
				// the "allApplied.exception" message.
				throw new RuntimeException(
						Messages.getString(ResolutionsProxy.class,
								"allApplied.serviceerror.exception",
								new String[] { prjName }));
			}
			return entries;
		} catch (Exception e) {
			L.debug("while getting all applied resolutions for project {}",
					prjName, e);
			// Every failure path leaves with this message, with the original exception as the
			// cause.
			throw new RuntimeException(Messages.getString(
					ResolutionsProxy.class, "allApplied.exception",
					new String[] { prjName }), e);
		}
	}

	/**
	 * Sends a PUT to the register endpoint with the resolution to apply, the save flag, program
	 * type and id, project name and UUID, plus the ancestor when one is given. The reply content
	 * is only traced.
	 */
	public static void registerResolution(Resolution toApply,
			boolean saveResolution, String prgType, String prgId,
			String ancestor, ProjectInfo pInfo) {

		// Checked before the service lookup, so a project without a UUID fails even when the
		// service is down.
		checkProjectUUID(pInfo);

		ManualResolutionsService srv = checkCCSService();
		String endpoint = srv.getRegisterEndpoint();
		String prjName = pInfo.getName();

		// prep http/https request
		try {
			JsonObject rjo = Translate.resolutionAsJSON(toApply);
			// JsonObjectBuilder.add rejects null values with NullPointerException, so a null
			// prgType, prgId or project name fails here and is reported through the catch as a
			// register failure.
			JsonObjectBuilder infob = Json.createObjectBuilder().add("toApply",
					rjo).add("save", saveResolution).add("type", prgType).add(
					"id", prgId).add("project", prjName).add("uuid",
					pInfo.getUUID());
			// Optional member, added only when present for the same reason.
			if (ancestor != null)
				infob.add("ancestor", ancestor);
			JsonObject info = infob.build();

			StringWriter stringWriter = new StringWriter();
			JsonWriter writer = Json.createWriter(stringWriter);
			writer.writeObject(info);
			writer.close();
			String body = stringWriter.getBuffer().toString();
			// The body is a single JSON text such as
			// {"toApply":{...},"save":true,"type":..,"id":..,"project":..,"uuid":..}.
			String content = maybeChangeRequest("PUT", endpoint, body);
			L.trace(
					"ok end for registering resolution on project {}; content={}",
					prjName, content);
			return;
		} catch (Exception e) {
			L.debug("registering resolution on project {}", prjName, e);
			throw new RuntimeException(Messages.getString(
					ResolutionsProxy.class, "register.exception",
					new String[] { prjName }), e);
		}
	}

	/**
	 * Guards the write operations (register, delete, reapply), whose request bodies carry the
	 * project UUID.
	 */
	private static void checkProjectUUID(ProjectInfo pInfo) {
		if (pInfo.getUUID() == null) {
			throw new RuntimeException(Messages.getString(
					ResolutionsProxy.class, "wrongprojectUUID.exception"));
		}

	}

	/**
	 * Performs an SSO-authenticated GET on a complete URL and returns the body of a 200 response.
	 * Returns null, without throwing, when no SSOService is available.
	 */
	private static String runRequest(String endpoint) throws Exception {
		String ret = null;
		SSOService sso = ServiceUtils.getService(SSOService.class);
		if (sso != null) {
			ResolutionContentConsumer consumer = new ResolutionContentConsumer();
			try {
				// The consumer is filled synchronously by this call; its content, exception and
				// status are read right after it returns.
				sso.request(new URL(endpoint), consumer);
				ret = consumer.getContent();
				Exception th = consumer.getException();
				if (th != null) {
					throw th;
				}
				// A consumer error is thrown first, so this check only applies when the service
				// sent an empty non-200 body or none, which accept() leaves without an exception.
				if (consumer.getHttpCode() != 200) {
					// a real problem
					String msg = Messages.getString(ResolutionsProxy.class,
							"request.exception");
					throw new ResolutionException(consumer.getHttpCode(), null,
							null, msg);
				}
			} catch (Exception ex) {
				L.error(
						"error getting results from manual resolutions service; endpoint: {}",
						endpoint, ex);
				throw ex;
			}
		} else {
			// The callers treat the resulting null as empty response content.
			L.error("cannot find SSOService!");
		}
		return ret;
	}

	/**
	 * Sends a write request (PUT or POST) with a JSON body and returns the response body, or null
	 * if no SSOService is found. Unlike runRequest, it does not compare the status to 200 itself;
	 * error statuses are routed to a ResolutionsErrorHandler.
	 */
	private static String maybeChangeRequest(String method, String endpoint,
			String info) throws Exception {
		String ret = null;
		SSOService sso = ServiceUtils.getService(SSOService.class);
		if (sso != null) {
			ResolutionContentConsumer consumer = new ResolutionContentConsumer();
			try {
				// This overload takes the HTTP method, body and an error handler in addition to
				// the consumer.
				sso.request(new URL(endpoint), method, info, consumer,
						new ResolutionsErrorHandler(endpoint, method));
				// Can be null even on success, for example when the service replied with an empty
				// body.
				ret = consumer.getContent();
				Exception th = consumer.getException();
				if (th != null) {
					throw th;
				}
			} catch (Exception ex) {
				L.debug("exception running {}", endpoint, ex);
				throw ex;
			}
		} else {
			// Writers such as registerResolution then only trace a null content;
			// getAllMatchingEntries treats it as a service error.
			L.error("cannot find SSOService!");
		}
		return ret;
	}

	/**
	 * Delete an entry from the journal of manual resolutions.
	 * 
	 * @param pInfo
	 * @param entry
	 */
	public static void deleteEntry(ProjectInfo pInfo, JournalEntry entry) {
		// Deletion is a POST to the delete endpoint with the entry under "delete" plus project
		// name and UUID.
		checkProjectUUID(pInfo);

		ManualResolutionsService srv = checkCCSService();
		String endpoint = srv.getDeleteEndpoint();
		String project = pInfo.getName();
		try {
			JsonObject ejo = Translate.entryAsJSON(entry);
			// The entry is serialized with Translate.entryAsJSON, so the service receives the same
			// entry shape it returned from the read calls.
			JsonObjectBuilder infob = Json.createObjectBuilder().add("delete",
					ejo).add("project", project).add("uuid", pInfo.getUUID());
			JsonObject info = infob.build();

			StringWriter stringWriter = new StringWriter();
			JsonWriter writer = Json.createWriter(stringWriter);
			writer.writeObject(info);
			writer.close();
			String body = stringWriter.getBuffer().toString();
			// The reply is not parsed; success is assumed when no exception comes back.
			String content = maybeChangeRequest("POST", endpoint, body);
			L.trace(
					"ok end for delete a resolution on project {}; content={}",
					project, content);
			return;
		} catch (Exception e) {
			L.debug("deleting resolution on project {}", project, e);
			throw new RuntimeException(Messages.getString(
					ResolutionsProxy.class, "delete.exception",
					new String[] { project }), e);
		}
	}

	// reapply a misapplied resolution
	/**
	 * 
	 * @param unusedEntry
	 *            : the entry with the overriden resolution
	 * @param overriddenEntry
	 *            : the entry overriding a different resolution
	 * @param toApply
	 *            : the resolution to reapply
	 * @param ancestor
	 *            : the ancestor of the resolution
	 * @param pInfo
	 */
	public static void reapplyResolution(JournalEntry unusedEntry,
			JournalEntry overriddenEntry, Resolution toApply, String ancestor,
			ProjectInfo pInfo) {

		// The UUID check comes first, as in the other write operations.
		checkProjectUUID(pInfo);

		ManualResolutionsService srv = checkCCSService();
		String endpoint = srv.getReapplyendpoint();
		String project = pInfo.getName();
		try {
			JsonObject uejo = Translate.entryAsJSON(unusedEntry);
			JsonObject oejo = Translate.entryAsJSON(overriddenEntry);
			JsonObject tajo = Translate.resolutionAsJSON(toApply);
			JsonObjectBuilder infob = Json.createObjectBuilder().add("project",
					project).add("uuid", pInfo.getUUID());

			// Each part is added only when non-null because the builder rejects null values; the
			// service therefore receives only the members that were supplied.
			if (ancestor != null)
				infob.add("ancestor", ancestor);
			if (uejo != null)
				infob.add("unused", uejo);
			if (oejo != null)
				infob.add("overriden", oejo);
			if (tajo != null)
				infob.add("toApply", tajo);
			JsonObject info = infob.build();

			StringWriter stringWriter = new StringWriter();
			JsonWriter writer = Json.createWriter(stringWriter);
			writer.writeObject(info);
			writer.close();
			String body = stringWriter.getBuffer().toString();
			String content = maybeChangeRequest("PUT", endpoint, body);
			L.trace(
					"ok end for reapplying resolution on project {}; content={}",
					project, content);
			return;
		} catch (Exception e) {
			L.debug("reapplying resolution on project {}", project, e);
			throw new RuntimeException(Messages.getString(
					ResolutionsProxy.class, "reapply.exception",
					new String[] { project }), e);
		}

	}

	/**
	 * Get all entries matching a given entry.
	 * 
	 * @param entry
	 * @param pInfo
	 */
	public static List<JournalEntry> getAllMatchingEntries(JournalEntry entry,
			ProjectInfo pInfo) {
		// Unlike the other journal operations, this one sends a POST with a JSON body for a read,
		// and its body has no UUID, so no UUID check is made.
		List<JournalEntry> ret = new ArrayList<JournalEntry>();
		ManualResolutionsService srv = checkCCSService();
		String endpoint = srv.getMatchingResolutionEndpoint();
		String project = pInfo.getName();
		try {
			// The body has the form {"entry":{...},"project":name}.
			JsonObject ejo = Translate.entryAsJSON(entry);
			JsonObjectBuilder infob = Json.createObjectBuilder().add("entry",
					ejo).add("project", project);
			JsonObject info = infob.build();

			StringWriter stringWriter = new StringWriter();
			JsonWriter writer = Json.createWriter(stringWriter);
			writer.writeObject(info);
			writer.close();
			String body = stringWriter.getBuffer().toString();
			String content = maybeChangeRequest("POST", endpoint, body);
			// As in getAllAppliedResolutions, a null reply is turned into an exception that the
			// catch then rewraps.
			if (content != null) {
				JsonReader reader = Json.createReader(new StringReader(content));
				JsonObject root = reader.readObject();
				List<JournalEntry> entryList = Translate.toEntryList(root
						.getJsonArray("data"));
				for (JournalEntry je : entryList) {
					ret.add(je);
				}
			} else {
				L.error(
						"empty/null response while getting all matching resolutions on project {}",
						project);
				throw new RuntimeException(
						Messages.getString(
								ResolutionsProxy.class,
								"allMatching.serviceerror.exception",
								new String[] { project }));
			}
			return ret;
		} catch (Exception e) {
			L.debug("getting all matching entries on project {}", project, e);
			throw new RuntimeException(Messages.getString(
					ResolutionsProxy.class, "allMatching.exception",
					new String[] { project }), e);
		}
	}

	/**
	 * Get the last applied resolution for a given location in code
	 */
	public static Resolution getLastApplied(ProjectInfo pInfo, String defPath,
			int defLine, int stmtTypeId, Integer resType, Integer idx,
			String prgName, String prgPath, int contextSeq, boolean onlyManual) {
		// A thin wrapper: the int contextSeq is boxed into the Integer that getLastEntry expects.
		L.debug("get last applied resolution");
		// Exceptions from getLastEntry propagate unchanged; only a null entry yields a null
		// Resolution.
		JournalEntry entry = ResolutionsProxy.getLastEntry(pInfo, defPath,
				defLine, stmtTypeId, resType, idx, prgName, prgPath,
				contextSeq, onlyManual);
		if (entry != null) {
			return entry.resolution;
		}
		return null;
	}

	/**
	 * Obtain access to the manual resolutions service which is enabled by
	 * CCS
	 * 
	 * @return the service, or null if it cannot be accessed or is not started
	 */
	private static ManualResolutionsService getCCSService() {
		// A registered but not started service is reported and treated the same as a missing one.
		ManualResolutionsService srv = ServiceUtils
				.getService(ManualResolutionsService.class);
		if (srv != null) {
			// Callers therefore never receive a service that is not started.
			if (!srv.isStarted()) {
				L.error("CCS manual resolution service is not started!");
				srv = null;
			}
		} else {
			L.error("CCS manual resolution service cannot be accessed!");
		}
		return srv;
	}

	/**
	 * Return the CCS service if the service is started, or throw an exception
	 * otherwise.
	 * 
	 * @throws ResolutionException
	 *             if the service cannot be accessed.
	 */
	private static ManualResolutionsService checkCCSService() throws ResolutionException {
		// Both reasons for a null (missing, not started) end in the same exception, whose cause is
		// null and whose httpResponseCode is left at 0.
		ManualResolutionsService srv = getCCSService();
		if (srv != null) {
			return srv;
		}
		// Thrown outside the callers' try blocks in every public method, so it reaches them
		// unwrapped.
		throw new ResolutionException(Messages.getString(
				ResolutionsProxy.class, "serviceConnection.exception"), null);
	}

	/**
	 * Create a request url based on given prefix and set of parameters. The
	 * parameters (key=value pairs) are added after the '?' character of the
	 * url.
	 * 
	 * @param prefix
	 *            the "base" url address
	 * @param params
	 *            given (key, value) pairs
	 * @return the request url
	 */
	@SafeVarargs
	private static String prepareURL(String prefix, Pair<String, String>... params) {
		// A null endpoint from the service is reported as a service problem before any URL is
		// built.
		if (prefix == null) {
			throw new ResolutionException(Messages.getString(
					ResolutionsProxy.class, "service.exception"), null);
		}
		String url = null;
		try {
			// generate url for endpoint
			url = prefix + "?";
			// Counts the parameters written so far so that "&" goes only between pairs, never
			// after the last.
			int no = 1;
			for (Pair<String, String> parameter : params) {
				String paramName = parameter.getFirst();
				String paramVal = parameter.getSecond();
				url += paramName + "=" + URLEncoder.encode(paramVal, "UTF-8");
				// params.length is the varargs count, so the separator is skipped on the last
				// pair.
				if (no < params.length)
					url += "&";
				no++;
			}

			return url;
		} catch (Exception e) {
			// A null value makes URLEncoder.encode throw, which is the usual way to reach this
			// catch.
			L.error("error preparing url. prefix={}; params={}, paramValue={}",
					prefix, params, e);
			throw new ResolutionException(Messages.getString(ResolutionsProxy.class,
					"request.running.exception", new String[] { prefix }), e);
		}
	}

	/**
	 * Builds, without throwing it, the exception for an error response stream; used by
	 * ResolutionsErrorHandler.execute.
	 */
	private static ResolutionException printErrorDetails(String endpoint,
			int responseCode, InputStream content) {
		return printErrorDetails(endpoint, responseCode, content, null);
	}

	/**
	 * Turns an error payload, given as a stream or, when the stream is null, as a string, into a
	 * ResolutionException. The service's "error", "code" and "msg" values are used when the
	 * payload parses as JSON.
	 */
	private static ResolutionException printErrorDetails(String endpoint,
			int responseCode, InputStream content, String cont) {
		ResolutionException ex = null;
		JsonObject root = null;
		Reader in = null;

		byte[] bytes = null;
		if (content != null) {
			// The whole stream is read into memory first so the raw bytes can still be logged if
			// JSON parsing fails.
			bytes = readStream(content);
			// the stream is consumed, so parse the bytes already read
			in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
		} else if (cont != null) {
			in = new BufferedReader(new StringReader(cont));
		}
		if (in != null) {
			try {
				JsonReader reader = Json.createReader(in);
				root = reader.readObject();
				// If any of these three members is missing, get returns null and the toString
				// calls below throw, which sends the flow into the Throwable catch.
				Object err = root.get("error");
				Object code = root.get("code");
				Object msg = root.get("msg");
				L.error(
						"request ({}) error;  code={}, msg={}, error={}",
						new Object[] { endpoint, code, msg, err });
				ex = new ResolutionException(responseCode, err.toString(), code
						.toString(), msg.toString());
			} catch (Throwable th) {// logging errors
				// The fallback keeps the parse failure as the cause and logs the raw payload,
				// taken from the bytes when a stream was given and from cont otherwise.
				L.info("error printing details", th);
				String s = bytes != null ? new String(bytes) : cont;
				L.error("{} is the error content of request: {}", s, endpoint);
				String msg = Messages.getString(ResolutionsProxy.class,
						"request.exception2", new String[] { endpoint });
				ex = new ResolutionException(msg, th);
			}
		} else {
			// Reached when both the stream and the string are null.
			L.error(
					"printing response details; error content is empty for request ({})",
					endpoint);
			String msg = Messages.getString(ResolutionsProxy.class,
					"request.exception", new String[] { endpoint });
			ex = new ResolutionException(msg, null);
		}
		return ex;
	}

	/**
	 * Reads the stream to its end in 32 KB chunks and returns the collected bytes. The stream is
	 * not closed here.
	 */
	static byte[] readStream(InputStream input) {
		int bufferSize = 1024 * 32;
		byte[] bucket = new byte[bufferSize];
		ByteArrayOutputStream result = new ByteArrayOutputStream(bucket.length);
		try {
			int bytesRead = 0;
			// Ends when read returns -1; a read of 0 bytes writes nothing and loops again.
			while (bytesRead != -1) {
				bytesRead = input.read(bucket);
				if (bytesRead > 0) {
					result.write(bucket, 0, bytesRead);
				}
			}
		} catch (IOException ex) {
			// On an IOException, the bytes read before the failure are still returned.
			L.warn("error reading stream", ex);
		}
		return result.toByteArray();
	}

	/**
	 * Maps a resolution type to its localized label. Values not listed return an empty string, and
	 * a null type makes the switch throw a NullPointerException.
	 */
	public static String getLocalizedResolutionType(Resolution.ResolutionType type) {
		String str = "";
		switch (type) {
		case NOT_RESOLVED:
			str = Messages.getString(ResolutionsProxy.class,
					"resolutionType.notResolved");
			break;
		case AUTOMATICALLY_RESOLVED:
			str = Messages.getString(ResolutionsProxy.class,
					"resolutionType.automaticallyResolved");
			break;
		case MANUALLY_RESOLVED:
			str = Messages.getString(ResolutionsProxy.class,
					"resolutionType.manual");
			break;
		default:
			break;
		}
		return str;
	}

	/**
	 * Consumes the http response of a request to the manual resolutions
	 * service.
	 */
	static class ResolutionContentConsumer extends HttpResponseConsumer {
		/**
		 * Holds the error built from a non-200 reply; stays null on success and on an empty body.
		 */
		Exception ex = null;

		/**
		 * httpCode and ret are inherited from HttpResponseConsumer; the status is read here, so it
		 * must be set before accept is called.
		 */
		@Override
		public void accept(String content) {
			L.trace("got a text in ResolutionContentConsumer: {}",
					content != null ? content.length() : 0);
			// Null or empty content is ignored, leaving both ret and ex unset; runRequest then
			// falls back to its own status check.
			if ((content != null) && (!content.isEmpty())) {
				// Only a 200 body is kept as content; any other status with a body becomes an
				// exception and ret is left unset.
				if (httpCode == 200) {
					ret = content;
				} else {
					// Declared outside the try so the finally can close it even when parsing
					// fails.
					JsonReader reader = null;
					try {
						reader = Json.createReader(new StringReader(content));
						JsonObject root = reader.readObject();
						Object err = root.get("error");
						Object code = root.get("code");
						Object msg = root.get("msg");
						L.error("request error;  code={}, msg={}, error={}",
								new Object[] { code, msg, err });
						ex = new ResolutionException(httpCode, err.toString(),
								code.toString(), msg.toString());
					} catch (Exception e) {
						// extreme case - keep the string message
						L.info("while parsing request reply", e);
						// Used when the body is not JSON or lacks one of the three members; the
						// raw body becomes the exception message.
						ex = new ResolutionException(httpCode, null, null,
								content);
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				}
			}
		}

		/**
		 * Checked by both runRequest and maybeChangeRequest right after the request returns, and
		 * thrown if set.
		 */
		public Exception getException() {
			return ex;
		}

		/**
		 * Returns only content stored from a 200 reply; null otherwise.
		 */
		@Override
		public String getContent() {
			return ret;
		}
	}

	/**
	 * Passed to the SSO write requests; it turns HTTP error responses and transport failures into
	 * ResolutionExceptions.
	 */
	static class ResolutionsErrorHandler implements HTTPErrorHandler {

		String endpoint;
		String method;

		/**
		 * The endpoint is used in log lines and in the messages of the exceptions this handler
		 * throws.
		 */
		public ResolutionsErrorHandler(String endpoint, String httpMethod) {
			this.endpoint = endpoint;
			this.method = httpMethod;
		}

		/**
		 * Throws instead of returning, so the error reaches the code that called
		 * SSOService.request, unless that service catches it.
		 */
		@Override
		public void execute(int responseCode, InputStream responseError) {
			L.error("request error; response={}", responseCode);
			ResolutionException ex = ResolutionsProxy.printErrorDetails(
					endpoint, responseCode, responseError);
			throw ex;
		}

		/**
		 * Wraps any failure reported by the SSO service in a ResolutionException whose message
		 * names the endpoint.
		 */
		@Override
		public void treatException(Exception e) {
			L.trace("exception running {}", endpoint, e);
			String msg = Messages.getString(ResolutionsProxy.class,
					"request.running.exception", new String[] { endpoint });
			throw new ResolutionException(msg, e);
		}

	}

}
