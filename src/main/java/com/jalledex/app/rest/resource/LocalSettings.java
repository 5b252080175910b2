/*
 * Holds the user's local app preferences as plain values, each with a getter and setter. Nothing
 * here loads or saves them, so callers must copy values in and out themselves. Most fields start
 * at Java defaults (0 or false), except the warn-on-download amount, which starts at 10, and the
 * message template, which starts at 1.
 */
package com.jalledex.app.rest.resource;

public class LocalSettings {

    private int mSentThruEmailUpdate;
    private boolean mKeepPartiallyUploaded;
    private boolean mPauseDownloadsUploadsIn3G;
    private boolean mWarnOnDowloadActive;
    /**
     * Separate from mWarnOnDowloadActive and untouched by its setter, so the threshold is kept
     * while the warning is switched off.
     */
    private int mWarnOnDownload = 10;
    private int mUploadFileExistent;
    private int mMessageTemplate = 1;

    public int getSentThruEmailUpdate() {
        return mSentThruEmailUpdate;
    }

    public void setSentThruEmailUpdate(int sentThruEmailUpdate) {
        mSentThruEmailUpdate = sentThruEmailUpdate;
    }

    public boolean isKeepPartiallyUploaded() {
        return mKeepPartiallyUploaded;
    }

    public void setKeepPartiallyUploaded(boolean keepPartiallyUploaded) {
        mKeepPartiallyUploaded = keepPartiallyUploaded;
    }

    public boolean isPauseDownloadsUploadsIn3G() {
        return mPauseDownloadsUploadsIn3G;
    }

    public void setPauseDownloadsUploadsIn3G(boolean pauseDownloadsUploadsIn3G) {
        mPauseDownloadsUploadsIn3G = pauseDownloadsUploadsIn3G;
    }

    public int getWarnOnDownload() {
        return mWarnOnDownload;
    }

    public void setWarnOnDownload(int warnOnDownload) {
        mWarnOnDownload = warnOnDownload;
    }

    public int getUploadFileExistent() {
        return mUploadFileExistent;
    }

    public void setUploadFileExistent(int uploadFileExistent) {
        mUploadFileExistent = uploadFileExistent;
    }

    public int getMessageTemplate() {
        return mMessageTemplate;
    }

    public void setMessageTemplate(int messageTemplate) {
        mMessageTemplate = messageTemplate;
    }

    public boolean isWarnOnDowloadActive() {
        return mWarnOnDowloadActive;
    }

    public void setWarnOnDowloadActive(boolean warnOnDowloadActive) {
        mWarnOnDowloadActive = warnOnDowloadActive;
    }
}
