/*
 * Manages an RSA key pair held in the Android Keystore under one alias. The static helpers find or
 * create the pair, sign and verify text with SHA256withRSA, and encrypt or decrypt text with RSA
 * PKCS#1 padding, passing signatures and ciphertext around as Base64 strings. The constructor
 * loads the entry for its alias, creating it when it is absent, and the instance methods apply the
 * helpers to that entry. Each helper catches and logs its exceptions, so a failure shows up as
 * null, an empty string or false instead of an exception.
 */
package com.syvivia.mobile.android.magneflex;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class SecurityManager
{
  private static String ENCRYPTION_ALGORITHM = "RSA/ECB/PKCS1Padding";
  private static String KEY_ALGORITHM = "RSA";
  private static String KEYSTORE = "AndroidKeyStore";
  private static String SIGNATURE_ALGORITHM = "SHA256withRSA";

  private static String TAG = "SecurityManager";

  /**
   * Returns the stored entry for the alias, or null when the alias is absent or loading fails;
   * load(null) must run before the Android Keystore can be queried.
   */
  public static KeyStore.PrivateKeyEntry GetKey(String keyAlias)
  {
      KeyStore.PrivateKeyEntry privateKeyEntry = null;

      try {
          KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
          keyStore.load(null);

          if (keyStore.containsAlias(keyAlias)) {
              privateKeyEntry = (KeyStore.PrivateKeyEntry)
                  keyStore.getEntry(keyAlias,null);
          }
      } catch(Exception exception) {
          Log.e(TAG, Log.getStackTraceString(exception));
      }

      return privateKeyEntry;
  }

  /**
   * Creates the pair only when the alias is not yet present and returns null otherwise, so callers
   * look it up with GetKey first, as the constructor does.
   */
  public static KeyStore.PrivateKeyEntry GenerateKey(
      Context context,
      String keyAlias,
      String keySubject)
  {
      KeyStore.PrivateKeyEntry privateKeyEntry = null;

      try {
          KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
          keyStore.load(null);

          if(!keyStore.containsAlias(keyAlias)) {
              // Create a start and end time, for the validity range of the key pair that's about to be generated.
              Calendar start = Calendar.getInstance();
              // Validity runs from now for 30 years: a key generated now expires exactly 30
              // calendar years later.
              Calendar end = Calendar.getInstance();
              end.add(Calendar.YEAR, 30);

              KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                  .setAlias(keyAlias)
                  .setSubject(new X500Principal(keySubject))
                  .setSerialNumber(BigInteger.ONE)
                  .setStartDate(start.getTime())
                  .setEndDate(end.getTime())
                  .build();

              // With the keystore provider, generateKeyPair stores the pair under the alias, which
              // is why the entry can be read back right after.
              KeyPairGenerator keyPairGenerator = KeyPairGenerator
                      .getInstance(KEY_ALGORITHM, KEYSTORE);

              keyPairGenerator.initialize(keyPairGeneratorSpec);
              keyPairGenerator.generateKeyPair();

              // Retrieve the key
              privateKeyEntry = (KeyStore.PrivateKeyEntry)
                  keyStore.getEntry(keyAlias, null);
          }
      } catch(Exception exception) {
          Log.e(TAG, Log.getStackTraceString(exception));
      }

      return privateKeyEntry;
  }

  public static String SignData(PrivateKey privateKey, String textToSign)
  {
    String signatureText = "";

    try {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        // getBytes uses the platform default charset, so VerifySignature must be given text that
        // encodes to the same bytes.
        signature.update(textToSign.getBytes());
        byte[] signatureData = signature.sign();

        if(signatureData != null) {
            // Base64.DEFAULT wraps lines. VerifySignature decodes with the same flag.
            signatureText = Base64.encodeToString(signatureData,Base64.DEFAULT);
        }
    } catch(Exception exception) {
        Log.e(TAG, Log.getStackTraceString(exception));
    }

    return signatureText;
  }

  public static boolean VerifySignature(PublicKey publicKey, String textToVerify, String signature)
  {
    boolean status = false;

    try {
        Signature signatureVerify = Signature.getInstance(SIGNATURE_ALGORITHM);
        signatureVerify.initVerify(publicKey);
        signatureVerify.update(textToVerify.getBytes());
        // A malformed Base64 signature or an unusable key throws, which is logged and yields
        // false, the same result as a mismatch.
        status = signatureVerify.verify(Base64.decode(signature,Base64.DEFAULT));
    } catch(Exception exception) {
        Log.e(TAG, Log.getStackTraceString(exception));
    }

    return status;
  }

  /**
   * True only when both are non-null and equal ignoring case; a null on either side gives false.
   */
  public static boolean CompareSignatures(String signatureA, String signatureB)
  {
      boolean status = false;

      if(signatureA != null && signatureB != null) {
          try {
              int compareResult = signatureA.compareToIgnoreCase(signatureB);
              if (compareResult == 0) {
                  status = true;
              }
          } catch (Exception exception) {
              Log.e(TAG, Log.getStackTraceString(exception));
          }
      }

      return status;
  }

  /**
   * PKCS#1 padding limits input to the key's modulus size in bytes minus 11, for example 245 bytes
   * for a 2048-bit key; longer data throws and yields an empty string.
   */
  public static String EncryptData(PublicKey publicKey, String data)
  {
    String encryptedData = "";

    try {
        Cipher inputCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        encryptedData = Base64.encodeToString(
            inputCipher.doFinal(data.getBytes()),Base64.DEFAULT);
    } catch(Exception exception) {
        Log.e(TAG, Log.getStackTraceString(exception));
    }

    return encryptedData;
  }

  public static String DecryptData(PrivateKey privateKey, String encryptedData)
  {
      String data = "";

      try {
          Cipher outputCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
          outputCipher.init(Cipher.DECRYPT_MODE, privateKey);
          byte[] dataInBytes = outputCipher.doFinal(
              Base64.decode(encryptedData, Base64.DEFAULT));

          // Decodes with the platform default charset, matching the getBytes in EncryptData.
          data = new String(dataInBytes);
      } catch(Exception exception) {
          Log.e(TAG, Log.getStackTraceString(exception));
      }

      return data;
  }

  private String mKeyAlias;
  private String mKeySubject;

  /**
   * Null when both lookup and generation failed; each instance method then returns an empty string
   * or false.
   */
  private KeyStore.PrivateKeyEntry mPrivateKeyEntry;

  /**
   * Looks up the alias first and generates only on a miss, because GenerateKey returns null for an
   * alias that already exists.
   */
  public SecurityManager(Context context, String keyAlias, String subject)
  {
      mKeyAlias = keyAlias;
      mKeySubject = subject;

      mPrivateKeyEntry = GetKey(mKeyAlias);
      if(mPrivateKeyEntry == null) {
          mPrivateKeyEntry = GenerateKey(context, mKeyAlias, mKeySubject);
      }
  }

  public String getSignature(String data)
  {
    return (mPrivateKeyEntry != null) ? SignData(
        mPrivateKeyEntry.getPrivateKey(), data) : "";
  }

  public boolean verifySignature(String data, String signature)
  {
      // The public key comes from the certificate stored with the private key.
      return (mPrivateKeyEntry != null) ? VerifySignature(
          mPrivateKeyEntry.getCertificate().getPublicKey(), data, signature)
          : false;
  }

  public String encryptData(String data)
  {
      return (mPrivateKeyEntry != null) ? EncryptData(
          mPrivateKeyEntry.getCertificate().getPublicKey(), data) : "";
  }

  public String decryptData(String data)
  {
      return (mPrivateKeyEntry != null) ? DecryptData(
          mPrivateKeyEntry.getPrivateKey(), data) : "";
  }
}
