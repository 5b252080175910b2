/*
 * Holds processes in arrival order in a concurrent queue and keeps the parent counters in step on
 * each insert and removal; getNext only peeks.
 */
package com.jalledex.app.schedule;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FCFSPolicy extends Policy{

	public ConcurrentLinkedQueue <Process> Datos = new ConcurrentLinkedQueue <Process> ();


	public void insert (Process p){
		if (p.isUpload()) this.total_upload_Processes ++;
		Datos.add( p );
		this.actualSize++;

	}
	
	
	public void delete(){
		// On an empty queue remove throws NoSuchElementException before any counter changes.
		Process p = Datos.remove( );
		if (p.isUpload()) this.total_upload_Processes --;
		this.actualSize--;
		this.totalProcesses++;
	}
	
	public Process getNext(){
		return Datos.peek();
	}
	
}
