/*
 * Answers yes-or-no questions about a FileInfo's effective permission integer, with one static
 * method per bit. Each method reads getEffectivePermission(), masks a single bit and returns true
 * when that bit is set; a null FileInfo yields false. Example: a value of 0x0A sets bits 0x02 and
 * 0x08, so isRead and isDownload return true and the other six return false.
 */
package com.jalledex.app.models;

import com.jalledex.app.rest.resource.FileInfo;

public class EffectivePermission {

	public static boolean isShow(FileInfo fileinfo){
		boolean result = false;
		
		if (fileinfo != null){
			int permission = fileinfo.getEffectivePermission();
			// Masks in method order are 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 and 0x80; each is
			// a single bit below the sign bit, so > 0 here means the bit is set.
			if ((permission & 0x01 ) > 0){
				result = true;
			}
		}
		
		return result;
	}
	
	public static boolean isRead(FileInfo fileinfo){
		boolean result = false;
		
		if (fileinfo != null){
			int permission = fileinfo.getEffectivePermission();
			if ((permission & 0x02 ) > 0){
				result = true;
			}
		}
		
		return result;
	}

	public static boolean isCreate(FileInfo fileinfo){
		boolean result = false;
		
		if (fileinfo != null){
			int permission = fileinfo.getEffectivePermission();
			if ((permission & 0x04 ) > 0){
				result = true;
			}
		}
		
		return result;
	}

	public static boolean isDownload(FileInfo fileinfo){
		boolean result = false;
		
		if (fileinfo != null){
			int permission = fileinfo.getEffectivePermission();
			if ((permission & 0x08 ) > 0){
				result = true;
			}
		}
		
		return result;
	}
	public static boolean isDistribute(FileInfo fileinfo){
		boolean result = false;
		
		if (fileinfo != null){
			int permission = fileinfo.getEffectivePermission();
			if ((permission & 0x10 ) > 0){
				result = true;
			}
		}
		
		return result;
	}	
	
	public static boolean isManage(FileInfo fileinfo){
		boolean result = false;
		
		if (fileinfo != null){
			int permission = fileinfo.getEffectivePermission();
			if ((permission & 0x20 ) > 0){
				result = true;
			}
		}
		
		return result;
	}	

	public static boolean isModify(FileInfo fileinfo){
		boolean result = false;
		
		if (fileinfo != null){
			int permission = fileinfo.getEffectivePermission();
			if ((permission & 0x40 ) > 0){
				result = true;
			}
		}
		
		return result;
	}	
	
	public static boolean isDelete(FileInfo fileinfo){
		boolean result = false;
		
		if (fileinfo != null){
			int permission = fileinfo.getEffectivePermission();
			// 0x80 is the highest mask tested, so bits above it in the value never affect any of
			// these methods.
			if ((permission & 0x80) > 0){
				result = true;
			}
		}
		
		return result;
	}	
}
