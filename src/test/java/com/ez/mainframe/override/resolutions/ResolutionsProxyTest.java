/*
 * Tests each ResolutionsProxy call against one ResolutionsServer on a free port, which all tests
 * share and reach through the resolutions.url property. Most tests build their own project with
 * overridden(): PRGA is registered as a user-assisted resolution, then PRGB from the compiler at
 * Example's location. Because each test uses its own project name, its journal stays apart from
 * the others whatever order the tests run in. Entries are compared by the first program name in
 * their values.
 */
package com.ez.mainframe.override.resolutions;

import static com.ez.mainframe.override.resolutions.Example.LINE;
import static com.ez.mainframe.override.resolutions.Example.PATH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ez.eclient.service.rsrv.resolutions.ResolutionsServer;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.override.resolutions.internal.Messages;
import com.ez.mainframe.override.resolutions.model.CompilerResolution;
import com.ez.mainframe.override.resolutions.model.JournalEntry;
import com.ez.mainframe.override.resolutions.model.Resolution;
import com.ez.mainframe.override.resolutions.model.UserAssistedResolution;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each call against the resolutions server stand-in, one project a test.
 */
public class ResolutionsProxyTest {

	/**
	 * Shared by every test; the journals it keeps persist across tests.
	 */
	private static ResolutionsServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ResolutionsServer(0);
		System.setProperty("resolutions.url", server.getUrl());
	}

	@AfterClass
	public static void stopServer() {
		// Cleared so the property does not outlive the server it names.
		System.clearProperty("resolutions.url");
		server.stop();
	}

	@Test
	public void registerThenCurrent() throws Exception {
		List<JournalEntry> current = ResolutionsProxy.getAllCurrentResolutions(overridden("register"));
		assertEquals(List.of("PRGB"), programs(current));
		// Rank 2 because PRGB is the second entry at its location.
		assertEquals(2, current.get(0).rank);
	}

	@Test
	public void lastEntryAndLastApplied() {
		ProjectInfo p = overridden("last");
		// Without the manual filter the latest entry, PRGB, is found; with it, the user's PRGA.
		assertEquals("PRGB", program(last(p, false)));
		assertEquals("PRGA", program(last(p, true)));
		assertFalse(ResolutionsProxy.getLastApplied(p, PATH, LINE, 2, 3, 0, "MAIN", "src", 1, false).isManual());
		assertTrue(ResolutionsProxy.getLastApplied(p, PATH, LINE, 2, 3, 0, "MAIN", "src", 1, true).isManual());
		// A location with no entry gives null, not an exception.
		assertNull(ResolutionsProxy.getLastEntry(p, PATH, LINE + 1, 2, 3, 0, "MAIN", "src", 1, false));
		// a null program path fails rather than going out as a shorter request
		assertThrows(RuntimeException.class,
				() -> ResolutionsProxy.getLastEntry(p, PATH, LINE, 2, 3, 0, "MAIN", null, 1, false));
	}

	@Test
	public void appliedAtALocation() {
		ProjectInfo p = overridden("applied");
		// One line below, so PRGC enters the journal but falls outside the queried location.
		Resolution elsewhere = resolution("PRGC");
		elsewhere.line = LINE + 1;
		ResolutionsProxy.registerResolution(elsewhere, true, "1", "sid", null, p);
		Map<Date, JournalEntry> applied = ResolutionsProxy.getAllAppliedResolutions(p, PATH, LINE, 2, 3, 0, "MAIN",
				"src", 1);
		// Compared as sets, so the map's iteration order does not matter.
		assertEquals(Set.of("PRGA", "PRGB"), Set.copyOf(programs(applied.values())));
		// Each key must be the date of its own entry.
		for (Map.Entry<Date, JournalEntry> e : applied.entrySet()) {
			assertEquals(e.getKey(), e.getValue().date);
		}
	}

	@Test
	public void matchingEntries() {
		ProjectInfo p = overridden("matching");
		// Journal order puts the user's entry first.
		assertEquals(List.of("PRGA", "PRGB"), programs(ResolutionsProxy.getAllMatchingEntries(last(p, false), p)));
	}

	@Test
	public void deleteEntry() throws Exception {
		ProjectInfo p = overridden("delete");
		// Deleting PRGB leaves nothing current, since the overridden PRGA stays unused; yet PRGA
		// is again the last entry at the location because deleted entries are skipped.
		ResolutionsProxy.deleteEntry(p, last(p, false));
		assertTrue(ResolutionsProxy.getAllCurrentResolutions(p).isEmpty());
		assertEquals("PRGA", program(last(p, false)));
	}

	@Test
	public void reapplyTheOverriddenResolution() throws Exception {
		ProjectInfo p = overridden("reapply");
		// First the entry to use again, then the one overriding it; with no new resolution given,
		// PRGA alone becomes current.
		ResolutionsProxy.reapplyResolution(last(p, true), last(p, false), null, null, p);
		assertEquals(List.of("PRGA"), programs(ResolutionsProxy.getAllCurrentResolutions(p)));
	}

	@Test
	public void reapplyWithNoOverridingEntry() throws Exception {
		ProjectInfo p = overridden("reapply-new");
		// No overriding entry is given, so the new PRGC resolution in the third argument is what
		// becomes current.
		ResolutionsProxy.reapplyResolution(last(p, true), null,
				Example.resolution(new UserAssistedResolution(), "PRGC"), "MAIN", p);
		assertEquals(List.of("PRGC"), programs(ResolutionsProxy.getAllCurrentResolutions(p)));
	}

	@Test
	public void failsBeforeAnyRequest() {
		// With no URL the service cannot be reached, so the next call fails with the
		// serviceConnection message.
		System.clearProperty("resolutions.url");
		try {
			ResolutionException e = assertThrows(ResolutionException.class,
					() -> ResolutionsProxy.getAllCurrentResolutions(project("none")));
			assertEquals(Messages.getString(ResolutionsProxy.class, "serviceConnection.exception"), e.getMessage());
			// the UUID is checked before the service is looked up
			RuntimeException noUUID = assertThrows(RuntimeException.class, () -> ResolutionsProxy
					.registerResolution(resolution("PRGA"), true, "1", "sid", null, new ProjectInfo("none", null)));
			assertEquals(Messages.getString(ResolutionsProxy.class, "wrongprojectUUID.exception"),
					noUUID.getMessage());
		} finally {
			// Restored in finally so the remaining tests still reach the server if an assertion
			// fails.
			System.setProperty("resolutions.url", server.getUrl());
		}
	}

	@Test
	public void errorReplies() {
		// This project was never registered, so the server answers 404.
		ResolutionException get = assertThrows(ResolutionException.class,
				() -> ResolutionsProxy.getAllCurrentResolutions(project("unknown")));
		assertEquals(404, get.httpResponseCode);
		// the service's values, as JSON text
		assertEquals("\"Not Found\"", get.error);
		// The status comes back as text.
		assertEquals("404", get.code);
		// COBOL is not a number, so register is refused with 400. Unlike the GET above, the
		// failure arrives as a RuntimeException whose cause is the ResolutionException.
		RuntimeException put = assertThrows(RuntimeException.class, () -> ResolutionsProxy
				.registerResolution(resolution("PRGA"), true, "COBOL", "sid", null, project("bad-type")));
		assertEquals(400, ((ResolutionException) put.getCause()).httpResponseCode);
	}

	private static ProjectInfo project(String name) {
		// The UUID is derived from the name, so one name always gives the same project.
		return new ProjectInfo(name, "uuid-" + name);
	}

	private static Resolution resolution(String program) {
		return Example.resolution(new UserAssistedResolution(), program);
	}

	/** A project whose user-assisted resolution PRGA is overridden by the compiler's PRGB. */
	private static ProjectInfo overridden(String name) {
		ProjectInfo p = project(name);
		ResolutionsProxy.registerResolution(resolution("PRGA"), true, "1", "sid", null, p);
		// Registered second, so it makes PRGA unused and becomes the one current entry.
		ResolutionsProxy.registerResolution(Example.resolution(new CompilerResolution(true), "PRGB"), true, "1", "sid",
				null, p);
		return p;
	}

	private static JournalEntry last(ProjectInfo p, boolean onlyManual) {
		// Queries with the same stmtType, resType, index and context that Example.resolution
		// fills.
		return ResolutionsProxy.getLastEntry(p, PATH, LINE, 2, 3, 0, "MAIN", "src", 1, onlyManual);
	}

	private static String program(JournalEntry e) {
		// Takes the first triplet the set yields, which with Example's single-triplet values is
		// the program.
		return e.newValues.iterator().next().getFirst();
	}

	private static List<String> programs(Collection<JournalEntry> entries) {
		// Keeps the order of the given collection.
		return entries.stream().map(ResolutionsProxyTest::program).collect(Collectors.toList());
	}
}
