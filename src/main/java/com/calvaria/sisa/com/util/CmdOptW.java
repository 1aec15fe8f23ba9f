/*
 * Holds one two-byte option code and value pair, read by TransHeader.analysis.
 */
package com.calvaria.sisa.com.util;

/**
 * コマンドオプション構造体
 *
 */
class CmdOptW {
	public short wOptCode;
	public short wOptValue;
	
	public CmdOptW() {
	}
}
