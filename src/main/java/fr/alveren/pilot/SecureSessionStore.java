/*
 * Keeps one string encrypted at rest in the app's no-backup directory. The string is sealed with
 * SessionCipher under an AES-256 GCM key held in the Android Keystore, with the package name plus
 * a tag passed as associated data. AtomicFile handles replacement of the stored blob. Only the
 * no-argument constructor owns its key; other stores reuse the default alias or a given one.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class SecureSessionStore {
    private static final String ALIAS="alveren.session.v1";
    /**
     * True only for the default session store. Other stores may share a key, so their clear leaves
     * the key in place.
     */
    private final boolean ownsKey;
    private final String alias;
    private final AtomicFile file; private final byte[] aad;
    SecureSessionStore(Context context) { this(context,"session-v1.enc",":session-v1",true); }
    SecureSessionStore(Context context,String name,String tag) { this(context,name,tag,false); }
    SecureSessionStore(Context context,String name,String tag,String alias) {
        this(context,name,tag,false,alias);
    }
    private SecureSessionStore(Context context,String name,String tag,boolean ownsKey) {
        this(context,name,tag,ownsKey,ALIAS);
    }
    private SecureSessionStore(Context context,String name,String tag,boolean ownsKey,
            String alias) {
        file=new AtomicFile(new File(context.getNoBackupFilesDir(),name));
        aad=(context.getPackageName()+tag).getBytes(StandardCharsets.UTF_8);
        this.ownsKey=ownsKey; this.alias=alias;
    }

    /**
     * Returns the stored key. With create false a missing key throws, so load never generates a
     * fresh key that could not open existing data. Randomized encryption is required, so the
     * keystore supplies the IV.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store=KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if(store.containsAlias(alias))
            return (SecretKey)store.getKey(alias,null);
        if(!create) throw new IOException("No session key");
        KeyGenerator generator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_ENCRYPT
            |KeyProperties.PURPOSE_DECRYPT).setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    /**
     * Plaintext is capped at 8192 bytes. Plain and encrypted arrays are zeroed on both paths. On
     * failure, failWrite drops the partial write so the previous file stays readable.
     */
    synchronized void save(String value) throws Exception {
        byte[] plain=value.getBytes(StandardCharsets.UTF_8);
        if(plain.length>8192) throw new IOException("Session size");
        byte[] encrypted=null; FileOutputStream output=null;
        try { encrypted=SessionCipher.seal(plain,key(true),aad);
            output=file.startWrite(); output.write(encrypted); file.finishWrite(output);
        } catch(Throwable e) {
            Arrays.fill(plain,(byte)0);
            if(encrypted!=null) Arrays.fill(encrypted,(byte)0);
            if(output!=null) file.failWrite(output); throw e;
        } Arrays.fill(plain,(byte)0);
        if(encrypted!=null) Arrays.fill(encrypted,(byte)0);
    }

    synchronized String load() throws Exception {
        // Returns an empty string only when neither the file nor AtomicFile's .bak backup exists,
        // because a read can still recover from the backup alone.
        if(!file.getBaseFile().exists()&&!new File(file.getBaseFile().getPath()+".bak").exists()) return "";
        byte[] encrypted;
        try(InputStream input=file.openRead(); ByteArrayOutputStream bytes=new ByteArrayOutputStream()) {
            byte[] buffer=new byte[1024]; int count;
            while((count=input.read(buffer))!=-1) {
                // Reading stops past 16 KiB, twice the plaintext cap, to bound memory on an
                // oversized file.
                if(bytes.size()+count>16*1024) throw new IOException("Session size");
                bytes.write(buffer,0,count);
            }
            encrypted=bytes.toByteArray();
        }
        try { byte[] plain=SessionCipher.open(encrypted,key(false),aad);
            try { return new String(plain,StandardCharsets.UTF_8); } finally { Arrays.fill(plain,(byte)0); }
        } finally { Arrays.fill(encrypted,(byte)0); }
    }

    /**
     * Keystore errors are swallowed, so deleting the file always completes even when the key
     * cannot be removed.
     */
    synchronized void clear() {
        file.delete(); if(!ownsKey) return;
        try { KeyStore store=KeyStore.getInstance("AndroidKeyStore"); store.load(null); store.deleteEntry(alias); }
        catch(Exception ignored) {}
    }
}
