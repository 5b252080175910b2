/*
 * Contract for a local store of file and folder records keyed by string id. It also covers their
 * status and operation tags, file content kept in numbered blocks under a local path, lists of
 * finished and unfinished downloads, searches, and the store's key. Callers pass ids, paths or
 * queries and get back a boolean, a record, a list, a string or a Cursor.
 */
package com.jalledex.app.interfaces;

import android.database.Cursor;

import com.jalledex.app.models.DownloadModel;
import com.jalledex.app.rest.resource.FileInfo;

import java.io.File;
import java.util.ArrayList;

public interface FileSystemInterface {
    // file info
    static final int MAX_FILES_PER_BLOCK = 30;

    /**
     * Interface fields are implicitly public static final, so every implementer and caller sees
     * the same value, 30, for both limits.
     */
    static final int MAX_FOLDERS_PER_BLOCK = 30;

    public boolean insertFileInfoArray(ArrayList<FileInfo> list);

    public boolean insertFileOrInfo(FileInfo fileInfo);

    public boolean updateFileInfo(FileInfo fileInfo);

    /**
     * Records a file's SD card path together with a timestamp string, both keyed by the file id.
     */
    public boolean updateFileInfoSDPath(String id, String sdPath,
                                        String fileTimestamp);

    public boolean deleteFileOrFolderInfo(String id);

    public boolean deleteFolderWithSons(String id);

    public ArrayList<FileInfo> getFileInfosFromIDsList(ArrayList<String> locaids);

    public FileInfo getFileOrFolderInfo(String id);

    public String getFileSDPathFromSD(String id);

    public ArrayList<FileInfo> getFilesFromFolder(String localid);

    public ArrayList<FileInfo> getFoldersFromFolder(String localid);

    public ArrayList<FileInfo> getFilesAndFoldersFromFolder(String localid);

    public Cursor getAllDBRows();

    public ArrayList<String> getFileIdCotainedInFolder(String id);

    public ArrayList<FileInfo> getAllFavorites();

    public int getNumberOfChildren(String id);

    public int getNumberOfFolderChildren(String id);

    // file status
    public boolean isFileDownloadedCompletely(String id);

    public boolean updateFileOrFolderStatus(String id,
                                            FileInfo.FileStatus fileStatus);

    public FileInfo.FileStatus getFileStatus(String id);

    public boolean isFileOpenable(String id);

    public boolean setOperationType(String id, String type);

    public String getOperationType(String id);

    public boolean setLogOperationId(String id, String localOperationId);

    public String getLogOperationId(String id);

    public boolean isFileOfFolderExistsInDB(String fileId);

    public String getLastModifiedDateOfFile(String path);

    // files

    public int getDownloadCount(String key);

    public boolean updateFileDownloadCount(String key, int counter);

    public Cursor getFileContent(String lPath);

    public Cursor getFileContentBlock(String lPath, Integer from, Integer to);

    /**
     * Content is addressed by local path plus block number here, in getFileContentBlock and in
     * existsInDownload.
     */
    public boolean updateFileData(String lPath, int block, byte[] buffer);

    public int getLastDonwloadIndex(String lPath);

    public byte[] getFileData(String lpath);

    public File writeToSdCard(String lPath, File createFile,
                              boolean broadcast);

    public boolean deleteFromSdCard(String rPath);

    public boolean deleteFromDownloads(String lPath);

    public boolean deleteFileContent(String lPath);

    public boolean resetContent();

    public boolean existsInDownload(String path, int block);

    public ArrayList<DownloadModel> getAllUnfinishedDownloads();

    public ArrayList<FileInfo> getAllfinishedDownloads();

    /**
     * Each search takes the query text plus an int block argument, unlike the list getters above.
     */
    public ArrayList<FileInfo> searchByDescription(String query,
                                                   int block);

    public ArrayList<FileInfo> searchByName(String query, int block);

    public ArrayList<FileInfo> searchByTags(String query, int block);

    // Cryptography

    public boolean rekey(String newpassword);

    /**
     * Like rekey, this belongs to the cryptography group and answers with a boolean; it takes no
     * arguments.
     */
    public boolean testKey();

}
