package com.jalledex.app.utils;

/**
 * Constants for the application.
 */
public class Contants
{
	/** Keys and values for messages. */
	public static class MESSAGES {
        /**
         * These strings are Intent or Bundle keys, so sender and receiver must use the same
         * constant.
         */
        public static final String MESSAGE = "message";
        public static final String MESSAGE_TO_SHOW = "messageToShow";
        public static final String MESSAGE_ID = "message_id";
        public static final String LOCAL_IDS = "localIds";
        public static final String LOCAL_IDS_EXTERNAL = "localIds_external";
        
    }
	
	/** Keys and values for shared preferences. */
    public static final String SHARED_PREFERENCES = "sharend_prefs";
    public static final String URL = "URL";
	
    /** Keys and values for fragments. */
	public static class FRAGMENT {
		/**
		 * Fragment position indices 0 to 3.
		 */
		public static final int DESCRIPTION_FRAGMENT = 0;
		public static final int TITLE_FRAGMENT = 1;
		public static final int TAGS_FRAGMENT = 2;
		public static final int DOWNLOADED_FRAGMENT = 3;
		/**
		 * Does not follow the 0 to 3 sequence above.
		 */
		public static final int FILE_DESCRIPTION = 123;
		
		public static final String POSITION = "position";
		public static final String TEXT_TO_SHOW = "text_to_show";
		public static final String TITLE = "title";
		public static final String FILE_NAVIGATION_STACK = "file_navigation_stack";
		public static final String ARRAY_TO_SHOW = "array_to_show";
	}
	
	/**
	 * Shared extra keys used across screens. Renaming a value breaks any reader still using the
	 * old string.
	 */
	public static final String FILE_ID = "fileId";
	public static final String FILE_NAME = "filename";    
	public static final String FILE_INFO = "file_info";
	public static final String KIND_OF_EXPLORER = "kindOfExplorer";
	
    /** Keys and values for new message. */
    public static class NEW_MESSAGE {
        /**
         * Request codes. Callers that share one onActivityResult need distinct values.
         */
        public static final int NEW_MESSAGE = 11;
        /**
         * Has the same value, 13, as DELITING_FILES. A screen that receives both results cannot
         * tell them apart by request code.
         */
        public static final int NEW_ATTACHMENT = 13;
        public static final String MESSAGE = "message";
        public static final String TO = "to";
        public static final String SUBJECT = "subject";
    }
    
    /** Keys and values for new message android. */
    public static class NEW_MESSAGE_ANDROID {
        /**
         * Has the same value, 1, as CHANGE_PASSWORD.PASSWORD_ID.
         */
        public static final int NEW_EMAIL = 1;
        public static final int NEW_MESSAGE = 12;
    }
    
    /** Keys and values for file chooser. */
    public static class FILE_CHOOSER {
        public static final int FILE_CHOOSER = 10;
    }
    
    /** Keys and values for file viewer. */
    public static class GENERAL_VIEWER {
        public static final int VIEWER = 16;
        public static final int VIEWER_FULL = 17;
    }
    
    /** Errors. */
    public static class ERRORS {
        /**
         * User-facing message text, shown as written.
         */
        public static final String USER_NOT_PART_OF_DISTRIBUTION_GROUP = "You are not part of the distribution group";
        public static final String PERMISSION_SEND_MESSAGE = "Is not authorized to send a file(s)";
        public static final String PERMISSION_READ_MESSAGE = "Is not authorized to read a file";
        public static final String PERMISSION_DOWNLOAD_MESSAGE = "Is not authorized to download a file";
        public static final String PERMISSION_MODIFY_MESSAGE = "Is not authorized to modify a file";
        public static final String PERMISSION_CREATE_MESSAGE = "Is not authorized to create a file or folder";
        public static final String PERMISSION_DELETE_MESSAGE = "Is not authorized to delete a file or folder";
        /**
         * Negative status codes. The values must stay distinct so callers can tell the cases
         * apart.
         */
        public static final int FILE_DOWNLOADING = -1;
        public static final int NOT_NETWORK = -2;
        public static final int NOT_WIFI = -3;
        public static final int NOT_PERMISSION = -4;
        public static final int UNKNOWN_ERROR = -5;
        public static final int PERMISSION_CREATE_VALUE = -10;
    }
    
