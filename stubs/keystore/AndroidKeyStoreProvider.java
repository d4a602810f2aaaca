/*
 * Stand-in for the device's keystore (the "AndroidKeyStore" security provider, part of Android and
 * absent on the host): a KeyStore and an RSA KeyPairGenerator that keep each key pair under the
 * alias of its KeyPairGeneratorSpec, for as long as the process runs. The host installs it before
 * the app starts (install()); nothing in the app does.
 */
package keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Imitates Android's AndroidKeyStore provider on a host JVM. Generator makes each RSA pair with
 * the host's own RSA generator and stores it, with a PublicKeyCertificate, in the static map under
 * the spec's alias; Store reads, lists and deletes entries from that same map. The entries live
 * only in process memory, whereas the device's keystore keeps them after the process ends.
 */
public class AndroidKeyStoreProvider extends Provider
{
    /** The keys of this process, by alias, as the device keeps them across the app's starts. */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new HashMap<String, KeyStore.PrivateKeyEntry>();

    public AndroidKeyStoreProvider()
    {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Adds the provider once (again if an earlier one came from another class loader). */
    public static synchronized void install()
    {
        Provider installed = Security.getProvider("AndroidKeyStore");
        if (installed == null || installed.getClass() != AndroidKeyStoreProvider.class)
        {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** The keystore: key entries only, made by the generator; no file to load or store. */
    public static class Store extends KeyStoreSpi
    {
        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
            throw new UnsupportedOperationException("The device keystore is not written out");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
        {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
            return (entry != null) ? entry.getPrivateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
            return (entry != null) ? entry.getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
            return (entry != null) ? entry.getCertificate() : null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate)
        {
            throw new UnsupportedOperationException("Not kept");
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            // This throws here, whereas Android's keystore gives the date on which an entry was
            // made.
            throw new UnsupportedOperationException("Not kept");
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            // This throws in this stub, whereas Android's keystore also accepts imported key
            // entries from API level 23.
            throw new UnsupportedOperationException("Keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException("Keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate)
        {
            throw new UnsupportedOperationException("Keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(new ArrayList<String>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize()
        {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }
    }

    /** RSA key pairs for a KeyPairGeneratorSpec, kept under its alias. */
    public static class Generator extends KeyPairGeneratorSpi
    {
        private KeyPairGeneratorSpec mSpec;

        @Override
        public void initialize(int keySize, SecureRandom random)
        {
            throw new UnsupportedOperationException("Needs a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyPairGeneratorSpec))
            {
                throw new InvalidAlgorithmParameterException("Needs a KeyPairGeneratorSpec");
            }
            mSpec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public KeyPair generateKeyPair()
        {
            try
            {
                // The host's own RSA generator; the device's default size is 2048 bits.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize((mSpec.getKeySize() > 0) ? mSpec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                ENTRIES.put(mSpec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                    new Certificate[] { new PublicKeyCertificate(pair.getPublic()) }));
                return pair;
            }
            catch (Exception exception)
            {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** The entry's certificate: gives the public key; unsigned and not encoded. */
    static class PublicKeyCertificate extends Certificate
    {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey)
        {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey()
        {
            return mPublicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException
        {
            // This throws here, whereas Android's keystore gives a self-signed X.509 certificate
            // that has a DER encoding and verifies against its own public key.
            throw new CertificateEncodingException("Not encoded");
        }

        @Override
        public void verify(PublicKey key) throws SignatureException
        {
            throw new SignatureException("Not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException
        {
            throw new SignatureException("Not signed");
        }

        @Override
        public String toString()
        {
            return "Certificate for " + mPublicKey;
        }
    }
}
