package com.norvabex;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

class HostTest {
	@Test
	void host() {
		assertTrue(Platform.isRunning());
		assertEquals("linux", Platform.getOS());
		assertNotNull(Platform.getProduct());
		assertEquals("NorvabexTest", Platform.getProduct().getName());
		assertNotNull(Platform.getBundle("com.norvabex"));
	}
}
