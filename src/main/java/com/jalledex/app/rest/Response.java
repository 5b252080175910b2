/*
 * Holds one HTTP result's status code, headers and body in public fields set by the constructor.
 */
package com.jalledex.app.rest;

import org.apache.http.Header;

public class Response {
        
    public int status;
    public Header[] headers;
    public String body;
    
    public Response(int status, Header[] headers, String body){
    	this.status 	= status;
    	this.headers 	= headers;
    	this.body	 	= body;
    }
}
