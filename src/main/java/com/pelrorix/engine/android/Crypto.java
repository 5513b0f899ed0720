/*
 * Encrypts and decrypts strings with AES in CBC mode, under a key that key() rebuilds on every
 * call from the SHA-256 of the app's package name. The same install can therefore read back what
 * it wrote. encrypt puts a fresh random IV in front of the cipher text and Base64-encodes both,
 * and decrypt splits them again in that order.
 */
package com.pelrorix.engine.android;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the game's files, with the key derived from the package name. The text
 * is Base64 of the random IV followed by the cipher text.
 */
public class Crypto
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public String encrypt(String text) throws GeneralSecurityException
	{
		// A new random IV on each call makes two encryptions of the same text differ.
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// copyOf keeps the 16 IV bytes and zero-fills up to the full length, then arraycopy fills
		// the rest; a 5-byte text pads to one 16-byte block, so the result is 32 bytes, or 44
		// Base64 characters.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(result);
	}

	public String decrypt(String base64) throws GeneralSecurityException
	{
		// Trimming drops surrounding whitespace such as a trailing newline; malformed Base64
		// throws IllegalArgumentException rather than GeneralSecurityException.
		byte[] data = Base64.getDecoder().decode(base64.trim());
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private SecretKeySpec key() throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(bfgUtils.getAppIdentifier().getBytes(StandardCharsets.UTF_8));
		// Only the first 16 of the 32 digest bytes are used, which gives an AES-128 key.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
