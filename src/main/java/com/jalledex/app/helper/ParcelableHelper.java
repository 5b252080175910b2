/*
 * Writes an object's private declared fields to a Parcel and reads them back by reflection, in the
 * order getDeclaredFields returns them. Superclass fields are not included. Reading must use an
 * object of the same class, so both passes walk the same fields in the same order. The write and
 * read branches must mirror each other type by type. Boxed values carry a presence flag, arrays
 * carry a size, Parcelables go through writeParcelable, and ArrayList and other types are skipped
 * on both sides.
 */
package com.jalledex.app.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class ParcelableHelper {

	/**
	 * flags is not used.
	 */
	public static void writeToParcel(Object object, Parcel out, int flags) {
		Field[] fields = object.getClass().getDeclaredFields();
		for(Field field : fields){
			field.setAccessible(true);
			try {
				// Only the private modifier is checked, so private static fields are written too.
				if(Modifier.isPrivate(field.getModifiers())){
					if(field.getType() == String.class){
						if(field.get(object)!= null){
							out.writeString(field.get(object).toString());
						}else {
							// writeString(null) is read back as null by readString, so Strings
							// need no presence flag.
							out.writeString(null);
						}
					}else if(field.getType() == Integer.class){
						boolean exist = field.get(object)!= null;
						// Integer 7 is written as 1 then 7; a null Integer is written as 0 alone.
						out.writeInt(exist?1:0);
						if(exist) out.writeInt((Integer)field.get(object));
					}else if(field.getType() == Long.class){
						boolean exist = field.get(object)!= null;
						out.writeInt(exist?1:0);
						if(exist)out.writeLong((Long)field.get(object));
					}else if(field.getType() == Boolean.class){
						boolean exist = field.get(object)!= null;
						out.writeInt(exist?1:0);
						if(exist) out.writeInt((Boolean)field.get(object)?1:0);
					}else if(field.getType() == Double.class){
						boolean exist = field.get(object)!= null;
						out.writeInt(exist?1:0);
						if(exist) out.writeDouble((Double)field.get(object));
					}else if(field.getType() == int.class){
						out.writeInt(field.getInt(object));
					}else if(field.getType() == long.class){
						out.writeLong(field.getLong(object));
					}else if(field.getType() == double.class){
						out.writeDouble(field.getDouble(object));
					}else if(field.getType() == boolean.class){
						out.writeInt(field.getBoolean(object) ?1 :0);
					}else if(field.getType() == byte[].class){
						byte[] array = (byte[])field.get(object);
						int size = array != null ? array.length :0;  
						// Null and empty arrays both become size 0. The reader then leaves the
						// field unchanged, so the two cases are not told apart.
						out.writeInt(size);
						// writeByteArray adds its own length, which readByteArray checks against
						// the array pre-sized from this count.
						if(size>0) out.writeByteArray(array);
					}else if(field.getType() == String[].class){
						String[] array = (String[])field.get(object);
						int size = array != null ? array.length :0;  
						out.writeInt(size);
						if(size>0) out.writeStringArray(array);
					}else if(field.getType() == ArrayList.class){
						// ArrayList fields are not written
					}else if(Parcelable.class.isAssignableFrom(field.getType())){
						// writeParcelable records the class name. readParcelable resolves it with
						// the class loader of the object being read, which knows the app's classes.
						out.writeParcelable((Parcelable)field.get(object), 0);
					}
					
				}
			} catch (IllegalArgumentException e) {
				// Errors are caught per field inside the loop, so writing continues with the next
				// field.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Unlike the writer, one try wraps the whole loop, so an access error stops reading all
	 * remaining fields.
	 */
	public static void readFromParceel(Object object, Parcel in){
		try {
			Field[] fields = object.getClass().getDeclaredFields();
			for(Field field : fields){
				field.setAccessible(true);
				if(Modifier.isPrivate(field.getModifiers())){
					if(field.getType() == String.class){
						field.set(object , in.readString());
					}else if(field.getType() == Integer.class){
							int exist = in.readInt(); 
							// When the flag is 0 the field keeps whatever value the object already
							// held instead of being set to null.
							if(exist ==1) field.set(object, in.readInt());
					}else if(field.getType() == Double.class){
						int exist = in.readInt(); 
						if(exist ==1) field.set(object, in.readDouble());
					}else if(field.getType() == Boolean.class){
						int exist = in.readInt(); 
						if(exist ==1) field.set(object, in.readInt()==1?true:false);
					}else if(field.getType() == Long.class){
						int exist = in.readInt(); 
						if(exist ==1) field.set(object, in.readLong());
					}else if(field.getType() == int.class){
						field.setInt(object, in.readInt());
					}else if(field.getType() == long.class){
						field.setLong(object, in.readLong());
					}else if(field.getType() == double.class){
						field.setDouble(object, in.readDouble());
					}else if(field.getType() == boolean.class){
						field.setBoolean(object, in.readInt()==1);
					}else if(field.getType() == byte[].class){
						int size = in.readInt();
						// With size 0 the field keeps its existing value.
						if(size>0){
							byte[] array = (byte[])field.get(object);
							array = new byte[size];
							in.readByteArray(array);
							field.set(object, array);
						}
					}else if(field.getType() == String[].class){
						int size = in.readInt();  
						if(size>0){
							String[] array = (String[])field.get(object);
							array = new String[size];
							in.readStringArray(array);
							field.set(object, array);
						}
					}else if(field.getType() == ArrayList.class){
						// ArrayList fields are not read
					}else if(Parcelable.class.isAssignableFrom(field.getType())){
						// The class loader of the object being filled resolves the class name that
						// writeParcelable recorded.
						field.set(object,in.readParcelable(object.getClass().getClassLoader()));
					}
					
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
}
