/*
 * GlobalContext holds one of these in its static contextType field, and isDebugMode and isTestRun
 * compare against them.
 */
package com.valrato.android.shopapp.context;

/**
 * The kind of run GlobalContext is set up for. LIVE is the normal app; DEBUG and DIALOGDEMO turn
 * on debug mode, and DIALOGDEMO also shows the dialogs demo; UNITTEST marks a test run.
 */
public enum ContextType {
	LIVE, DEBUG, DIALOGDEMO, UNITTEST
}
