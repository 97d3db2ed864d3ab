/*
 * Orders files oldest first by last-modified time, so a sorted list can be deleted from its start.
 * Each file's time is read once and kept in the shared map.
 */
package com.valrato.android.shopapp.model;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

class FileAgeComparator implements Comparator
{
	/**
	 * Filled lazily by compare; a file keeps the time first read for it, even if the file changes
	 * later.
	 */
	final private HashMap modifiedTimes;
	final PersistentSettings persistentSettings;

	FileAgeComparator(PersistentSettings p, HashMap hashMap)
	{
		persistentSettings = p;
		modifiedTimes = hashMap;
	}

	@Override
	public int compare(Object obj1, Object obj2)
	{
		return compareByLastModified((File) obj1, (File) obj2);
	}

	public int compareByLastModified(File lhs, File rhs)
	{
		// cache fstat()
		if (!modifiedTimes.containsKey(lhs))
			modifiedTimes.put(lhs, lhs.lastModified());
		if (!modifiedTimes.containsKey(rhs))
			modifiedTimes.put(rhs, rhs.lastModified());

		long lhsTime = ((Long) modifiedTimes.get(lhs)).longValue();
		long rhsTime = ((Long) modifiedTimes.get(rhs)).longValue();

		if (lhsTime < rhsTime)
			return -1;
		else if (lhsTime == rhsTime)
			return 0;
		else
			return 1;
	}
}
