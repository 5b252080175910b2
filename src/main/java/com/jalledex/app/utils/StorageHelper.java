package com.jalledex.app.utils;

import android.os.Environment;

/**
 * All values are byte counts from File space queries on the system root and the primary external
 * storage directory.
 */
public class StorageHelper {

	public static long totalInternalMemory(){
		long Total = Environment.getRootDirectory().getTotalSpace();
		return Total;	
	}
	

	public static long freeInternalMemory(){
		long Free = Environment.getRootDirectory().getFreeSpace();
		return Free;	
	}
	
	public static long busyInternalMemory(){
		long Total = totalInternalMemory();
		long Free  = freeInternalMemory();
		
		long Busy  = Total-Free;
		
		return Busy;
		
	}

	
	public static long totalExternalMemory(){
		long total = Environment.getExternalStorageDirectory().getTotalSpace();
		return total;	
	}
	
	public static long  freeExternalMemory(){
		long free = Environment.getExternalStorageDirectory().getFreeSpace();
		return free;	
	}
	
	public static long busyExternalMemory(){
		
		long Total = totalExternalMemory();
		long Free  = freeExternalMemory();
		
		long Busy  = Total-Free;
		
		return Busy;
		
	}
	
	/**
	 * Returns free bytes minus fileSize, not a boolean. A negative result means the file would not
	 * fit.
	 */
	public static long isThereSufficientExternalMemoryForSavingThisFileSize(long fileSize){
		long free =  freeExternalMemory();
		return free-fileSize;
	}
	
	/**
	 * Same rule as above for the root directory. Here fileSize is an int.
	 */
	public static long isThereSufficientInternalMemoryForSavingThisFileSize(int fileSize){
		long free =  freeInternalMemory();
		return free-fileSize;
	}
	
	
}
