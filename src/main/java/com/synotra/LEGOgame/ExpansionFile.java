/*
 * Opens the app's main and patch expansion zip files and hands each stored entry's name, offset
 * and compressed length to the native engine, grouped by the zip file that holds it. It later
 * serves asset descriptors from the same opened zip. Both methods share the static expansionFile,
 * so prepareExpansionFileForFusion must run first; until it succeeds, getAssetFileDescriptor
 * returns null.
 */
package com.synotra.LEGOgame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpansionFile {
	
	/**
	 * Set only by prepareExpansionFileForFusion and read by getAssetFileDescriptor.
	 */
	private static ZipResourceFile expansionFile;

	private static Fusion.APKZipFileEntry createFusionZipEntryFromEntry(com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO entry){
		// Copies the entry's name, offset and compressed length into the form the native call
		// takes.
		return new Fusion.APKZipFileEntry(entry.mFileName, entry.mOffset, entry.mCompressedLength);
	}

	/**
	 * Null when the entry is not stored, or when no expansion file could be opened.
	 */
	public static AssetFileDescriptor getAssetFileDescriptor(String filename)
	{
		if (expansionFile == null)
			return null;
		return(expansionFile.getAssetFileDescriptor(filename));
	}
	/**
	 * An IOException while opening the expansion files is logged, leaving expansionFile unset.
	 */
	public static void prepareExpansionFileForFusion(Context ctx, int mainFileVersion, int patchFileVersion)
	{
		try {
	
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(ctx, mainFileVersion, patchFileVersion);
			
			Log.i("ExpansionFile", "mainFileVersion=" + mainFileVersion + ", patchFileVersion=" + patchFileVersion);
			
			com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO[] allEntries = expansionFile.getAllEntries();
			
			// Group the entries by the expansion file they live in
			HashMap<File, List<Fusion.APKZipFileEntry>> entriesByFile = new HashMap<File, List<Fusion.APKZipFileEntry>>();
			
			for(com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO entry : allEntries)
			{
				// Creates each file's list on its first entry, so entries from the main and patch
				// zips end up in separate lists.
				if(entriesByFile.get(entry.mFile) == null)
				{
					entriesByFile.put(entry.mFile, new ArrayList<Fusion.APKZipFileEntry>());
				}
				List<Fusion.APKZipFileEntry> list = entriesByFile.get(entry.mFile);
				list.add(createFusionZipEntryFromEntry(entry));
			}
			
			for(Map.Entry<File, List<Fusion.APKZipFileEntry>> e : entriesByFile.entrySet()){
				File f = e.getKey();				
				List<Fusion.APKZipFileEntry> in = e.getValue();
				
				Fusion.APKZipFileEntry[] out = in.toArray(new Fusion.APKZipFileEntry[in.size()]);
				try
				{
					// A failure for one file is caught here so the remaining files are still
					// passed on.
					Fusion.addOBBEntriesToFusion(f.toString(), out);
				}
				catch (Exception e2) 
				{			
				}
			}
		} catch (IOException e) {
			Log.e("ExpansionFile", "cannot open the expansion files: " + e);
		}
	}
}
