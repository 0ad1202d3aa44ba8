/*
 * Holds result rows in lists that keep the first 100,000 tuples in an ArrayList and send later
 * ones to an Ehcache cache with heap, off-heap and disk tiers. A static initializer builds one
 * shared persistent cache manager in a temp directory, plus one cache configuration that every
 * list reuses. Each list creates its own uniquely named cache when it first overflows and destroys
 * it on clear. A shutdown hook tears the manager down when the JVM exits.
 */
package org.postgresql.util;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.ehcache.Cache;
import org.ehcache.CachePersistenceException;
import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.postgresql.core.Tuple;

public class EhCacheStore {
	/**
	 * Source of cache names; getAndIncrement keeps names distinct even when lists are created from
	 * several threads.
	 */
	static AtomicLong SEQ = new AtomicLong(0);
	static PersistentCacheManager persistentCacheManager;
	static CacheConfigurationBuilder<Integer, Tuple> builder;
	public static final int FIRST_MAX_SIZE = 100_000;
	public static final  int HEAP_SIZE = 100_000;
	public static final  int DISK_SIZE = 128;
	public static final  int OFF_HEAP_SIZE = 128;
	static {
		String tmpDir = System.getProperty("java.io.tmpdir");
		// The millisecond suffix gives directories created at different times different names.
		File dir= new File( tmpDir+File.separator+"ehcache"+System.currentTimeMillis());
		dir.mkdirs();
		persistentCacheManager = CacheManagerBuilder.newCacheManagerBuilder()
				.withSerializer(Tuple.class, EhCacheTupleSerializer.class)
				.with(CacheManagerBuilder.persistence(dir)).build(true);
		builder = CacheConfigurationBuilder.newCacheConfigurationBuilder(Integer.class, Tuple.class,
				ResourcePoolsBuilder.newResourcePoolsBuilder().heap(HEAP_SIZE, EntryUnit.ENTRIES)
						.offheap(OFF_HEAP_SIZE, MemoryUnit.MB).disk(DISK_SIZE, MemoryUnit.GB, true));
		// The manager is closed before destroy, because Ehcache only destroys persistent data of a
		// closed manager.
		Runtime.getRuntime().addShutdownHook(new Thread(()->{
			persistentCacheManager.close();
			try {
				persistentCacheManager.destroy();
			} catch (CachePersistenceException e) {
					throw new RuntimeException(e);
			}
			// File.delete removes a directory only when it is empty.
			dir.delete();
		}));
	}

	// Keeps the first FIRST_MAX_SIZE rows in memory and spills the rest into a persistent cache.
	static class CompositeList extends AbstractList<Tuple> {

		private List<Tuple> first = new ArrayList<>();
		private Cache<Integer, Tuple> second;
		private int secondSize;
		private String secondName;

		public CompositeList() {
		}

		@Override
		public boolean add(Tuple tuple) {
			// Example: when the list already holds 100,000 rows, the next row is stored under
			// cache key 0, and secondSize becomes 1.
			if (first.size() >= FIRST_MAX_SIZE) {
				if (second == null) {
					secondName = nextListId();
					second = persistentCacheManager.createCache(secondName, builder);
				}
				second.put(secondSize++, tuple);
				return true;
			}
			return first.add(tuple);
		}

		@Override
		public Tuple get(int index) {
			// Indices past the in-memory part are shifted down, so index 100,005 reads cache key
			// 5.
			if (index<FIRST_MAX_SIZE) {
				return first.get(index);
			} 
			return second.get(index-FIRST_MAX_SIZE);
		}

		@Override
		public int size() {
			return first.size() + secondSize;
		}

		@Override
		public boolean isEmpty() {
			return first.isEmpty();
		}

		@Override
		public void clear() {
			first.clear();
			if (second!=null) {
				try {
					second = null;
					secondSize = 0;
					persistentCacheManager.destroyCache(secondName);
				} catch (CachePersistenceException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public static List<Tuple> alocateList() {
		return new CompositeList();
	}

	private static String nextListId() {
		return "" + SEQ.getAndIncrement();
	}

	/**
	 * Lists that are not CompositeList instances are left unchanged.
	 */
	public static void clear(List<Tuple> rows) {
		if (rows instanceof CompositeList) {
			rows.clear();
		}
	}

}
