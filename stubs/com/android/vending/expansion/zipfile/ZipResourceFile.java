/*
 * Stand-in for the APK expansion Zip File library, which no registry serves: the entries of the
 * main and patch expansion zips, read with Apache Commons Compress, and file descriptors on
 * their stored data.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final File mFile;
        public final String mFileName;
        /** Where the entry's data starts in mFile */
        public final long mOffset;
        public final long mCompressedLength;
        private final boolean mStored;

        ZipEntryRO(File file, ZipArchiveEntry entry) {
            mFile = file;
            mFileName = entry.getName();
            mOffset = entry.getDataOffset();
            mCompressedLength = entry.getCompressedSize();
            mStored = entry.getMethod() == ZipEntry.STORED;
        }
    }

    /** By name; an entry of a later (patch) file replaces the main file's one */
    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    public void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                mEntries.put(entry.getName(), new ZipEntryRO(file, entry));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[0]);
    }

    /** Null when there is no such entry, or when it is compressed and so can't be read in place. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null || !entry.mStored)
            return null;
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.mOffset, entry.mCompressedLength);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
