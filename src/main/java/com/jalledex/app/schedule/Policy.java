/*
 * Base scheduling policy that holds counters for queued, completed and upload processes; its
 * insert, delete and getNext do nothing, so subclasses supply them.
 */
package com.jalledex.app.schedule;

public class Policy {


	protected int actualSize = 0;
	protected int totalProcesses = 0;
	protected int total_upload_Processes;

	public int actualSize(){
		return this.actualSize;
	}

	public int totalProcesses(){
		return this.totalProcesses;
	}

	public void insert (Process p){};

	public void delete(){};

	public Process getNext(){
		return null;
	};

	public String toString(){
		return null;
	};
}
