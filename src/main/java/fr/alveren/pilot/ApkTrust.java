/*
 * Gates an update APK before it is installed. verifySignature requires both the installed app's
 * signer fingerprint and the APK's single signer to equal the pinned SHA-256 digest in CERT.
 * metadata requires the expected package, matching packaged and staged version code and name, and
 * a version code that only moves forward. Every failed check throws SecurityException with a short
 * reason code.
 */
package fr.alveren.pilot;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

final class ApkTrust {
    static final String CERT = "11908ff4b4170a242126b03ccc66a92246c003f5c3b7c02505143b7ae91aa41d", PACKAGE = "fr.alveren.pilot";
    static void verifySignature(File apk, int installed, String platformFingerprint) throws Exception {
        if (!CERT.equals(platformFingerprint)) throw new SecurityException("installed_certificate");
        // Signature schemes are checked from platform level 26 or the installed level, whichever
        // is higher: installed 24 gives 26, and installed 30 gives 30.
        ApkVerifier.Result r = new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(Math.max(26, installed)).build().verify();
        // Exactly one signer is required, so an APK with several signers is rejected even if one
        // of them matches.
        if (!r.isVerified() || r.getSignerCertificates().size() != 1) throw new SecurityException("apk_signature");
        if (!fingerprint(r.getSignerCertificates().get(0).getEncoded()).equals(CERT)) throw new SecurityException("apk_certificate");
    }
    static String fingerprint(byte[] encoded) throws Exception {
        // Produces the lowercase hex SHA-256 of the encoded certificate, two digits per byte and
        // 64 characters in all. Locale.ROOT keeps the digits ASCII on every device locale.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(encoded); StringBuilder s = new StringBuilder();
        for (byte b : d) s.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return s.toString();
    }
    static void metadata(String pkg, long packaged, String packagedName, long staged, String stagedName, long installed) {
        // The strict comparison rejects reinstalling the same version: with installed 12, packaged
        // 12 fails and packaged 13 passes.
        if (!PACKAGE.equals(pkg) || packaged != staged || !stagedName.equals(packagedName) || packaged <= installed) throw new SecurityException("apk_version_or_package");
    }
}
