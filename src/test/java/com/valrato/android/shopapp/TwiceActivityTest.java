package com.valrato.android.shopapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;

import org.junit.Test;

public class TwiceActivityTest extends AppTest {

	@Test
	public void coldBootOpensTheLooksPageBehindTheWindDownNotice() {
		start();
		assertEquals("looks", activity.getUIManager().getNavigationManager().getCurrentTargetName());
		assertTrue(dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK));
	}
}