    /** Keys and values for menu contacts (new message). */
    public static class CONTACTS {
        public static final int TO_CONTACT = 23;
        public static final int CC_CONTACT = 24;
        public static final int BCC_CONTACT = 25;
    }
    
    /** Keys and values for favorites. */
    public static class FAVORITES {
        public static final String GETTING_FAVORITES = "favorites_flag";
        public static final int FAVORITES_ACTIVITY = 20;
    }
    
    /** Broadcasts for writing to DB. */
    public static class BROADCAST_WRITING_TO_DB {
        /**
         * The action and extra keys must match between the broadcaster and its receivers.
         */
        public static final String BROADCAST = "writingToDb";
        public static final String DESCRIPTION = "description";
        public static final String BROADCAST_INSERT_FILE = "InsertFile";
        public static final String BROADCAST_LOADING_FILE = "loadingFile";
    }
    
    /** Keys and value for file tree explorer. */
    public static class FILE_TREE_EXPLORER {
        public static final int FILE_TREE_EXPLORER = 100;
    }
    
    /** Keys and values for editing files. */
    public static class EDITING_FILES {
        public static final String FILE_EDITING = "file_editing";
    }
    
    /** Keys and values for Upload External file. */
    public static class UPLOAD_EXTERNAL_FILE {
        public static final int UPLOAD = 15;
        public static final String STATUS = "STATUS";
        public static final String UPLOAD_FOLDER = "FOLDER_NAME";
    }
    
    /** Keys and values for photo and video. */
    public static class PHOTO_VIDEO {
        public static final int CHOOSE = 30;
        public static final int TAKE = 31;
        public static final int VIDEO = 32;
    }
    
    /** Keys and values for Settings. */
    public static class SETTINGS_ACTIVITY {
        public static final int SETTINGS_ACTIVITY = 101;
    }
    
    /** Keys and values for Change Password. */
    public static class CHANGE_PASSWORD {
        /**
         * Has the same value as NEW_MESSAGE_ANDROID.NEW_EMAIL.
         */
        public static final int PASSWORD_ID = 1;
        public static final String RESPONSE = "RESPONSE";
    }
    
    /** Keys and values for Deleting a file. */
    public static class DELITING_FILES {
        public static final int DELITING_FILES = 13;
    }
    
    /** Keys and values for Transfer Activity. */
    public static class TRASFER_ACTIVITY {
        /**
         * TRASFER_ACTIVITY and TRANSFER_ACTIVITY are separate classes holding different codes, 120
         * and 102.
         */
        public static final int ACTIVITY = 120;
        public static final int UPDATE_VIEW_INTERVAL = 500;
    }
    
    /** Keys and values for Transfer Activity. */
    public static class TRANSFER_ACTIVITY {
        public static final int TRANSFER_ACTIVITY = 102;
    }
    
    /** Keys and values for forgotten user name or password. */
    public static class FORGOT {
        /**
         * TYPE carries one of USER_NAME or PASSWORD.
         */
        public static final String TYPE = "TYPE";
        public static final int USER_NAME = 2;
        public static final int PASSWORD = 3;
    }
    
    /** Keys and values for Credential encryption. */
    public static class CREDENTIAL_ENCRYPTION {
        /**
         * These are the preference file and key names of stored credentials. Changing a value
         * makes stored data unreadable under the new name.
         */
        public static final String PREFERENCE_NAME = "credentialEncryption";
        public static final String PREFERENCE_USER = "encUser";
        public static final String PREFERENCE_PASSWORD = "encPassword";
        public static final String PREFERENCE_SERVER = "encServer";
        public static final String PREFERENCE_SALT = "encSalt";
        public static final String PREFERENCE_TIME = "encTime";
    }
}
