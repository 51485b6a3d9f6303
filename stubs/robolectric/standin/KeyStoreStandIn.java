/*
 * KeyStoreStandIn - a plain stand-in for the phone's key store, the JCA provider "AndroidKeyStore"
 * that Android's keystore daemon backs and that Robolectric lacks. Written for this project's
 * tests and launcher from the app's caller (FingerPrintLogin); it offers no protection at all:
 *   - KeyStore "AndroidKeyStore": keys kept in memory for the life of the JVM, load(null) accepted;
 *   - KeyGenerator "AES": init with android.security.keystore.KeyGenParameterSpec (read by
 *     reflection, so any Robolectric sandbox's copy of that class is accepted), generateKey
 *     stores a fresh AES key under the spec's alias;
 *   - Cipher "AES/CBC/PKCS7Padding", which the JVM lacks: the JVM's AES/CBC/PKCS5Padding (the same
 *     padding for 16-byte blocks).
 * The host registers it as the platform would: AppHost.start adds it when absent.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers in-memory versions of the "AndroidKeyStore" key store, the AES key generator and the
 * AES/CBC/PKCS7Padding cipher. Keys made by AesGenerator go into the shared KEYS map, where Store
 * looks them up by alias. Unlike the device key store, nothing here is held in hardware, and keys
 * last only as long as the JVM.
 */
public final class KeyStoreStandIn extends Provider {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** The keys "in the device", by alias. */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the phone's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbcPkcs7.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Returns the time of this call rather than the time the key was stored, which is what the
         * device key store gives.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        /**
         * Initialising without a KeyGenParameterSpec is accepted, and the alias stays null, so the
         * key is not stored. The device's AES generator refuses initialisation without such a
         * spec.
         */
        @Override protected void engineInit(SecureRandom random) { this.random = random; }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            bits = keysize;
            this.random = random;
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) {
                    bits = size;
                }
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected", e);
            }
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // Returns a plain key whose getEncoded gives the raw bytes, whereas keys from the
            // device key store give null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) {
                KEYS.put(alias, key);
            }
            return key;
        }
    }

    public static final class AesCbcPkcs7 extends CipherSpi {
        private final Cipher jvm;

        public AesCbcPkcs7() throws Exception {
            jvm = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException { }
        @Override protected int engineGetBlockSize() { return jvm.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return jvm.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return jvm.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jvm.getParameters(); }
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            jvm.init(mode, key, random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
            jvm.init(mode, key, params, random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
            jvm.init(mode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return jvm.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException {
            return jvm.update(input, offset, len, output, outOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return jvm.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return jvm.doFinal(input, offset, len, output, outOffset);
        }
    }
}
