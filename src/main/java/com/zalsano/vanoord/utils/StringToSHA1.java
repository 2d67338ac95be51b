package com.zalsano.vanoord.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringToSHA1 {

    // Создает HEX Строку из байтовой последовательности //
    private static String	convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (byte aData : data) {
            // Masking after the unsigned shift keeps a negative byte in the range 0 to 15.
            int	halfOfByte = (aData >>> 4) & 0x0F;
            int	twoHalfBytes = 0;

            do {
                if ((0 <= halfOfByte) && (halfOfByte <= 9)) {
                    buf.append((char) ('0' + halfOfByte));
                } else {
                    buf.append((char) ('a' + (halfOfByte - 10)));
                }

                halfOfByte = aData & 0x0F;
            } while(twoHalfBytes++ < 1);
        }

        return	buf.toString();
    }

    public static String	SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;

        md = MessageDigest.getInstance("SHA-1");

        byte[] sha1hash;
        // ISO-8859-1 encodes at most one byte per character; a surrogate pair yields one byte.
        // Characters outside that charset become '?' before hashing.
        byte[] textBytes = text.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();

        return	convertToHex(sha1hash);
    }
}
