/*
 * Holds a project's name and UUID string, both fixed at construction; the constructor checks
 * neither for null.
 */
package com.ez.mainframe.model;

/**
 * A project, by name and UUID.
 */
public class ProjectInfo {

	private final String name;
	private final String uuid;

	public ProjectInfo(String name, String uuid) {
		this.name = name;
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public String getUUID() {
		return uuid;
	}
}
