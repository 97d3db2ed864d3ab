/*
 * Supplies SQL create statements and is notified once PersistentSettings fixes its clients.
 */
package com.valrato.android.shopapp.model;

public interface SqlClient
{
	public String[] getCreateStatements();

	public void onSolidified();
}
