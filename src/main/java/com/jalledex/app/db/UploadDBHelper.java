/*
 * Stores files for later upload in an encrypted SQLCipher database, cutting each file into
 * numbered blob blocks. upload_table holds one metadata row per upload, keyed by LOCAL_ID.
 * upload_content holds that upload's bytes as one row per FILE_INDEX, starting at 1. The database
 * methods open the database with openIfNeededDB and release it with closeIfNeededDB, which share a
 * static queue so the connection is closed only when no caller still holds it. Writes go through
 * synchronized one-transaction helpers that set the static sState, which getDBState reports.
 */
package com.jalledex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.TransactionModel;
import com.jalledex.app.models.UploadModel;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class UploadDBHelper extends SQLiteOpenHelper implements UploadSystemInterface{

	
	/**
	 * Read between blocks and between files by insertArrayFileInUploadDB, which resets it to false
	 * on entry; another thread setting it true stops the batch and discards the current file's
	 * blocks.
	 */
	public static volatile boolean CANCEL_UPLOAD_FILE = false;
	
	/**
	 * Guards opening and closing mDb together with the token queue, so a close cannot run between
	 * another caller's open check and its use.
	 */
	public static final Object lock = new Object();
	
	/**
	 * One TransactionModel is added per openIfNeededDB and one is removed per closeIfNeededDB, so
	 * its size is the number of callers currently holding the database.
	 */
	private static ConcurrentLinkedQueue<TransactionModel> sTransactionQueue = new ConcurrentLinkedQueue<TransactionModel>();
	
	/**
	 * Any change to this number reaches onUpgrade, which discards every stored upload.
	 */
	private static final int VERSION = 7;
	private static final String UPLOAD_TABLE = "upload_table";
	private static final String LOCAL_ID = "local_id";
	private static final String FILE_NAME = "name";
	private static final String ROOT_FOLDER = "root_folder";
	private static final String NO_BLOCKS = "no_blocks";
	private static final String LOG_OPERATION_ID = "log_op_id";
	private static final String FILE_ID = "file_id";
	private static final String SIZE = "size";
	private static final String UPLOAD_POSITION = "upload_position";
	private static final String STATUS = "status";
	
	private static final String UPLOAD_CONTENT_TABLE = "upload_content";
	private static final String FILE_CONTENT = "file_content";
	private static final String FILE_INDEX = "file_index";
	
	private ThruApplication mApp;
	
	private String mUser, mKey;
	private SQLiteDatabase mDb;
	
	/**
	 * Static and volatile, so every instance and thread sees which write is running; it returns to
	 * NONE after each insert, update or delete helper.
	 */
	private static volatile DBState sState = DBState.NONE;
	public static DBState getDBState(){ return sState; }
	

	public UploadDBHelper(Context context, String name, String key,
			String user) {
		super(context, name, null, VERSION);
		
		// The key is passed to getWritableDatabase to open the encrypted file; mApp is used only
		// to send progress broadcasts.
		mKey = key;
		mUser = user;
		mApp = (ThruApplication)context.getApplicationContext();
		
	}
	
	public String getUser(){ return mUser;}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String CREATE_UPLOAD_TABLE = "CREATE TABLE " + UPLOAD_TABLE + "(" + 
							   LOCAL_ID + " TEXT PRIMARY KEY," +
							   FILE_NAME + " TEXT," +
							   ROOT_FOLDER + " TEXT," + 
							   NO_BLOCKS + " INTEGER," +
							   LOG_OPERATION_ID + " TEXT," +
							   FILE_ID + " TEXT," +
							   SIZE + " INTEGER," +
							   UPLOAD_POSITION + " INTEGER," + 
							   STATUS + " INTEGER" +
							   ")";
		
		// No primary key here, so one LOCAL_ID owns many rows, one per FILE_INDEX block.
		String CREATE_CONTENT_TABLE = "CREATE TABLE " + UPLOAD_CONTENT_TABLE + "(" + 
							   LOCAL_ID + " TEXT," +
							   FILE_INDEX + " INTEGER," +
							   FILE_CONTENT + " BLOB" + ")";
		
		db.execSQL(CREATE_UPLOAD_TABLE);
		db.execSQL(CREATE_CONTENT_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Both tables are dropped and rebuilt empty, so a version change loses all pending uploads
		// and their content.
		db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_CONTENT_TABLE);
		this.onCreate(db);
		
	}
	
	//Inserts a row and reports whether it was inserted
	private synchronized boolean insertInTransaction(String table, ContentValues values){
		
		// Synchronized on this helper, so inserts, updates and deletes through one instance never
		// overlap.
		sState = DBState.INSERTING;
		boolean wasInserted = false;
		
		try{
			mDb.beginTransaction();
			long id = mDb.insert(table, null, values);
			// insert returns the new row id, and -1 when the row was not written; only a positive
			// id counts as stored.
			if(id > 0){
				wasInserted = true;
			}
			else{
				wasInserted = false;
			}
			mDb.setTransactionSuccessful();
		}
		catch(SQLiteException e){
			// A caught SQLiteException skips setTransactionSuccessful, so endTransaction rolls
			// back and the method returns false.
			Log.e("SQLITEException", e.getMessage());
		}
		finally{
			mDb.endTransaction();
		}
		sState = DBState.NONE;
		return wasInserted;
	}
	
	private synchronized boolean deleteInTransaction(String table, String whereClause, String[] whereArgs){
		
		sState = DBState.DELETING;
		boolean wasDeleted = false;
		int rows = 0;
		try{
			mDb.beginTransaction();
			rows = mDb.delete(table, whereClause, whereArgs);
			// True only when at least one row matched, so deleting an id that has no rows returns
			// false.
			if(rows > 0){
				wasDeleted = true;
			}
			else{
				wasDeleted = false;
			}
			mDb.setTransactionSuccessful();
		}
		catch(SQLiteException e){
			Log.e("SQLITEException", e.getMessage());
		}
		finally{
			mDb.endTransaction();
		}
		sState = DBState.NONE;
		return wasDeleted;
	}
	
	private synchronized boolean updateInTransaction(String table, ContentValues values, String whereClause, String[] whereArgs){
		
		sState = DBState.UPDATING;
		boolean wasUpdated = false;
		int rows = 0;
		try{
			mDb.beginTransaction();
			rows = mDb.update(table, values, whereClause, whereArgs);
			// A where clause that matches no row returns false even though no error occurred.
			if(rows > 0){
				wasUpdated = true;
			}
			else{
				wasUpdated = false;
			}
			mDb.setTransactionSuccessful();
		}
		catch(SQLiteException e){
			Log.e("SQLITEException", e.getMessage());
		}
		finally{
			mDb.endTransaction();
		}
		sState = DBState.NONE;
		return wasUpdated;
	}
	
	//Query the database
	private Cursor selectInTransaction(String table, String[] columns, String selection, String[] selectionArgs){
		
		// Runs a plain query with no transaction despite the name; the caller must already have
		// called openIfNeededDB and must close the returned cursor.
		return mDb.query(table, columns,
				selection, selectionArgs, null, null, null);
	}
	
	private Cursor selectInTransaction(String table, String[] columns, String selection, String[] selectionArgs, String orderBy){
		
		return mDb.query(table, columns,
				selection, selectionArgs, null, null, orderBy);
	}
	
	/**
	 * STATUS is never put here, so insert paths add it themselves.
	 */
	private ContentValues getUploadModelContentValues(UploadModel uploadModel, boolean update){
		ContentValues contentValues = new ContentValues();
		
		// Updates leave LOCAL_ID out so the primary key of an existing row is not rewritten.
		if(!update){
			contentValues.put(LOCAL_ID, uploadModel.getId());
		}
		
		contentValues.put(FILE_NAME, uploadModel.getName());
		contentValues.put(ROOT_FOLDER, uploadModel.getRootFolder());
		contentValues.put(NO_BLOCKS, uploadModel.getNoBlock());
		contentValues.put(LOG_OPERATION_ID, uploadModel.getLogOperationId());
		contentValues.put(SIZE, uploadModel.getSize());
		contentValues.put(UPLOAD_POSITION, uploadModel.getUploadPosition());
		contentValues.put(FILE_ID, uploadModel.getFileId());
		
		return contentValues;
	}
	
	/**
	 * STATUS is not copied into the model; getUploadStatus reads it separately. Column lookups by
	 * name need a cursor that carries all these columns, which is why callers query with null
	 * columns.
	 */
	private UploadModel getUploadModelFromCursor(Cursor cursor){
		UploadModel uploadModel = new UploadModel();
		uploadModel.setId(cursor.getString(cursor.getColumnIndex(LOCAL_ID)));
		uploadModel.setName(cursor.getString(cursor.getColumnIndex(FILE_NAME)));
		uploadModel.setRootFolder(cursor.getString(cursor.getColumnIndex(ROOT_FOLDER)));
		uploadModel.setNoBlock(cursor.getInt(cursor.getColumnIndex(NO_BLOCKS)));
		uploadModel.setSize(cursor.getInt(cursor.getColumnIndex(SIZE)));
		uploadModel.setFileId(cursor.getString(cursor.getColumnIndex(FILE_ID)));
		uploadModel.setLogOperationId(cursor.getString(cursor.getColumnIndex(LOG_OPERATION_ID)));
		uploadModel.setUploadPosition(cursor.getInt(cursor.getColumnIndex(UPLOAD_POSITION)));
		
		return uploadModel;
	}
	
	private void openIfNeededDB(){
		synchronized (lock) {
			// Reopens both when no handle exists yet and when an earlier closeIfNeededDB closed
			// it.
			if(mDb == null || (mDb != null && !mDb.isOpen())){
				mDb = this.getWritableDatabase(mKey);
			}
			// A token is added even when the database was already open, so each call must be
			// matched by one closeIfNeededDB or the connection never closes.
			sTransactionQueue.add(new TransactionModel());
		}
	}
	
	private void closeIfNeededDB(){
		synchronized (lock) {
			sTransactionQueue.poll();
			// Example: two threads open, so the queue holds 2; the first close leaves 1 and the
			// database stays open; the second leaves 0 and closes it.
			if(sTransactionQueue.isEmpty()){
				mDb.close();
			}
		}
	}
	
	/**
	 * Returns the first row whose LOCAL_ID matches, or null when there is none.
	 */
	@Override
	public UploadModel getUploadModel(String uploadId){
		
		UploadModel uploadModel = null;
		
		openIfNeededDB();
		
		Cursor cursor = selectInTransaction(UPLOAD_TABLE, null, LOCAL_ID + "=?", new String[]{uploadId});
		
		if(cursor != null && cursor.moveToNext()){
			uploadModel = getUploadModelFromCursor(cursor);
		}
		cursor.close();
		closeIfNeededDB();
		return uploadModel;
	}
	
	@Override
	public ArrayList<UploadModel> getAllPendentUploads(){
	ArrayList<UploadModel>uploadsArray = null;
		
		openIfNeededDB();
		
		
		// Statuses are stored and compared as enum ordinals, so reordering FileUploadStatus
		// changes which stored rows match. An empty list means no row is PAUSED, UPLOADING or
		// FINISHED.
		Cursor cursor = selectInTransaction(UPLOAD_TABLE, null, 
				STATUS + "=? OR " + STATUS + "=? OR " + STATUS + "=?", 
				new String[]{"" + UploadModel.FileUploadStatus.PAUSED.ordinal(), "" + UploadModel.FileUploadStatus.UPLOADING.ordinal(), "" + UploadModel.FileUploadStatus.FINISHED.ordinal()});
		
		if(cursor!=null){
			uploadsArray = new ArrayList<UploadModel>();
			while (cursor.moveToNext()) {
				uploadsArray.add(getUploadModelFromCursor(cursor));
			}
		}
		cursor.close();
		closeIfNeededDB();
		return uploadsArray;
		
	}
	
	/**
	 * Stores the status as its ordinal; returns false when no row has this localId.
	 */
	@Override
	public boolean updateStatus(String localId, UploadModel.FileUploadStatus newStatus){
		openIfNeededDB();
		
		boolean updated = false;
		ContentValues contentValues = new ContentValues();
		contentValues.put(STATUS, newStatus.ordinal());
		
		updated = updateInTransaction(UPLOAD_TABLE, contentValues, LOCAL_ID + "=?", new String[]{localId});
		
		closeIfNeededDB();
		return updated;
	}
	
	@Override
	public boolean updateUploadPosition(String localFileId, int position){
		openIfNeededDB();
		boolean updated = false;
		ContentValues contentValues = new ContentValues();
		contentValues.put(UPLOAD_POSITION, position);
		
		updated = updateInTransaction(UPLOAD_TABLE, contentValues, LOCAL_ID + "=?", new String[]{localFileId});
		
		closeIfNeededDB();
		return updated;
	}
	
	/**
	 * The result reflects only the metadata row; the content delete's outcome is not reported.
	 */
	@Override
	public boolean deleteUploadModel(String localFileId){
		boolean sucess = false;
		openIfNeededDB();
		
		sucess = deleteInTransaction(UPLOAD_TABLE, LOCAL_ID + "=?", new String[]{localFileId});
		deleteInTransaction(UPLOAD_CONTENT_TABLE, LOCAL_ID + "=?", new String[]{localFileId});
		
		closeIfNeededDB();
		return sucess;
	}
	
	@Override
	public boolean deleteUploadContent(String localFileId){
		boolean sucess = false;
		openIfNeededDB();
		
		// Removes only the blocks; the upload_table row stays.
		deleteInTransaction(UPLOAD_CONTENT_TABLE, LOCAL_ID + "=?", new String[]{localFileId});
		
		closeIfNeededDB();
		return sucess;
	}
	
	/**
	 * Removes only metadata rows in FINISHED_UPLOADING; their upload_content rows are not touched
	 * here.
	 */
	@Override
	public boolean deleteAllFinishedUploadingModels(){
		openIfNeededDB();
		boolean sucess = false;
		sucess = deleteInTransaction(UPLOAD_TABLE, STATUS + "=?", new String[]{"" + UploadModel.FileUploadStatus.FINISHED_UPLOADING.ordinal()});
		
		closeIfNeededDB();
		return sucess;
	}
	
	@Override
	public boolean deleteAllFinishedModels(){
		openIfNeededDB();
		boolean sucess = false;
		sucess = deleteInTransaction(UPLOAD_TABLE, STATUS + "=?", new String[]{"" + UploadModel.FileUploadStatus.FINISHED.ordinal()});
		
		closeIfNeededDB();
		return sucess;
	}
	
	/**
	 * The stored value is what getUploadModelByLogOperationId later matches on.
	 */
	@Override
	public boolean updateLogOperationId(String localFileId, String logOpId){
		
		openIfNeededDB();
		ContentValues values = new ContentValues();
		values.put(LOG_OPERATION_ID, logOpId);
		boolean updated = updateInTransaction(UPLOAD_TABLE, values, LOCAL_ID + "=?", new String[]{localFileId});
		
		closeIfNeededDB();
		
		return updated;
	}
	
	
	/**
	 * Returns null when the path is missing or not a regular file, when reading throws, or when a
	 * block fails to insert.
	 */
	@Override
    public UploadModel insertFileInUploadDB(File file, String rootFolder, boolean broadcastProgress){
		
        FileInputStream fileInputStream=null;
        UploadModel uploadModel = null;
        if (file.exists() && file.isFile()) {
        try {
            fileInputStream = new FileInputStream(file);

            int aux = 0;

            byte[] data= new byte[10240];

            openIfNeededDB();
            
            // The id is the file name followed by the current milliseconds, so uploading the same
            // file twice gives two separate uploads.
            String localFileId = file.getName() + System.currentTimeMillis();
            ByteArrayOutputStream buffer= null;
            int fileIndex = 1;
            long current_size = 0;
            long size = file.length();
            boolean stored = true;
            
            // For an empty file size is 0, so no block is written and the metadata row is still
            // inserted with zero blocks.
            while(current_size < size && stored){
                buffer = new ByteArrayOutputStream();
                
                //Each stored block holds up to 100 reads of 10240 bytes
                for(int i=1;i<=100;i++){
                
                    // read may return fewer than 10240 bytes, so a block holds at most 1,024,000
                    // bytes. Example with full reads: a 2,500,000-byte file becomes blocks 1 and 2
                    // of 1,024,000 bytes and block 3 of 452,000.
                    aux = fileInputStream.read(data);
                    if(aux>0){
                    	current_size+=aux;
	                    
	                    buffer.write(data, 0, aux);
                    }
                    else{
                    	break;
                    }
                }
                
                //Writes the file in the db
                
                ContentValues values = new ContentValues(4);
                values.put(LOCAL_ID, localFileId);
                values.put(FILE_INDEX, fileIndex);
                values.put(FILE_CONTENT, buffer.toByteArray());
                stored = insertInTransaction(UPLOAD_CONTENT_TABLE, values);
                
                // Files of at least 1 MB are shown in MB. Example: size 3,145,728 bytes after one
                // 1,024,000-byte block gives "0.98 MB/3.00 MB". A 500,000-byte file gives "488.28
                // KB/488.28 KB".
                double MBSize = (double)size / (1024*1024);
                double MBCurrentSize = (double)current_size / (1024*1024);
                String message;
                if (MBSize >= 1) {
                        message = String.format("%.2f MB/%.2f MB", MBCurrentSize, MBSize);
                } 
                else {
                        double KBSize = (double)size / 1024;
                        double KBCurrentSize = (double)current_size / 1024;
                        message = String.format("%.2f KB/%.2f KB", KBCurrentSize, KBSize);
                }
                
                // Progress goes out as an app-wide broadcast with action "loadingFile" and the
                // text in the "description" extra.
                if(broadcastProgress){
                	Intent localIntent = new Intent("loadingFile");
                	localIntent.putExtra("description", message);
                	mApp.sendBroadcast(localIntent);
                }
                
                buffer.close();
                fileIndex++;
            }
            fileInputStream.close();
            
            if(!stored){
            	// A block that was not stored would leave the upload short: no part of the file stays
            	deleteInTransaction(UPLOAD_CONTENT_TABLE, LOCAL_ID + "=?", new String[]{localFileId});
            	closeIfNeededDB();
            	return null;
            }
            
            // Only reached when every block was stored; the upload starts at position 0.
            uploadModel = new UploadModel();
            uploadModel.setId(localFileId);
            uploadModel.setName(file.getName());
            uploadModel.setSize((int)size);
            uploadModel.setUploadPosition(0);
            uploadModel.setRootFolder(rootFolder);
            // The block count is read back from the stored rows rather than taken from fileIndex.
            Cursor cursor = selectInTransaction(UPLOAD_CONTENT_TABLE, new String[]{LOCAL_ID}, LOCAL_ID + "=?", new String[]{localFileId});
            uploadModel.setNoBlock(cursor.getCount());
            cursor.close();
            ContentValues values = getUploadModelContentValues(uploadModel, false);
            // New uploads always start PAUSED, which getAllPendentUploads includes.
            values.put(STATUS, UploadModel.FileUploadStatus.PAUSED.ordinal());
            insertInTransaction(UPLOAD_TABLE, values);
            
            closeIfNeededDB();
            
            System.gc();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        }else{
            Log.e("UploadDBHelper", "File doesn't exist or is not a file");
        }
        return uploadModel;
    }
	
	 /**
	  * Returns a model for each file stored completely; missing, unreadable or failed files are
	  * simply absent from the list, so it can be shorter than files.
	  */
	 @Override
	public ArrayList<UploadModel> insertArrayFileInUploadDB(List<LocalFile> files, String rootFolder, boolean broadcastProgress){

	        FileInputStream fileInputStream=null;
	        ArrayList<UploadModel> Uploads = new ArrayList<UploadModel>();
	        
	        // Sums only existing regular files, so progress is reported against the whole batch
	        // rather than the current file.
	        long total_size = 0;
	        long total_count = 0;
	        for(File file: files){
	        	if(file.exists() && file.isFile()){
	        		total_size += file.length();
	        	}
	        }
	        
	        CANCEL_UPLOAD_FILE = false;
	        for(File file: files){
	        // Each file gets its own open/close bracket, so the database may close and reopen
	        // between files.
	        if (file.exists() && file.isFile() && !CANCEL_UPLOAD_FILE) {
	        try {
	        
	        
	            fileInputStream = new FileInputStream(file);

	            int aux = 0;

	            byte[] data= new byte[10240];

	            openIfNeededDB();
	            
	            String localFileId = file.getName() + System.currentTimeMillis();
	            ByteArrayOutputStream buffer= null;
	            int fileIndex = 1;
	            long current_size = 0;
	            long size = file.length();
	            boolean stored = true;
	            // Stops on end of file, on a cancel, or on the first block that fails to insert.
	            while(current_size < size && !CANCEL_UPLOAD_FILE && stored){
	                
	                buffer = new ByteArrayOutputStream();
	                
	                //Each stored block holds up to 100 reads of 10240 bytes
	                for(int i=1;i<=100;i++){
	                
	                    aux = fileInputStream.read(data);
	                    if(aux>0){
	                    	current_size+=aux;
		                    // Counts across all files so the broadcast shows batch progress; bytes
		                    // from a file later discarded stay counted.
		                    total_count+= aux;
		                    buffer.write(data, 0, aux);
	                    }
	                    else{
	                    	break;
	                    }
	                }
	                
	                //Writes the file in the db
	                
	                ContentValues values = new ContentValues(4);
	                values.put(LOCAL_ID, localFileId);
	                values.put(FILE_INDEX, fileIndex);
	                values.put(FILE_CONTENT, buffer.toByteArray());
	                stored = insertInTransaction(UPLOAD_CONTENT_TABLE, values);
	                
	                
	                //text of the broadcast
	                double MBSize = (double)total_size / (1024*1024);
	                // Example: files of 600 KB and 800 KB total 1,433,600 bytes, 1.37 MB, so the
	                // MB format is used.
	                double MBCurrentSize = (double)total_count / (1024*1024);
	                String message;
	                if (MBSize >= 1) {
	                        message = String.format("%.2f MB/%.2f MB", MBCurrentSize, MBSize);
	                } 
	                else {
	                        double KBSize = (double)total_size / 1024;
	                        double KBCurrentSize = (double)total_count / 1024;
	                        message = String.format("%.2f KB/%.2f KB", KBCurrentSize, KBSize);
	                }
	                //end of text of the broadcast
                
	                //Broadcasts
	                if(broadcastProgress){
	                	Intent localIntent = new Intent("loadingFile");
	                	localIntent.putExtra("description", message);
	                	mApp.sendBroadcast(localIntent);
	                }
	                //End Of Broadcasts
	                
	                buffer.close();
	                fileIndex++;
	            }
	            fileInputStream.close();
	            
	            //The file was read and stored completely without a cancel, so its info goes into the upload table
	        	if(!CANCEL_UPLOAD_FILE && stored){
		            // The metadata row is written only after all of the file's blocks are stored,
		            // so a listed upload never lacks content rows.
		            UploadModel uploadModel = new UploadModel();
		            uploadModel.setId(localFileId);
		            uploadModel.setName(file.getName());
		            uploadModel.setSize((int)size);
		            uploadModel.setUploadPosition(0);
		            uploadModel.setRootFolder(rootFolder);
		            Cursor cursor = selectInTransaction(UPLOAD_CONTENT_TABLE, new String[]{LOCAL_ID}, LOCAL_ID + "=?", new String[]{localFileId});
		            uploadModel.setNoBlock(cursor.getCount());
		            cursor.close();
		            ContentValues values = getUploadModelContentValues(uploadModel, false);
		            values.put(STATUS, UploadModel.FileUploadStatus.PAUSED.ordinal());
		            insertInTransaction(UPLOAD_TABLE, values);
		            
		            Uploads.add(uploadModel);
		            
		            closeIfNeededDB();
		            
		            System.gc();
	            }
	            else{
	            	// A cancelled file, or one with a block not stored, leaves none of its blocks
	            	// behind; a cancel also ends the batch
	            	deleteInTransaction(UPLOAD_CONTENT_TABLE, LOCAL_ID + "=?", new String[]{localFileId});
	            	closeIfNeededDB();
	            	// A cancel ends the whole batch; a failed block only drops this file and moves
	            	// to the next one.
	            	if(CANCEL_UPLOAD_FILE){
	            		break;
	            	}
	            }

	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	            
	        }else{
	            Log.e("UploadDBHelper", "File doesn't exist or is not a file");
	        }
	
	        }
	        
	        // Holds only the uploads that were stored; an empty list can mean every file failed,
	        // or a cancel before the first file finished.
	        return Uploads;
	    }

	/**
	 * Concatenates blocks startBlock to endBlock inclusive, in index order, into one buffer.
	 * Example: blocks 2 and 3 return the second and third stored blocks back to back. startBlock
	 * above endBlock returns an empty buffer.
	 */
	@Override
	public ByteArrayOutputStream getFileContentBetween(String localFileId, int startBlock, int endBlock){
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
			openIfNeededDB();
		for(int i = startBlock;i <= endBlock;i++){
			// One query per index keeps a single block in the cursor at a time instead of the
			// whole range; a missing index adds nothing to the buffer.
			Cursor cursor = selectInTransaction(UPLOAD_CONTENT_TABLE, null, LOCAL_ID + "=? AND " + FILE_INDEX + ">=? AND " + FILE_INDEX + "<=?",
					new String[]{localFileId, "" + i, "" + i}, FILE_INDEX + " ASC");
			try {
				while(cursor.moveToNext()){
					buffer.write(cursor.getBlob(cursor.getColumnIndex(FILE_CONTENT)));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			cursor.close();
		}
			closeIfNeededDB();
		
			// Asks SQLite to free memory it holds, after large blobs were read.
			SQLiteDatabase.releaseMemory();
			
			return buffer;
	}
	
	
	
	
	/**
	 * Returns the first upload with this log operation id, or null when none matches.
	 */
	@Override
	public UploadModel getUploadModelByLogOperationId(String logOpId){
		UploadModel uploadModel = null;
		
		openIfNeededDB();
		Cursor cursor = selectInTransaction(UPLOAD_TABLE, null, LOG_OPERATION_ID + "=?", new String[]{logOpId});
		
		if(cursor != null && cursor.moveToNext()){
			uploadModel = getUploadModelFromCursor(cursor);
		}
		cursor.close();
		closeIfNeededDB();
		return uploadModel;
	}
	
	/**
	 * Returns the first upload with this file id, or null when none matches or none was set
	 * through updateFileId.
	 */
	@Override
	public UploadModel getUploadModelByFileId(String fileId){
		UploadModel uploadModel = null;
		openIfNeededDB();
		Cursor cursor = selectInTransaction(UPLOAD_TABLE, null, FILE_ID + "=?", new String[]{fileId});
		if(cursor != null && cursor.moveToNext()){
			uploadModel = getUploadModelFromCursor(cursor);
		}
		cursor.close();
		closeIfNeededDB();
		return uploadModel;
	}
	
	/**
	 * Returns false when no upload has localFileId.
	 */
	@Override
	public boolean updateFileId(String localFileId, String newFileId){
		openIfNeededDB();
		ContentValues values = new ContentValues();
		values.put(FILE_ID, newFileId);
		boolean updated = updateInTransaction(UPLOAD_TABLE, values, LOCAL_ID + "=?", new String[]{localFileId});
		closeIfNeededDB();
		return updated;
	}
	
	
	@Override
	public int getNumberOfBlocks(String localFileId){
		
		openIfNeededDB();
		Cursor cursor = selectInTransaction(UPLOAD_CONTENT_TABLE, new String[]{LOCAL_ID}, LOCAL_ID + "=?", new String[]{localFileId});
		
		// Counts the content rows stored for the upload, which at insert time is also the
		// NO_BLOCKS value saved in its metadata row.
		int noContent = cursor.getCount();
		
		cursor.close();
		closeIfNeededDB();
		
		return noContent;
		
	}

	/**
	 * Get the upload status 
	 * 
	 * @param localFileId
	 * @return FileUploadStatus
	 */
	@Override
	public UploadModel.FileUploadStatus getUploadStatus(String localFileId){
		
		// Stays null when no row has this localFileId.
		UploadModel.FileUploadStatus uploadStatus = null;
		
		openIfNeededDB();
		Cursor cursor = selectInTransaction(UPLOAD_TABLE, new String[]{STATUS}, LOCAL_ID + "=?", new String[]{localFileId});
		
		if(cursor.moveToNext()){
			// The stored ordinal indexes FileUploadStatus.values(), reversing the ordinal written
			// by updateStatus or at insert.
			uploadStatus = UploadModel.FileUploadStatus.values()[cursor.getInt(0)];
		}
		
		cursor.close();
		closeIfNeededDB();
		
		return uploadStatus;
		
	}
}
