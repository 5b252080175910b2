/*
 * Sends folder-creation and file-upload requests to the server's upload landing page as multipart
 * POSTs, and reports the results through broadcasts. uploadFile picks the path. A file with no
 * blocks goes in one request through uploadSmallFile. A larger file is split into first, middle
 * and last chunks, which uploadChunkFile sends in turn by calling itself; an upload with a stored
 * log operation id is instead resumed from the size the server reports. addMultipart builds each
 * form, and response headers bring back the file id, log operation id and any error, which are
 * stored through the upload system. The static CURRENT_UPLOAD pair is checked before and after
 * each request, so replacing it or setting its flag to false stops the chain.
 */
package com.jalledex.app.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.helper.ThruInputStream;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.security.MySSLSocketFactory;
import com.jalledex.app.utils.HttpGetUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chunk map, block counts and offsets are instance fields that every call changes, so one
 * instance should drive one upload at a time.
 */
public class UploadProcessor {
	
	private Context mContext;

	private AuthorizationManager mAuthorizationManager;

	private ThruApplication mApp;

	/**
	 * The certificate and host are read once, in the constructor, and every request builds a new
	 * HTTP client from them.
	 */
	private String mCertificate;

	private String mHost;

	private UploadSystemInterface mUploadSystem;

	/**
	 * Must parse as a long, because sendBroadcastRefresh converts it with Long.parseLong and
	 * throws NumberFormatException otherwise.
	 */
	private String mRequestId;

	/**
	 * Pairs of (upload action name, block count). A chunk's blocks start right after the sum of
	 * the counts of the chunks before it.
	 */
	private ArrayList<Pair<String, Integer>> mChunkMap;

	/**
	 * Whole blocks already on the server. This number is added to the start of every chunk's block
	 * range.
	 */
	int mInit_block;

	/**
	 * Byte offset into the first block sent. addMultipart uses it once and then resets it to 0.
	 */
	long mInit_offset;

	/**
	 * Total block count taken from the model. addMultipart compares a chunk's end index with it to
	 * find the last chunk.
	 */
	private int mNoBlocks;
	
	/**
	 * Pair of (upload id, still active), set by uploadFile and read before and after each upload
	 * request.
	 */
	public static Pair<String, Boolean> CURRENT_UPLOAD = null;
	
	public static ConcurrentLinkedQueue<UploadModel> LIST_UPLOAD = new ConcurrentLinkedQueue<UploadModel>();

	public static boolean RUNNING = false;

	/**
	 * Certificate and host are fixed here for the given server root and user, so later requests
	 * from this instance keep using them.
	 */
	public UploadProcessor(Context ct, String requestId) {
		mContext = ct;
		mRequestId = requestId;
		mAuthorizationManager = new AuthorizationManager(mContext);
		mApp = ((ThruApplication)mContext.getApplicationContext());
		mUploadSystem = mApp.getCurrentUserUploadSystemInterface();
		mChunkMap = new ArrayList<Pair<String,Integer>>();
		mCertificate = mAuthorizationManager.getCertificate(mApp.getServerRoot(), mApp.getUserName());
		mHost = mAuthorizationManager.getServer();
	}

