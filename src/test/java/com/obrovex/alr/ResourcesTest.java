/*
 * Checks that the resources the preference code reads agree with it: the default hyphenation
 * number lies in 0 to 24 and equals the stored setting, the e-ink quality labels and values pair
 * up and include the default maximum, and the placeholder image decodes.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.obrovex.alreader.R;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void resourcesTheRulesReadAreUsable() {
		Resources r = AlApp.main_resource;
		int hyph = Integer.parseInt(r.getString(R.string.usehyphennum));
		assertTrue(hyph >= 0 && hyph <= 24);
		assertEquals(hyph, PrefManager.getInt(R.string.keyscreen_hyph));

		String[] labels = r.getStringArray(R.array.eink_quality_array);
		String[] values = r.getStringArray(R.array.eink_quality_values);
		assertEquals(labels.length, values.length);
		assertTrue(Arrays.asList(values).contains(Integer.toString(PrefManager.getEINKMax())));

		assertNotNull(BitmapFactory.decodeResource(r, R.drawable.noimage));
		// The report format must take two ints and then a long, in that order.
		assertEquals("Books: 2, files: 3, time: 4 s", String.format(r.getString(R.string.library_reportfmt), 2, 3, 4L));
	}
}
