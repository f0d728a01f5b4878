/*
 * Groups static helpers for encoding, encryption and hashing: RSA public-key encryption, lowercase
 * hex encoding and decoding, AES/ECB/PKCS5 encryption with raw keys, Base64 helpers, and MD5
 * digests of strings, streams and files. aesEncryptInfo and aesDecryptInfo build on
 * generateAESKey, aesEncrypt and aesDecrypt. They put a fresh 16-byte key in front of the
 * ciphertext and Base64 encode the pair, so a string returned by one is the input of the other.
 * When a method catches a failure, it mostly prints or logs it and returns null, an empty string,
 * an empty array or the input itself rather than throwing.
 */
package com.youdao.note.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
    /**
     * Lookup table indexed by a nibble value from 0 to 15 in hexEncode, so it must keep exactly 16
     * entries.
     */
    private static final byte[] HEX_DIGITS = { 0x30, 0x31, 0x32, 0x33, 0x34,
            0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 };

    /**
     * hexDecode maps each input byte back to a nibble by its index in this string, so only these
     * lowercase characters decode.
     */
    private static final String HEX_DIGITS_STR = "0123456789abcdef";

    private static final String KEY_ALGORITHM = "AES";

    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

    @SuppressWarnings("unused")
    private static final int KEY_LEN = 128;

    private static final String RSA = "RSA";

    /**
     * Encrypts src with an RSA public key given as X.509-encoded bytes. With NoPadding, src must
     * fit in one block no longer than the key modulus in bytes, for example at most 128 bytes for
     * a 1024-bit key. Any failure, including a bad key or oversized input, is logged and null is
     * returned.
     */
    public static byte[] rsaEncrypt(byte[] src, byte[] keyBytes) {
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory;
        byte[] b = null;
        try {
            keyFactory = KeyFactory.getInstance(RSA);
            // 获取公钥
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
            // 对数据加密
            Cipher cipher = Cipher.getInstance(RSA + "/ECB/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            b = cipher.doFinal(src);
        } catch (Exception e) {
            Log.d("rsaEncrypt", "e.getMessage = " + e.getMessage());
        }
        return b;

    }

    /**
     * Writes two output bytes per input byte, high nibble first, so the result is twice as long.
     * Example: byte 0xA5 (-91) gives (0xA5 & 0xf0) >>> 4 = 10 and 0xA5 & 0x0f = 5 as indexes into
     * HEX_DIGITS. Masking before the shift drops the sign extension of a negative byte.
     */
    public static byte[] hexEncode(byte[] srcBytes) {
        int len = srcBytes.length;
        byte[] dstBytes = new byte[len << 1];

        // j starts at -1 and is pre-incremented, so the two writes land at positions i*2 and
        // i*2+1.
        for (int i = 0, j = -1; i < len; i++) {
            dstBytes[++j] = HEX_DIGITS[(srcBytes[i] & 0xf0) >>> 4];
            dstBytes[++j] = HEX_DIGITS[srcBytes[i] & 0x0f];
        }

        return dstBytes;
    }

    /**
     * Turns each pair of input bytes into one output byte, high nibble first; an odd final byte is
     * ignored. Example: "a5" gives indexes 10 and 5, and (10 << 4) | 5 = 165 is stored as byte
     * -91. Input must hold only characters of HEX_DIGITS_STR, since indexOf returns -1 for
     * anything else, including uppercase digits.
     */
    public static byte[] hexDecode(byte[] srcBytes) {
        int len = srcBytes.length;
        byte[] dstBytes = new byte[len >> 1];

        for (int i = 0; i < len/2; i++) {
            byte b0 = (byte) HEX_DIGITS_STR.indexOf(srcBytes[i*2]);
            byte b1 = (byte) HEX_DIGITS_STR.indexOf(srcBytes[i*2+1]);

            dstBytes[i] = (byte) ((b0 << 4) | b1);
        }

        return dstBytes;
    }

    /**
     * Returns 16 random key bytes from a 128-bit AES KeyGenerator, or an empty array when AES is
     * unavailable.
     */
    private static byte[] generateAESKey()
    {
        KeyGenerator kg = null;
        try {
            kg = KeyGenerator.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[0];
        }
        int keySize = 128;
        kg.init(keySize);
        SecretKey sk = kg.generateKey();
        return sk.getEncoded();
    }

    /**
     * Wraps the raw bytes as an AES key without checking their length; Cipher.init then rejects
     * lengths other than 16, 24 or 32 bytes with InvalidKeyException.
     */
    private static Key toKey(byte[] key)
    {
        return new SecretKeySpec(key, KEY_ALGORITHM);
    }

    private static void printByteArray(byte[] bytes)
    {
        for (byte b : bytes)
        {
            System.out.print(b);
        }
        System.out.println();
    }

    /**
     * Output is the input length rounded up to the next multiple of 16, and padding always adds at
     * least one byte: 5 bytes give 16, and 16 bytes give 32. Each checked failure, such as an
     * invalid key length, is printed and null is returned.
     */
    public static byte[] aesEncrypt(byte[] data, byte[] key)
    {
        byte[] dstData = null;
        try
        {
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, toKey(key));
            dstData = cipher.doFinal(data);
        }
        catch (NoSuchAlgorithmException e1)
        {
            e1.printStackTrace();
        } 
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        return dstData;
    }

    /**
     * Needs the key used by aesEncrypt. Data whose length is not a multiple of 16, or whose
     * padding does not check out after decryption, leaves the result null.
     */
    public static byte[] aesDecrypt(byte[] data, byte[] key)
    {
        byte[] dstData = null;
        try
        {
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, toKey(key));
            dstData = cipher.doFinal(data);
        }
        catch (NoSuchAlgorithmException e1)
        {
            e1.printStackTrace();
        } 
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        return dstData;
    }

    /**
     * Reads the layout aesEncryptInfo writes: the Base64 of a 16-byte AES key followed by the
     * ciphertext. Example: 48 decoded bytes split into a 16-byte key and 32 bytes of ciphertext.
     * Input shorter than 16 decoded bytes, or a failed decryption, gives an empty string;
     * otherwise the plaintext is read as UTF-8.
     */
    public static String aesDecryptInfo(String info)
    {
        String dstinfo = "";
        try
        {
            byte[] result = Base64.decode(info, Base64.DEFAULT);
            if (result == null || result.length < 16) {
                return dstinfo;
            }

            //AES加密key的byte[]
            byte[] key = new byte[16];
            byte[] data = new byte[result.length-key.length];
            System.arraycopy(result, 0, key, 0, key.length);

            //AES密文的byte[]
            System.arraycopy(result, key.length, data, 0, data.length);

            printByteArray(data);

            byte[] plain = aesDecrypt(data, key);
            if (plain == null) {
                return dstinfo;
            }
            dstinfo = new String(plain, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return dstinfo;
    }

    /**
     * Encrypts the UTF-8 bytes of info with a new random key on each call, then stores that key in
     * front of the ciphertext so aesDecryptInfo can recover it without any shared state.
     * Base64.DEFAULT may insert line breaks, which the decoder in aesDecryptInfo accepts.
     */
    public static String aesEncryptInfo(String info)
    {
        String dstinfo = "";

        try
        {
            byte[] key = generateAESKey();
            byte[] data = aesEncrypt(info.getBytes("utf-8"), key);

            // Length is 16 key bytes plus the padded ciphertext, for example 16 + 16 = 32 bytes
            // for a 5-byte string.
            byte[] result = new byte[data.length+key.length];

            System.arraycopy(key, 0, result, 0, key.length);
            System.arraycopy(data, 0, result, key.length, data.length);

            printByteArray(data);

            dstinfo = Base64.encodeToString(result, Base64.DEFAULT);    
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return dstinfo;
    }
    /**
     * 格式化原字符串后进行base64
     *
     * @param format    字符串格式；%1$s为变量，与src参数个数对应
     * @param src       原字符串1
     */
    public static String formatAndEncodeWithBase64(String format, String src) {
        String dst;
        try {
            dst = new String(Base64.encode(src.getBytes("utf-8"), Base64.NO_WRAP));
        } catch (Exception e) {
            // When the UTF-8 path throws, the bytes are taken in the platform default charset
            // instead.
            dst = new String(Base64.encode(src.getBytes(), Base64.NO_WRAP));
        }

        return String.format(format, dst);
    }

    /**
     * 格式化原字符串后进行base64
     *
     * @param format    字符串格式；%1$s和%2$s为变量，与src1、src2一一对应
     * @param src1      原字符串1
     * @param src2      原字符串2
     */
    public static String formatAndEncodeWithBase64(String format, String src1, String src2) {
        // dst1 starts as the raw src1 so it still holds a value if encoding src1 throws, for
        // example on null; src1 is then formatted unencoded.
        String dst1 = src1, dst2;
        try {
            dst1 = new String(Base64.encode(src1.getBytes("utf-8"), Base64.NO_WRAP));
            dst2 = new String(Base64.encode(src2.getBytes("utf-8"), Base64.NO_WRAP));
        } catch (Exception e) {
            // After a failure, src2 is encoded with the default charset and null stays null;
            // String.format writes a null argument as the text null.
            dst2 = src2 == null ? null : new String(Base64.encode(src2.getBytes(), Base64.NO_WRAP));
        }

        return String.format(format, dst1, dst2);
    }

    /**
     * Builds the decoded string with the platform default charset rather than an explicit UTF-8.
     */
    public static String decodeWithBase64(String src) {
        String dst = new String(Base64.decode(src, Base64.NO_WRAP));

        return dst;
    }

    /**
     * Returns the MD5 of the string's bytes in the default charset as 32 lowercase hex characters.
     * If MD5 is unavailable, the input is returned unchanged.
     */
    public static String md5Digest(String value) {
        String ret = value;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(value.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // 0xFF & widens the signed byte without sign extension: byte -1 becomes 255 and
                // prints as ff rather than ffffffff.
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            }

            ret = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {

        }

        return ret;
    }

    /**
     * Reads the stream to its end in 16 KiB chunks, feeding each read into the digest. The stream
     * is not closed here, so the caller owns it. Read errors propagate as IOException, while a
     * missing MD5 algorithm is logged and an empty string returned.
     */
    public static String md5Digest(InputStream is) throws IOException {
        String ret = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16*1024];
            for (;;) {
                int sizeRead = is.read(buffer);
                if (sizeRead == -1) {
                    break;
                }
                md.update(buffer, 0, sizeRead);
            }
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            }
            ret = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            L.e(EncryptUtils.class.getName(), nsae);
        }
        return ret;
    }

    /**
     * Returns null for a null or missing file or on any read failure. The DigestInputStream
     * updates md as each read passes through it, so the loop only has to drain the file.
     */
    public static String md5Digest(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        String output = null;
        FileInputStream fis = null;
        DigestInputStream dis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[12*1024];
            // The empty body is enough, because reading through dis already updates md.
            while (dis.read(buffer) > 0) {
            }
            byte[] digest = dis.getMessageDigest().digest();
            output = byteArrayToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close sits in its own try, so a failure in the first, including a stream that
            // was never opened, does not skip the second.
            try {
                dis.close();
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return output;
    }

    /**
     * Uses the same two-digit lowercase formatting as the md5Digest loops, giving two characters
     * per byte.
     */
    private static String byteArrayToHex(byte[] messageDigest) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < messageDigest.length; i++) {
            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
        }
        return hexString.toString();
    }

    /**
     * Returns an empty string for null or empty input. Otherwise it returns the Base64 of the
     * UTF-8 bytes on a single line, using the default charset only if UTF-8 is unsupported.
     */
    public static String encodeJsParameter(String str){
        String retUrl = "";

        if (TextUtils.isEmpty(str)) {
            return retUrl;
        } 

        try {
            retUrl = new String(Base64.encode(str.getBytes("utf-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            retUrl = new String(Base64.encode(str.getBytes(), Base64.NO_WRAP));
        }

        return retUrl;
    }
}
