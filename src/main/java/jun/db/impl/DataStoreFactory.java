/*
 * Creates DataStores and hands out increasing ids from a single counter.
 */
package jun.db.impl;

import java.util.concurrent.atomic.AtomicLong;

import jun.db.core.DataStore;

public class DataStoreFactory {
    /**
     * Seeded with milliseconds times 1000; each call adds one atomically, so ids within a run do
     * not repeat.
     */
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() * 1000);

    public static DataStore newDataStore(String dsn, String sql) {
        return new DataStore(dsn, sql);
    }

    /** A new unique id, as text. */
    public static String newLongID2String() {
        return String.valueOf(lastId.incrementAndGet());
    }
}
