/*
 * Checks that OptionButton toggles and tells its listener when tapped, while setChecked changes
 * the state silently and a tap does nothing once option clicks are disabled.
 */
package com.welberel.wellfit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionButtonTest {

	@Test
	public void tapTogglesAndTellsTheListenerButSetCheckedDoesNot() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		OptionButton button = new OptionButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.textSize, "14sp").build());
		// Holds every isChecked value the listener hears, so the asserts can count the calls.
		final List<Boolean> heard = new ArrayList<Boolean>();
		button.setValues("km", "mile");
		button.setOnCheckedChangeListener(new OptionButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(OptionButton view, boolean isChecked) {
				heard.add(isChecked);
			}
		});

		button.setChecked(true);
		assertTrue(button.isChecked());
		assertTrue(heard.isEmpty());

		// Starting from checked, one tap must give unchecked and exactly one callback carrying
		// false.
		button.performClick();
		assertFalse(button.isChecked());
		assertEquals(1, heard.size());
		assertFalse(heard.get(0));

		// The listener count stays at one, so a disabled tap fires no callback.
		button.setOptionClickEnable(false);
		button.performClick();
		assertFalse(button.isChecked());
		assertEquals(1, heard.size());
	}
}
