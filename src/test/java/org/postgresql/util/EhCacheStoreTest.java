/*
 * Tests the list returned by EhCacheStore.alocateList: rows are added past FIRST_MAX_SIZE, read
 * back by index, sized and cleared through EhCacheStore.clear. Each test row holds its index as
 * text plus a NULL field, so assertRow can check any position from the index alone. The last test
 * starts a second JVM whose temporary directory is a fresh folder, runs this class's main there,
 * and expects that folder to be empty after a zero exit.
 */
package org.postgresql.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.core.Tuple;

public class EhCacheStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Tuple row(int i) {
		return new Tuple(new byte[][] { ("" + i).getBytes(), null });
	}

	// Adds rows until the list spills extra rows past FIRST_MAX_SIZE.
	static List<Tuple> spilled(List<Tuple> rows, int extra) {
		for (int i = 0; i < EhCacheStore.FIRST_MAX_SIZE + extra; i++) {
			rows.add(row(i));
		}
		return rows;
	}

	static void assertRow(int i, Tuple tuple) {
		assertEquals(2, tuple.fieldCount());
		assertArrayEquals(("" + i).getBytes(), tuple.get(0));
		assertNull(tuple.get(1));
	}

	@Test
	public void keepsRowsInMemoryAndSpillsTheRest() {
		List<Tuple> rows = spilled(EhCacheStore.alocateList(), 5);
		assertEquals(EhCacheStore.FIRST_MAX_SIZE + 5, rows.size());
		assertFalse(rows.isEmpty());
		assertRow(7, rows.get(7));
		// FIRST_MAX_SIZE + 4 is the last index, since five extra rows were added.
		assertRow(EhCacheStore.FIRST_MAX_SIZE + 4, rows.get(EhCacheStore.FIRST_MAX_SIZE + 4));
		EhCacheStore.clear(rows);
	}

	@Test
	public void clearEmptiesTheListAndDestroysItsCache() {
		List<Tuple> rows = spilled(EhCacheStore.alocateList(), 5);
		EhCacheStore.clear(rows);
		assertEquals(0, rows.size());
		assertTrue(rows.isEmpty());
		// Refilling after clear checks that the same list stays usable.
		spilled(rows, 2);
		assertRow(EhCacheStore.FIRST_MAX_SIZE + 1, rows.get(EhCacheStore.FIRST_MAX_SIZE + 1));
		EhCacheStore.clear(rows);

		// A list not made by alocateList is left as it is by clear, keeping its one row.
		List<Tuple> other = new ArrayList<>(List.of(row(1)));
		EhCacheStore.clear(other);
		assertEquals(1, other.size());
	}

	@Test
	public void exitDeletesTheCacheFolder() throws Exception {
		File dir = tmp.newFolder();
		// Setting java.io.tmpdir to the new folder sends whatever the child JVM writes under its
		// temp directory there, so the folder can be checked afterwards.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + dir,
				EhCacheStoreTest.class.getName()).inheritIO().start();
		assertEquals(0, java.waitFor());
		assertEquals(0, dir.list().length);
	}

	// Run by exitDeletesTheCacheFolder in a JVM of its own: spills rows, then exits with them still cached.
	public static void main(String[] args) {
		spilled(EhCacheStore.alocateList(), 1);
		System.exit(0);
	}
}