	/**
	 * Offline, only a refresh with code 0 is sent and no request is made. An IOException is
	 * printed and reported with a refresh with code 0.
	 */
	public void newFolder(String mId, String mName) {
		if (!NetworkHelper.NetworkStatus(mContext)) {
			sendBroadcastRefresh(0, "Offline mode is on");
		} else {
			String fid = "";
			String error = "";
			try {
				DefaultHttpClient mHttpClient = MySSLSocketFactory
						.getNewHttpClient(mCertificate, mHost);
				HttpPost Post = new HttpPost(mApp.getServerPath()
						+ "UploadMgrLandingEx.aspx");
				Post.setHeader("Authorization",
						mAuthorizationManager.getAccessToken());
				// The same folder id is sent as both the immediate parent and the root. The
				// overwrite flag comes from the local settings.
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("UploadOperation", new StringBody(
						"internal upload"));
				reqEntity
						.addPart("UploadAction", new StringBody("create folder"));
				reqEntity.addPart("InternalUpload_AppletUID", new StringBody(
						mAuthorizationManager.getAccessToken()));
				// Only the folder name is sent in UTF-8, so non-ASCII names survive; the other
				// parts use StringBody's default charset.
				reqEntity.addPart("FolderName", new StringBody(mName,
						Charset.forName("utf-8")));
				reqEntity
						.addPart("ImmediateParentFolderID", new StringBody(mId));
				reqEntity.addPart("RootFolderID", new StringBody(mId));
				reqEntity.addPart("DeletePartiallyUploadedFile",
						new StringBody("0"));
				reqEntity.addPart("NoRedirect", new StringBody("1"));
				reqEntity.addPart(
						"overwrite",
						new StringBody(String.valueOf(mApp.getLocalSettings()
								.getUploadFileExistent())));
				reqEntity.addPart("EntityCount", new StringBody("1"));

				
				Post.setEntity(reqEntity);
				Post.getEntity();
				HttpResponse res = mHttpClient.execute(Post);
				for (Header item : res.getAllHeaders()) {
					// Header.toString() gives "Name: value", so the text after the first space is
					// the value; "X-FolderID: 42" gives "42". If the header is absent, fid stays
					// empty and HTTP_CREATED is still broadcast, unless X-FTH-Error reports a refusal.
					if (item.toString().startsWith("X-FolderID: ")) {
						fid = item.toString().substring(
								item.toString().indexOf(" ") + 1);
					}
					// The error text is whatever follows the first "|". If there is no "|",
					// indexOf gives -1 and substring(0) keeps the whole header string.
					if (item.toString().startsWith("X-FTH-Error")) {
						error = item.toString().substring(
								item.toString().indexOf("|") + 1);
					}
				}
				if (error.equals("")) {
					// Reads the response body fully and throws it away, which frees the
					// connection.
					EntityUtils.toString(res.getEntity());

					// Success sends two broadcasts: a result with HTTP_CREATED and the new folder
					// id, then a refresh with 200 and an empty message.
					Intent broadcast = new Intent(
							ThruServiceHelper.ACTION_REQUEST_RESULT);

					broadcast.putExtra(ThruServiceHelper.EXTRA_RESULT_CODE,
							HttpURLConnection.HTTP_CREATED);

					broadcast.putExtra("com.jalledex.app.service.ID_EXTRA", fid);
					mContext.sendBroadcast(broadcast);
					sendBroadcastRefresh(HttpURLConnection.HTTP_OK, error);
				} else {
					sendBroadcastRefresh(0, error);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				sendBroadcastRefresh(0, String.valueOf(e.getMessage()));
			} catch (IOException e) {
				e.printStackTrace();
				sendBroadcastRefresh(0, String.valueOf(e.getMessage()));
			}

		}
	}


	/**
	 * Offline, the upload is only marked PAUSED. Otherwise the file is sent as a small file, as a
	 * new chunked upload, or as a resume, chosen by block count and by whether a log operation id
	 * is stored.
	 */
	public void uploadFile(UploadModel mUpload) {
		if (!NetworkHelper.NetworkStatus(mContext)) {
			mUploadSystem.updateStatus(mUpload.getId(),
					UploadModel.FileUploadStatus.PAUSED);
		} else {
			// Clearing the map keeps chunks left from an earlier call out of the block sums in
			// uploadChunkFile.
			mChunkMap.clear();
			mNoBlocks = mUpload.getNoBlock();
			CURRENT_UPLOAD = new Pair<String, Boolean>(mUpload.getId(), true);
			// A file with fewer than one block goes in one request, not in chunks.
			if (mNoBlocks < 1) {
				// With no log operation id, the small upload starts again from position 0. With
				// one, the stored position and ids are kept.
				if (mUpload.getLogOperationId() == null) {
					mUpload.setUploadPosition(0);
					mUpload.setLogOperationId(null);
					mUpload.setFileId(null);
				}
				uploadSmallFile(mUpload.getId(), mUpload.getRootFolder(),
						mUpload);
			} else {

				// New chunked upload. With mNoBlocks 5, integer division gives first 0, middle 2
				// and last 3 blocks; Math.round gets an int that is already whole.
				if (mUpload.getLogOperationId() == null) {
					mInit_block = 0;
					mInit_offset = 0;
					mChunkMap.add(new Pair<String, Integer>(
							"upload file first chunk", 0));
					mChunkMap.add(new Pair<String, Integer>(
							"upload file middle chunk", Math
									.round(mNoBlocks / 2)));
					mChunkMap.add(new Pair<String, Integer>(
							"upload file last chunk", mNoBlocks
									- Math.round(mNoBlocks / 2)));
					uploadChunkFile(mUpload.getId(), mUpload.getRootFolder(),
							mUpload, 0, null, null);
				} else {
					// Asks the file system service for the partly uploaded file, to learn how many
					// bytes the server already holds.
					JSONObject responseBody = new JSONObject();
					responseBody = HttpGetUtility.sendData(mContext,
							mApp.getServer("FileSystem") + "FileSystem/File/"
									+ mUpload.getFileId());
					try {
						// A present, non-null, non-empty Size becomes the resume position.
						// Anything else drops the stored ids and starts the chunked upload again
						// from block 0.
						if (responseBody != null && responseBody.has("Size")
								&& !responseBody.isNull("Size")
								&& !responseBody.getString("Size").equals("")) {
							int size = responseBody.getInt("Size");
							mUpload.setUploadPosition(size);
						} else {

							mUpload.setUploadPosition(0);
							mUpload.setLogOperationId(null);
							mUpload.setFileId(null);
							mInit_block = 0;
							mInit_offset = 0;
							mChunkMap.add(new Pair<String, Integer>(
									"upload file first chunk", 0));
							mChunkMap.add(new Pair<String, Integer>(
									"upload file middle chunk", Math
											.round(mNoBlocks / 2)));
							mChunkMap.add(new Pair<String, Integer>(
									"upload file last chunk", mNoBlocks
											- Math.round(mNoBlocks / 2)));
							uploadChunkFile(mUpload.getId(),
									mUpload.getRootFolder(), mUpload, 0, null,
									null);
						}
					} catch (JSONException e) {
						// A Size that getInt cannot read as a number lands here and restarts the
						// upload in the same way as a missing size.
						mUpload.setUploadPosition(0);
						mUpload.setLogOperationId(null);
						mUpload.setFileId(null);
						mInit_block = 0;
						mInit_offset = 0;
						mChunkMap.add(new Pair<String, Integer>(
								"upload file first chunk", 0));
						mChunkMap.add(new Pair<String, Integer>(
								"upload file middle chunk", Math
										.round(mNoBlocks / 2)));
						mChunkMap
								.add(new Pair<String, Integer>(
										"upload file last chunk", mNoBlocks
												- Math.round(mNoBlocks / 2)));
						uploadChunkFile(mUpload.getId(),
								mUpload.getRootFolder(), mUpload, 0, null, null);
					}
					// On resume the rest of the file goes as one "last chunk" request ending at
					// block mNoBlocks. A restart above has filled the chunk map and sent the whole
					// file already, so it is skipped then.
					if (mChunkMap.isEmpty()) {
						mChunkMap.add(new Pair<String, Integer>(
								"upload file last chunk", mNoBlocks));
						// Resume: split the already uploaded size into whole blocks and an offset inside the next block
						if (mUpload.getUploadPosition() < UploadSystemInterface.BLOCK_SIZE) {

							mInit_block = 0;
							mInit_offset = mUpload.getUploadPosition();
						} else {
							int res = (int) (mUpload.getUploadPosition() % UploadSystemInterface.BLOCK_SIZE);
							mInit_block = (int) (mUpload.getUploadPosition() / UploadSystemInterface.BLOCK_SIZE);
							mInit_offset = res;
						}
						uploadChunkFile(mUpload.getId(), mUpload.getRootFolder(),
								mUpload, 0, null, null);
					}
				}
			}
			// Cleared only after the whole chain of chunk calls, including any re-entry of
			// uploadFile, has returned.
			CURRENT_UPLOAD = null;
		}
	}

	/**
	 * Sends the whole file as one "upload file" request covering blocks 1 to mNoBlocks. On success
	 * it records the file in the user's database.
	 */
	private void uploadSmallFile(String id, String parent, UploadModel mUpload) {
		String fid = "";
		String error = "";
		try {
			DefaultHttpClient mHttpClient = MySSLSocketFactory
					.getNewHttpClient(mCertificate, mHost);
			HttpPost Post = new HttpPost(mApp.getServerPath()
					+ "UploadMgrLandingEx.aspx");
			Post.setHeader("Authorization", mAuthorizationManager.getAccessToken());

			addMultipart(Post, id, parent, mUpload,
					"upload file", mInit_block, null, null, 1, mNoBlocks);

			Post.getEntity();
			HttpResponse res = mHttpClient.execute(Post);

			for (Header item : res.getAllHeaders()) {
				if (item.toString().startsWith("X-FileID: ")) {
					fid = item.toString().substring(
							item.toString().indexOf(" ") + 1);
					mUpload.setFileId(fid);
					mUploadSystem.updateFileId(mUpload.getId(), fid);
				}
				if (item.toString().startsWith("X-FTH-Error")) {
					error = item.toString().substring(
							item.toString().indexOf("|") + 1);
				}
			}
			// The response is applied only if this upload is still the active one; otherwise it is
			// dropped with no status change.
			if (CURRENT_UPLOAD.first.equals(mUpload.getId())
					&& CURRENT_UPLOAD.second) {
				if (error.equals("")) {
					// Order matters: a finished progress broadcast, status FINISHED, position set
					// to size, stored content deleted, then a broadcast flagged as deleted.
					EntityUtils.toString(res.getEntity());
					sendBroadcast(mUpload, true, false);
					mUploadSystem.updateStatus(id, UploadModel.FileUploadStatus.FINISHED);
					mUploadSystem.updateUploadPosition(mUpload.getId(), mUpload.getSize());
					mUploadSystem.deleteUploadContent(id);
					sendBroadcast(mUpload, true, true);

					// A new record is built from the upload and the server's file id and inserted.
					// Details are then fetched as a file or a folder, according to isFile.
					FileInfo mInfo = new FileInfo();
					mInfo.setFileId(fid);
					mInfo.setName(mUpload.getName());
					mInfo.setParentFolderId(mUpload.getRootFolder());
					mInfo.setIsQuarantined(false);
					FileSystemInterface mDataBase = mApp
							.getCurrentUserDataBase();
					mDataBase.insertFileOrInfo(mInfo);
					sendBroadcastRefresh(HttpURLConnection.HTTP_OK, error);
					if (mInfo.isFile()) {

						ThruServiceHelper
								.getInstance(mContext)
								.getExistingFileInformation(mInfo.getFileId());
					} else {
						ThruServiceHelper
								.getInstance(mContext)
								.getExistingFolderInformation(
										mInfo.getFileId());
					}
				} else {
					// On a server error, the upload is either kept as PAUSED or finished and its
					// content dropped, depending on the keep-partially-uploaded setting.
					if (mApp.getLocalSettings().isKeepPartiallyUploaded()) {
						mUploadSystem.updateStatus(id,
								UploadModel.FileUploadStatus.PAUSED);
					} else {
						mUploadSystem.updateStatus(id,
								UploadModel.FileUploadStatus.FINISHED);
						mUploadSystem.updateUploadPosition(mUpload.getId(),
								mUpload.getSize());
						mUploadSystem.deleteUploadContent(id);
					}
					sendBroadcastRefresh(0, error);
				}

			}
		} catch (ClientProtocolException e) {

			// An exception pauses all transfers when the network is down. Otherwise only this
			// upload is paused, and the failure reported.
			if (!NetworkHelper.NetworkStatus(mContext)) {

				ThruServiceHelper mThruServiceHelper = ThruServiceHelper
						.getInstance(mContext);
				mThruServiceHelper.DownloadAllPause();
				mThruServiceHelper.UploadAllPause();
			} else {
				ThruServiceHelper.getInstance(mContext).UploadPause(id);
				sendBroadcastRefresh(0, String.valueOf(e.getMessage()));
			}
		} catch (IOException e) {
			if (!NetworkHelper.NetworkStatus(mContext)) {

				ThruServiceHelper mThruServiceHelper = ThruServiceHelper
						.getInstance(mContext);
				mThruServiceHelper.DownloadAllPause();
				mThruServiceHelper.UploadAllPause();
			} else {
				ThruServiceHelper.getInstance(mContext).UploadPause(id);
				sendBroadcastRefresh(0, String.valueOf(e.getMessage()));
			}
		}

	}

	/**
	 * Sends the chunk at chunkPos and, after a clean response, calls itself for the next one. It
	 * stops when the map runs out or the active flag is gone. The fileId and log operation id come
	 * from the previous response.
	 */
	private void uploadChunkFile(String id, String parent, UploadModel mUpload,
			final int chunkPos, String fileId, String fileSystemLogOpId) {
		if (CURRENT_UPLOAD.first.equals(mUpload.getId())
				&& CURRENT_UPLOAD.second) {
			String fid = "";
			String logOpId = "";
			String error = "";
			try {
				DefaultHttpClient mHttpClient = MySSLSocketFactory
						.getNewHttpClient(mCertificate, mHost);
				HttpPost Post = new HttpPost(mApp.getServerPath()
						+ "UploadMgrLandingEx.aspx");
				Post.setHeader("Authorization", mAuthorizationManager.getAccessToken());
				// Block range: the chunk's start and end both grow by the counts of the earlier
				// chunks. With map 0,2,3 and mInit_block 0: chunk 0 gives 0..0, chunk 1 gives
				// 0..2, and chunk 2 gives 2..5.
				int init_block = mInit_block;
				int finish_block = mChunkMap.get(chunkPos).second;
				for (int i = 0; i < chunkPos; i++) {
					init_block += mChunkMap.get(i).second;
					finish_block += mChunkMap.get(i).second;
				}

				// The start becomes 1-based: chunk 1 gives 1..2 and chunk 2 gives 3..5. The
				// zero-block first chunk gives 1 > 0, so it is clamped to 0..0.
				init_block++;
				if (init_block > finish_block) {
					init_block = finish_block;
				}
				addMultipart(Post, id, parent,
						mUpload, mChunkMap.get(chunkPos).first,
						(init_block - 1) * UploadSystemInterface.BLOCK_SIZE, fileId,
						fileSystemLogOpId, init_block, finish_block);
				HttpResponse res = mHttpClient.execute(Post);

					for (Header item : res.getAllHeaders()) {
						if (item.toString().startsWith("X-FileID: ")) {
							fid = item.toString().substring(
									item.toString().indexOf(" ") + 1);
							mUpload.setFileId(fid);
							mUploadSystem.updateFileId(mUpload.getId(), fid);
						}
						if (item.toString().startsWith("X-FileSystemLogOpID: ")) {
							logOpId = item.toString().substring(
									item.toString().indexOf(" ") + 1);
							mUpload.setLogOperationId(logOpId);
							mUploadSystem.updateLogOperationId(mUpload.getId(),
									logOpId);
						}
						if (item.toString().startsWith("X-FTH-Error")) {
							error = item.toString().substring(
									item.toString().indexOf("|") + 1);
						}
					}
				// The ids from this response are stored before this check, so they survive a
				// pause that came while the request was under way.
				if (CURRENT_UPLOAD.first.equals(mUpload.getId())
						&& CURRENT_UPLOAD.second) {
					if (CURRENT_UPLOAD.first.equals(mUpload.getId())
							&& CURRENT_UPLOAD.second) {
						if (error.equals("")) {
							// If more chunks remain and the model's position is still below its
							// size, a progress broadcast goes out and the next chunk follows,
							// carrying this response's ids.
							if (chunkPos < mChunkMap.size() - 1
									&& mUpload.getUploadPosition() < mUpload
											.getSize()) {
								sendBroadcast(mUpload, false, false);
								uploadChunkFile(id, parent, mUpload,
										chunkPos + 1, fid, logOpId);
							} else if (mUpload.getUploadPosition() < mUpload
									.getSize()) {
								// After the last chunk the position is still short of the size, so
								// uploadFile runs again. Because a log operation id is now stored,
								// it resumes from the size the server reports.
								uploadFile(mUpload);
							} else {
								// Everything is sent, so the same completion order as for a small
								// file follows, then the local database record is updated.
								sendBroadcast(mUpload, true, false);
								sendBroadcastRefresh(HttpURLConnection.HTTP_OK, error);

								mUploadSystem.updateStatus(id,
										UploadModel.FileUploadStatus.FINISHED);
								mUploadSystem.updateUploadPosition(
										mUpload.getId(), mUpload.getSize());
								mUploadSystem.deleteUploadContent(id);
								sendBroadcast(mUpload, true, true);

								FileSystemInterface mDataBase = mApp
										.getCurrentUserDataBase();

								// If the id is already in the database, a bare record with that id
								// is updated. Otherwise the stored info is fetched, or a new
								// record is made when there is none, and then inserted.
								FileInfo mInfo = null;
								if (mDataBase.isFileOfFolderExistsInDB(mUpload
										.getFileId())) {
									mInfo = new FileInfo();
									mInfo.setFileId(mUpload.getFileId());
								} else {
									mInfo = mDataBase
											.getFileOrFolderInfo(mUpload
													.getFileId());
									if (mInfo == null) {
										mInfo = new FileInfo();
										mInfo.setFileId(mUpload.getFileId());
									}
								}

								mInfo.setName(mUpload.getName());
								mInfo.setParentFolderId(mUpload.getRootFolder());
								mInfo.setIsQuarantined(false);

								if (mDataBase.isFileOfFolderExistsInDB(mUpload
										.getFileId())) {
									mDataBase.updateFileInfo(mInfo);
								} else {
									mDataBase.insertFileOrInfo(mInfo);
								}

								if (mInfo.isFile()) {

									ThruServiceHelper
											.getInstance(mContext)
											.getExistingFileInformation(
													mInfo.getFileId());
								} else {
									ThruServiceHelper
											.getInstance(mContext)
											.getExistingFolderInformation(
													mInfo.getFileId());
								}
							}
						} else {
							// A server error is handled as in uploadSmallFile: the upload is
							// paused or finished according to the keep-partially-uploaded setting,
							// and the error is reported.
							if (mApp.getLocalSettings()
									.isKeepPartiallyUploaded()) {
								mUploadSystem.updateStatus(id,
										UploadModel.FileUploadStatus.PAUSED);
							} else {
								mUploadSystem.updateStatus(id,
										UploadModel.FileUploadStatus.FINISHED);
								mUploadSystem.updateUploadPosition(
										mUpload.getId(), mUpload.getSize());
								mUploadSystem.deleteUploadContent(id);
							}
							sendBroadcastRefresh(0, error);
						}
					}

				} else {
					// The upload stopped being active while the request was under way, so it is
					// marked PAUSED instead of continuing.
					mUploadSystem
							.updateStatus(mUpload.getId(),
									UploadModel.FileUploadStatus.PAUSED);
				}

			} catch (ClientProtocolException e) {
				// A failed request pauses the upload, so it can be resumed, and reports the
				// failure.
				e.printStackTrace();
				ThruServiceHelper.getInstance(mContext).UploadPause(id);
				sendBroadcastRefresh(0, String.valueOf(e.getMessage()));
			} catch (IOException e) {
				e.printStackTrace();
				ThruServiceHelper.getInstance(mContext).UploadPause(id);
				sendBroadcastRefresh(0, String.valueOf(e.getMessage()));
			}
		}
	}

	/**
	 * Builds the upload form. The file part streams blocks startIndex to endIndex through
	 * ThruInputStream, beginning mInit_offset bytes in.
	 */
	private void addMultipart(HttpPost Post, String id,
			String parent, UploadModel mUpload, String action, int init_block,
			String fileId, String FileSystemLogOpID, int startIndex,
			int endIndex) throws IOException {
		int temp = (endIndex * UploadSystemInterface.BLOCK_SIZE )- (int) mUpload.getUploadPosition();
		if (endIndex == mNoBlocks) {
			int offset = (mNoBlocks * UploadSystemInterface.BLOCK_SIZE) - mUpload.getSize();
			temp = temp - offset;
		}

		ThruInputStream bytearray = new ThruInputStream(mUploadSystem,
				mUpload, mContext, startIndex, endIndex, (int) mInit_offset);

		// Resetting here means the resume offset applies only to the first request after a resume.
		mInit_offset = 0;
		// The part headers, which carry the file name, are written in UTF-8.
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("utf-8"));
		reqEntity.addPart("UploadOperation", new StringBody("internal upload"));
		reqEntity.addPart("UploadAction", new StringBody(action));
		reqEntity.addPart("InternalUpload_AppletUID", new StringBody(
				mAuthorizationManager.getAccessToken()));
		// FileID and FileSystemLogOpID are sent only when the model holds them. The first request
		// of a new upload goes without them; later ones name the file the server created.
		if (mUpload.getFileId() != null)
			reqEntity.addPart("FileID",
					new StringBody(mUpload.getFileId()));
		reqEntity.addPart("ImmediateParentFolderID", new StringBody(mUpload.getRootFolder()) );
		reqEntity.addPart("RootFolderID", new StringBody(mUpload.getRootFolder()));
		if (mUpload.getLogOperationId() != null)
			reqEntity.addPart("FileSystemLogOpID", new StringBody(mUpload.getLogOperationId()));
		reqEntity.addPart("DeletePartiallyUploadedFile", new StringBody("0"));
		// The server is told the byte count the model says it already holds before this chunk is
		// appended.
		reqEntity.addPart("ExpectedSizeBeforeAppendChunk", new StringBody(String.valueOf(mUpload.getUploadPosition())));
		reqEntity.addPart("filename0", new InputStreamBody(bytearray,
				mUpload.getName()));
		reqEntity.addPart("NoRedirect", new StringBody("1"));
		reqEntity.addPart("FolderID", new StringBody(parent));
		reqEntity.addPart("Overwrite", new StringBody(
				String.valueOf(mApp.getLocalSettings()
						.getUploadFileExistent())));
		reqEntity.addPart("EntityCount", new StringBody("1"));
		Post.setEntity(reqEntity);
	}

