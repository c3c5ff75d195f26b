/*
 * Caches HTTP results in a process-wide singleton. One map holds response text and the other holds
 * paths of downloaded files, both keyed by the MD5 hash that calcUrlCacheKey derives from the URL.
 * Values sit behind SoftReferences, so the garbage collector may clear an item, and a cleared
 * reference reads as a miss. Every map access takes the write lock of mLock, so operations run one
 * at a time. File entries expire when the file is gone or older than its timeout, counted from its
 * last-modified time; content entries stay until they are removed, cleared or collected.
 */
package com.im.imhttp;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMHttpCacheManager {
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	public static volatile IMHttpCacheManager singleton = null;
	public String mCachePath = null;
	
	/**
	 * This class only ever takes the write lock, so even lookups exclude each other. The lock is
	 * reentrant, and the recursion in clearAllFileCache depends on that.
	 */
	public ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	// CMUrlHash(url)
	public Map<String, SoftReference<CMHttpCacheItem>> mFileCaches = new HashMap<String, SoftReference<CMHttpCacheItem>>();
	public Map<String, SoftReference<CMHttpCacheItem>> mContentCaches = new HashMap<String, SoftReference<CMHttpCacheItem>>();
	
	public static IMHttpCacheManager getInstance() { 
		if (singleton == null) {
			synchronized (IMHttpCacheManager.class) {
				if (singleton == null) {
					singleton = new IMHttpCacheManager();
				}
			}
		}
		return singleton;
	}
	public void clearCache(boolean clearAll) {
		 if (clearAll) {
			 clearAllFileCache(getCachePath());
			 clearAllContentCache();
		 } else {
			 clearExpiredFileCache();
			 clearExpiredContentCache();
		 }
	}
	public void clearAllContentCache() {
		mLock.writeLock().lock();
		if (mContentCaches != null) {
			mContentCaches.clear();
		}
		mLock.writeLock().unlock();
	}
	public void clearExpiredContentCache() {
		mLock.writeLock().lock();
		if (mContentCaches != null && mContentCaches.isEmpty() == false) {
			Iterator<Map.Entry<String, SoftReference<CMHttpCacheItem>>> iter = mContentCaches.entrySet().iterator(); 
			while (iter.hasNext()) {
				Map.Entry<String, SoftReference<CMHttpCacheItem>> ent = iter.next();
				SoftReference<CMHttpCacheItem> ref = ent.getValue();
				if (ref == null) {
					iter.remove();
					continue;
				}
				CMHttpCacheItem item = ref.get();
				// A content item with a URL and non-null content never reports expired, so this
				// pass mostly drops references that the collector has cleared.
				if (item == null || item.isExpired()) {
					iter.remove();
					continue;
				}
			}
		}
		mLock.writeLock().unlock();
	}
	public void clearExpiredFileCache() {
		mLock.writeLock().lock();
		if (mFileCaches != null && mFileCaches.isEmpty() == false) {
			Iterator<Map.Entry<String, SoftReference<CMHttpCacheItem>>> iter = mFileCaches.entrySet().iterator(); 
			while (iter.hasNext()) {
				Map.Entry<String, SoftReference<CMHttpCacheItem>> ent = iter.next();
				SoftReference<CMHttpCacheItem> ref = ent.getValue();
				if (ref == null) {
					iter.remove();
					continue;
				}
				CMHttpCacheItem item = ref.get();
				if (item == null) {
					iter.remove();
					continue;
				}
				if (item.isExpired()) {
					// Unlike a content entry, an expired file entry also deletes its file before
					// it leaves the map.
					item.remove();
					iter.remove();
					continue;
				}
			}
		}
		mLock.writeLock().unlock();
	}
	public void clearAllFileCache(String path) {
		// Deletes everything under path but keeps path itself. Nothing is touched when path is
		// empty, missing or not a directory.
		if (path == null || path.length() <= 0) {
			return;
		}
		File rootFile = new File(path);
	    if (rootFile.exists() == false || rootFile.isDirectory() == false) {
	    	return;
	    }
	    mLock.writeLock().lock();
	    File[] files = rootFile.listFiles();
	    if (files != null && files.length > 0) {
	    	for (int i = 0; i < files.length; i++) {
	    		if (files[i].isFile()) {
	    			files[i].delete();
	    		} else if (files[i].isDirectory()) { 
	    			// Recursion empties the subdirectory first, because File.delete fails on a
	    			// non-empty directory. The nested call takes the write lock again, which the
	    			// reentrant lock allows, and clears mFileCaches again, which does no harm.
	    			clearAllFileCache(files[i].getAbsolutePath());
	    			files[i].delete();
	    		} 
	    	} 
	    }
	    mFileCaches.clear();
	    mLock.writeLock().unlock();
	} 
	public String getCachePath() {
		// This fast path runs without the lock. The value is checked again under the write lock,
		// so only one thread builds the path.
		if (mCachePath != null) {
			return mCachePath;
		}
		Application application = IMHttpHelper.getApplication();
		if (application == null) {
	        return null;
	    } else {
	    	mLock.writeLock().lock();
	    	if (mCachePath != null) {
	    		mLock.writeLock().unlock();
			    return mCachePath;
	    	}
	    	String tmpPath = null; 
	        // The root is chosen in this order. First comes the app's external cache directory,
	        // when storage is mounted or not removable and the directory exists. Next comes the
	        // internal cache directory, then a fixed fallback that is created on demand. For
	        // example, if the external directory is missing but the internal one exists, the root
	        // becomes the internal path plus "/cmhttp".
	        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) && null != application.getExternalCacheDir()) { 
	        	tmpPath = application.getExternalCacheDir().getPath();
	        	File checkFile = new File(tmpPath);
	        	if (checkFile.exists() == false) { 
	        		tmpPath = null;
	        	}
	        }
	        if (tmpPath == null || tmpPath.isEmpty() == true) {
		        tmpPath = application.getCacheDir().getPath(); 
		        File checkFile = new File(tmpPath);
		    	if (checkFile.exists() == false) { 
		    		tmpPath = null;
		    	}
	        } 
	        if (tmpPath == null || tmpPath.isEmpty() == true) {
	        	tmpPath = "/sdcard/IM";
	        	File tmpFile = new File(tmpPath);
	        	if (tmpFile.exists() == false) {
	        		tmpFile.mkdirs();
	        	}
	        } 
	        mCachePath = tmpPath + "/cmhttp"; 
        	File checkFile = new File(mCachePath);
        	if (checkFile.exists() == false) { 
        		checkFile.mkdirs();
        	}
	    	mLock.writeLock().unlock();
	        return mCachePath;
	    }
	}
	/**
	 * Returns the cache root, a slash and the MD5 of the URL's host, or null if the URL, the hash
	 * or the root is unavailable. For a host that hashes to h under root R, it returns R/h.
	 */
	public String getHostCachePath(String strUrl) {
		IMUrl imUrl = new IMUrl(strUrl);
		if (imUrl.isInvalid()) {
			return null;
		}
		String strHostHash = IMHttpHelper.getStringMD5(imUrl.mHost);
		if (strHostHash == null || strHostHash.length() <= 0) {
			return null;
		}
		String strCachePath = getCachePath();
		if (strCachePath == null || strCachePath.isEmpty()) {
			return null;
		}
		StringBuilder builder = new StringBuilder(); 
		builder.append(strCachePath);
		builder.append('/');
		builder.append(strHostHash);
		return builder.toString(); 
	}
	public String calcUrlCacheKey(String strUrl) {
		IMUrl imUrl = new IMUrl(strUrl);
		if (imUrl.isInvalid()) {
			return null;
		}
		// The key hashes only the string from getUrl(true, false), so URLs that produce the same
		// string share one cache entry.
		String strUrlNoParam = imUrl.getUrl(true, false);
		if (strUrlNoParam == null || strUrlNoParam.isEmpty() == true) {
			return null;
		}
		String strUrlHash = IMHttpHelper.getStringMD5(strUrlNoParam);
		if (strUrlHash == null || strUrlHash.length() <= 0) {
			return null;
		}
		return strUrlHash;
	}
	public String getContentCache(String strUrl) {
		if (strUrl == null || strUrl.isEmpty() == true) {
			return null;
		}
		// A lookup takes the write lock because it may evict an expired item.
		mLock.writeLock().lock();
		String strCacheKey = null;
		SoftReference<CMHttpCacheItem> ref = null;
		CMHttpCacheItem item = null;
		if ((strCacheKey = calcUrlCacheKey(strUrl)) != null && strCacheKey.length() > 0 && (ref = mContentCaches.get(strCacheKey)) != null && (item = ref.get()) != null) {
			// On expiry the item's file, if it has one, is deleted and the entry leaves the map,
			// so the call reports a miss.
			if (item.isExpired()) {
				item.remove();
				mContentCaches.remove(strCacheKey);
				item = null;
			}
		}
		mLock.writeLock().unlock();
		return item == null ? null : item.mContent;
	}
	public String getFileCache(String strUrl) {
		if (strUrl == null || strUrl.isEmpty() == true) {
			return null;
		}
		mLock.writeLock().lock();
		String strCacheKey = null;
		SoftReference<CMHttpCacheItem> ref = null;
		CMHttpCacheItem item = null;
		if ((strCacheKey = calcUrlCacheKey(strUrl)) != null && strCacheKey.length() > 0 && (ref = mFileCaches.get(strCacheKey)) != null && (item = ref.get()) != null) {
			if (item.isExpired()) {
				item.remove();
				mFileCaches.remove(strCacheKey);
				item = null;
			}
		}
		mLock.writeLock().unlock();
		return item == null ? null : item.mPath;
	}
	/**
	 * Requires a valid URL, non-null content, timeout > 0 and a resolvable host path; the host
	 * path is only checked, not stored. A live item under the same key is reused and its fields
	 * overwritten.
	 */
	public boolean putContentCache(String url, String content, long timeout) {
		IMUrl imUrl = new IMUrl(url);
		if (imUrl.isInvalid()) {
			return false;
		}
		if (content == null) {
			return false;
		}
		if (timeout <= 0) {
			return false;
		}
		String strHostPath = getHostCachePath(url);
		if (strHostPath == null || strHostPath.isEmpty()) {
			return false;
		}
		String strCacheKey = null;
		if ((strCacheKey = calcUrlCacheKey(url)) == null || strCacheKey.isEmpty()) {
			return false;
		}
		mLock.writeLock().lock();
		SoftReference<CMHttpCacheItem> ref = null;
		CMHttpCacheItem item = null;
		// A live item is reused and keeps its SoftReference. An item whose reference was cleared
		// is replaced by a new item and a new reference.
		if ((ref = mContentCaches.get(strCacheKey)) == null || (item = ref.get()) == null) {
			item = new CMHttpCacheItem();
			ref = new SoftReference<CMHttpCacheItem>(item);
		}
		item.mUrl = url;
		item.mTimeout = timeout;
		item.mContent = content;
		mContentCaches.put(strCacheKey, ref);
		mLock.writeLock().unlock();
		return true;
	}
	/**
	 * Only a null path is rejected; an empty one is stored but counts as invalid, so the next
	 * check expires it.
	 */
	public boolean putFileCache(String url, String path, long timeout) {
		IMUrl imUrl = new IMUrl(url);
		if (imUrl.isInvalid()) {
			return false;
		}
		if (path == null) {
			return false;
		}
		if (timeout <= 0) {
			return false;
		}
		String strHostPath = getHostCachePath(url);
		if (strHostPath == null || strHostPath.isEmpty()) {
			return false;
		}
		String strCacheKey = null;
		if ((strCacheKey = calcUrlCacheKey(url)) == null || strCacheKey.isEmpty()) {
			return false;
		}
		mLock.writeLock().lock();
		SoftReference<CMHttpCacheItem> ref = null;
		CMHttpCacheItem item = null;
		if ((ref = mFileCaches.get(strCacheKey)) == null || (item = ref.get()) == null) {
			item = new CMHttpCacheItem();
			ref = new SoftReference<CMHttpCacheItem>(item);
		}
		item.mUrl = url;
		item.mTimeout = timeout;
		item.mPath = path;
		mFileCaches.put(strCacheKey, ref);
		mLock.writeLock().unlock();
		return true;
	}
	public boolean removeContentCache(String url) {
		IMUrl imUrl = new IMUrl(url);
		if (imUrl.isInvalid()) {
			return false;
		}
		String strCacheKey = null;
		if ((strCacheKey = calcUrlCacheKey(url)) == null || strCacheKey.isEmpty()) {
			return false;
		}
		// Returns true once a key is computed, whether or not an entry existed; no file is
		// deleted.
		mLock.writeLock().lock();
		mContentCaches.remove(strCacheKey);
		mLock.writeLock().unlock();
		return true;
	}
	public boolean removeFileCache(String url) {
		IMUrl imUrl = new IMUrl(url);
		if (imUrl.isInvalid()) {
			return false;
		}
		String strCacheKey = null;
		if ((strCacheKey = calcUrlCacheKey(url)) == null || strCacheKey.isEmpty()) {
			return false;
		}
		// Both results start true, so a missing entry or a missing host file counts as success.
		// The method returns false only when the entry's remove() returns false and a regular file
		// at the host path also fails to delete.
		boolean bDelCache = true;
		mLock.writeLock().lock();
		SoftReference<CMHttpCacheItem> ref = mFileCaches.remove(strCacheKey);
		CMHttpCacheItem item = null;
		if (ref != null && (item = ref.get()) != null) {
			bDelCache = item.remove();
		}
		mLock.writeLock().unlock();
		boolean bDelDisk = true;
		
		//Local Path
		String strHostPath = getHostCachePath(url);
		if (strHostPath != null && strHostPath.isEmpty() == false) {
			File fileHost = new File(strHostPath);
			// The host path is deleted only when it names a regular file, never when it is a
			// directory.
			if (fileHost.exists() && fileHost.isFile() == true) {
				bDelDisk = fileHost.delete();
			}
		}
		return bDelCache == true || bDelDisk == true;
	}
	/**
	 * Holds one cached result: response text in mContent or a file location in mPath. mTimeout is
	 * in milliseconds and applies to file entries.
	 */
	public static class CMHttpCacheItem {
		public String mUrl;
		public String mPath;
		public long mTimeout;
		public String mContent;
		public boolean isInvalid() {
			if (mUrl == null || mUrl.isEmpty() == true) {
				return true;
			}
			if ((mPath == null || mPath.isEmpty() == true) && mContent == null) {
				return true;
			}
			return false;
		}
		/**
		 * Invalid items count as expired. Take mTimeout 60000 and a file last modified at time T.
		 * The entry is fresh while the current time is before T + 60000 and expired from then on,
		 * or at once if the file disappears.
		 */
		public boolean isExpired() {
			if (isInvalid()) {
				return true;
			}
			if (mContent != null) {
				return false;
			}
			if (mPath == null || mPath.isEmpty() == true) {
				return true;
			}
			File file = new File(mPath);
			if (file.exists() == false || file.isFile() == false) {
				return true;
			} 
			if (System.currentTimeMillis() < (mTimeout + file.lastModified())) {
				return false;
			}
			return true;
		}
		/**
		 * Returns false when there is no path or no regular file to delete; otherwise it returns
		 * the result of File.delete.
		 */
		public boolean remove() {
			if (mPath == null || mPath.isEmpty()) {
				return false;
			}
			File file = new File(mPath);
			if (file.exists() == false || file.isFile() == false) {
				return false;
			} 
			return file.delete();
		}
	}
}
