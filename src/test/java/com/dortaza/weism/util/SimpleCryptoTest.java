/*
 * Tests that SimpleCrypto.encrypt and decrypt round-trip a non-ASCII password and an empty string
 * under the same seed, and that a different seed does not give the password back.
 */
package com.dortaza.weism.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The saved password (job 1 and 3) is stored with SimpleCrypto under the preferences' seed. */
public class SimpleCryptoTest {

    @Test
    public void thePasswordComesBackOnlyWithItsSeed() throws Exception {
        String stored = SimpleCrypto.encrypt("seed", "pass wörd");
        assertNotEquals("pass wörd", stored);
        assertEquals("pass wörd", SimpleCrypto.decrypt("seed", stored));
        assertEquals("", SimpleCrypto.decrypt("seed", SimpleCrypto.encrypt("seed", "")));
        String other;
        // Decrypting with the wrong seed may either throw or return other text. Both outcomes are
        // mapped to a value that is not the password.
        try {
            other = SimpleCrypto.decrypt("other", stored);
        } catch (Exception e) {
            other = null;
        }
        assertNotEquals("pass wörd", other);
    }
}
