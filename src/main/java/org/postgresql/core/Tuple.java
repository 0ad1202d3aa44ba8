package org.postgresql.core;

// One result row: each field's raw bytes, null for SQL NULL.
public class Tuple {
	private final byte[][] data;

	public Tuple(byte[][] data) {
		this.data = data;
	}

	public int fieldCount() {
		return data.length;
	}

	public byte[] get(int index) {
		return data[index];
	}
}
