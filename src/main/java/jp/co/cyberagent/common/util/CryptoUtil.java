/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. encrypt draws a random
 * 16-byte IV, puts it before the cipher body and Base64-encodes the whole without line breaks;
 * decrypt reverses that layout. Both derive the same 128-bit key by hashing the key string's UTF-8
 * bytes with SHA-256.
 */
package jp.co.cyberagent.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文字列の暗号化・復号. AES (CBC) の鍵は任意の長さの文字列から SHA-256 で作り、
 * 暗号文は IV を先頭に付けて Base64 の文字列にする.
 */
public final class CryptoUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int BLOCK_SIZE = 16;

	private CryptoUtil() {
	}

	public static String encrypt(String plain, String key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		byte[] iv = new byte[BLOCK_SIZE];
		// A fresh IV on each call makes the same plain text and key give different output each
		// time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(utf8(plain));
		// For example, a 5-byte plain text pads to one 16-byte block, giving 32 bytes and 44
		// Base64 characters.
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String cipherText, String key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] data;
		try {
			// Bad Base64 is rethrown as IllegalBlockSizeException, so callers handle the same
			// exception type as for a short input.
			data = Base64.decode(cipherText, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new IllegalBlockSizeException("not a cipher text");
		}
		// 16 bytes or fewer would be an IV with no cipher body.
		if (data.length <= BLOCK_SIZE) {
			throw new IllegalBlockSizeException("not a cipher text");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		try {
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, BLOCK_SIZE));
		} catch (InvalidAlgorithmParameterException e) {
			// The IV is always one block long, so this cannot happen.
			throw new IllegalStateException(e);
		}
		// A wrong key or altered data usually surfaces here as BadPaddingException.
		byte[] plain = cipher.doFinal(data, BLOCK_SIZE, data.length - BLOCK_SIZE);
		try {
			return new String(plain, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SecretKeySpec secretKey(String key) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(utf8(key));
		// Keeps the first 16 of the 32 digest bytes, giving an AES-128 key.
		return new SecretKeySpec(digest, 0, BLOCK_SIZE, "AES");
	}

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
