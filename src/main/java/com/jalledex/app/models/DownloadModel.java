/*
 * Holds the mutable state of one file download: identity (file id, name, URL), sizes, a
 * FileDownloadStatus, the open input stream, a running count and index, a response code, a
 * ResultReceiver callback and two reusable byte buffers. Callers fill it through the full
 * constructor or the setters, then advance it with addCount and addIndex as data is read. equals,
 * hashCode and toString all rest on the file id alone, so two models with the same id are equal
 * and hash alike.
 */
package com.jalledex.app.models;

import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class DownloadModel {
	public static enum FileDownloadStatus {
		DOWNLOADING, FINISHED_DOWNLOADING, PAUSED, CANCEL, FINISHED
	}

	private String mFileId;
	private String mFileName;
	private URL mUrl;
	private int mFileSize;
	private int mFile_content_length;
	private int mFile_footer_length;
	private FileDownloadStatus mStatus;
	private BufferedInputStream mBufferedInputStream;
	/**
	 * Both start at zero; inside this class only addCount and setCount change mCount, and only
	 * addIndex and setIndex change mIndex.
	 */
	private int mCount = 0, mIndex = 0;
	private int mResponseCode = 0;
	private ResultReceiver mProcessorCallback;
	private String mFileSystemLogOpId;
	/**
	 * Read buffer of 10240 bytes; getBuffer returns this same array each time, so bytes a caller
	 * writes into it stay visible to later callers until setBuffer swaps in another array.
	 */
	private byte[] Buffer = new byte[10240];
	/**
	 * Growable byte accumulator with an initial capacity of 100 * 1024 = 102400 bytes.
	 */
	private ByteArrayBuffer ByteBuff = new ByteArrayBuffer(100 * 1024);
	private String mOperation_type;
	
	public DownloadModel() {
		
	}
	
	/**
	 * Sets eight fields; the file name, log op id and operation type stay null, file size, count
	 * and index stay 0, and both buffers keep their fresh allocations.
	 */
	public DownloadModel(String fileId, URL url, int file_content_length,
			int file_footer_length, FileDownloadStatus Status,
			BufferedInputStream buff, int mResponseCode,
			ResultReceiver processorPocallback) {
		this.mFileId = fileId;
		this.mUrl = url;
		this.mFile_content_length = file_content_length;
		this.mFile_footer_length = file_footer_length;
		this.mStatus = Status;
		this.mBufferedInputStream = buff;
		this.mResponseCode = mResponseCode;
		this.mProcessorCallback = processorPocallback;
	}


	public void setFileId (String id){
		this.mFileId = id;
	}

	public String getFileId (){
		return mFileId;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public URL getUrl() {
		return mUrl;
	}

	public void setFileSize(int mFileSize) {
		this.mFileSize = mFileSize;
	}

	public void setUrl(URL mUrl) {
		this.mUrl = mUrl;
	}

	public int getFile_content_length() {
		return mFile_content_length;
	}

	public void setFile_content_length(int mFile_content_length) {
		this.mFile_content_length = mFile_content_length;
	}

	public int getFile_footer_length() {
		return mFile_footer_length;
	}

	public void setFile_footer_length(int mFile_footer_length) {
		this.mFile_footer_length = mFile_footer_length;
	}

	public FileDownloadStatus getStatus() {
		return mStatus;
	}

	public void setStatus(FileDownloadStatus mStatus) {
		this.mStatus = mStatus;
	}

	public BufferedInputStream getBufferedInputStream() {
		return mBufferedInputStream;
	}

	public void setBufferedInputStream(BufferedInputStream mBuff) {
		this.mBufferedInputStream = mBuff;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int mCount) {
		this.mCount = mCount;
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * Adds k to the count, so two calls of addCount(4096) from zero leave getCount() at 8192; a
	 * negative k lowers it.
	 */
	public void addCount(int k) {
		mCount += k;
	}

	public void setFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int mIndex) {
		this.mIndex = mIndex;
	}

	public void addIndex() {
		mIndex++;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int mResponseCode) {
		this.mResponseCode = mResponseCode;
	}

	public ResultReceiver getProcessorCallback() {
		return mProcessorCallback;
	}

	public void setProcessorCallback(ResultReceiver processorCallback) {
		this.mProcessorCallback = processorCallback;
	}

	public String getFileSystemLogOpId() {
		return mFileSystemLogOpId;
	}

	public void setFileSystemLogOpId(String opId) {
		this.mFileSystemLogOpId = opId;
	}

	public byte[] getBuffer() {
		return Buffer;
	}

	public void setBuffer(byte[] buffer) {
		Buffer = buffer;
	}

	public ByteArrayBuffer getByteBuff() {
		return ByteBuff;
	}

	public void setByteBuff(ByteArrayBuffer byteBuff) {
		ByteBuff = byteBuff;
	}
	
	/**
	 * Besides another model, a bare String is accepted and compared with the file id, so
	 * model.equals("abc") is true when getFileId() is "abc"; any other type, or null, gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean flag = false;

		if (o instanceof DownloadModel) {
			DownloadModel tmp = (DownloadModel) o;
			flag = getFileId().equals(tmp.getFileId());
		} else if (o instanceof String) {
			String tmp = (String) o;
			flag = getFileId().equals(tmp);
		}

		return flag;
	}

	/**
	 * The file id's hash, so models equal by file id share it; 0 for a null file id.
	 */
	@Override
	public int hashCode() {
		return getFileId() != null ? getFileId().hashCode() : 0;
	}

	@Override
	public String toString() {
		return getFileId();
	}

	public String getOperation_type() {
		return mOperation_type;
	}

	public void setOperation_type(String mOption) {
		this.mOperation_type = mOption;
	}
}
