package com.ez.mainframe.override.resolutions.model;

import java.util.Date;
import java.util.Set;

/**
 * An entry of a project's journal of resolutions: the resolution applied at a location, by whom
 * and when. state 1 marks a deleted entry; used marks the entry in force at its location.
 */
public class JournalEntry {

	public Date date;
	public String user;
	public String oldValue;
	/**
	 * Kept apart from resolution.values, so the two can differ.
	 */
	public Set<ValuesTriplet<String, Integer, String>> newValues;
	public Integer stmtType;
	public Integer resType;
	/**
	 * Primitive fields default to 0 or false, boxed ones to null.
	 */
	public int index;
	public boolean used;
	public int state;
	public String userAtDelete;
	public String callPath;
	public Integer callLine;
	public String contextName;
	public String contextPath;
	public Integer contextSeq;
	public Integer programType;
	public String programAncestor;
	public Resolution resolution;
	public int rank;
	public String contextSid;
}
