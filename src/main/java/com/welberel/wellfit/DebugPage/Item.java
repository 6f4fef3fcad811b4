/*
 * Splits debug list rows into section headers and tappable entries.
 */
package com.welberel.wellfit.DebugPage;

public interface Item {
	boolean isSection();
}
