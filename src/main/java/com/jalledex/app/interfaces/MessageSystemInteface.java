/*
 * Contract for a local message store: it inserts, fetches, updates and deletes MessageInfo records
 * by id, and keeps a list of known email addresses for prefix lookups.
 */
package com.jalledex.app.interfaces;

import com.jalledex.app.rest.resource.MessageInfo;

import java.util.ArrayList;

public interface MessageSystemInteface {
	/**
	 * Fixed at 16; getSentEmailsSet takes a set number as its int argument.
	 */
	static final int SET_NUMBER=16;
	
	public boolean insertMessages(ArrayList<MessageInfo> list);
	
	public boolean deleteMessage(String emailSystemId);
	
	public MessageInfo getMessage(String emailSystemId);
	
	public ArrayList<MessageInfo> getLast10Messages();
	
	public ArrayList<String> selectAllEmails();
	
	public ArrayList<String> selectEmailsThatStartWith(String start);
	
	public boolean insertEmailList(String emails[]);
	
	public boolean cleanAllMessages();
	
	public ArrayList<MessageInfo> getSentEmailsSet(int setnumber);

	public boolean updateMessageStatus(String id, MessageInfo.MessageStatus status);

	public boolean updateMessage(MessageInfo messageInfo);
	public String insertMessage(MessageInfo messageInfo, boolean updateMessagesId);


}
