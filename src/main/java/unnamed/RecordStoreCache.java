/*
 * Caches settings, a version string, language bundles, images and views in MIDP record stores,
 * through one shared instance. Single-value stores hold one record written by writeRecord, which
 * deletes and recreates the store so the record gets id 1, the id readRecord fetches. Images and
 * views use a data store plus an index store whose records are a 4-byte big-endian data record id
 * followed by the resource id's bytes. Language bundles use a Hashtable index that maps a resource
 * id to its record id as text. Each method opens and closes its own stores and reports record
 * store errors as null or false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * saves data(image) to RMS
 * 
 *
 */
public class RecordStoreCache implements Storage {
	
	//save the settings
	private static String configStore = "fconfig";
	
	//save all images
	private static String resImageStore = "fresimg";
	/**
	 * Each record here maps an image resource id to its record id in resImageStore.
	 */
	private static String imageIndexStore = "fimgindex";
	
	//save the cached version
	private static String versionStore = "fvercache";
	
	//save all views
	private static String resViewStore = "fresview";
	/**
	 * Each record here maps a view id to its record id in resViewStore; the view id "history"
	 * bypasses both stores and uses viewHistoryStore.
	 */
	private static String viewIndexStore = "fviewindex";
	private static String viewHistoryStore = "fviewhistory";
	
	//save all language resource bundle
	private static String langIndexStore = "flangindex";
	/**
	 * Holds language bundle bytes; langIndexStore keeps a serialized Hashtable from resource id to
	 * record id text.
	 */
	private static String resLangStore = "freslang";
	
	/**
	 * Created eagerly; with the private constructor this is the only instance.
	 */
	private static RecordStoreCache instance = new RecordStoreCache();

	private RecordStoreCache() {
		
	}

	public static RecordStoreCache getInstance() {
		return instance;
	}

	public Hashtable getSettings() {
		return loadTable(configStore);
	}

	public boolean saveSettings(Hashtable params) {
		//delete version code
		deleteStore(versionStore);
		// Clearing the cached version first makes loadVersion return null after any settings save,
		// until saveVersion runs again.
		return saveTable(configStore, params);
	}
	
	String loadVersion() {
		byte[] buffer = readRecord(versionStore);
		String result = null;
		if(buffer != null) {
			try {
				// A decoding error leaves result null, the same result as a missing store.
				result = new String(buffer, "UTF-8");
			} catch (Exception e) {
				
			}
		}
		return result;
	}
	
