/*
 * Checks RequestManager.rewrite against the clinic.server.url system property. While it is unset,
 * URLs pass through unchanged. Once set, two backend prefixes are replaced by it, other hosts stay
 * as they are, and non-ASCII path characters come out percent-encoded as UTF-8.
 */
package com.pelbetia.application;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The server setting: both backend prefixes go to it; without it URLs stay as they are. */
public class RequestManagerTest {

	/**
	 * The property is cleared after each test so it does not carry into later tests in the same
	 * JVM.
	 */
	@After
	public void clear() {
		System.clearProperty("clinic.server.url");
	}

	@Test
	public void rewritesBothBackendPrefixesOnlyWhenSet() {
		assertEquals("http://203.0.113.10/login", RequestManager.rewrite("http://203.0.113.10/login"));
		System.setProperty("clinic.server.url", "http://127.0.0.1:9/");
		assertEquals("http://127.0.0.1:9/login", RequestManager.rewrite("http://203.0.113.10/login"));
		assertEquals("http://127.0.0.1:9/version", RequestManager.rewrite("http://203.0.113.1/version"));
		assertEquals("http://photos.example/a.jpg", RequestManager.rewrite("http://photos.example/a.jpg"));
		assertEquals("http://127.0.0.1:9/x/%E4%B8%AD", RequestManager.rewrite("http://203.0.113.10/x/中"));
	}
}
