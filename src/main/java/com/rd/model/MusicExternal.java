package com.rd.model;

/**
 * A downloaded resource (a song or a font) as listed in its table: its id (100 for the built-in
 * default), name and local file path.
 */
public class MusicExternal {

	public int id;

	public String name;

	/** The downloaded file. */
	public String localp;

	@Override
	public String toString() {
		return id + " " + name + " " + localp;
	}
}