	boolean saveVersion(String version) {
		if(version == null)
			return false;
		try {
			byte[] buffer = version.getBytes("UTF-8");
			writeRecord(versionStore, buffer);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	InputStream openLangResource(String resId) {
		if (resId == null) {
			return null;
		}
		
		// A missing index, an absent key or a non-numeric value each give null before the data
		// store is opened.
		Hashtable params = loadTable(langIndexStore);
		if(params == null || !params.containsKey(resId))
			return null;
		int recordId = 1;
		try {
			recordId = Integer.parseInt((String)params.get(resId));
		} catch (Exception e) {
			return null;
		}
		
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(resLangStore, false);
			if (store == null)
				return null;
			byte[] bytes = store.getRecord(recordId);
			// The stream wraps the bytes returned by getRecord, so it stays readable after the
			// finally block closes the store.
			return new ByteArrayInputStream(bytes);
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					// maybe not open.
				}
				store = null;
			}
		}
		return null;
	}
	
	boolean putLangResource(String resId, byte[] data) {
		if(resId == null || data == null)
			return false;
		
		RecordStore store = null;
		Hashtable params = loadTable(langIndexStore);
		if(params == null) {
			params = new Hashtable();
		} else {
			// Replacing an existing id drops the whole language data store and its index, so every
			// other stored bundle is discarded and the new record starts a fresh store.
			if(params.containsKey(resId)) {
				//replace the resource, throw the old data away.
				System.out.println(resId);
				deleteStore(resLangStore);
				deleteStore(langIndexStore);
				params = new Hashtable();
			}
		}
		int recordId;
		try {
			store = RecordStore.openRecordStore(resLangStore, true);
			recordId = store.addRecord(data, 0, data.length);
			System.out.println(recordId);
		} catch (Exception e) {
			return false;
		}finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) { }
				store = null;
			}
		}
		// The record id is stored as decimal text, which openLangResource reads back with
		// Integer.parseInt.
		params.put(resId, String.valueOf(recordId));
		return saveTable(langIndexStore, params);
	}
	
	Image loadImage(String resId) {
		if(resId == null)
			return null;
		
		//first to get the record id.
		int recordId = -1;
		RecordStore istore = null;
		try {
			istore = RecordStore.openRecordStore(imageIndexStore, false);
			if(istore == null)
				return null;
			// Each index record holds a 4-byte record id followed by the resource id; the first
			// match wins.
			RecordEnumeration re = istore.enumerateRecords(null, null, false);
			if(re != null) {
				while(re.hasNextElement()) {
					byte[] data = re.nextRecord();
					String idstr = new String(data, 4, data.length - 4);
					if(resId.equals(idstr)) {
						recordId = bytesToInts(data, 0, 4)[0];
						break;
					}
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if(istore != null) {
				try {
					istore.closeRecordStore();
				} catch (Exception e) {
					
				}
				istore = null;
			}
		}
		//load the record with the id
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(resImageStore, false);
			// If no index entry matched, recordId is still -1, getRecord throws, and the method
			// returns null.
			byte[] data = store.getRecord(recordId);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					
				}
				store = null;
			}
		}
	}
	
	/**
	 * Loads each indexed image whose id is not a key in filter into resmap, keyed by resource id.
	 * Returns false on any store or image error, and images added before the error stay in resmap.
	 */
	boolean loadImages(Hashtable resmap, Hashtable filter) {
		if(resmap == null)
			resmap = new Hashtable();
		
		//first to get the record id.
		int []recordIds = null;
		RecordStore store = null;
		String []resIds = null;
		int t = 0;
		int resCount = 0;
		try {
			store = RecordStore.openRecordStore(imageIndexStore, false);
			if(store == null)
				return true;
			resCount = store.getNumRecords();
			// The arrays are sized for all index records; skipped entries leave trailing slots at
			// 0.
			recordIds = new int[resCount];
			resIds = new String[resCount];
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			if(re != null) {
				while(re.hasNextElement()) {
					byte[] data = re.nextRecord();
					String resId = new String(data, 4, data.length - 4);
					if(filter != null && filter.containsKey(resId)) {
						continue;
					}
					recordIds[t] = bytesToInts(data, 0, 4)[0];
					resIds[t] = resId;
					++t;
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					
				}
				store = null;
			}
		}
		//load the records with the ids
		try {
			store = RecordStore.openRecordStore(resImageStore, false);
			for(int i = 0; i < resCount; ++i) {
				// A 0 marks the end of the filled prefix, because record ids start at 1. Example:
				// 5 index records with 2 filtered give t = 3, so the loop stops at i = 3.
				if(recordIds[i] <= 0) {
					break;
				}
				byte[] data = store.getRecord(recordIds[i]);
				Image img = Image.createImage(data, 0, data.length);
				resmap.put(resIds[i], img);
			}
		} catch (Exception e) {
			return false;
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					
				}
				store = null;
			}
		}
		return true;
	}
	
	/**
	 * Stores image bytes under resId and replaces any earlier data record and index entry for that
	 * id.
	 */
	boolean putImage(String resId, byte[] data) {
		if(resId == null || data == null)
			return false;
		
		int recordId = -1;
		RecordStore store = null;
		RecordStore istore = null;
		// The first pass finds and deletes the old index entry and keeps its data record id.
		// Errors here, such as a missing index store on the first save, are ignored so the insert
		// still runs.
		try {
			//first search the old data.
			store = RecordStore.openRecordStore(imageIndexStore, false);
			if(store != null) {
				RecordEnumeration re = store.enumerateRecords(null, null, false);
				if(re != null) {
					while(re.hasNextElement()) {
						int indexId = re.nextRecordId();
						byte[] buffer = store.getRecord(indexId);
						String idstr = new String(buffer, 4, buffer.length - 4);
						if(resId.equals(idstr)) {
							recordId = bytesToInts(buffer, 0, 4)[0];
							store.deleteRecord(indexId);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					// maybe not open.
				}
				store = null;
			}
		}
		
		try {
			//insert a new record
			istore = RecordStore.openRecordStore(resImageStore, true);
			// Deleting the old data record before adding the new one keeps one data record for
			// each resource id.
			if(recordId > 0)
				istore.deleteRecord(recordId);
			recordId = istore.addRecord(data, 0, data.length);
			// The new index entry can only be built after addRecord returns the data record id, so
			// the data store is closed before the index store is opened.
			istore.closeRecordStore();
			istore = null;
			
			//add record id to resId
			byte[] resIdData = resId.getBytes();
			byte[] recordIdData = intsToBytes(new int[] { recordId });
			data = new byte[resIdData.length + 4];
			System.arraycopy(recordIdData, 0, data, 0, 4);
			System.arraycopy(resIdData, 0, data, 4, resIdData.length);
			store = RecordStore.openRecordStore(imageIndexStore, true);
			store.addRecord(data, 0, data.length);
		} catch (RecordStoreFullException e) {
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) { }
				store = null;
			}
			if(istore != null) {
				try {
					istore.closeRecordStore();
				} catch (Exception e) { }
				istore = null;
			}
		}
		return true;
	}
	
	/**
	 * Returns the raw bytes of a stored view, or null when it is missing; "history" reads its own
	 * single-record store.
	 */
	byte[] loadView(String viewId) {
		if (viewId == null)
			return null;
		
		if("history".equals(viewId))
			return readRecord(viewHistoryStore);
		
		//first to get the record id.
		int recordId = -1;
		RecordStore istore = null;
		try {
			istore = RecordStore.openRecordStore(viewIndexStore, false);
			if(istore == null)
				return null;
			RecordEnumeration re = istore.enumerateRecords(null, null, false);
			if(re != null) {
				while(re.hasNextElement()) {
					byte[] data = re.nextRecord();
					String idstr = new String(data, 4, data.length - 4);
					if(viewId.equals(idstr)) {
						recordId = bytesToInts(data, 0, 4)[0];
						break;
					}
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if(istore != null) {
				try {
					istore.closeRecordStore();
				} catch (Exception e) {
				}
				istore = null;
			}
		}
		//load the record with the id
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(resViewStore, false);
			return store.getRecord(recordId);
		} catch (Exception e) {
			return null;
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					
				}
				store = null;
			}
		}
	}
	
	/**
	 * Works like putImage for views, except that "history" replaces the whole single-record
	 * history store.
	 */
	boolean putView(String viewId, byte[] data) {
		if(viewId == null || data == null)
			return false;
		
		if("history".equals(viewId)) {
			// writeRecord deletes the store again itself before adding the record.
			deleteStore(viewHistoryStore);
			return writeRecord(viewHistoryStore, data);
		}
		
		int recordId = -1;
		RecordStore istore = null;
		RecordStore store = null;
		// Same search as in putImage: the old index entry is removed and its data record id is
		// kept for the delete below.
		try {
			istore = RecordStore.openRecordStore(viewIndexStore, false);
			if(istore != null) {
				RecordEnumeration re = istore.enumerateRecords(null, null, false);
				if(re != null) {
					while(re.hasNextElement()) {
						int indexId = re.nextRecordId();
						byte[] buffer = istore.getRecord(indexId);
						String idstr = new String(buffer, 4, buffer.length - 4);
						if(viewId.equals(idstr)) {
							recordId = bytesToInts(buffer, 0, 4)[0];
							istore.deleteRecord(indexId);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			
		} finally {
			if (istore != null) {
				try {
					istore.closeRecordStore();
				} catch (Exception e) {
					// maybe not open.
				}
				istore = null;
			}
		}
		
		try {
			//insert a new record
			store = RecordStore.openRecordStore(resViewStore, true);
			if(recordId > 0)
				store.deleteRecord(recordId);
			recordId = store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			store = null;
			
			//add record id to resId
			byte[] viewIdData = viewId.getBytes();
			byte[] recordIdData = intsToBytes(new int[] { recordId });
			data = new byte[viewIdData.length + 4];
			System.arraycopy(recordIdData, 0, data, 0, 4);
			System.arraycopy(viewIdData, 0, data, 4, viewIdData.length);
			istore = RecordStore.openRecordStore(viewIndexStore, true);
			istore.addRecord(data, 0, data.length);
		} catch (RecordStoreFullException e) {
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if(istore != null) {
				try {
					istore.closeRecordStore();
				} catch (Exception e) { }
				istore = null;
			}
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) { }
				store = null;
			}
		}
		return true;
	}
	
	// -----------private-------------
	private Hashtable loadTable(String storeName) {
		// A missing or unreadable store gives null rather than an empty table.
		byte[] buffer = readRecord(storeName);
		if(buffer == null)
			return null;
		return new HashtableCodec().parseStrings(buffer);
	}

	private boolean saveTable(String storeName, Hashtable params) {
		// A null or empty table is not written, so the store keeps its previous contents and false
		// is returned.
		if (params == null || params.isEmpty()) {
			return false;
		}
		byte[] data = new HashtableCodec().serializeStrings(params);
		return writeRecord(storeName, data);
	}

	private byte[] readRecord(String storeName) {
		RecordStore rs = null;
		byte[] buffer = null;
		try {
			rs = RecordStore.openRecordStore(storeName, false);
			// Only record 1 is read; the delete-then-add in writeRecord keeps the value there.
			buffer = rs.getRecord(1);
		} catch (Exception e) {
			// ignore it.
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return buffer;
	}

	private boolean writeRecord(String storeName, byte[] data) {
		if (data == null)
			return false;
		// first to delete the old record store.
		deleteStore(storeName);
		// next to save the new data to the record store.
		RecordStore rs = null;
		try {
			// Recreating the store after the delete makes the added record get id 1, the id
			// readRecord expects.
			rs = RecordStore.openRecordStore(storeName, true);
			rs.addRecord(data, 0, data.length);
		} catch (RecordStoreFullException e) {
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	private boolean deleteStore(String storeName) {
		if (storeName == null)
			return true;
		try {
			// Throws, and false is returned, when the store does not exist or is still open; every
			// caller here ignores the result.
			RecordStore.deleteRecordStore(storeName);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Packs each int into 4 big-endian bytes; for example, 258 becomes 00 00 01 02.
	 */
	private byte[] intsToBytes( int[] x )
    {
        if (x == null) return null;
        int count = x.length;
        byte[] output = new byte[count * 4];

        for (int i = 0; i < count; i++) {
            int idx = i * 4;
            int e = x[i];

            output[idx + 0] = (byte)(e >>> 24);
            output[idx + 1] = (byte)(e >>> 16);
            output[idx + 2] = (byte)(e >>> 8);
            output[idx + 3] = (byte)(e);
        }

        return output;
    }
	
	/**
	 * Reads byteCount / 4 big-endian ints starting at offset; the index readers pass 4 to get the
	 * single record id.
	 */
	private int[] bytesToInts( byte[] input, int offset, int byteCount )
    {
        if (input == null) return null;
        int count = byteCount / 4;
        int[] result = new int[count];

        for (int i = 0; i < count; i++) {
            int idx = i * 4 + offset;
            result[i] = input[idx];
            // Masking each byte with 0xff stops sign extension; without it, a byte of 0x80 would
            // become -128 and set all the high bits.
            result[i] &= 0xff;
            result[i] <<= 8;
            result[i] |= input[idx + 1] & 0xff;
            result[i] <<= 8;
            result[i] |= input[idx + 2] & 0xff;
            result[i] <<= 8;
            result[i] |= input[idx + 3] & 0xff;
        }
        return result;
    }
}
