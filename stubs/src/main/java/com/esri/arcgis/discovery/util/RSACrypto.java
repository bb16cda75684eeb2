/*
 * Stand-in for the RSA key pair a login page publishes, so a browser may encrypt what it sends:
 * a real 2048-bit pair made when this object is created.
 */
package com.esri.arcgis.discovery.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

public class RSACrypto {

  private final KeyPair keyPair;

  public RSACrypto() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      keyPair = generator.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The public exponent, in hex. */
  public String getPublicE() {
    return ((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toString(16);
  }

  /** The modulus, in hex. */
  public String getModulus() {
    return ((RSAPublicKey) keyPair.getPublic()).getModulus().toString(16);
  }
}
