/*
 * Registers an in-memory provider under the name AndroidKeyStore: its KeyStore and AES
 * KeyGenerator share one static map, so keys vanish with the process, and keys are plain SunJCE
 * keys whose getEncoded gives their bytes, unlike the device keystore, which keeps keys across
 * restarts and never hands out key bytes.
 */
package com.siemens.host;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: keys are
 * kept in memory. Installed by the start and the tests (the host), never by the app.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory fake AndroidKeyStore for tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGen.class.getName());
    }

    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        /**
         * Gives the current time on every call, unlike the device keystore, which gives the time
         * the entry was made.
         */
        @Override public Date engineGetCreationDate(String a) { return new Date(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, k); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream s, char[] p) {}
        @Override public void engineLoad(InputStream s, char[] p) {}
    }

    public static final class AesGen extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("need KeyGenParameterSpec"); }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        @Override protected void engineInit(int keysize, SecureRandom r) { throw new UnsupportedOperationException("need KeyGenParameterSpec"); }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                // With no key size in the spec this stub makes a 256-bit key; the device keystore
                // makes a 128-bit AES key then.
                g.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey k = g.generateKey();
                KEYS.put(spec.getKeystoreAlias(), k);
                return k;
            } catch (GeneralSecurityException e) { throw new ProviderException(e); }
        }
    }
}
