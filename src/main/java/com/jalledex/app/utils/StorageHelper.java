/*
 * Reports total, free and used bytes for the root directory, counted as internal, and for the
 * external storage directory. It also reports how many bytes would remain after saving a file.
 * Used space is total minus free, read in two separate calls.
 */
package com.jalledex.app.utils;

import android.os.Environment;

public class StorageHelper {

	public static long totalInternalMemory(){
		return Environment.getRootDirectory().getTotalSpace();
	}
	

	public static long freeInternalMemory(){
		return Environment.getRootDirectory().getFreeSpace();
	}
	
	public static long busyInternalMemory(){
		long Total = totalInternalMemory();
		long Free  = freeInternalMemory();
		
		return Total-Free;
		
	}

	
	public static long totalExternalMemory(){
		return Environment.getExternalStorageDirectory().getTotalSpace();
	}
	
	public static long  freeExternalMemory(){
		return Environment.getExternalStorageDirectory().getFreeSpace();
	}
	
	public static long busyExternalMemory(){
		
		long Total = totalExternalMemory();
		long Free  = freeExternalMemory();
		
		return Total-Free;
		
	}
	
	/**
	 * Returns the bytes left after saving, not a boolean, so 100 free and 150 needed gives -50,
	 * meaning the file won't fit.
	 */
	public static long isThereSufficientExternalMemoryForSavingThisFileSize(long fileSize){
		long free =  freeExternalMemory();
		return free-fileSize;
	}
	
	/**
	 * Same rule for the root directory, but the size is an int.
	 */
	public static long isThereSufficientInternalMemoryForSavingThisFileSize(int fileSize){
		long free =  freeInternalMemory();
		return free-fileSize;
	}
	
	
}
