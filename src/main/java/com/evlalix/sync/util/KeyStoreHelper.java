/*
 * Creates an RSA pair in the Android keystore on first use and uses it to wrap a random seed. The
 * constructor loads the keystore and generates the pair when the alias is missing, choosing the
 * API 23 builder or the older spec by SDK level; any error there is printed and swallowed.
 * generateSeed makes the seed, encrypts it with the public key, stores the Base64 ciphertext and
 * returns it. decrypt turns such a ciphertext back into the Base64 of the raw seed with the
 * private key.
 */
package com.evlalix.sync.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps an RSA key pair under the alias "EvlaLix" in the Android keystore. The pair wraps a
 * random 16-byte seed that is kept through PrefsStore.
 */
public class KeyStoreHelper {
    /**
     * Loaded Android keystore; it stays null if getInstance threw in the constructor, and
     * generateSeed and decrypt then throw a NullPointerException.
     */
    private KeyStore keyStore;

    public KeyStoreHelper(Context ctx) {
        PrefsStore.init(ctx);
        try {
            Log.d("KeyStoreHelper", "start");
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded with a null parameter before any alias can be
            // queried or read.
            keyStore.load(null);
            Log.d("KeyStoreHelper", "mid");
            // Generation runs only when the alias is absent, so later instances reuse the pair
            // already stored.
            if (!keyStore.containsAlias("EvlaLix")) {
                Log.d("KeyStoreHelper", "end start");
                createKeyPair(ctx);
                Log.d("KeyStoreHelper", "end end");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Masking with 0xff gives the unsigned value before formatting, e.g. (byte) 0x80 is -128
     * signed, becomes 128 and prints as "80".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void createKeyPair(Context ctx) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // M is API level 23, the first level that has KeyGenParameterSpec.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            generateKeyPairApi23();
        } else {
            generateKeyPairLegacy(ctx);
        }
    }

    /**
     * Takes the Base64 text of an RSA ciphertext, decrypts it with the private key and returns the
     * plain bytes Base64-encoded again, not as raw bytes.
     */
    private String decryptWithPrivateKey(String seed)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey privateKey = (PrivateKey) keyStore.getKey("EvlaLix", null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] binOut = Base64.decode(seed, Base64.DEFAULT);
        Log.d("KeyStoreHelper", "seed before decrypt " + toHexString(binOut));
        binOut = cipher.doFinal(binOut);
        Log.d("KeyStoreHelper", "seed after decrypt");
        // Base64.DEFAULT wraps lines and ends with a newline; e.g. a 16-byte seed gives 24
        // characters plus that newline.
        return Base64.encodeToString(binOut, Base64.DEFAULT);
    }

    private String encryptWithPublicKey(byte[] inData)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The public key is read from the certificate the keystore holds for the alias.
        PublicKey publicKey = keyStore.getCertificate("EvlaLix").getPublicKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // RSA output is as long as the key modulus in bytes, whatever the length of the input.
        byte[] binOut = cipher.doFinal(inData);
        Log.d("KeyStoreHelper", "seed after encrypt" + toHexString(binOut));
        return Base64.encodeToString(binOut, Base64.DEFAULT);
    }

    private void generateKeyPairApi23()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        // The key may only encrypt and decrypt, and only with PKCS1 encryption padding, which
        // matches the RSA/ECB/PKCS1Padding cipher used above; the keystore refuses a cipher asking
        // for another padding.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                "EvlaLix",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build();
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    private void generateKeyPairLegacy(Context ctx)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // The pair's self-signed certificate is valid from now until 30 years later.
        Calendar termStart = Calendar.getInstance();
        Calendar termEnd = Calendar.getInstance();
        termEnd.add(Calendar.YEAR, 30);

        if (Build.VERSION.SDK_INT >= 18) {
            // Subject, serial number 10 and the validity dates fill the fields this spec builder
            // requires before build.
            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(ctx)
                    .setAlias("EvlaLix").setSubject(new X500Principal("CN=EvlaLix"))
                    .setSerialNumber(BigInteger.TEN).setStartDate(termStart.getTime()).setEndDate(termEnd.getTime());
            KeyPairGeneratorSpec spec = builder.build();
            //create key
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            generator.generateKeyPair();
        }
    }

    /**
     * Each call makes fresh random bytes and overwrites the stored seed; the return value is the
     * Base64 ciphertext, so callers pass it to decrypt to get the seed itself.
     */
    public String generateSeed() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
                BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] seed = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(seed);
        Log.d("KeyStoreHelper", "seed before encrypt");
        String retval = encryptWithPublicKey(seed);
        PrefsStore.setSeed(retval);
        return retval;
    }

    public String decrypt(String seed) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decryptWithPrivateKey(seed);
    }
}
