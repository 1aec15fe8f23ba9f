/*
 * Holds the server address and port, the total number of attempts, and the wait in milliseconds
 * between attempts used by getStringData.
 */
package com.calvaria.sisa.com.util;

public class S_ESLS_CP_CONNECT {

	/** IP */
	public String IP;
	
	/** PORT */
	public int PORT;
	
	/** 接続リトライ回数 */
	public int nRetry;
	
	/** リトライ間隔 */
	public int nInterval;
	
	public S_ESLS_CP_CONNECT(String IP, int PORT, int nRetry, int nInterval) {
		this.IP = IP;
		this.PORT = PORT;
		this.nRetry = nRetry;
		this.nInterval = nInterval;
	}
}
