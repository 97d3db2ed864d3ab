/*
 * Background thread that trims one cache subdirectory by calling purgeDiskCache on the given
 * PersistentSettings.
 */
package com.valrato.android.shopapp.model;

class DiskCachePurgeThread extends Thread
{

	DiskCachePurgeThread(PersistentSettings p, String dir)
	{
		super();
		persistentSettings = p;
		category = dir;
	}

	final PersistentSettings persistentSettings;
	private final String category;

	@Override
	public void run()
	{
		persistentSettings.purgeDiskCache(category);
	}
}
