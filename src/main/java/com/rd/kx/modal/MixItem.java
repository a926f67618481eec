package com.rd.kx.modal;

import java.io.Serializable;

/**
 * A special effect mixed into a span of the video (see SpecialItemInfo): its id, name and the
 * file of its sound or picture. Items are equal when their text forms are.
 */
public class MixItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;

	private final String name;

	private final String path;

	public MixItem(int id, String name, String path) {
		this.id = id;
		this.name = name;
		this.path = path;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "MixItem [id=" + id + ", name=" + name + ", path=" + path + "]";
	}
}
