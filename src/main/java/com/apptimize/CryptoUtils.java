/*
 * Public-key encryption of text in fixed-size chunks, gzip compression and decompression, stream
 * reading, hex output, order-insensitive Adler-32 checksums of nested values, and a hashed digest
 * of several string lists. Algorithm, charset, log and format strings all come from the `strings`
 * table, which the static initializer fills when the class loads. `encrypt` builds the key and
 * cipher and hands the bytes to `encryptBlocks`, which calls `concat`. `checksumValue` and
 * `checksumMap` call each other for nested maps and collections, and both feed 64-bit values
 * through `updateChecksum`. `gzip` and `readStream` rethrow any failure through `sneakyThrow`
 * without declaring it.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtils {

    private static final String logTag = CryptoUtils.class.getSimpleName();

    /** X.509-encoded public key used by {@link #encrypt(String)}. */
    public static final byte[] publicKey = new byte[]{};

    /**
     * Builds a public key from the `publicKey` bytes and initializes a cipher for encryption, then
     * encrypts the text's bytes chunk by chunk and encodes the joined ciphertext with
     * ByteEncoding. A security or charset error is logged and the method returns an empty string
     * instead of throwing.
     */
    public static String encrypt(String params) {
        byte[] dataBytes;
        PublicKey key;
        Cipher cipher;

        try {
            key = KeyFactory.getInstance(strings[2]).generatePublic(new X509EncodedKeySpec(publicKey));
            cipher = Cipher.getInstance(strings[4]);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            dataBytes = params.getBytes(strings[0]);

            byte[] encrypted = encryptBlocks(dataBytes, Cipher.ENCRYPT_MODE, cipher);
            return ByteEncoding.encode(encrypted);
        } catch (GeneralSecurityException e) {
            Logger.errorTaggedThrowable(logTag, strings[1], e);
        } catch (UnsupportedEncodingException e) {
            Logger.errorTaggedThrowable(logTag, strings[3], e);
        }

        return "";
    }

    /**
     * Debug-only check: in debug builds the object is serialized into a throwaway in-memory
     * stream. A NotSerializableException, which is an IOException, is logged and not propagated,
     * so callers are never interrupted.
     */
    public static void checkSerializable(Object o) {
        if (DebugConfig.enabled) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(o);
            } catch (IOException e) {
                Logger.errorThrowable(logTag, strings[7], e);
            }
        }
    }

    /**
     * Splits the input into chunks of MAX_BLOCK_SIZE bytes, runs doFinal on each chunk separately,
     * and concatenates the outputs in order. doFinal resets the cipher to its initialized state,
     * so one init serves every chunk.
     */
    private static byte[] encryptBlocks(byte[] sourceBytes, int mode, Cipher cipher)
            throws BadPaddingException, IllegalBlockSizeException {
        byte[] result = new byte[0];
        byte[] bytes = new byte[0];
        int MAX_BLOCK_SIZE = mode == Cipher.ENCRYPT_MODE ? 100 : 128; // chunk size: 100 bytes when encrypting, 128 otherwise
        int len = MAX_BLOCK_SIZE;
        bytes = new byte[len];
        for (int count = 0; count < sourceBytes.length; count++) {
            // A chunk is flushed only when count reaches a multiple of the block size, so the
            // last, possibly partial, chunk is left for the doFinal after the loop.
            if (count > 0) {
                if (count % MAX_BLOCK_SIZE == 0) {
                    bytes = cipher.doFinal(bytes);
                    result = concat(result, bytes);
                    // Shrinks only the final chunk. With 250 bytes when encrypting, chunks of 100
                    // bytes are flushed at count 100 and at count 200; since 200+100 > 250, len
                    // becomes 50, and the last 50 bytes are encrypted after the loop.
                    if (count + MAX_BLOCK_SIZE > sourceBytes.length) {
                        len = sourceBytes.length - count;
                    }
                    bytes = new byte[len];
                }
            }
            // The index count % MAX_BLOCK_SIZE restarts at 0 for each new chunk array.
            bytes[count % MAX_BLOCK_SIZE] = sourceBytes[count];
        }
        bytes = cipher.doFinal(bytes);
        result = concat(result, bytes);
        return result;
    }

    /**
     * Concatenate byte arrays.
     *
     * @param two The second byte array.
     * @return The concatenated array.
     */
    private static byte[] concat(byte[] one, byte[] two) {
        // The output holds one's bytes first and two's bytes straight after, so a.length=3 and
        // b.length=2 give a 5-byte array.
        byte[] both = new byte[one.length + two.length];
        System.arraycopy(one, 0, both, 0, one.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        return both;
    }

    /**
     * Compresses the encoded bytes of the string in memory. Any failure, including checked
     * IOException, is rethrown unchanged and undeclared.
     */
    public static byte[] gzip(String value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] byteArray = value.getBytes(strings[5]);
            GZIPOutputStream gzipOutput = new GZIPOutputStream(baos);
            try {
                gzipOutput.write(byteArray);
            } finally {
                // Closing the gzip stream writes the trailer, so toByteArray must come after it or
                // the output would be truncated.
                gzipOutput.close();
                baos.close();
            }
            return baos.toByteArray();
        } catch (Throwable localThrowable) {
            throw sneakyThrow(localThrowable);
        }
    }

    /**
     * Inflates the gzip bytes fully through readStream, which also closes the stream, and decodes
     * them with a charset from the table.
     */
    public static String gunzip(byte[] gzip) throws IOException {
        InputStream is = new GZIPInputStream(new ByteArrayInputStream(gzip));
        byte[] byteArray = readStream(is);
        return new String(byteArray, strings[6]);
    }

    /**
     * Copies the whole stream into memory 4096 bytes at a time until read returns -1. The finally
     * block closes the input even when a read fails, and any throwable is rethrown undeclared.
     */
    public static byte[] readStream(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[4096];
            int n;
            try {
                while ((n = is.read(b)) != -1) {
                    bo.write(b, 0, n);
                }
                is.close();
            } finally {
                is.close();
                bo.close();
            }
            return bo.toByteArray();
        } catch (Throwable localThrowable) {
            throw sneakyThrow(localThrowable);
        }
    }

    /**
     * Each byte is formatted with a pattern from the table and the pieces are appended in array
     * order.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(strings[12], b));
        }
        return sb.toString();
    }

    /**
     * Collections are combined by XOR of their element checksums, so element order does not
     * matter, and two equal elements cancel each other. Maps go through checksumMap. Any other
     * value is hashed from its string form after normalizeNumber, so Double 2.0 becomes Long 2 and
     * hashes like Integer 2, both giving the text "2".
     */
    public static long checksumValue(Object value) {
        Adler32 adler32 = new Adler32();

        if (value instanceof Collection) {
            long xored = 0;

            for (Object obj : (Collection<?>) value) {
                xored ^= checksumValue(obj);
            }

            // The XOR result is fed as eight bytes into a fresh Adler32, so the return value is
            // always an Adler-32 value and never the raw XOR.
            updateChecksum(adler32, xored);
            return adler32.getValue();
        }

        if (value instanceof Map) {
            updateChecksum(adler32, checksumMap((Map) value));
            return adler32.getValue();
        }

        if (value == null) {
            // A null value hashes a fixed table string, encoded with the platform default charset
            // like the non-null branch.
            adler32.update(strings[13].getBytes());
        } else {
            adler32.update(normalizeNumber(value).toString().getBytes());
        }

        return adler32.getValue();
    }

    /**
     * Each entry hashes its key checksum and then its value checksum into an Adler32 that is reset
     * after every entry, so entries do not affect each other. XOR-ing the per-entry results makes
     * the total independent of map iteration order. The raw XOR is returned; checksumValue wraps
     * it in another Adler32.
     */
    public static long checksumMap(Map<?, ?> map) {
        Adler32 adler32 = new Adler32();
        long xored = 0;

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            updateChecksum(adler32, checksumValue(entry.getKey()));
            updateChecksum(adler32, checksumValue(entry.getValue()));
            xored ^= adler32.getValue();
            adler32.reset();
        }

        return xored;
    }

    public static void updateChecksum(Checksum checksum, long value) {
        // ByteBuffer defaults to big-endian, so the long is written most significant byte first.
        // For example, the value 1 becomes seven zero bytes followed by 0x01.
        byte[] bytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).array();
        checksum.update(bytes, 0, bytes.length);
    }

    /**
     * Whole-valued Double or Float values become Long so that their toString has no ".0". Values
     * with a fraction, such as 2.5, and NaN, which casts to 0 but never equals it, are returned
     * unchanged.
     */
    private static Object normalizeNumber(Object value) {
        if (value instanceof Double) {
            double dbl = (Double) value;

            if (dbl == (long) dbl) {
                return (long) dbl;
            }
        }

        if (value instanceof Float) {
            float flt = (Float) value;

            if (flt == ((long) flt)) {
                return (long) flt;
            }
        }

        return value;
    }

    /**
     * Merges the four lists, skipping any that are null, into a sorted set, which drops duplicates
     * and fixes the order. The digest therefore depends only on the distinct keys, not on which
     * list held them or in what order. Each key is hashed after two zero bytes, and the digest is
     * returned as hex, or as an empty string after logging on failure.
     */
    public static String digestSets(List<String> s1, List<String> s2, List<String> s3, List<String> s4) {
        try {
            SortedSet<String> trackedKeys = new TreeSet<>();

            if (s1 != null) {
                trackedKeys.addAll(s1);
            }

            if (s2 != null) {
                trackedKeys.addAll(s2);
            }

            if (s3 != null) {
                trackedKeys.addAll(s3);
            }

            if (s4 != null) {
                trackedKeys.addAll(s4);
            }


            MessageDigest digest = MessageDigest.getInstance(strings[9]);

            for (String key : trackedKeys) {
                digest.update((byte) 0);
                digest.update((byte) 0);
                digest.update(key.getBytes(strings[8]));
            }

            return CryptoUtils.toHex(digest.digest());
        } catch (final NoSuchAlgorithmException e) {
            Logger.errorThrowable(logTag, strings[11], e);
        } catch (UnsupportedEncodingException e) {
            Logger.errorThrowable(logTag, strings[10], e);
        }

        return "";
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String[] strings;

    // Decodes the XOR-obfuscated string table
    static {
        // Each pass of the outer loop turns the current buffer into one entry. State -1 fills slot
        // 0, each following state fills the next slot, and state 12 fills slot 13, then publishes
        // the array to strings and leaves the loop.
        String[] decoded = new String[14];
        int index = 0;
        String buffer = "";
        int state = -1;
        outer:
        while (true) {
            char[] data = buffer.toCharArray();
            int length = data.length;
            int x = 0;
            boolean xorNext = length == 1;
            while (true) {
                if (xorNext) {
                    int i = x;
                    while (true) {
                        // The character at position x is combined with key(x), so the key values
                        // repeat every five characters.
                        data[i] = (char) (data[i] ^ key(x));
                        x++;
                        if (length != 0) {
                            break;
                        }
                        i = length;
                    }
                    xorNext = false;
                    continue;
                }
                if (length <= x) {
                    String result = new String(data).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = result;
                            index = 2;
                            buffer = "";
                            state = 1;
                            continue outer;
                        case 1:
                            decoded[index] = result;
                            index = 3;
                            buffer = "";
                            state = 2;
                            continue outer;
                        case 2:
                            decoded[index] = result;
                            index = 4;
                            buffer = "";
                            state = 3;
                            continue outer;
                        case 3:
                            decoded[index] = result;
                            index = 5;
                            buffer = "";
                            state = 4;
                            continue outer;
                        case 4:
                            decoded[index] = result;
                            index = 6;
                            buffer = "";
                            state = 5;
                            continue outer;
                        case 5:
                            decoded[index] = result;
                            index = 7;
                            buffer = "";
                            state = 6;
                            continue outer;
                        case 6:
                            decoded[index] = result;
                            index = 8;
                            buffer = "";
                            state = 7;
                            continue outer;
                        case 7:
                            decoded[index] = result;
                            index = 9;
                            buffer = "";
                            state = 8;
                            continue outer;
                        case 8:
                            decoded[index] = result;
                            index = 10;
                            buffer = "";
                            state = 9;
                            continue outer;
                        case 9:
                            decoded[index] = result;
                            index = 11;
                            buffer = "";
                            state = 10;
                            continue outer;
                        case 10:
                            decoded[index] = result;
                            index = 12;
                            buffer = "";
                            state = 11;
                            continue outer;
                        case 11:
                            decoded[index] = result;
                            index = 13;
                            buffer = "";
                            state = 12;
                            continue outer;
                        case 12:
                            decoded[index] = result;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = result;
                            index = 1;
                            buffer = "";
                            state = 0;
                            continue outer;
                    }
                }
                xorNext = true;
            }
        }
    }

    /**
     * Returns the key value for character position i, cycling through the five entries by i modulo
     * 5.
     */
    private static int key(int i) {
        int[] keys = new int[]{ 0x51, 0x74, 0x10, 0x5f, 0x1e };
        return keys[i % keys.length];
    }
}
