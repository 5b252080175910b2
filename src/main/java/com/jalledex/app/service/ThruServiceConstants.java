/*
 * Shared constants for the app's service layer: endpoint service names, download URL templates,
 * status codes, Intent action and extra keys, and integer resource type codes. Two static tables
 * built at class load tie the codes to endpoints. myMap turns a code into a path template with
 * bracketed placeholders. sURIMatcher turns a URI whose authority is a service name back into a
 * code. Both tables cover the same codes except RESOURCE_TYPE_FILE_CONTENT, which only myMap has;
 * the PUT and DELETE favorite, upload and new folder codes appear in neither.
 */
package com.jalledex.app.service;

import android.annotation.SuppressLint;
import android.content.UriMatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Lint warning suppressed here is the one that suggests a SparseArray in place of the
 * Integer-keyed HashMap built for myMap.
 */
@SuppressLint("UseSparseArrays") 
public class ThruServiceConstants {

	
	/**
	 * The FileSystem, Server, Message, Favorites and Search names serve both as the first segment
	 * of myMap's templates and as the authority in every sURIMatcher entry, so changing one of
	 * them changes both tables at once.
	 */
	public final static String SERVICE_AUTHENTICATION = "Authentication";
	public final static String SERVICE_FILESYSTEM = "FileSystem";
	public final static String SERVICE_USER = "User";
	public final static String SERVICE_TICKET = "Ticket";
	public final static String SERVICE_SYSTEMLOG = "SystemLog";
	public final static String SERVICE_SERVER = "Server";
	public final static String SERVICE_PASSWORD = "Password";
	public final static String SERVICE_MESSAGE = "Message";
	public final static String SERVICE_FAVORITES = "Favorites";
	public final static String SERVICE_SEARCH = "Search";
	
	

	/**
	 * Templates for String.format: the four %s slots are filled in order as mode, appletAction,
	 * FileIDList and InternalUpload_AppletUID.
	 */
	public final static String URL_DOWNLOAD = "/DownloadEx.aspx?mode=%s&appletAction=%s&FileIDList=%s&InternalUpload_AppletUID=%s";
	public final static String URL_UPLOAD = "UploadMgrLandingEx.aspx";
	/**
	 * The resume form takes six %s values in order: mode, appletAction, offset, FileIDList,
	 * InternalUpload_AppletUID and logOpID. An argument list built for URL_DOWNLOAD would shift
	 * every value after appletAction by one slot.
	 */
	public final static String URL_RESUME_DOWNLOAD = "/DownloadEx.aspx?mode=%s&appletAction=%s&offset=%s&FileIDList=%s&InternalUpload_AppletUID=%s&logOpID=%s";
	
	/**
	 * MessageProcessor and ServerProcessor treat RESPONSE_CODE as success when comparing a
	 * result's status, and RESPONSE_OFFLINE is the status most of their no-network branches send.
	 */
	public final static int RESPONSE_OFFLINE = 205;
	public final static int RESPONSE_CODE = 200;
	
	/**
	 * Every no-network branch in both processors passes this text as the callback's message.
	 */
	public final static String RESPONSE_MESSAGE = "Offline mode is on";
	
	
	

	/** The Constant REFRESH. */
	public final static String REFRESH = "com.jalledex.app.service.REFRESH";

