/*
 * Starts a ResolutionsServer on a free port and points the resolutions.url property at it. It then
 * walks a demo project through each ResolutionsProxy call and prints what comes back: two
 * registrations at the same location, a user-assisted PRGA and then the compiler's PRGB, followed
 * by lookups of current, last, last manual, last applied, applied and matching entries, then a
 * reapply and a delete. The server is stopped in finally, even when a call throws. resolution()
 * fills the location that every lookup here and in ResolutionsProxyTest queries.
 */
package com.ez.mainframe.override.resolutions;

import com.ez.eclient.service.rsrv.resolutions.ResolutionsServer;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.override.resolutions.model.CompilerResolution;
import com.ez.mainframe.override.resolutions.model.JournalEntry;
import com.ez.mainframe.override.resolutions.model.Resolution;
import com.ez.mainframe.override.resolutions.model.Resolution.ResolutionType;
import com.ez.mainframe.override.resolutions.model.UserAssistedResolution;
import com.ez.mainframe.override.resolutions.model.ValuesTriplet;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Runs each call of ResolutionsProxy, as a caller would, against the resolutions server stand-in
 * started on a free port, and prints what each call gives back.
 */
public class Example {

	/** The location in code that the example's resolutions are at. */
	static final String PATH = "src/MAIN.cbl";
	/**
	 * ResolutionsProxyTest uses LINE + 1 as a location that has no resolution.
	 */
	static final int LINE = 12;

	public static void main(String[] args) throws Exception {
		// Port 0 takes any free port, and getUrl then gives the address actually bound.
		ResolutionsServer server = new ResolutionsServer(0);
		// Set before any proxy call, because a call made while this property is unset fails, as
		// failsBeforeAnyRequest shows.
		System.setProperty("resolutions.url", server.getUrl());
		try {
			ProjectInfo project = new ProjectInfo("DEMO", UUID.randomUUID().toString());
			// The second registration at this location makes this one unused, so the compiler's
			// PRGB ends up current and PRGA is only overridden.
			ResolutionsProxy.registerResolution(resolution(new UserAssistedResolution(), "PRGA"), true, "1",
					"sid-1", "MAIN", project);
			ResolutionsProxy.registerResolution(resolution(new CompilerResolution(true), "PRGB"), true, "1",
					"sid-1", null, project);
			print("current", ResolutionsProxy.getAllCurrentResolutions(project));
			// The arguments after LINE repeat what resolution() fills: stmtType 2, resType 3,
			// index 0, and context MAIN, src, 1. The final flag false gives the latest entry,
			// PRGB; true gives the latest manual one, PRGA.
			print("last entry", Collections.singleton(ResolutionsProxy.getLastEntry(project, PATH, LINE, 2, 3, 0,
					"MAIN", "src", 1, false)));
			print("last manual entry", Collections.singleton(ResolutionsProxy.getLastEntry(project, PATH, LINE, 2,
					3, 0, "MAIN", "src", 1, true)));
			// The compiler's solved resolution, so type() labels it automatically resolved.
			Resolution applied = ResolutionsProxy.getLastApplied(project, PATH, LINE, 2, 3, 0, "MAIN", "src", 1,
					false);
			System.out.println("last applied:\n  " + type(applied) + " " + Translate.resolutionAsJSON(applied));
			// The map is keyed by entry date; only the entries are printed, both PRGA and PRGB.
			print("applied", ResolutionsProxy
					.getAllAppliedResolutions(project, PATH, LINE, 2, 3, 0, "MAIN", "src", 1).values());
			// Entries at the first current entry's location, in journal order: get(0) is PRGA and
			// get(1) is PRGB.
			List<JournalEntry> matching = ResolutionsProxy.getAllMatchingEntries(
					ResolutionsProxy.getAllCurrentResolutions(project).get(0), project);
			print("matching", matching);
			// the user's entry was overridden by the compiler's: make it the one in force again
			ResolutionsProxy.reapplyResolution(matching.get(0), matching.get(1), null, null, project);
			List<JournalEntry> current = ResolutionsProxy.getAllCurrentResolutions(project);
			print("current after reapply", current);
			// Deletes the reapplied PRGA; afterwards no entry is current, and PRGB does not become
			// current again.
			ResolutionsProxy.deleteEntry(project, current.get(0));
			print("current after delete", ResolutionsProxy.getAllCurrentResolutions(project));
		} finally {
			server.stop();
		}
	}

	/** Fills a resolution at the example's location, resolved to the given program. */
	static Resolution resolution(Resolution r, String program) {
		// Overwrites and returns the given resolution, so each call needs a fresh instance.
		r.path = PATH;
		r.line = LINE;
		r.stmtType = 2;
		r.resType = 3;
		r.contextName = "MAIN";
		r.contextPath = "src";
		r.contextSeq = 1;
		r.creationDate = new Date();
		// A single triplet of program name, type 1 and no ancestor; the set is unmodifiable, so
		// values must be replaced rather than added to.
		r.values = Collections.singleton(new ValuesTriplet<>(program, 1, null));
		return r;
	}

	/**
	 * Manual is tested before solved, so a user-assisted resolution reads as manually resolved and
	 * a solved compiler one as automatically resolved.
	 */
	private static String type(Resolution r) {
		return ResolutionsProxy.getLocalizedResolutionType(r.isManual() ? ResolutionType.MANUALLY_RESOLVED
				: r.isSolved() ? ResolutionType.AUTOMATICALLY_RESOLVED : ResolutionType.NOT_RESOLVED);
	}

	/**
	 * Prints one indented line per entry, giving the label of its resolution and its JSON.
	 */
	private static void print(String call, Collection<JournalEntry> entries) {
		System.out.println(call + ":");
		for (JournalEntry e : entries) {
			System.out.println("  " + type(e.resolution) + " " + Translate.entryAsJSON(e));
		}
	}
}
