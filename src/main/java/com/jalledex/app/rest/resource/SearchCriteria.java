/*
 * Collects search criteria for a folder: name, description and keyword text, each with a match-all
 * flag, set through setters and turned into JSON request bodies. toJSONObject sends every
 * criterion plus empty last-modified filters. The other three builders each send the folder id
 * with a single criterion and its flag. Every builder writes folderId, so an unset (null) folder
 * id is left out of the body.
 */
package com.jalledex.app.rest.resource;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCriteria implements Resource {

	/**
	 * Request body keys, matched exactly by whoever reads the JSON; note that folderId starts in
	 * lower case while the rest are capitalised.
	 */
	private static final String NAME_CRITERIA_MATCH_ALL = "NameCriteriaMatchAll";
	private static final String FOLDER = "folderId";
	private static final String NAME_CRITERIA = "NameCriteria";
	private static final String DESCRIPTION_CRITERIA = "DescriptionCriteria";
	private static final String DESCRIPTION_CRITERIA_MATCH_ALL = "DescriptionCriteriaMatchAll";
	private static final String KEYWORD_CRITERIA = "KeywordCriteria";
	private static final String KEYWORD_CRITERIA_MATCH_ALL = "KeywordCriteriaMatchAll";
	private static final String LAST = "LastModifiedByUsers";
	private static final String DATE_LAST_START = "DateLastModifiedStart";
	private static final String DATE_LAST_END = "DateLastModifiedEnd";
	private static final String RECURSIVE = "Recursive";	
	
	/**
	 * The string criteria start as null and the flags as false until a setter is called; a null
	 * string removes its key from any body built from it.
	 */
	private String mNameCriteria;
	private boolean mNameCriteriaMatchAll;
	private String mDescriptionCriteria;
	private boolean mDescriptionCriteriaMatchAll;
	private String mKeywordCriteria;
	private boolean mKeywordCriteriaMatchAll;
	private String mFolderId;
	
	public String getNameCriteria() {
		return mNameCriteria;
	}
	
	public void setNameCriteria(String name) {
		mNameCriteria = name;
	}

	/**
	 * @return the mNameCriteriaMatchAll
	 */
	public boolean isNameCriteriaMatchAll() {
		return mNameCriteriaMatchAll;
	}

	/**
	 * @param allCriteria the mNameCriteriaMatchAll to set
	 */
	public void setNameCriteriaMatchAll(boolean allCriteria) {
		this.mNameCriteriaMatchAll = allCriteria;
	}

	/**
	 * @return the mDescriptionCriteria
	 */
	public String getDescriptionCriteria() {
		return mDescriptionCriteria;
	}

	/**
	 * @param descriptionCriteria the mDescriptionCriteria to set
	 */
	public void setDescriptionCriteria(String descriptionCriteria) {
		this.mDescriptionCriteria = descriptionCriteria;
	}

	/**
	 * @return the mDescriptionCriteriaMatchAll
	 */
	public boolean isDescriptionCriteriaMatchAll() {
		return mDescriptionCriteriaMatchAll;
	}

	/**
	 * @param descriptionAllCriteria the mDescriptionCriteriaMatchAll to set
	 */
	public void setDescriptionCriteriaMatchAll(boolean descriptionAllCriteria) {
		this.mDescriptionCriteriaMatchAll = descriptionAllCriteria;
	}

	/**
	 * @return the mKeywordCriteria
	 */
	public String getKeywordCriteria() {
		return mKeywordCriteria;
	}

	/**
	 * @param keywordCriteria the mKeywordCriteria to set
	 */
	public void setKeywordCriteria(String keywordCriteria) {
		this.mKeywordCriteria = keywordCriteria;
	}

	/**
	 * @return the mKeywordCriteriaMatchAll
	 */
	public boolean isKeywordCriteriaMatchAll() {
		return mKeywordCriteriaMatchAll;
	}

	/**
	 * @param keywordAllCriteria the mKeywordCriteriaMatchAll to set
	 */
	public void setKeywordCriteriaMatchAll(boolean keywordAllCriteria) {
		this.mKeywordCriteriaMatchAll = keywordAllCriteria;
	}

	/**
	 * Builds the full request. LastModifiedByUsers, DateLastModifiedStart and DateLastModifiedEnd
	 * are always sent as empty strings, since the class keeps no fields for them. Null criteria
	 * are left out because JSONObject.put removes a key for a null value. For example, with only
	 * mNameCriteria = "report" set, the body holds NameCriteria "report", the three match-all
	 * flags as false and the three empty strings, but no folderId.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObjSend = new JSONObject();
		
		try {
			jsonObjSend.put(FOLDER, mFolderId);
			jsonObjSend.put(NAME_CRITERIA, mNameCriteria);
			jsonObjSend.put(NAME_CRITERIA_MATCH_ALL, mNameCriteriaMatchAll);
			jsonObjSend.put(DESCRIPTION_CRITERIA, mDescriptionCriteria);
			jsonObjSend.put(DESCRIPTION_CRITERIA_MATCH_ALL, mDescriptionCriteriaMatchAll);
			jsonObjSend.put(KEYWORD_CRITERIA, mKeywordCriteria);
			jsonObjSend.put(KEYWORD_CRITERIA_MATCH_ALL, mKeywordCriteriaMatchAll);
			jsonObjSend.put(LAST, "");
			jsonObjSend.put(DATE_LAST_START, "");
			jsonObjSend.put(DATE_LAST_END, "");
		} catch (JSONException e) {
			// Returns null instead of a partly filled object, so callers must check for null.
			e.printStackTrace();
			jsonObjSend = null;
		}
		return jsonObjSend;
	}
	
	/**
	 * Name-only body: folderId, NameCriteria and NameCriteriaMatchAll; the description and keyword
	 * fields are not included.
	 */
	public JSONObject toJSONObjectSearchName() {
		JSONObject jsonObjSend = new JSONObject();
		
		try {
			jsonObjSend.put(FOLDER, mFolderId);
			jsonObjSend.put(NAME_CRITERIA, mNameCriteria);
			jsonObjSend.put(NAME_CRITERIA_MATCH_ALL, mNameCriteriaMatchAll);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObjSend = null;
		}
		return jsonObjSend;
	}
	
	/**
	 * Same shape as toJSONObjectSearchName, carrying the description criterion and its match-all
	 * flag instead.
	 */
	public JSONObject toJSONObjectDescription() {
		JSONObject jsonObjSend = new JSONObject();
		
		try {
			jsonObjSend.put(FOLDER, mFolderId);
			jsonObjSend.put(DESCRIPTION_CRITERIA, mDescriptionCriteria);
			jsonObjSend.put(DESCRIPTION_CRITERIA_MATCH_ALL, mDescriptionCriteriaMatchAll);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObjSend = null;
		}
		return jsonObjSend;
	}
	
	/**
	 * Same shape again, carrying the keyword criterion and its match-all flag.
	 */
	public JSONObject toJSONObjectTags() {
		JSONObject jsonObjSend = new JSONObject();
		
		try {
			jsonObjSend.put(FOLDER, mFolderId);
			jsonObjSend.put(KEYWORD_CRITERIA, mKeywordCriteria);
			jsonObjSend.put(KEYWORD_CRITERIA_MATCH_ALL, mKeywordCriteriaMatchAll);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObjSend = null;
		}
		return jsonObjSend;
	}
	
	public String getFolderId() {
		return mFolderId;
	}

	/**
	 * Stored as given with no checks; every body builder reads it.
	 */
	public void setFolderId(String folderId) {
		this.mFolderId = folderId;
	}
}
