/*
 * Encrypts and decrypts strings with AES under a caller-chosen transformation, turning a
 * passphrase into a 128-bit key with MD5. aes128Encrypt takes the text's UTF-8 bytes, derives the
 * key with initkey, encrypts through encrypt and passes the ciphertext to Base64Helper.encode;
 * aes128Decrypt runs those steps in reverse. Both directions share the static IV and the provider
 * registered when the class loads. Decryption works only with the same key string, transformation
 * and IV that were used to encrypt. main runs one round trip for each padding name.
 */
package com.belvinor.flying.sec;

import java.security.Key;
import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AESHelper {

    /**
     * One AES block (16 bytes), shared by every encrypt and decrypt call so the two sides always
     * agree on the IV.
     */
    private static byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };
    private static IvParameterSpec IV = new IvParameterSpec(iv);

    static {
        // Runs once at class load, so the "BC" provider is registered before encrypt or decrypt
        // look it up.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Prints the encrypted and decrypted text for each padding so the two round trips can be
     * compared.
     */
    public static void main(String args[]) throws Exception {
        String keyStr = "YOUR_AES_KEY";
        String sample5 = "pkcs5padding";
        String sample7 = "10000000001,10000000002,10000003,10000000004,10000000005,100000000006,10000000007,100000000008,10000000000009";

        String en5Info = aes128Encrypt(sample5, keyStr,"AES/CBC/PKCS5Padding");
        System.out.println("PKCS5Padding-en:" + en5Info);
        String de5Info = aes128Decrypt(en5Info, keyStr, "AES/CBC/PKCS5Padding");
        System.out.println("PKCS5Padding-de:" + de5Info);

        String en7Info = aes128Encrypt(sample7, keyStr,"AES/CBC/PKCS7Padding");
        System.out.println("PKCS7Padding-en:" + en7Info);
        String de7info = aes128Decrypt(en7Info, keyStr, "AES/CBC/PKCS7Padding");
        System.out.println("PKCS7Padding-de:" + de7info);
    }



    /**
     * MD5 always gives 16 bytes, so a passphrase of any length becomes an AES-128 key.
     */
    public static byte[] initkey(String text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("md5");

        md.update(text.getBytes("UTF-8"));

        return md.digest();
    }

    /**
     * 转换密钥
     */
    public static Key toKey(byte[] key) throws Exception {
        // 生成密钥
        return new SecretKeySpec(key, "AES");
    }

    /**
     * 加密数据
     */
    public static byte[] encrypt(byte[] data, byte[] key, String algorithm)
            throws Exception {
        // 还原密钥
        Key k = toKey(key);

        // A name such as "AES/CBC/PKCS7Padding" goes to the Bouncy Castle provider; any other
        // name, for example "AES/CBC/PKCS5Padding", uses the default provider lookup.
        if (algorithm.contains("PKCS7Padding")) {
            System.out.println("PKCS7Padding:");
            Cipher cipher = Cipher.getInstance(algorithm, "BC");
            cipher.init(Cipher.ENCRYPT_MODE, k, IV);
            return cipher.doFinal(data);
        } else {
            System.out.println("PKCS5Padding:");
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, k, IV);
            return cipher.doFinal(data);
        }
    }

    /**
     * 解密数据
     */
    public static byte[] decrypt(byte[] data, byte[] key, String algorithm)
            throws Exception {
        // 还原密钥
        Key k = toKey(key);

        if (algorithm.contains("PKCS7Padding")) {
            Cipher cipher = Cipher.getInstance(algorithm, "BC");
            cipher.init(Cipher.DECRYPT_MODE, k, IV);
            return cipher.doFinal(data);
        } else {
            // 加解密同一套模式
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, k, IV);
            return cipher.doFinal(data);
        }
    }

    /**
     * aes128加密
     *
     * @return String
     */
    public static String aes128Encrypt(String info, String key,
                                       String algorithm) {
        try {
            byte[] byteKey = initkey(key);
            // CBC pads to whole 16-byte blocks: the 12 UTF-8 bytes of "pkcs5padding" become 16
            // bytes of ciphertext.
            byte[] data = encrypt(info.getBytes("UTF-8"), byteKey, algorithm);
            return Base64Helper.encode(data);
        } catch (Exception e) {
            // Wraps checked failures as unchecked ones, keeping the original exception as the
            // cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * aes128解密
     *
     * @return String
     */
    public static String aes128Decrypt(String decryptInfo, String key,
                                       String algorithm) {
        try {
            byte[] byteKey = initkey(key);
            // The text is decoded before decryption, the reverse of the encode-after-encrypt
            // order, and the key and transformation must match those used to encrypt.
            byte[] data = decrypt(Base64Helper.decode(decryptInfo), byteKey,
                    algorithm);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
