import java.util.List;

import org.postgresql.core.Tuple;
import org.postgresql.util.EhCacheStore;

// Adds N rows of two fields (a name and a NULL) to a list from EhCacheStore, reads the ends back, then empties it.
public class Example {
	public static void main(String[] args) {
		int count = Integer.parseInt(args[0]);
		List<Tuple> rows = EhCacheStore.alocateList();
		for (int i = 0; i < count; i++) {
			rows.add(new Tuple(new byte[][] { ("row " + i).getBytes(), null }));
		}
		System.out.println("size: " + rows.size());
		System.out.println("first: " + show(rows.get(0)));
		System.out.println("last: " + show(rows.get(rows.size() - 1)));
		EhCacheStore.clear(rows);
		System.out.println("size after clear: " + rows.size());
	}

	static String show(Tuple row) {
		byte[] second = row.get(1);
		return new String(row.get(0)) + ", " + (second == null ? "NULL" : new String(second));
	}
}
