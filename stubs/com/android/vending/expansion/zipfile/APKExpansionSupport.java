/*
 * Stand-in for the APK expansion Zip File library, which no registry serves: opens this app's
 * expansion files from the folder the Downloader stand-in uses.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class APKExpansionSupport {

    /** The main file, with the patch file's entries over it; IOException when neither is there. */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String folder = Helpers.getSaveFilePath(ctx);
        ZipResourceFile result = null;
        for (File file : new File[] {
                new File(folder, Helpers.getExpansionAPKFileName(ctx, true, mainVersion)),
                new File(folder, Helpers.getExpansionAPKFileName(ctx, false, patchVersion)) }) {
            if (!file.isFile())
                continue;
            if (result == null)
                result = new ZipResourceFile(file.getPath());
            else
                result.addPatchFile(file.getPath());
        }
        if (result == null)
            throw new FileNotFoundException("No expansion file in " + folder);
        return result;
    }
}
