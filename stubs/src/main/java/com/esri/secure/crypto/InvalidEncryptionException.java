/*
 * Stand-in for the crypto library's checked exception: a text could not be encrypted or
 * decrypted with the given key.
 */
package com.esri.secure.crypto;

public class InvalidEncryptionException extends Exception {

  public InvalidEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
