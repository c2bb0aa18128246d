/*
 * Encrypts data with AES in CBC mode using PKCS7 padding. The string overload Base64-decodes the
 * key, encrypts the text's bytes in the platform default charset, and returns the ciphertext
 * Base64-encoded on one line. The byte overload builds the cipher and needs a 16-byte key.
 */
package pelvarix;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesEncryptor {
  public static String encrypt(String secretKey, String plainText)
      throws NoSuchPaddingException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          IllegalBlockSizeException,
          BadPaddingException,
          InvalidAlgorithmParameterException {
    // A key that decodes to any length other than 16 bytes fails in the byte overload with
    // IllegalArgumentException, and malformed Base64 makes decode throw the same type.
    byte[] output = AesEncryptor.encrypt(Base64.decode(secretKey, Base64.DEFAULT), plainText.getBytes());
    return Base64.encodeToString(output, Base64.NO_WRAP);
  }

  public static byte[] encrypt(byte[] key, byte[] plainTextBytes)
      throws IllegalArgumentException,
          NoSuchPaddingException,
          NoSuchAlgorithmException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          BadPaddingException,
          IllegalBlockSizeException {
    // Only AES-128 keys are accepted, so 24- and 32-byte keys are rejected before any cipher is
    // built.
    if (key.length != 16) {
      throw new IllegalArgumentException("Key length should be 16.");
    } else {
      Key keyObject = new SecretKeySpec(key, "AES");
      byte[] iv = new byte[16];
      Arrays.fill(iv, (byte) 0);
      AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      cipher.init(Cipher.ENCRYPT_MODE, keyObject, ivSpec);
      // Padding rounds the output up to whole 16-byte blocks and adds a full block when the input
      // is already aligned, so 20 bytes become 32 and 16 bytes also become 32.
      return cipher.doFinal(plainTextBytes);
    }
  }
}
