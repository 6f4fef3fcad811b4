/*
 * Holds a section header's title; EntryAdapter draws it with the section layout and disables it.
 */
package com.welberel.wellfit.DebugPage;

public class SectionItem implements Item {
	private final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
