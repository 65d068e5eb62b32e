/*
 * Holds one private key and its certificate chain for signing, filled either from a key store
 * entry or from separate DER bytes. The getters return null until a load method has set the field,
 * and each load replaces what was there before.
 */
package com.peltaren.flipfont;

import com.android.apksig.internal.util.X509CertificateUtils;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class KeyStoreLoader {
    private PrivateKey privateKey;
    private List<X509Certificate> certs;

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public List<X509Certificate> getCerts() {
        return this.certs;
    }

    public void loadFromKeyStore(InputStream keyStoreInputStream, String keyStoreType, char[] keyStorePassword, String keyAlias, char[] keyPassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(keyStoreInputStream, keyStorePassword);
        // The alias must name a key entry; a certificate-only entry fails here.
        if (!keyStore.isKeyEntry(keyAlias)) {
            throw new Exception("key alias error");
        } else {
            Key key = keyStore.getKey(keyAlias, keyPassword);
            if (!(key instanceof PrivateKey)) {
                throw new Exception("key load error");
            } else {
                // The key is stored before the chain is checked, so a missing or empty chain
                // throws but leaves this key set.
                this.privateKey = (PrivateKey)key;
                Certificate[] certificates = keyStore.getCertificateChain(keyAlias);
                if (certificates != null && certificates.length != 0) {
                    this.certs = new ArrayList<>(certificates.length);

                    for (Certificate certificate : certificates) {
                        // Each chain entry is cast to X509Certificate, so a certificate of another
                        // type throws ClassCastException.
                        this.certs.add((X509Certificate)certificate);
                    }

                } else {
                    throw new Exception("cert load error");
                }
            }
        }
    }

    public void loadPrivateKey(byte[] privateKeyDer) throws Exception {
        // Expects unencrypted PKCS#8 DER bytes, and the factory accepts only RSA keys.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyDer);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        this.privateKey = keyFactory.generatePrivate(keySpec);
    }

    public void loadCertificate(byte[] certificateDer) throws Exception {
        X509Certificate certificate = X509CertificateUtils.generateCertificate(certificateDer);
        // Replaces any earlier chain with a single-element list.
        this.certs = new ArrayList<>(1);
        this.certs.add(certificate);
    }
}
