/*
 * Stand-in support: the TLS context of the local stand-in servers in stubs/ (a self-signed
 * certificate for every host name in stubs/hosts, kept in stubs/tls/server.jks).
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {
    private static SSLContext sContext;

    private Tls() {
    }

    /** The folder stubs/, found from the working directory (the project's root). */
    public static File dir() {
        File d = new File("stubs");
        return d.isDirectory() ? d : new File("../stubs");
    }

    public static synchronized SSLContext context() throws Exception {
        if (sContext == null) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(dir(), "tls/server.jks"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            sContext = ctx;
        }
        return sContext;
    }
}
