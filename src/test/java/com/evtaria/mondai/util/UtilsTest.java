/*
 * Checks Utils by example: time text below and above an hour, percentages both ways and the null
 * from a missing asset.
 */
package com.evtaria.mondai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void timeTextBelowAndFromAnHour() {
		assertEquals("1:05", Utils.milliSecondsToTimer(65000));
		// 3723000 ms is 1 h, 2 min and 3 s.
		assertEquals("1:02:03", Utils.milliSecondsToTimer(3723000));
	}

	@Test
	public void percentageAndBack() {
		assertEquals(25, Utils.getProgressPercentage(500, 2000));
		// A zero total gives 0.
		assertEquals(0, Utils.getProgressPercentage(500, 0));
		// 50% of 200000 ms is 100000.
		assertEquals(100000, Utils.progressToTimer(50, 200000));
	}

	@Test
	public void missingAssetGivesNull() {
		// No such asset exists, so the open fails and null is returned.
		assertNull(Utils.getBitmapFromAsset(RuntimeEnvironment.getApplication(), "Images/9_9.jpg"));
	}
}
