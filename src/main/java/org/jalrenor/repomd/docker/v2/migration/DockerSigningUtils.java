/*
 * Creates P-256 EC key pairs and produces ECDSA signatures as unpadded base64url strings, using
 * the Bouncy Castle provider held in a static field. sign hashes the payload with SHA-256 and
 * signs it. It then turns the provider's DER signature into a fixed 64-byte r||s block through
 * convertSignatureFromDERToP1363, formatSignature and toBytesUnsigned. encodeCoordinate left-pads
 * a big integer to the byte width of a field size before encoding it.
 */
package org.jalrenor.repomd.docker.v2.migration;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.util.BCProviderFactory;

@Slf4j
@UtilityClass
public class DockerSigningUtils {

    private static final Provider BC_PROVIDER = BCProviderFactory.getProvider();

    /**
     * Any failure is logged and yields null instead of an exception, so callers must check the
     * result.
     */
    public static KeyPair createKeyPair() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", BC_PROVIDER);
            keyPairGenerator.initialize(new ECGenParameterSpec("prime256v1"));

            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            log.warn("Unable to create EC keypair: '{}'", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Failures are logged and rethrown as CryptoRuntimeException, unlike createKeyPair, which
     * returns null.
     */
    public static String sign(final ECPrivateKey privateKey, final byte[] payload) {

        try {
            Signature signature = Signature.getInstance("SHA256withECDSA", BC_PROVIDER);
            signature.initSign(privateKey);

            signature.update(payload);

            var signed = signature.sign();
            // The provider emits an ASN.1 sequence of varying length, so it is rewritten into the
            // fixed-width r||s form before encoding.
            signed = convertSignatureFromDERToP1363(signed);
            return Base64.encodeBase64URLSafeString(signed);
        } catch (Exception e) {
            log.error("Failed to sign data with ECDSA", e);
            throw new CryptoRuntimeException("Failed to sign data with ECDSA", e);
        }
    }

    /**
     * Only short values are changed: with fieldSize 256 the width is 32 bytes, so a 31-byte
     * coordinate gains one leading zero byte, while one of 32 or more bytes is encoded unchanged.
     */
    public static String encodeCoordinate(final int fieldSize, final BigInteger coordinate) {
        byte[] unpadded = toBytesUnsigned(coordinate);
        // Rounds bits up to whole bytes, so 256 gives 32 and 521 gives 66.
        int bytesToOutput = (fieldSize + 7) / 8;

        if (unpadded.length >= bytesToOutput) {
            return Base64.encodeBase64URLSafeString(unpadded);
        }

        byte[] padded = new byte[bytesToOutput];
        System.arraycopy(unpadded, 0, padded, bytesToOutput - unpadded.length, unpadded.length);
        return Base64.encodeBase64URLSafeString(padded);
    }

    static byte[] convertSignatureFromDERToP1363(byte[] input) throws IOException {
        // Input is in DER format (ASN.1)
        // Output is in P1363 format

        try (ASN1InputStream asn1InputStream = new ASN1InputStream(input)) {
            var asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();
            BigInteger r = ((ASN1Integer) asn1Sequence.getObjectAt(0)).getValue();
            BigInteger s = ((ASN1Integer) asn1Sequence.getObjectAt(1)).getValue();

            // 64 bytes gives two 32-byte halves, one each for r and s, matching the P-256 curve
            // used here.
            return formatSignature(r, s, 64);
        }
    }

    private static byte[] formatSignature(final BigInteger r, final BigInteger s, final int rsByteArrayLength) {
        byte[] rBytes = toBytesUnsigned(r);
        byte[] sBytes = toBytesUnsigned(s);

        byte[] rsBytes = new byte[rsByteArrayLength];

        int i = 0;
        // Right-aligns r in the first half, so a 31-byte r starts at index 1 and index 0 stays
        // zero.
        i += rsByteArrayLength / 2 - rBytes.length;
        for (byte b : rBytes) {
            rsBytes[i++] = b;
        }

        // s is right-aligned in the second half the same way, starting at 32 plus its shortfall.
        i = rsByteArrayLength / 2;
        i += rsByteArrayLength / 2 - sBytes.length;
        for (byte b : sBytes) {
            rsBytes[i++] = b;
        }

        return rsBytes;
    }

    /**
     * Returns the big-endian magnitude without the extra leading zero that toByteArray adds when
     * the top bit is set. Zero has bit length 0 and yields an empty array.
     */
    private static byte[] toBytesUnsigned(final BigInteger bigInt) {
        int bitlen = bigInt.bitLength();

        // round bitlen
        bitlen = (bitlen + 7) >> 3 << 3;
        byte[] bigBytes = bigInt.toByteArray();

        // When the bit length is not a multiple of 8, toByteArray has no sign byte: bit length 255
        // gives 32 bytes, which are returned as they are.
        if (bigInt.bitLength() % 8 != 0 && (bigInt.bitLength() / 8) + 1 == (bitlen / 8)) {
            return bigBytes;
        }

        // set up params for copying everything but sign bit
        int startSrc = 0;
        int len = bigBytes.length;

        // if bigInt is exactly byte-aligned, just skip signbit in copy
        if (bigInt.bitLength() % 8 == 0) {
            startSrc = 1;
            len--;
        }

        int startDst = bitlen / 8 - len;

        byte[] resizedBytes = new byte[bitlen / 8];
        System.arraycopy(bigBytes, startSrc, resizedBytes, startDst, len);

        return resizedBytes;
    }
}
