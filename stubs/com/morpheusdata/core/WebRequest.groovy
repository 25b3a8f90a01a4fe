/*
 * Stand-in for the appliance's web request: each page gets a fresh random nonce for its inline
 * scripts and styles.
 */
package com.morpheusdata.core

import java.security.SecureRandom

class WebRequest {
	private static final SecureRandom random = new SecureRandom()

	String getNonceToken() {
		byte[] bytes = new byte[16]
		random.nextBytes(bytes)
		return bytes.encodeHex().toString()
	}
}
