/*
 * One 24-byte header entry: a flag, two padding bytes, an unsigned size and a 16-byte name.
 */
package com.calvaria.sisa.com.util;

/**
 * データ情報構造体
 *
 */
class DataInfo {
	public short wFlag;
	public long dwDataSize;
	private final short LEN_MODULENAME = 16;
	public char[] szModuleName = new char[LEN_MODULENAME];
	
	DataInfo() {
	}
}
