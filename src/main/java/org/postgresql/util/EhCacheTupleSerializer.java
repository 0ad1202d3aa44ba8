package org.postgresql.util;

import java.nio.ByteBuffer;

import org.ehcache.spi.serialization.Serializer;
import org.postgresql.core.Tuple;

// Writes a row as its field count, then each field's length (-1 for null) and bytes.
public class EhCacheTupleSerializer implements Serializer<Tuple> {

	public EhCacheTupleSerializer(ClassLoader classLoader) {
	}

	@Override
	public ByteBuffer serialize(Tuple tuple) {
		int size = 4;
		for (int i = 0; i < tuple.fieldCount(); i++) {
			byte[] field = tuple.get(i);
			size += 4 + (field == null ? 0 : field.length);
		}
		ByteBuffer buffer = ByteBuffer.allocate(size).putInt(tuple.fieldCount());
		for (int i = 0; i < tuple.fieldCount(); i++) {
			byte[] field = tuple.get(i);
			if (field == null) {
				buffer.putInt(-1);
			} else {
				buffer.putInt(field.length).put(field);
			}
		}
		return buffer.flip();
	}

	@Override
	public Tuple read(ByteBuffer binary) {
		byte[][] data = new byte[binary.getInt()][];
		for (int i = 0; i < data.length; i++) {
			int length = binary.getInt();
			if (length >= 0) {
				data[i] = new byte[length];
				binary.get(data[i]);
			}
		}
		return new Tuple(data);
	}

	@Override
	public boolean equals(Tuple tuple, ByteBuffer binary) {
		// The encoding is deterministic, so equal rows have equal bytes.
		return serialize(tuple).equals(binary);
	}
}
