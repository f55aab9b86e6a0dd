/*
 * Keeps one P-256 key pair in AndroidKeyStore under the alias eschool_device_token_key, and uses
 * it to sign messages as ES256 and to publish the public key. init must run first: it loads the
 * existing pair or creates one, then caches both halves in fields read by signMessageES256,
 * getDevicePublicKey() and ecPublicKeyToJwk. The provider returns signatures in DER form; they are
 * converted to the fixed 64-byte r-then-s layout used by JOSE, then base64url-encoded without
 * padding. The getters that take an alias open the store directly and never touch the cached
 * fields.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Base64;

class KeyStoreHelper {

    /**
     * Set only by a successful init; they stay null otherwise.
     */
    private PrivateKey privateKey = null;
    private PublicKey publicKey   = null;

    private KeyPair generateEcKeyPair(String keyAlias) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
        );

        // ES256 needs curve P-256 together with SHA-256, which the digest list below authorizes.
        ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1"); // P-256

        // The key may sign and verify, and it can be used without the user unlocking or
        // authenticating.
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
                )
                        .setAlgorithmParameterSpec(ecSpec)
                        .setUserAuthenticationRequired(false);

        // Поддержка ES256 / SHA256withECDSA
        builder.setDigests(
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA384,
                KeyProperties.DIGEST_SHA512
        );

        // Initializing with a KeyGenParameterSpec creates the pair inside AndroidKeyStore, so it
        // stays there under the alias across launches.
        keyPairGenerator.initialize(builder.build());
        return keyPairGenerator.generateKeyPair();
    }

    private boolean isKeyExists(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before any lookup.
        keyStore.load(null);
        return keyStore.containsAlias(alias);
    }

    /**
     * Expects the alias to exist: for an unknown alias getCertificate returns null and the
     * public-key lookup throws. init calls this only after isKeyExists confirms the alias.
     */
    private KeyPair getKeyPair(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Получаем приватный ключ из KeyStore
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

        // Извлекаем публичный ключ из сертификата
        PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();

        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Reads the key from the store on every call; the cached field is neither used nor updated.
     */
    public PrivateKey getPrivateKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Получаем приватный ключ из KeyStore
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

        return privateKey;
    }

    /**
     * Unlike the no-argument getDevicePublicKey, this returns the key object itself and throws if
     * the alias has no certificate.
     */
    public PublicKey getDevicePublicKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Получаем публичный ключ из сертификата в KeyStore
        return keyStore.getCertificate(alias).getPublicKey();
    }

    public boolean init() {

        try {
            KeyPair pair;

            // Проверка существования ключа в KeyStore
            if (isKeyExists("eschool_device_token_key")) {
                pair = getKeyPair("eschool_device_token_key");
                System.out.println("Key restored: eschool_device_token_key");

            } else {
                pair = generateEcKeyPair("eschool_device_token_key");
                System.out.println("Key generated: eschool_device_token_key");

            }

            privateKey = pair.getPrivate();
            publicKey = pair.getPublic();

            return true;

        } catch (Exception e) {
            // Any failure in lookup or generation leaves the fields unchanged and returns false.
            System.out.println("Error generating key: " + e.getMessage());

            return false;
        }
    }

    public String signMessageES256(String message)
    {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // Requires a successful init; any failure here, including a missing key, is rethrown
            // as RuntimeException.
            signature.initSign(privateKey);
            signature.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] derSig = signature.sign();

            // ❗ Конвертация в JOSE-формат ES256
            byte[] joseSig = derToJose(derSig, 32);

            // The 64 bytes of r and s encode to 86 base64url characters.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(joseSig);

        } catch (Exception e) {
            throw new RuntimeException("ES256 signing failed", e);
        }
    }

    /**
     * Walks a DER SEQUENCE of two INTEGERs. For example, 30 45 02 21 00 plus 32 bytes, then 02 20
     * plus 32 bytes: idx starts at 2, rLen 33 is copied from index 4, idx moves to 37 where the
     * tag of s sits, and sLen is 32. r then loses its leading zero and s is kept, giving 64 bytes.
     */
    private static byte[] derToJose(byte[] derSig, int keySizeBytes) throws Exception {
        // Минимальный DER parser для ES256:
        // SEQUENCE (0x30, len, INTEGER r, INTEGER s)
        if (derSig[0] != 0x30) {
            throw new IllegalArgumentException("Invalid DER signature format");
        }

        int idx = 2;
        // A positive second byte is a short-form length, so the first INTEGER starts at index 2;
        // 0x81 means one extra length byte, which shifts the start to 3.
        if (derSig[1] > 0) {
            idx = 2;
        } else if (derSig[1] == (byte)0x81) {
            idx = 3;
        } else {
            throw new IllegalArgumentException("Invalid DER signature length");
        }

        if (derSig[idx] != 0x02) {
            throw new IllegalArgumentException("Invalid DER signature format");
        }
        int rLen = derSig[idx + 1];
        byte[] r = new byte[rLen];
        System.arraycopy(derSig, idx + 2, r, 0, rLen);
        idx += 2 + rLen;

        if (derSig[idx] != 0x02) {
            throw new IllegalArgumentException("Invalid DER signature format");
        }
        int sLen = derSig[idx + 1];
        byte[] s = new byte[sLen];
        System.arraycopy(derSig, idx + 2, s, 0, sLen);

        // ❗ JOSE: фиксированные длины r и s
        r = toFixedLength(r, keySizeBytes);
        s = toFixedLength(s, keySizeBytes);

        byte[] jose = new byte[keySizeBytes * 2];
        System.arraycopy(r, 0, jose, 0, keySizeBytes);
        System.arraycopy(s, 0, jose, keySizeBytes, keySizeBytes);

        return jose;
    }

    /**
     * Normalizes an unsigned big-endian integer to exactly length bytes, whatever sign padding or
     * missing leading zeros it arrives with.
     */
    private static byte[] toFixedLength(byte[] value, int length)
    {
        // 1. Преобразуем байты в BigInteger (signum = 1, unsigned)
        BigInteger big = new BigInteger(1, value);

        // 2. Получаем байты BigInteger (big-endian)
        byte[] data = big.toByteArray();

        // 3. Если BigInteger уже нужной длины — вернём как есть
        if (data.length == length)
            return data;

        // A 33-byte value whose first byte is the 0x00 sign pad keeps its last 32 bytes; a 31-byte
        // value is copied to offset 1 behind one zero byte.
        byte[] out = new byte[length];

        // 4. Если BigInteger длиннее — обрезаем ведущие нули (типа r '0xABCD...')
        if (data.length > length) {
            // берём последние 'length' байт
            System.arraycopy(data, data.length - length, out, 0, length);
            return out;

        }

        // 5. Если BigInteger короче — вставляем ведущие нули
        System.arraycopy(data, 0, out, length - data.length, data.length);
        return out;
    }

    /**
     * Returns the cached key's standard encoding, X.509 SubjectPublicKeyInfo for public keys, not
     * a JWK. Before a successful init the key is null, so this returns an empty string.
     */
    public String getDevicePublicKey()
    {
        try {
            // Берём сохранённый публичный ключ
            // Преобразуем в строку в формате Base64
            byte[] encoded = publicKey.getEncoded();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(encoded);

        } catch (Exception e) {
            System.out.println("Ошибка getDevicePublicKey: " + e.getMessage());
            return "";
        }
    }

    public String ecPublicKeyToJwk()
    {
        // A null key, before init, also fails this check and throws.
        if (!(publicKey instanceof ECPublicKey)) {
            throw new IllegalArgumentException("PublicKey is not EC");
        }
        ECPublicKey ecKey = (ECPublicKey) publicKey;
        ECPoint point = ecKey.getW();

        // P-256 → координаты по 32 байта
        byte[] x = toFixedLengthP256(point.getAffineX().toByteArray(), 32);
        byte[] y = toFixedLengthP256(point.getAffineY().toByteArray(), 32);

        // Only kty, crv, x and y are written, which gives the public JWK of the device key with no
        // key id or usage fields.
        return "{"
                + "\"kty\":\"EC\","
                + "\"crv\":\"P-256\","
                + "\"x\":\"" + base64Url(x) + "\","
                + "\"y\":\"" + base64Url(y) + "\""
                + "}";
    }

    // ===== helpers =====

    private static String base64Url(byte[] data)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static byte[] toFixedLengthP256(byte[] input, int size)
    {
        // убираем знак (BigInteger.toByteArray() добавляет 0x00)
        byte[] out = new byte[size];

        // Longer input keeps its low size bytes; shorter input is right-aligned with zero padding,
        // so 31 bytes land at offset 1.
        if (input.length > size)
        {
            // берём младшие size байт
            System.arraycopy(input,
                    input.length - size,
                    out, 0, size);
        }
        else
        {
            // дополняем нулями слева
            System.arraycopy(input, 0,
                    out,
                    size - input.length,
                    input.length);
        }
        return out;
    }
}
