/*
 * Feeds an upload's stored blocks to a reader, refilling ByteArrayInputStream's protected buf, pos
 * and count in place with up to ten blocks at a time. Each three-argument read first checks that
 * this model is still the active upload and that the Wi-Fi rule allows transfer. It then copies
 * bytes, capped at the file size, records the new position in the model and broadcasts progress.
 * Every stop returns -1.
 */
package com.jalledex.app.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.service.UploadProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class ThruInputStream extends ByteArrayInputStream {

	private Context mContext;
	private UploadModel mModel;
	private UploadSystemInterface mUploadSystem;
	/**
	 * Last block index to fetch, inclusive.
	 */
	private int mFinish_block;
	/**
	 * Index of the next block to fetch; it starts one past init_block.
	 */
	private int mIndex = 0;
	/**
	 * Bytes delivered so far, seeded from the model so that a stream built partway through a file
	 * continues its count.
	 */
	private long uploadCount = 0;
	private ThruServiceHelper mThruServiceHelper;
	private ThruApplication mApp;
	/**
	 * Read once here, so a change to the setting affects only streams built later.
	 */
	private boolean onlyWifi;

	public ThruInputStream(UploadSystemInterface us, UploadModel um,
			Context context, int init_block, int finish_block, int position) {
		super(us.getFileContentBetween(um.getId(), 1, 1).toByteArray());

		// With init_block 0 the buffer starts empty, so the first read goes straight to fetching
		// from block 1.
		if (init_block == 0)
			buf = new byte[0];
		else
			buf = us
					.getFileContentBetween(um.getId(), init_block, init_block)
					.toByteArray();

		// position is an offset within init_block's bytes, which lets a stream start partway
		// through that block.
		pos = position;
		count = buf.length;

		mUploadSystem = us;
		mModel = um;
		mContext = context;
		mFinish_block = finish_block;
		mIndex = init_block + 1;

		uploadCount = mModel.getUploadPosition();
		mThruServiceHelper = ThruServiceHelper.getInstance(mContext);
		mApp = (ThruApplication) mContext.getApplicationContext();

		onlyWifi = mApp.getLocalSettings().isPauseDownloadsUploadsIn3G();
	}

	/**
	 * Reads from the current buffer only, without refilling and without the pause or Wi-Fi checks.
	 */
	@Override
	public synchronized int read() {
		return super.read();
	}

	/**
	 * InputStream.read(byte[]) calls read(b, 0, b.length), so this path goes through the override
	 * below.
	 */
	@Override
	public int read(byte[] b) throws IOException {
		return super.read(b);
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) {

		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}

		// Transfer continues only while CURRENT_UPLOAD names this model and its flag is true;
		// otherwise the else branch stops it.
		if (UploadProcessor.CURRENT_UPLOAD.first.equals(mModel.getId())
				&& UploadProcessor.CURRENT_UPLOAD.second) {

			if (onlyWifi && !NetworkHelper.WifiNetworkStatus(mContext)) {
				// Pauses every download and upload, not just this one, before ending the stream.
				mThruServiceHelper.DownloadAllPause();
				mThruServiceHelper.UploadAllPause();
				len = -1;
				Log.e("Thru Input Stream", "return -1 WIFI ERROR");
			}

			else {

				if (pos >= count) {
					if (mIndex <= mFinish_block) {

						// fetch up to 10 blocks at a time
						int mFetch_index = (mIndex + 9 > mFinish_block) ? mFinish_block
								: mIndex + 9;

						ByteArrayOutputStream myBuffer = new ByteArrayOutputStream();
						// Example: with mIndex 1 and finish block 25, successive refills fetch
						// blocks 1 to 10, then 11 to 20, then 21 to 25.
						myBuffer = mUploadSystem.getFileContentBetween(
								mModel.getId(), mIndex, mFetch_index);
						buf = myBuffer.toByteArray();

						try {
							myBuffer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						System.gc();

						// Adds 10 even after a shorter last batch; mIndex then exceeds
						// mFinish_block, so the next drained buffer ends the stream.
						mIndex += 10;
						pos = 0;
						count = buf.length;
						if (count == 0) {
							len = -1;
							Log.e("Thru Input Stream", "return -1 COUNT==0");

						}
					} else {
						len = -1;
						Log.e("Thru Input Stream", "return -1 FINISH BLOCK");

					}
				}

				if (len != -1) {
					if (mModel.getUploadPosition() >= mModel.getSize()) {
						len = -1;
						Log.e("Thru Input Stream",
								"return -1 UPLOADPOSITION > SIZE");

					} else {
						int avail = count - pos;
						if (len > avail) {
							len = avail;
						}
						if (len <= 0) {
							len = 0;
						} else {

							// Example: size 2500, uploadCount 2000 and len 1000 give len 500, so
							// no bytes past the file size are returned.
							if (uploadCount + len > mModel.getSize()) {
								len = (int) (mModel.getSize() - uploadCount);
							}

							System.arraycopy(buf, pos, b, off, len);
							pos += len;
							uploadCount += len;

							mModel.setUploadPosition(uploadCount);
							sendBroadcast(mModel, false);
						}

					}
				}
			}

		} else {
			// A model was cancelled or paused
			mUploadSystem.updateUploadPosition(mModel.getId(),
					(int) uploadCount);
			// Together with the position saved just above, this records where the stream stopped
			// before it returns -1.
			mUploadSystem.updateStatus(mModel.getId(),
					UploadModel.FileUploadStatus.PAUSED);
			Log.e("Thru Input Stream", "return -1 PAUSE UPLOAD");

			len = -1;
		}

		return len;
	}

	/**
	 * Sends the upload's position and size under the DOWNLOAD_ extra keys, marked with
	 * BROADCAST_TYPE "UPLOAD"; read always passes finished as false.
	 */
	public void sendBroadcast(UploadModel model, boolean finished) {
		Intent intent = new Intent(
				ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER);
		intent.putExtra(ThruServiceHelper.EXTRA_REQUEST_ID, 0);
		intent.putExtra(ThruServiceHelper.EXTRA_RESULT_CODE, HttpURLConnection.HTTP_OK);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", model.getId());
		intent.putExtra("com.jalledex.app.service.DATA_EXTRA", model.getName());

		intent.putExtra("com.jalledex.app.service.DOWNLOAD_FILE_ID", model.getFileId());
		intent.putExtra("com.jalledex.app.service.DOWNLOAD_CURRENT",
				model.getUploadPosition());
		intent.putExtra("com.jalledex.app.service.DOWNLOAD_LENGTH", model.getSize());
		intent.putExtra("com.jalledex.app.service.DOWNLOAD_FINISH", finished);
		intent.putExtra("com.jalledex.app.service.BROADCAST_TYPE", "UPLOAD");

		mContext.sendBroadcast(intent);
	}

}
