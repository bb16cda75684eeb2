/*
 * Stand-in for the crypto library's manager: AES-GCM with a 256-bit key derived (SHA-256) from
 * the site key; the output is Base64 URL-safe of the 12-byte IV followed by the cipher text.
 */
package com.esri.secure.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {

  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;
  private final SecureRandom random = new SecureRandom();

  public String encrypt(String text, String siteKey) throws InvalidEncryptionException {
    try {
      byte[] iv = new byte[IV_BYTES];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(siteKey), new GCMParameterSpec(TAG_BITS, iv));
      byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
      return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new InvalidEncryptionException("Cannot encrypt the text.", e);
    }
  }

  /** The text {@link #encrypt} sealed with the same site key. */
  public String decrypt(String encrypted, String siteKey) throws InvalidEncryptionException {
    try {
      byte[] in = Base64.getUrlDecoder().decode(encrypted);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(siteKey), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
      return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new InvalidEncryptionException("Cannot decrypt the text.", e);
    }
  }

  private static SecretKeySpec key(String siteKey) throws GeneralSecurityException {
    if (siteKey == null || siteKey.isEmpty()) {
      throw new GeneralSecurityException("No site key.");
    }
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(siteKey.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(digest, "AES");
  }
}
