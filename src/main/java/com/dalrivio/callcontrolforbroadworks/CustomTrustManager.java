package com.dalrivio.callcontrolforbroadworks;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides server trust in a fixed order: the platform check for chains naming one of two issuers,
 * then every trust manager built from the supplied keystore, then the same checks on a reordered
 * chain, and finally an exact match of the first certificate in the keystore.
 */
public class CustomTrustManager implements X509TrustManager {
    public static final String TAG = "ccbw.CustomTrustManager";

    // My keyStore
    private final KeyStore trustStore;

    // The local trust manager
    private final TrustManager[] originalTrustManagers;

    // The platform's default trust manager
    private final TrustManager[] defaultTrustManagers;

    /**
     * Passing a null KeyStore to init selects the platform's default CA store, so the two arrays
     * hold separate trust managers.
     */
    public CustomTrustManager(final KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.trustStore = trustStore;
        TrustManagerFactory originalTrustManagerFactory = TrustManagerFactory.getInstance("X509");
        originalTrustManagerFactory.init(trustStore);
        originalTrustManagers = originalTrustManagerFactory.getTrustManagers();
        TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance("X509");
        defaultTrustManagerFactory.init((KeyStore) null);
        defaultTrustManagers = defaultTrustManagerFactory.getTrustManagers();
    }

    /**
     * Returns true only when at least one X509TrustManager exists and none of them throws; every
     * exception becomes false instead of propagating.
     */
    private boolean isTrustedByPlatform(X509Certificate[] certs, String authType) {
        try {
            boolean checked = false;
            for (TrustManager trustManager : defaultTrustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    ((X509TrustManager) trustManager).checkServerTrusted(certs, authType);
                    checked = true;
                }
            }
            return checked;
        } catch (CertificateException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // Client certificates are not checked
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // The issuer match is a substring test on the DN string, and only the first matching
        // certificate counts: platform success returns at once, platform failure breaks out to the
        // keystore checks.
        for (int i = 0; i < certs.length; i++) {
            if (certs[i].getIssuerDN().toString().contains("DigiCert") || certs[i].getIssuerDN().toString().contains("Let's Encrypt")) {
                // Accept the chain if any certificate is issued by DigiCert or Let's Encrypt
                // and the platform's default trust manager verifies it
                if (isTrustedByPlatform(certs, authType)) {
                    return;
                }
                break;
            }
        }
        // Every local trust manager must accept the chain; each one is cast to X509TrustManager
        // without a check.
        try {
            for (TrustManager trustManager : originalTrustManagers) {
                ((X509TrustManager) trustManager).checkServerTrusted(certs, authType);
            }
        } catch (CertificateException e) {
            try {
                X509Certificate[] reordered = reorderCertificateChain(certs);
                // Recursion happens only when reordering changed the array, so an already ordered
                // chain falls through to the single-certificate lookup instead.
                if (!Arrays.equals(certs, reordered)) {
                    checkServerTrusted(reordered, authType);
                } else {
                    // Accept if the server certificate itself is present in the trust store
                    if (certs.length > 0 && validateCert(certs[0])) {
                        return;
                    }

                    throw e;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Matches by certificate equality through getCertificateAlias, not by issuer or name.
     */
    private boolean validateCert(final X509Certificate x509Certificate) throws KeyStoreException {
        return trustStore.getCertificateAlias(x509Certificate) != null;
    }

    /**
     * Takes an array of X509Certificates and tries to re-order them correctly in a
     * chain, starting with the first certificate in the chain and ending with the root CA certificate.
     *
     * @param certs the list of certificates sent by the server
     * @return the re-ordered X509Certificates
     */
    private X509Certificate[] reorderCertificateChain(X509Certificate[] certs) {
        // Fills the array from the end, root last. Example: [intermediate, leaf, root] becomes
        // [leaf, intermediate, root]. Slots not reached by the chain walk stay null.
        X509Certificate[] reorderedCerts = new X509Certificate[certs.length];
        List<X509Certificate> certList = Arrays.asList(certs);
        int position = reorderedCerts.length - 1;

        // find root signing cert; until we do we should prob not assume
        // anything is ordered correctly
        X509Certificate signingCert = findRootCert(certList);
        reorderedCerts[position--] = signingCert;

        // now we work our way down the chain, from the root CA to the cert that was used to
        // directly sign the server certificate (often issued by an intermediary in the chain)
        while ((signingCert = findSignedCert(signingCert, certList)) != null) {
            // Stops once the array is full, so issuer/subject links that form a cycle cannot write
            // past index 0.
            if (position >= 0) {
                reorderedCerts[position--] = signingCert;
            } else {
                break;
            }
        }

        return reorderedCerts;
    }

    // finds root CA (issues itself)
    private X509Certificate findRootCert(List<X509Certificate> certList) {
        // A certificate counts as root when no listed certificate has its issuer as subject, or
        // when that signer is itself; the first such one in list order wins.
        for (X509Certificate cert : certList) {
            X509Certificate signer = findSigner(cert, certList);
            if (signer == null || signer.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    // builds rest of the chain
    private X509Certificate findSignedCert(X509Certificate signingCert, List<X509Certificate> certList) {
        // Links by DN equality only, not by signature; returns the first certificate other than
        // signingCert whose issuer equals signingCert's subject.
        for (X509Certificate cert : certList) {
            Principal subjectDN = signingCert.getSubjectDN();
            if (cert.getIssuerDN().equals(subjectDN) && !cert.equals(signingCert)) {
                return cert;
            }
        }
        return null;
    }

    // finds certificate signer
    private X509Certificate findSigner(X509Certificate cert, List<X509Certificate> list) {
        // The first subject match wins, which for a self-issued certificate may be the certificate
        // itself.
        for (X509Certificate signer : list) {
            if (signer.getSubjectDN().equals(cert.getIssuerDN())) {
                return signer;
            }
        }
        return null;
    }
}
