package com.peltaren.flipfont;

import android.content.Context;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

/**
 * Builds the font package in the external cache: generateZip writes the unsigned package, then
 * signZip signs it into flipfonts.apk.
 */
public class ApkGenerator {
    private static final String UNSIGNED_APK = "flipfonts-unsigned.apk";
    private final Commands commands;

    public ApkGenerator(Context context) {
        commands = new Commands(context);
    }

    /**
     * The template's entries, then every font's XML and font file as assets/xml/KEY.xml and
     * assets/fonts/KEY.ttf, each stored and aligned by ZipArchiver.
     */
    public void generateZip() {
        try (ZipArchiver zipArchiver = new ZipArchiver(commands.getExCachePath(UNSIGNED_APK).getPath(),
                commands.getFilePath("flipfonts").getPath())) {
            zipArchiver.addFilesFromZip(new FileInputStream(commands.getFilePath("flipfonts/template.apk")));
            zipArchiver.addFile(commands.getFilePath("flipfonts/assets"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs with the key pair in the assets. On failure no flipfonts.apk is left, not even an
     * older one.
     */
    public void signZip() {
        File apk = commands.getExCachePath("flipfonts.apk");
        apk.delete();
        try {
            KeyStoreLoader keyStoreLoader = new KeyStoreLoader();
            keyStoreLoader.loadPrivateKey(commands.readAsset("key.pk8"));
            keyStoreLoader.loadCertificate(commands.readAsset("cert.der"));
            ApkSigner.SignerConfig signerConfig = new ApkSigner.SignerConfig.Builder("CERT",
                    keyStoreLoader.getPrivateKey(), keyStoreLoader.getCerts()).build();
            new ApkSigner.Builder(Collections.singletonList(signerConfig))
                    .setInputApk(commands.getExCachePath(UNSIGNED_APK))
                    .setOutputApk(apk)
                    .build()
                    .sign();
        } catch (Exception e) {
            e.printStackTrace();
            apk.delete();
        }
    }
}
