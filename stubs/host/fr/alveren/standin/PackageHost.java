/*
 * Host stand-in for the signing of the installed app under Robolectric (see README): on a device
 * the app always carries its signer's certificate, which Robolectric leaves out. This gives the
 * app the development certificate stubs/up makes (target/stubs/debug.der), which is not the one
 * ApkTrust pins. Used by the tests and the start command.
 */
package fr.alveren.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

public final class PackageHost {
    private PackageHost() {}

    public static void sign(Context context) throws Exception {
        Signature[] signer = {new Signature(Files.readAllBytes(Paths.get("target/stubs/debug.der")))};
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signer);
        installed.signingInfo = signing;
        installed.signatures = signer;
    }
}
