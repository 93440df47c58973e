/*
 * Plain holder of a language row's id, type and name, filled through setters with no logic of its
 * own.
 */
package com.calterio.voiceguide.mini.data.db;

/**
 * Row of the lang table.
 */
public class Lang {
	private String id;
	private String type;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
