/*
 * Checks that a journal entry goes to JSON and back with every public field intact, nested
 * resolution included. Both a user-assisted resolution and an unsolved compiler one are tried.
 * Also checks that the three resolution types get their English labels.
 */
package com.ez.mainframe.override.resolutions;

import static org.junit.Assert.assertEquals;

import com.ez.mainframe.override.resolutions.model.CompilerResolution;
import com.ez.mainframe.override.resolutions.model.JournalEntry;
import com.ez.mainframe.override.resolutions.model.Resolution;
import com.ez.mainframe.override.resolutions.model.Resolution.ResolutionType;
import com.ez.mainframe.override.resolutions.model.UserAssistedResolution;
import com.ez.mainframe.override.resolutions.model.ValuesTriplet;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TranslateTest {

	@Test
	public void entriesGoToJsonAndBack() throws Exception {
		// Both subclasses are tried so that the resolution's class must survive the round trip;
		// assertFieldsEqual compares classes too.
		for (Resolution r : new Resolution[] { new UserAssistedResolution(), new CompilerResolution(false) }) {
			JournalEntry e = entry(r);
			JournalEntry back = Translate.toEntry(Translate.entryAsJSON(e));
			assertFieldsEqual(e, back);
			// isSolved rests on a private field that getFields skips, so the unsolved compiler
			// flag is checked separately.
			assertEquals(r.isSolved(), back.resolution.isSolved());
		}
	}

	@Test
	public void localizedResolutionTypes() {
		assertEquals("Not resolved", ResolutionsProxy.getLocalizedResolutionType(ResolutionType.NOT_RESOLVED));
		assertEquals("Automatically resolved",
				ResolutionsProxy.getLocalizedResolutionType(ResolutionType.AUTOMATICALLY_RESOLVED));
		assertEquals("Manually resolved", ResolutionsProxy.getLocalizedResolutionType(ResolutionType.MANUALLY_RESOLVED));
	}

	/** Every public field, but userAtDelete, which Translate never writes; resolutions field by field. */
	private static void assertFieldsEqual(Object expected, Object actual) throws Exception {
		assertEquals(expected.getClass(), actual.getClass());
		// getFields returns public fields only, inherited ones included.
		for (Field f : expected.getClass().getFields()) {
			// Resolution does not override equals, so the nested resolution is compared field by
			// field.
			if (f.getType() == Resolution.class) {
				assertFieldsEqual(f.get(expected), f.get(actual));
			} else if (!f.getName().equals("userAtDelete")) {
				// The field name labels any failure.
				assertEquals(f.getName(), f.get(expected), f.get(actual));
			}
		}
	}

	private static JournalEntry entry(Resolution r) {
		// One triplet has a null ancestor, so null third values also make the round trip.
		Set<ValuesTriplet<String, Integer, String>> values = new HashSet<>();
		values.add(new ValuesTriplet<>("PRGA", 1, "MAIN"));
		values.add(new ValuesTriplet<>("PRGB", 2, null));
		r.path = "src/MAIN.cbl";
		r.line = 12;
		r.stmtType = 3;
		r.resType = 4;
		r.index = 5;
		r.priority = 6;
		// The same set serves as the resolution's values and the entry's newValues.
		r.values = values;
		r.contextName = "MAIN";
		r.contextPath = "src";
		r.contextSeq = 7;
		// Fixed dates one millisecond apart keep the entry's and the resolution's dates distinct
		// and repeatable.
		r.creationDate = new Date(1500000000000L);
		JournalEntry e = new JournalEntry();
		// Each field gets a value other than its default, so a field dropped on the way back fails
		// the comparison.
		e.date = new Date(1500000000001L);
		e.user = "ann";
		e.oldValue = "PRGX";
		e.newValues = values;
		e.stmtType = 3;
		e.resType = 4;
		e.index = 5;
		e.used = true;
		e.state = 1;
		e.callPath = "src/CALLER.cbl";
		e.callLine = 8;
		e.contextName = "CALLER";
		e.contextPath = "src/ctx";
		e.contextSeq = 9;
		e.programType = 10;
		e.programAncestor = "ROOT";
		e.resolution = r;
		e.rank = 11;
		e.contextSid = "sid-1";
		return e;
	}
}
