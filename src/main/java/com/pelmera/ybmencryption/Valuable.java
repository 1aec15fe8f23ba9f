package com.pelmera.ybmencryption;

// 수정금지/Do not modify(start)
class Valuable{
	
	// XOR keys used by Encrypt and Decrypt
	private String YBM_PROGUARD = "";
	private String YBM_APP_PROGUARD = "APP_XOR_KEY_PLACEHOLDER";
	
	public String getPROGUARD(){
		return this.YBM_PROGUARD;
	}
	
	public String getAppPROGUARD(){
		return this.YBM_APP_PROGUARD;
	}
	
}
// 수정금지/Do not modify(end)
