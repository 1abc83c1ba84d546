package com.talnolio.jrebel.remoting.crypto;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/** RSA keys for an encrypted connection, each as the Base64 text of its encoded form. */
public class RSAHelper {

  public static final class KeyPair {
    private final String privateKey;
    private final String publicKey;

    KeyPair(String privateKey, String publicKey) {
      this.privateKey = privateKey;
      this.publicKey = publicKey;
    }

    public String getPrivate() {
      return privateKey;
    }

    public String getPublic() {
      return publicKey;
    }
  }

  public static KeyPair generateKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      java.security.KeyPair pair = generator.generateKeyPair();
      Base64.Encoder base64 = Base64.getEncoder();
      return new KeyPair(base64.encodeToString(pair.getPrivate().getEncoded()), base64.encodeToString(pair.getPublic().getEncoded()));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