	public static final String SERVICE_CALLBACK = "com.jalledex.app.service.SERVICE_CALLBACK";
	
	
	 /** The Constant REQUEST_INVALID. */
	public final static int REQUEST_INVALID = -1;
	 /** The Constant RESOURCE_TYPE_ROOT_FOLDER. */
	public final static int RESOURCE_TYPE_ROOT_FOLDER = 6;
	 /** The Constant RESOURCE_TYPE_EXISTING_FOLDER. */
	public final static int RESOURCE_TYPE_EXISTING_FOLDER = 1;
	 /** The Constant RESOURCE_TYPE_HOME_FOLDER. */
	public final static int RESOURCE_TYPE_HOME_FOLDER = 2;
	 /** The Constant RESOURCE_TYPE_FOLDER_FOLDER. */
	public final static int RESOURCE_TYPE_FOLDER_FOLDER = 12;
	/** The Constant RESOURCE_TYPE_FOLDER_HOME. */
	public final static int RESOURCE_TYPE_FOLDER_HOME = 5;
	 /** The Constant RESOURCE_TYPE_FOLDER_ROOT. */
	public final static int RESOURCE_TYPE_FOLDER_ROOT = 9;
	 /** The Constant RESOURCE_TYPE_FILE_FOLDER. */
	public final static int RESOURCE_TYPE_FILE_FOLDER = 11;
	 /** The Constant RESOURCE_TYPE_FILE_HOME. */
	public final static int RESOURCE_TYPE_FILE_HOME = 4;
	 /** The Constant RESOURCE_TYPE_FILE_ROOT. */
	public final static int RESOURCE_TYPE_FILE_ROOT = 8;
	 /** The Constant RESOURCE_TYPE_FILE_FOLDER_FOLDER. */
	public final static int RESOURCE_TYPE_FILE_FOLDER_FOLDER = 10;
	 /** The Constant RESOURCE_TYPE_FILE_FOLDER_HOME. */
	public final static int RESOURCE_TYPE_FILE_FOLDER_HOME = 3;
	 /** The Constant RESOURCE_TYPE_FILE_FOLDER_ROOT. */
	public final static int RESOURCE_TYPE_FILE_FOLDER_ROOT= 7;
	 /** The Constant RESOURCE_TYPE_FILE. */
	public final static int RESOURCE_TYPE_FILE= 13; 
	 /** The Constant RESOURCE_TYPE_NEW_FILE. */
	public final static int RESOURCE_TYPE_NEW_FILE= 14; 
	/** The Constant RESOURCE_TYPE_SERVER_INFORMATION. */
	public final static int RESOURCE_TYPE_SERVER_INFORMATION= 15;
	/** The Constant RESOURCE_TYPE_MESSAGE_SETTINGS. */
	public final static int RESOURCE_TYPE_MESSAGE_SETTINGS= 16; 
	/** The Constant RESOURCE_TYPE_PASSWORD_SETTINGS. */
	public final static int RESOURCE_TYPE_PASSWORD_SETTINGS= 17; 
	/** The Constant RESOURCE_TYPE_UPLOAD_SETTINGS. */
	public final static int RESOURCE_TYPE_UPLOAD_SETTINGS= 18; 
	/** The Constant RESOURCE_TYPE_MOBILE_SETTINGS. */
	public final static int RESOURCE_TYPE_MOBILE_SETTINGS= 19; 
	
	/**
	 * Codes must stay distinct because they are keys in myMap, where a repeated key would silently
	 * overwrite the earlier template, and also the values sURIMatcher.match returns.
	 * REQUEST_INVALID (-1) equals UriMatcher.NO_MATCH, the value match returns for a URI no entry
	 * fits.
	 */
	public final static int RESOURCE_TYPE_NEW_MESSAGE= 20;
	public final static int RESOURCE_TYPE_MESSAGE= 21; 
	public final static int RESOURCE_TYPE_DISCARD_MESSAGE= 22; 
	public final static int RESOURCE_TYPE_COMPLETE_MESSAGE= 23; 
	public final static int RESOURCE_TYPE_CONTENT_MESSAGE= 24; 
	public final static int RESOURCE_TYPE_STORAGE_MESSAGE= 25; 
	/**
	 * FILE_CONTENT maps to the bare name DownloadEx in myMap, with no service prefix, and has no
	 * matcher entry.
	 */
	public final static int RESOURCE_TYPE_FILE_CONTENT= 26; 
	public final static int RESOURCE_TYPE_CONTENT_FAVORITE= 27; 
	
	public final static int RESOURCE_TYPE_FILES_IN_FAVORITE= 28; 
	public final static int RESOURCE_TYPE_FOLDER_IN_FAVORITE= 29; 
	
	/**
	 * The PUT and DELETE favorite codes 30 to 33 have no myMap template and no matcher entry.
	 */
	public final static int RESOURCE_TYPE_PUT_FILES_IN_FAVORITE= 30; 
	public final static int RESOURCE_TYPE_PUT_FOLDER_IN_FAVORITE= 31; 
	
	public final static int RESOURCE_TYPE_DELETE_FILES_IN_FAVORITE= 32; 
	public final static int RESOURCE_TYPE_DELETE_FOLDER_IN_FAVORITE= 33;
	
	/**
	 * Codes 39 and 40 follow 38 numerically though they are declared before 34 to 38; neither has
	 * a myMap or sURIMatcher entry.
	 */
	public final static int RESOURCE_TYPE_PUT_FAVORITE= 39; 
	public final static int RESOURCE_TYPE_DELETE_FAVORITE= 40; 
	
