package com.ez.mainframe.override.resolutions.model;

import java.util.Date;
import java.util.Set;

/**
 * A resolution at a location in code: its values are the (name, type, ancestor) triplets it
 * resolves to.
 */
public abstract class Resolution {

	public enum ResolutionType {
		NOT_RESOLVED, AUTOMATICALLY_RESOLVED, MANUALLY_RESOLVED
	}

	public String path;
	public Integer line;
	public Integer stmtType;
	public Integer resType;
	/**
	 * Primitive, so index and priority default to 0 while the other location fields default to
	 * null.
	 */
	public int index;
	public int priority;
	public Set<ValuesTriplet<String, Integer, String>> values;
	public String contextName;
	public String contextPath;
	public Integer contextSeq;
	public Date creationDate;

	/** Whether a user gave this resolution. */
	public abstract boolean isManual();

	/**
	 * A user-assisted resolution is always solved; a compiler one may not be.
	 */
	public abstract boolean isSolved();
}
