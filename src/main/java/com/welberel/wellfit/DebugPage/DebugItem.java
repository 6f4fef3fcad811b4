/*
 * A debug list row that is not a section header: a fixed title and subtitle plus an action code
 * that can be changed later.
 */
package com.welberel.wellfit.DebugPage;

public class DebugItem implements Item {
	public final String title;
	public final String subtitle;
	/** Action code: 0 stop-clear toggle, 1 export, 2 import, 3 show log. */
	public int click_numb;

	public DebugItem(String title, String subtitle, int click_numb) {
		this.title = title;
		this.subtitle = subtitle;
		this.click_numb = click_numb;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
