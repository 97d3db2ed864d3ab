package com.valrato.android.shopapp.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Persists data on the local android device: manages the
 * flat file disk cache, shared preferences and the SQLite
 * database used by SqlClient instances.
 * - Allows users to get readable and read/write SQLite DBs
 *   (this is determined initially by SqlClient instances)
 * - 'Allforget' reset.
 */
public class PersistentSettings extends SQLiteOpenHelper
{
	private boolean writeAllowed;
	private SQLiteDatabase database;
	private boolean shuttingDown;
	protected Context context;

	public PersistentSettings(Context c)
	{
		// Version 1; onUpgrade() only logs, so raising the version leaves existing tables as they
		// are.
		super(c, "twiceApp.db", null, 1);
		writeAllowed = false;
		database = null;
		shuttingDown = false;
		this.context = c;
		this.sqlClients = new ArrayList<SqlClient>();
		this.solidified = false;
		// A flag left by a failed reset is honored before anything reads stored data.
		File resetFlag = new File(c.getApplicationInfo().dataDir,"_resetFlag");
		if (resetFlag.exists())
		{
			AppLog.info("PURGE FLAG DETECTED - purging PersistentSettings");
			resetAllData();
		}

		diskCacheLimit = c.getResources().getInteger(R.integer.disk_cache_limit);
	}

	/**
	 * Must be called before solidifySqlClients(); onCreate() runs the create statements of the
	 * clients listed here.
	 */
	public void addSqlClient(SqlClient client)
	{
		if (solidified)
		{
			throw new IllegalStateException("Can't call addSqlClient() after solidifySqlClients()");
		}

		this.sqlClients.add(client);
	}

	public void solidifySqlClients()
	{
		if (solidified)
		{
			throw new IllegalStateException("Error - already solidified!");
		}

		// Opening once runs onCreate() for a new file; writeAllowed lets the overridden
		// getWritableDatabase() pass during this window.
		try {
			writeAllowed = true;
			super.getWritableDatabase().close();
			writeAllowed = false;
		} catch (Exception e) {
			// Assume the database is corrupt and reset everything.
			AppLog.dumpThrowable(e);
			AppLog.error("Can't open database in solidifySqlClients() - Assuming database corruption");
			// solidified is still false here, which resetAllData() asserts.
			resetAllData();
		}

		solidified = true;

		// Clients are notified only after solidified is set, so they may open the database from
		// onSolidified().
		for (SqlClient client : sqlClients)
			client.onSolidified();
	}