	/**
	 * UPLOAD and NEW_FOLDER (34, 35) likewise appear in neither table.
	 */
	public final static int RESOURCE_TYPE_UPLOAD = 34; 
	public final static int RESOURCE_TYPE_NEW_FOLDER = 35; 
	public final static int RESOURCE_TYPE_SEARCH_FILE_FOLDER = 36;
	public final static int RESOURCE_TYPE_SEARCH_FILE = 37;
	public final static int RESOURCE_TYPE_SEARCH_FOLDER = 38; 
	
	
	
	

	/** The Constant ORIGINAL_INTENT_EXTRA. */
	public final static String ORIGINAL_INTENT_EXTRA = "com.jalledex.app.service.ORIGINAL_INTENT_EXTRA";

	/** The Constant RESOURCE_TYPE_EXTRA. */
	public final static String RESOURCE_TYPE_EXTRA = "com.jalledex.app.service.RESOURCE_TYPE_EXTRA";

	/** The Constant ID_EXTRA. */
	public final static String ID_EXTRA = "com.jalledex.app.service.ID_EXTRA";
	
	

	
	/**
	 * The key strings, not the constant names, travel inside Intents, so sender and reader must
	 * both use these constants or identical text.
	 */
	public final static String BROADCAST_TYPE = "com.jalledex.app.service.BROADCAST_TYPE";

	public final static String METHOD_EXTRA = "com.jalledex.app.service.METHOD_EXTRA";

	public final static String DATA_EXTRA = "com.jalledex.app.service.DATA_EXTRA";
	
	public final static String MESSAGE_EXTRA = "com.jalledex.app.service.MESSAGE_EXTRA";
	
	public final static String TYPE_EXTRA = "com.jalledex.app.service.TYPE_EXTRA";
	
	
    public final static String SKIP_EXTRA = "com.jalledex.app.service.SKIP_EXTRA";
	
	public final static String TAKE_EXTRA = "com.jalledex.app.service.TAKE_EXTRA";
	
	/** The Constant DOWNLOAD_UPLOAD_FINISH. */
	public final static String DOWNLOAD_UPLOAD_FINISH = "com.jalledex.app.service.DOWNLOAD_FINISH";
	
	public final static String DOWNLOAD_DELETING_FINISH = "com.jalledex.app.service.DOWNLOAD_DELETING_FINISH";
	
	/**
	 * Several DOWNLOAD_UPLOAD_* values drop the UPLOAD part; for example,
	 * DOWNLOAD_UPLOAD_PERCENT's value ends in DOWNLOAD_PERCENT, while
	 * DOWNLOAD_UPLOAD_OPERATION_TYPE keeps it. Code matching on the raw text must use the value,
	 * not the name.
	 */
	public final static String DOWNLOAD_UPLOAD_PERCENT = "com.jalledex.app.service.DOWNLOAD_PERCENT";
	public final static String DOWNLOAD_UPLOAD_NAME = "com.jalledex.app.service.DOWNLOAD_NAME";
	
	public final static String DOWNLOAD_UPLOAD_PARENT_FOLDER = "com.jalledex.app.service.DOWNLOAD_PARENT_FOLDER";
	
	public final static String DOWNLOAD_UPLOAD_LENGTH = "com.jalledex.app.service.DOWNLOAD_LENGTH";
	
	public final static String DOWNLOAD_UPLOAD_CURRENT = "com.jalledex.app.service.DOWNLOAD_CURRENT";
	
	public final static String DOWNLOAD_UPLOAD_FILE_ID = "com.jalledex.app.service.DOWNLOAD_FILE_ID";
	
	public final static String DOWNLOAD_UPLOAD_OPERATION_TYPE = "com.jalledex.app.service.DOWNLOAD_UPLOAD_OPERATION_TYPE";
	
	/**
	 * Plain string forms of the HTTP verbs; the processors in this package pass the
	 * RestMethodFactory.Method enum instead.
	 */
	public final static String METHOD_PUT = "PUT";
	public final static String METHOD_DELETE = "DELETE";
	public final static String METHOD_GET = "GET";
	public final static String METHOD_POST = "POST";
	
	 /** The Constant sURIMatcher. */
    public static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    /**
     * Read-only after class load: the map is wrapped with Collections.unmodifiableMap, so put on
     * myMap throws UnsupportedOperationException. Templates start with the service name; for
     * example, RESOURCE_TYPE_FILE_FOLDER gives FileSystem/Folder/[Id]/Content/Files. Variable
     * segments are marked with [Id], [skip], [take] or [type].
     */
    public  static final Map<Integer, String> myMap;
    