	/**
	 * Sends the transfer broadcast with the model's position and size under the DOWNLOAD_ keys.
	 * BROADCAST_TYPE "UPLOAD" lets receivers tell uploads from downloads. Completion sends
	 * (true,false) first and then (true,true) once the content is deleted.
	 */
	public void sendBroadcast(UploadModel mUpload, boolean mFinished,
			boolean mDelete) {
		Intent broadcast = new Intent(
				ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER);

		broadcast.putExtra(ThruServiceHelper.EXTRA_REQUEST_ID, 0);
		broadcast.putExtra(ThruServiceHelper.EXTRA_RESULT_CODE,
				HttpURLConnection.HTTP_OK);
		broadcast.putExtra("com.jalledex.app.service.ID_EXTRA", mUpload.getId());
		broadcast.putExtra("com.jalledex.app.service.DATA_EXTRA", mUpload.getName());
		broadcast.putExtra("com.jalledex.app.service.DOWNLOAD_CURRENT",
				mUpload.getUploadPosition());
		broadcast.putExtra("com.jalledex.app.service.DOWNLOAD_LENGTH",
				mUpload.getSize());
		broadcast.putExtra("com.jalledex.app.service.DOWNLOAD_FINISH", mFinished);
		broadcast.putExtra("com.jalledex.app.service.DOWNLOAD_DELETING_FINISH",
				mDelete);
		broadcast.putExtra("com.jalledex.app.service.DOWNLOAD_FILE_ID",
				mUpload.getFileId());
		broadcast.putExtra("com.jalledex.app.service.DOWNLOAD_PARENT_FOLDER",
				mUpload.getRootFolder());
		broadcast.putExtra("com.jalledex.app.service.BROADCAST_TYPE", "UPLOAD");
		mContext.sendBroadcast(broadcast);
	}