	/**
	 * Deletes all persisted settings. If that fails, sets the reset
	 * flag and kills the process.
	 */
	protected void resetAllData()
	{
		try
		{
			// Only valid before solidification, because the database file is deleted below.
			AppLog.assertTrue(!solidified);

			File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
			File[] prefsFiles = prefsDir.listFiles();
			if (prefsFiles != null)
			{
				for (File p : prefsFiles)
				{
					String name = p.getName();
					// Strips the four-character ".xml" suffix to get the preference name; shorter
					// names are logged and skipped.
					if (name.length() > 4)
					{
						name = name.substring(0, name.length() - 4);
						AppLog.info("CLEARING PREFS FILE: " + name);
						context.getSharedPreferences(name, 0).edit().clear().commit();
					}
					else
					{
						AppLog.error("Weird non .xml prefs file [[" + name + "]]");
					}
				}
			}
			deleteRecursively(context.getCacheDir());
			AppLog.error("TODO - Delete any other flat files.");
			context.deleteDatabase("twiceApp.db");
			// The flag is removed last, so an interrupted reset is repeated on the next start.
			new File(context.getApplicationInfo().dataDir,"_resetFlag").delete();
		}
		catch (Exception e)
		{
			AppLog.dumpThrowable(e);
			try
			{
				// If clearing failed, the flag makes the next constructor retry the purge, and the
				// process is killed.
				AppLog.info("Attempting to set RESET flag");
				new File(context.getApplicationInfo().dataDir,"_resetFlag").createNewFile();
			}
			catch (Exception e2)
			{}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void deleteRecursively(File root)
	{
		if (root.isDirectory())
		{
			for (File child : root.listFiles())
				deleteRecursively(child);
		}
		root.delete();
	}

	/**
	 * Preferences stored under a "TWICEPREFS_" prefix.
	 */
	public SharedPreferences getPreferences(String appName)
	{
		return context.getSharedPreferences("TWICEPREFS_" + appName, 0);
	}

	/**
	 * With "/" as separator and ":" as path separator, "a/b:c" becomes "a_slash_b_colon_c";
	 * applying it again changes nothing.
	 */
	private String sanitizeCacheKey(String key)
	{
		// Replace path separators so the key is a single file name.
		return key.replace(File.pathSeparator, "_colon_").replace(File.separator, "_slash_");
	}

	/**
	 * Returns the cache file for the key in the given cache
	 * subdirectory and marks it as recently used.
	 */

	public File getCacheFile(String dir, String key)
	{
		key = sanitizeCacheKey(key);

		File root = context.getCacheDir();
		File subdir = new File(root, dir);
		// Creates only the last directory level; an existing directory is left as is.
		subdir.mkdir();
		File cacheFile = new File(subdir, key);
		// Touching the time marks the file recently used for the oldest-first purge; on a file
		// that does not exist yet this has no effect.
		cacheFile.setLastModified(System.currentTimeMillis());
		return cacheFile;
	}

	/**
	 * Creates a new cache file and opens it for writing;
	 * returns null if the file already exists.
	 */
	public OutputStream openCacheOutput(String dir, String inKey) throws IOException
	{
		String key = sanitizeCacheKey(inKey);
		File cacheFilename = getCacheFile(dir, key);

		// Checking and creating under the lock the purge and delete also hold means two callers
		// can't both open the same new file.
		synchronized (this)
		{
			if (cacheFilename.exists())
				return null;

			cacheFilename.createNewFile();
		}

		// Occasionally purge the cache in the background.
		if (Math.random() < 0.02)
			new DiskCachePurgeThread(this, dir).start();

		return new FileOutputStream(cacheFilename);
	}

	/**
	 * Deletes the oldest files under dir until the cache is
	 * below diskCacheLimit.
	 */

	final synchronized void purgeDiskCache(String dir)
	{
		File root = context.getCacheDir();
		File subdir = new File(root, dir);

		ArrayList<File> recursiveDirListing = new ArrayList<File>();

		collectFiles(subdir, recursiveDirListing);
		int diskUse = 0;
		for (File f : recursiveDirListing)
			diskUse += f.length();

		if (diskUse < diskCacheLimit)
			return;

		// Else, purge everything past the limit
		AppLog.info("PURGING DISK CACHE: " + diskUse + "/" + diskCacheLimit);

		// Times are fetched once per file so the sort order cannot change if a file is touched
		// during the sort.
		final HashMap<File, Long> lastModifiedTimes = new HashMap<File, Long>();

		Comparator cmp = new FileAgeComparator(this, lastModifiedTimes);

		// Oldest first. With limit 100 and files of 60, 50 and 40 bytes, 150 drops to 90 after the
		// first delete and the loop stops.
		Collections.sort(recursiveDirListing, cmp);

		for (File f : recursiveDirListing)
		{
			if (diskUse < diskCacheLimit)
				return;
			diskUse -= f.length();
			f.delete();
		}
	}

	private void collectFiles(File subdir, ArrayList<File> results)
	{
		if (subdir.isDirectory())
		{
			for (File f : subdir.listFiles())
				collectFiles(f, results);
		}
		else
			results.add(subdir);
	}

	/**
	 * Deletes a single cache file.
	 */
	public void deleteCacheFile(String dir, String key)
	{
		key = sanitizeCacheKey(key);
		AppLog.info("deleting cache file manually: " + dir + " " + key);
		File cacheFilename = getCacheFile(dir, key);

		synchronized (this)
		{
			cacheFilename.delete();
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only when the database file is new, in the order the clients were added.
		for (SqlClient s : sqlClients)
			for (String createStatement : s.getCreateStatements())
				db.execSQL(createStatement);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		AppLog.info("Skipping upgrade from v." + oldVersion + " to v." + newVersion);
	}

	/**
	 * Returns the shared database; only allowed after
	 * solidifySqlClients() and before shutDown().
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase()
	{
		// writeAllowed lets this pass while solidifySqlClients() opens the database.
		if (!(solidified || writeAllowed))
			throw new IllegalStateException("Must solidifySqlClients() before getWritableDatabase()");

		if (shuttingDown)
			throw new IllegalStateException("PersistentSettings is shutting down, you can't get databases now.");

		// One handle is opened lazily and shared until shutDown().
		if (database == null)
			database = super.getWritableDatabase();

		AppLog.assertTrue(database.isOpen());

		return database;
	}

	/**
	 * Same as getWritableDatabase().
	 */
	@Override
	public SQLiteDatabase getReadableDatabase()
	{
		return getWritableDatabase();
	}

	/**
	 * Closes the database; later calls to getWritableDatabase() throw.
	 */
	public synchronized void shutDown()
	{
		// Never cleared, so this object can't hand out a database again.
		this.shuttingDown = true;


		if (database != null)
		{
			database.close();
			database = null;
		}

		this.close();
	}

    /**
     * Set once the SQL clients are fixed.
     */
    private boolean solidified;
    protected final ArrayList<SqlClient> sqlClients;
    private final int diskCacheLimit;
}
