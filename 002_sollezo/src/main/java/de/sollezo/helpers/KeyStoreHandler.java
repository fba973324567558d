/*
 * Converts between a list of X509 certificates and the bytes of a password-protected keystore of
 * the platform's default type, keeping the latest list and bytes in the certs and ksraw fields.
 * convertListToByteArray stores the list, builds a new in-memory KeyStore from it and serializes
 * that store into ksraw. convertByteArrayToList goes the other way: it loads ksraw and refills
 * certs. Bytes read back only with the password they were written with, and a null on either side
 * yields null on the other.
 */
package de.sollezo.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * This class is used to save and load (ext. to int) List of X509 certificates
 */
public class KeyStoreHandler implements Serializable {

    private List<X509Certificate> certs;

    private byte[] ksraw;

    private char[] password;

    public KeyStoreHandler() {

        /* init a standard password,
         * can be replaced via setPassword
         */
        password = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

        ksraw = null;
        certs = null;

    }

    public KeyStoreHandler(String pass) {

        password = pass.toCharArray();

        ksraw = null;
        certs = null;

    }

    private void convertKsToByteArray(KeyStore ks) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        if (ks == null) {
            ksraw = null;
        } else {
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            ks.store(bstream, password);
            ksraw = bstream.toByteArray();
        }

    }

    private KeyStore convertListToKs() throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {

        if (certs == null) {
            return null;
        } else {

            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream initializes an empty store; calling setCertificateEntry
            // on a KeyStore that was never loaded throws KeyStoreException.
            keys.load(null, null);

            for (X509Certificate cert : certs) {
                // Each certificate becomes a trusted-certificate entry under a fresh random UUID
                // alias. Aliases are therefore not kept across a round trip, and a certificate
                // listed twice is stored twice.
                keys.setCertificateEntry(UUID.randomUUID().toString(), cert);
            }

            return keys;

        }

    }

    private KeyStore convertByteArrayToKs() throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {

        if (ksraw == null) {
            return null;
        }

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream is = new ByteArrayInputStream(ksraw);
        // A password that differs from the one given to store() makes load() fail with an
        // exception.
        ks.load(is, password);

        return ks;
    }

    private void extractCerts(KeyStore ks) throws KeyStoreException {

        if (ks == null) {
            this.certs = null;
        } else {
            Enumeration<String> entries = ks.aliases();
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            // The resulting list follows the order of aliases(), which need not match the order in
            // which the certificates were given.
            while (entries.hasMoreElements()) {
                String temp = entries.nextElement();
                certs.add((X509Certificate) ks.getCertificate(temp));
            }
            this.certs = certs;
        }

    }

    public List<X509Certificate> convertByteArrayToList(byte[] byteArray) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
        ksraw = byteArray;
        extractCerts(convertByteArrayToKs());
        return certs;
    }

    public byte[] convertListToByteArray(List<X509Certificate> certs) throws KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException, CertificateException {
        this.certs = certs;
        convertKsToByteArray(convertListToKs());
        return ksraw;
    }

    public void setPassword(char[] pass) {
        // Keeps the caller's array itself, so later changes to that array change the password
        // used.
        password = pass;
    }

    public void setPassword(String pass) {
    	password = pass.toCharArray();
    }
    public void setCertsList(List<X509Certificate> certs) {
        this.certs = certs;
    }

    public List<X509Certificate> getCertsList() {
        return certs;
    }
}
