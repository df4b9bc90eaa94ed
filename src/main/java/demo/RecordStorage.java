/*
 * Persists values by string key in two record stores: a data store holding payloads and an index
 * store whose entries link each key to a data record id. Every load and save first calls
 * findRecordId to scan the index; saves write the data record before the index entry, and each
 * store is opened and closed within a single step. Store failures are caught, so loads then return
 * null and saves stop without signalling. One shared instance is exposed through getInstance.
 */
package demo;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class RecordStorage {
    private String dataStoreName = "lq_3dumc_db";
    private String indexStoreName = "lq_3dumc_title";
    private static RecordStorage instance = new RecordStorage();

    private RecordStorage() {
    }

    public static RecordStorage getInstance() {
        return instance;
    }

    // Index entries have the form "name~key~id".
    private static String buildEntry(String name, String key, int id) {
        // The name part is always the index store's own name; only the key and id are read back.
        return new StringBuffer().append("").append(name).append("~").append(key).append("~").append(id).toString();
    }

    public final String loadString(String key) {
        String value = null;
        int id = findRecordId(key);
        RecordStore store = null;
        try {
            if (id != -1) {
                // The data store is opened with create set, so a first read creates it. Bytes
                // decode with the platform default charset, matching saveString.
                byte[] record = (store = RecordStore.openRecordStore(this.dataStoreName, true)).getRecord(id);
                value = new String(record);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return value;
    }

    /**
     * Returns the raw record, or null when the key is unknown or reading fails.
     */
    public final byte[] loadBytes(String key) {
        byte[] data = null;
        int id = findRecordId(key);
        RecordStore store = null;
        try {
            if (id != -1) {
                data = (store = RecordStore.openRecordStore(this.dataStoreName, true)).getRecord(id);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    public final int[] loadIntArray(String key) {
        byte[] data = null;
        int id = findRecordId(key);
        RecordStore store = null;
        try {
            if (id != -1) {
                data = (store = RecordStore.openRecordStore(this.dataStoreName, true)).getRecord(id);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        int[] values = null;
        if (data != null) {
            // Four big-endian bytes per int, and a trailing remainder under four bytes is ignored;
            // bytes 00 00 01 2C give 300.
            values = new int[data.length / 4];
            for (int i = 0; i < values.length; i++) {
                values[i] = ((data[i << 2] & 0xff) << 24) + ((data[(i << 2) + 1] & 0xff) << 16) + ((data[(i << 2) + 2] & 0xff) << 8) + (data[(i << 2) + 3] & 0xff);
            }
        }
        return values;
    }

    public final void saveIntArray(String key, int[] values) {
        RecordStore store = null;
        int id = findRecordId(key);
        boolean exists = false;
        // Uses the same big-endian layout that loadIntArray reads; each byte cast keeps only the
        // low eight bits of its shift.
        byte[] bytes = new byte[values.length << 2];
        for (int k = 0; k < values.length; k++) {
            bytes[k << 2] = (byte) (values[k] >>> 24);
            bytes[(k << 2) + 1] = (byte) (values[k] >> 16);
            bytes[(k << 2) + 2] = (byte) (values[k] >> 8);
            bytes[(k << 2) + 3] = (byte) values[k];
        }
        try {
            store = RecordStore.openRecordStore(this.dataStoreName, true);
            // A missing key gets a new data record whose returned id goes into a new index entry;
            // a known key overwrites its data record in place.
            if (id == -1) {
                id = store.addRecord(bytes, 0, bytes.length);
            } else {
                exists = true;
                store.setRecord(id, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            // If the data write fails, the index is left untouched.
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        try {
            store = RecordStore.openRecordStore(this.indexStoreName, true);
            byte[] entry = buildEntry(this.indexStoreName, key, id).getBytes();
            if (exists) {
                // For an existing key, the index store is written at the same record number as the
                // data record.
                store.setRecord(id, entry, 0, entry.length);
            } else {
                store.addRecord(entry, 0, entry.length);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    private int findRecordId(String key) {
        RecordStore store = null;
        try {
            // Enumeration order is up to the record store, so with duplicate keys the first entry
            // met wins.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(this.indexStoreName, true)).enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                String entry = new String(store.getRecord(nextRecordId));
                int start = entry.indexOf('~') + 1;
                // The key is the text between the first and second '~', and the id is everything
                // after the last one; an entry ending in ~score~3 gives key score and id 3. A key
                // that contains '~' is cut short here and never matches.
                String name = entry.substring(start, entry.indexOf('~', start));
                if (name.equals(key)) {
                    return Integer.parseInt(entry.substring(entry.lastIndexOf('~') + 1, entry.length()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        // -1 means not found, and also covers any store or parse error.
        return -1;
    }

    public final void saveString(String key, String value) {
        RecordStore store = null;
        int id = findRecordId(key);
        boolean exists = false;
        try {
            // A null value fails inside the try and returns without saving; the bytes use the
            // platform default charset.
            byte[] bytes = value.getBytes();
            store = RecordStore.openRecordStore(this.dataStoreName, true);
            if (id == -1) {
                id = store.addRecord(bytes, 0, bytes.length);
            } else {
                exists = true;
                store.setRecord(id, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        try {
            store = RecordStore.openRecordStore(this.indexStoreName, true);
            byte[] entry = buildEntry(this.indexStoreName, key, id).getBytes();
            if (exists) {
                store.setRecord(id, entry, 0, entry.length);
            } else {
                store.addRecord(entry, 0, entry.length);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same two-step write as saveString, storing the bytes exactly as given.
     */
    public final void saveBytes(String key, byte[] data) {
        RecordStore store = null;
        int id = findRecordId(key);
        boolean exists = false;
        try {
            store = RecordStore.openRecordStore(this.dataStoreName, true);
            if (id == -1) {
                id = store.addRecord(data, 0, data.length);
            } else {
                exists = true;
                store.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        try {
            store = RecordStore.openRecordStore(this.indexStoreName, true);
            byte[] entry = buildEntry(this.indexStoreName, key, id).getBytes();
            if (exists) {
                store.setRecord(id, entry, 0, entry.length);
            } else {
                store.addRecord(entry, 0, entry.length);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