    static {
        // The map block and the matcher block run in textual order when the class loads; both only
        // read constants, so neither depends on the other.
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(ThruServiceConstants.RESOURCE_TYPE_EXISTING_FOLDER, ThruServiceConstants.SERVICE_FILESYSTEM + "/Folder/[Id]");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_HOME_FOLDER, ThruServiceConstants.SERVICE_FILESYSTEM + "/Home");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_HOME, ThruServiceConstants.SERVICE_FILESYSTEM + "/Home/Content"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILE_HOME, ThruServiceConstants.SERVICE_FILESYSTEM + "/Home/Content/Files"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FOLDER_HOME, ThruServiceConstants.SERVICE_FILESYSTEM + "/Home/Content/Folders"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_ROOT_FOLDER, ThruServiceConstants.SERVICE_FILESYSTEM + "/Root"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_ROOT, ThruServiceConstants.SERVICE_FILESYSTEM + "/Root/Content"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILE_ROOT, ThruServiceConstants.SERVICE_FILESYSTEM + "/Root/Content/Files"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FOLDER_ROOT, ThruServiceConstants.SERVICE_FILESYSTEM + "/Root/Content/Folders"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_FOLDER, ThruServiceConstants.SERVICE_FILESYSTEM + "/Folder/[Id]/Content"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER, ThruServiceConstants.SERVICE_FILESYSTEM + "/Folder/[Id]/Content/Files"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FOLDER_FOLDER, ThruServiceConstants.SERVICE_FILESYSTEM + "/Folder/[Id]/Content/Folders");  
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILE, ThruServiceConstants.SERVICE_FILESYSTEM + "/File/[Id]");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_NEW_FILE, ThruServiceConstants.SERVICE_FILESYSTEM + "/Folder");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_SERVER_INFORMATION, ThruServiceConstants.SERVICE_SERVER + "/Info");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_MESSAGE_SETTINGS, ThruServiceConstants.SERVICE_SERVER + "/MessageSettings");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_PASSWORD_SETTINGS, ThruServiceConstants.SERVICE_SERVER + "/PasswordSettings");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_UPLOAD_SETTINGS, ThruServiceConstants.SERVICE_SERVER + "/UploadSettings"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_MOBILE_SETTINGS, ThruServiceConstants.SERVICE_SERVER + "/MobileSettings"); 
	    // NEW_MESSAGE maps to the bare service name with no further path, mirroring the null-path
	    // matcher entry below.
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_NEW_MESSAGE, ThruServiceConstants.SERVICE_MESSAGE);
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_MESSAGE, ThruServiceConstants.SERVICE_MESSAGE+"/[Id]");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_DISCARD_MESSAGE, ThruServiceConstants.SERVICE_MESSAGE+"/Discard/[Id]");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_COMPLETE_MESSAGE, ThruServiceConstants.SERVICE_MESSAGE+"/Complete/[Id]");
	    // Paged templates keep the order [skip] then [take]; in the matcher the same positions are
	    // the two * segments.
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_CONTENT_MESSAGE, ThruServiceConstants.SERVICE_MESSAGE+"/Content/[skip]/[take]");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_STORAGE_MESSAGE, ThruServiceConstants.SERVICE_MESSAGE+"/Storage/[type]");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_CONTENT_FAVORITE, ThruServiceConstants.SERVICE_FAVORITES+"/Content"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILES_IN_FAVORITE, ThruServiceConstants.SERVICE_FAVORITES+"/Content/Files"); 
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FOLDER_IN_FAVORITE, ThruServiceConstants.SERVICE_FAVORITES+"/Content/Folders");  
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_FILE_CONTENT, "DownloadEx");
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE_FOLDER, ThruServiceConstants.SERVICE_SEARCH+"/[skip]/[take]");   
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE, ThruServiceConstants.SERVICE_SEARCH+"/Files/[skip]/[take]");   
	    aMap.put(ThruServiceConstants.RESOURCE_TYPE_SEARCH_FOLDER, ThruServiceConstants.SERVICE_SEARCH+"/Folders/[skip]/[take]"); 
	   
        myMap = Collections.unmodifiableMap(aMap);
    }
    
    
    /**
     * Initialize the Uri Matcher
     */
    static {
    	// Literal and * segments share one tree. Under FileSystem, the path Folder gives NEW_FILE
    	// (14), Folder/abc gives EXISTING_FOLDER (1), and Folder/abc/Content/Files walks on to
    	// FILE_FOLDER (11). A * matches any single segment, so the [Id] of a myMap template sits
    	// where the * is.
    	sURIMatcher.addURI(SERVICE_FILESYSTEM, "Folder", RESOURCE_TYPE_NEW_FILE);
    	sURIMatcher.addURI(SERVICE_FILESYSTEM, "Folder/*", RESOURCE_TYPE_EXISTING_FOLDER); 
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "File/*", RESOURCE_TYPE_FILE);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Home", RESOURCE_TYPE_HOME_FOLDER);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Home/Content", RESOURCE_TYPE_FILE_FOLDER_HOME);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Home/Content/Files", RESOURCE_TYPE_FILE_HOME);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Home/Content/Folders", RESOURCE_TYPE_FOLDER_HOME);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Root", RESOURCE_TYPE_ROOT_FOLDER);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Root/Content", RESOURCE_TYPE_FILE_FOLDER_ROOT); 
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Root/Content/Files", RESOURCE_TYPE_FILE_ROOT);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Root/Content/Folders", RESOURCE_TYPE_FOLDER_ROOT);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Folder/*/Content", RESOURCE_TYPE_FILE_FOLDER_FOLDER);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Folder/*/Content/Files", RESOURCE_TYPE_FILE_FOLDER);
        sURIMatcher.addURI(SERVICE_FILESYSTEM, "Folder/*/Content/Folders", RESOURCE_TYPE_FOLDER_FOLDER);
        sURIMatcher.addURI(SERVICE_SERVER, "Info", RESOURCE_TYPE_SERVER_INFORMATION);
        sURIMatcher.addURI(SERVICE_SERVER, "MessageSettings", RESOURCE_TYPE_MESSAGE_SETTINGS);
        sURIMatcher.addURI(SERVICE_SERVER, "PasswordSettings", RESOURCE_TYPE_PASSWORD_SETTINGS);
        sURIMatcher.addURI(SERVICE_SERVER, "UploadSettings", RESOURCE_TYPE_UPLOAD_SETTINGS);
        sURIMatcher.addURI(SERVICE_SERVER, "MobileSettings", RESOURCE_TYPE_MOBILE_SETTINGS); 
        // UriMatcher tries a node's children in the order they were added and takes the first that
        // fits. That is why the Storage, Content, Complete and Discard literals are registered
        // before the * entry that takes any other single segment; for example, Message/42 gives
        // MESSAGE (21).
        sURIMatcher.addURI(SERVICE_MESSAGE, "Storage/*", RESOURCE_TYPE_STORAGE_MESSAGE); 
        sURIMatcher.addURI(SERVICE_MESSAGE, "Content/*/*", RESOURCE_TYPE_CONTENT_MESSAGE);
        sURIMatcher.addURI(SERVICE_MESSAGE, "Complete/*", RESOURCE_TYPE_COMPLETE_MESSAGE);
        sURIMatcher.addURI(SERVICE_MESSAGE, "Discard/*", RESOURCE_TYPE_DISCARD_MESSAGE);
        sURIMatcher.addURI(SERVICE_MESSAGE, "*", RESOURCE_TYPE_MESSAGE);
        // A null path registers the code on the authority itself, so a Message URI with no path
        // segments gives NEW_MESSAGE (20).
        sURIMatcher.addURI(SERVICE_MESSAGE, null, RESOURCE_TYPE_NEW_MESSAGE);
        sURIMatcher.addURI(SERVICE_FAVORITES, "Content", RESOURCE_TYPE_CONTENT_FAVORITE); 
        sURIMatcher.addURI(SERVICE_FAVORITES, "Content/Files", RESOURCE_TYPE_FILES_IN_FAVORITE); 
        sURIMatcher.addURI(SERVICE_FAVORITES, "Content/Folders", RESOURCE_TYPE_FOLDER_IN_FAVORITE); 
        // As for Message, the literal first segments come before the "*" catch-all.
        sURIMatcher.addURI(SERVICE_SEARCH, "Files/*/*", RESOURCE_TYPE_SEARCH_FILE); 
        sURIMatcher.addURI(SERVICE_SEARCH, "Folders/*/*", RESOURCE_TYPE_SEARCH_FOLDER); 
        // Two free segments, as in Search/0/20, give SEARCH_FILE_FOLDER (36), while
        // Search/Files/0/20 gives SEARCH_FILE (37) through the literal entry above.
        sURIMatcher.addURI(SERVICE_SEARCH, "*/*", RESOURCE_TYPE_SEARCH_FILE_FOLDER);
    }
    
    
    
    
}
