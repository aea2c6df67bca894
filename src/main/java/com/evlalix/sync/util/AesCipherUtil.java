/*
 * Encrypts and decrypts strings with a key derived from a password. encrypt derives a 128-bit key
 * with PBKDF2, encrypts the text's bytes with AES in CBC mode and returns uppercase hex. decrypt
 * parses the hex, derives the same key and reverses the cipher. The salt, iteration count and IV
 * are fixed, so the same password and text always give the same hex, and both directions must keep
 * these values identical. Failures are printed and turn into null from decrypt, or an empty string
 * from encrypt, because toHex maps null to "".
 */
package com.evlalix.sync.util;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherUtil {

    /**
     * The 128-bit size gives a 16-byte AES key and, through saltLength, a 16-byte salt. Changing
     * either this or iterationCount changes the derived key, so hex produced before the change can
     * no longer be decrypted.
     */
    private static int keySize = 128;
    private static int saltLength = keySize / 8;
    private static int iterationCount = 1000;

    /**
     * decrypt a message with a password that is used to generate a key. The same
     * key is used to encrypt message.
     *
     * @param password
     *            the password used to generate the encryption/decryption key
     * @param encryptedHexBytes
     *            the encrypted bytes encoded as hex string
     * @return the decrypted text message
     */
    public static String decrypt(String password, String encryptedHexBytes) {

        // An empty password or input returns null at once, before any key derivation.
        if ((password == null) || (password.length() <= 0)) {
            return null;
        }
        if ((encryptedHexBytes == null) || (encryptedHexBytes.length() <= 0)) {
            return null;
        }

        byte[] result = null;
        try {
            byte[] key = deriveKey(password);
            byte[] encryptedBytes = fromHex(encryptedHexBytes);
            result = decryptBytes(key, encryptedBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // result stays null when any step failed. For example, a wrong password usually makes
        // doFinal reject the padding, so decryptBytes returns null.
        if (result == null) {
            return null;
        }
        // Uses the platform default charset, matching plainText.getBytes() in encrypt.
        return new String(result);
    }

    /**
     * Writes two uppercase hex digits per byte, so the output is always twice the input length.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            StringBuffer hexBytes = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(hexBytes, bytes[i]);
            }
            return hexBytes.toString();
        }
    }

    private static void appendHexByte(StringBuffer buffer, byte b) {
        String hexDigits = "0123456789ABCDEF";
        // The mask removes sign extension. For byte -1, b >> 4 is -1, and & 0xf turns it into 15,
        // so the digits are "FF".
        buffer.append(hexDigits.charAt((b >> 4) & 0xf)).append(hexDigits.charAt(b & 0xf));
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 over the password using the fixed salt and 1000 iterations,
     * producing keySize bits. Wrapping the result in an AES SecretKeySpec and calling getEncoded
     * returns those same 16 bytes.
     */
    private static byte[] deriveKey(String password) throws NoSuchAlgorithmException,
            InvalidKeySpecException {

        // Derive the key
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        byte[] salt = new byte[saltLength]; // Currently use an empty salt
        // spec for secretekey
        PBEKeySpec pswrdKeySpec = new PBEKeySpec(password.toCharArray(), salt,
                iterationCount, keySize);
        SecretKey pswrdSecretKey = factory.generateSecret(pswrdKeySpec);
        byte[] encodedPswrdSecretKey = pswrdSecretKey.getEncoded();
        // spec for aeskey
        return new SecretKeySpec(encodedPswrdSecretKey, "AES").getEncoded();
    }

    private static byte[] decryptBytes(byte[] symmKey, byte[] message) {
        try {
            // get aeskey
            SecretKey aesKey = new SecretKeySpec(symmKey, "AES");

            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Initialization Vector (IV) is always 0 bytes. It's important to make sure it is
            // initialized the same way during decryption otherwise the decrypted value is not the same as the origin.
            int vectorSize = aesCipher.getBlockSize();
            byte[] zeros = new byte[vectorSize];
            IvParameterSpec vector = new IvParameterSpec(zeros);

            // decryption pass
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey, vector);
            // doFinal throws when the input length is not a multiple of 16 or the padding does not
            // check out. The catch blocks below turn that into null.
            return aesCipher.doFinal(message);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypt a message with a password that is used to generate a key. The same password (key) is used to decrypt message.
     *
     * @param password : the password (key)
     * @param plainText : the message to be encrypted
     * @return the encrypted message as hex string
     */
    public static String encrypt(String password, String plainText) {

        // Nothing checks for null here. A null password or text throws inside the try, the
        // exception is caught, and toHex(null) then yields "".
        byte[] encryptedBytes = null;
        try {
            byte[] key = deriveKey(password);
            encryptedBytes = encryptBytes(key, plainText.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toHex(encryptedBytes);
    }

    /**
     * Parses each pair of characters in base 16; for example, "FF" becomes 255, and byteValue
     * gives -1. An odd trailing character is ignored. A non-hex pair throws NumberFormatException,
     * which decrypt catches.
     */
    private static byte[] fromHex(String hexBytes) {
        byte[] bytes = new byte[hexBytes.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (Integer.valueOf(hexBytes.substring(2 * i, (2 * i) + 2), 16))
                    .byteValue();
        }
        return bytes;
    }

    private static byte[] encryptBytes(byte[] symmKey, byte[] message) {
        try {
            // get aeskey
            SecretKey aesKey = new SecretKeySpec(symmKey, "AES");

            // get a aes cipher object
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The IV is an array of zero bytes the same length as the block size of the cipher;
            // it has to be the same for encryption and decryption.
            int vectorSize = aesCipher.getBlockSize();
            byte[] zeros = new byte[vectorSize];
            IvParameterSpec vector = new IvParameterSpec(zeros);

            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, vector);

            // PKCS5 padding rounds the output up to the next multiple of 16. A 5-byte text gives
            // 16 bytes (32 hex characters), and a 16-byte text gives 32 bytes.
            return aesCipher.doFinal(message);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
