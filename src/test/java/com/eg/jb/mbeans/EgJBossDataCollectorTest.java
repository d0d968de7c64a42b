/*
 * Checks that EgJBossDataCollector.replace substitutes every occurrence of the target, including
 * adjacent ones, and returns null for null input.
 */
package com.eg.jb.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EgJBossDataCollectorTest {
	@Test
	public void replaceReplacesEveryMatch() {
		assertEquals("a/b/c", EgJBossDataCollector.replace("a.b.c", ".", "/"));
		assertEquals("a--b", EgJBossDataCollector.replace("a..b", ".", "-"));
		assertNull(EgJBossDataCollector.replace(null, ".", "/"));
	}
}