	/**
	 * Sends the outcome on the refresh action, tagged with this processor's request id. Code 0
	 * means failure or offline, 200 success.
	 */
	private void sendBroadcastRefresh(int responseCode, String error) {
		Intent broadcastRefresh = new Intent(
				ThruServiceHelper.ACTION_REQUEST_REFRESH);

		broadcastRefresh.putExtra(ThruServiceHelper.EXTRA_REQUEST_ID,
				Long.parseLong(mRequestId));
		broadcastRefresh.putExtra(ThruServiceHelper.EXTRA_RESULT_CODE,
				responseCode);
		broadcastRefresh.putExtra(ThruServiceHelper.EXTRA_RESULT_MESSAGE, error);
		mContext.sendBroadcast(broadcastRefresh);
	}

	/**
	 * Posts a resumable-files query for the upload to a fixed service address and reads the
	 * response only to discard it. It returns 0 whatever happens, and an IOException is only
	 * printed.
	 */
	public int test(UploadModel mUpload) {
		try {
			// The name is HTML-escaped for the XML. A null name turns into the text "null" when
			// concatenated.
			String xmlBody = "<FTHAppletUploadData>"
					+ "<SessionID>"
					+ mAuthorizationManager.getAccessToken()
					+ "</SessionID>"
					+ "<ParentFolderID>"
					+ mUpload.getRootFolder()
					+ "</ParentFolderID>"
					+ "<UserID>"
					+ mAuthorizationManager.getUserId()
					+ "</UserID>"
					+ "<FileUploadData>"
					+ "<FTHFileUploadData>"
					+ "<FileID>"
					+ mUpload.getFileId()
					+ "</FileID>"
					+ "<Name>"
					+ (mUpload.getName() == null ? null : TextUtils.htmlEncode(mUpload.getName()))
					+ "</Name>"
					+ "<ServerFilePath>"
					+ "</ServerFilePath>"
					+ "<Size>"
					+ mUpload.getSize()
					+ "</Size>"
					+ "<PartialUpload>false</PartialUpload>"
					+ "</FTHFileUploadData>"
					+ "</FileUploadData>" + "</FTHAppletUploadData>";

			DefaultHttpClient mHttpClient = MySSLSocketFactory
					.getNewHttpClient(mCertificate, mHost);
			HttpPost Post = new HttpPost(
					"https://android3.server.example/WS4/FTHAppletService.ashx");

			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("Operation", new StringBody(
					"GetInternalResumableUploadFiles"));
			reqEntity.addPart("Message", new StringBody(xmlBody, "text/xml",
					Charset.forName("utf-8")));

			Post.setEntity(reqEntity);
			HttpResponse res = mHttpClient.execute(Post);
			// The request form is written into a memory buffer after the request has run, and the
			// result is not kept.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			reqEntity.writeTo(out);
			out.toString();
			for (Header item : res.getAllHeaders()) {
			}
			EntityUtils.toString(res.getEntity());

		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

}
