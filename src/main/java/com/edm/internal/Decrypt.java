package com.edm.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deciphers stored credentials: Base64 text of AES (ECB, PKCS#5 padding) with the hex key
 * aes.key of config.properties.
 */
public class Decrypt {

	public static String getDeciphered(String encrypted) throws Exception {
		// The hex must decode to 16, 24 or 32 bytes, or init throws.
		byte[] key = HexFormat.of().parseHex(CommonFunction.settings().getProperty("aes.key"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

}
