/*
 * Holds one option code with a 32-byte value, read by TransHeader.analysis.
 */
package com.calvaria.sisa.com.util;

/**
 * コマンドオプション文字列構造体
 *
 */
class CmdOptStr {
	public short wOptCode;
	char[] szOptValue = new char[32];
	
	public CmdOptStr() {
	}
}
