/*
 * Parses the 432-byte binary header that eSLSUtil receives into typed fields. analysis walks the
 * buffer with a running offset, decoding little-endian shorts and unsigned 32-bit values and
 * copying fixed-width byte fields into char arrays. Each call replaces the entry arrays' contents
 * with fresh objects, so one instance can be reused across reads, as eSLSUtil does. Field order
 * and widths must stay in step with SIZE_TRANS_HEADER and with the offsets eSLSUtil writes into
 * outgoing headers.
 */
package com.calvaria.sisa.com.util;

public class TransHeader {
	public short wIdentify;
	public short wSignature;
	public short wCommand;
	public short wStatus;
	public SystemTime cSystemTime = new SystemTime();
	
	private final short LEN_MODULENAME = 16;
	public char[] szModuleName = new char[LEN_MODULENAME];
	
	public short wDataCnt;
	/**
	 * Entries stay null until analysis runs; analysis always fills all eight, and the value in
	 * wDataCnt does not limit the loop.
	 */
	public DataInfo[] cDataInfo = new DataInfo[8];
	
	public short wDataUnitSize;
	
	public short wOptWCnt;
	public CmdOptW[] cCmdOptW = new CmdOptW[5];
	
	public short wOptStrCnt;
	public CmdOptStr[] cCmdOptStr = new CmdOptStr[5];
	
	public TransHeader() {
	}
	
	/**
	 * バイト配列から情報を取得します。
	 * 
	 * @param buff
	 * @return true
	 */
	public boolean analysis(byte[] buff) {
		
		// buff must hold at least 432 bytes; a shorter array makes System.arraycopy throw partway
		// through, after earlier fields have already been overwritten.
		byte[] wd = new byte[2];
		byte[] dw = new byte[4];
		byte[] cm = new byte[16];
		byte[] st = new byte[32];
		int offset = 0;
		
		System.arraycopy(buff, offset, wd, 0, 2);
		wIdentify = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		wSignature = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		wCommand = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		wStatus = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		cSystemTime.wYear = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		cSystemTime.wMonth = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		cSystemTime.wDayOfWeek = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		cSystemTime.wDay = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		cSystemTime.wHour = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		cSystemTime.wMinute = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		cSystemTime.wSecond = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		cSystemTime.wMillisecond = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, cm, 0, 16);
		// Offsets 24 to 39, copied one char per byte into a new array.
		szModuleName = convertBytesToChar(cm);
		
		offset += 16;
		System.arraycopy(buff, offset, wd, 0, 2);
		wDataCnt = convertBytesToShort(wd);
		
		// 2バイトのパディングを含む
		offset += 4;
		// Each entry spans 24 bytes (flag 2, padding 2, size 4, name 16), so the loop covers
		// offsets 44 to 235.
		for(int i=0; i<8; i++) {
			cDataInfo[i] = new DataInfo();
			
			System.arraycopy(buff, offset, wd, 0, 2);
			cDataInfo[i].wFlag = convertBytesToShort(wd);
			
			// 2バイトのパディングを含む
			offset += 4;
			System.arraycopy(buff, offset, dw, 0, 4);
			cDataInfo[i].dwDataSize = convertBytesToLong(dw);
			
			offset += 4;
			System.arraycopy(buff, offset, cm, 0, 16);
			cDataInfo[i].szModuleName = convertBytesToChar(cm);
			
			offset += 16;
		}
		
		// wDataUnitSize is at 236 and wOptWCnt at 238, followed by five 4-byte code/value pairs
		// from 240 to 259.
		System.arraycopy(buff, offset, wd, 0, 2);
		wDataUnitSize = convertBytesToShort(wd);
		
		offset += 2;
		System.arraycopy(buff, offset, wd, 0, 2);
		wOptWCnt = convertBytesToShort(wd);
		
		offset += 2;
		for(int i=0; i<5; i++) {
			cCmdOptW[i] = new CmdOptW();
			
			System.arraycopy(buff, offset, wd, 0, 2);
			cCmdOptW[i].wOptCode = convertBytesToShort(wd);
			
			offset += 2;
			System.arraycopy(buff, offset, wd, 0, 2);
			cCmdOptW[i].wOptValue = convertBytesToShort(wd);
			
			offset += 2;
		}
		
		// wOptStrCnt is at 260, and the five 34-byte string options run from 262 to 431, ending
		// exactly at the 432-byte total.
		System.arraycopy(buff, offset, wd, 0, 2);
		wOptStrCnt = convertBytesToShort(wd);
		
		offset += 2;
		for(int i=0; i<5; i++) {
			cCmdOptStr[i] = new CmdOptStr();
			
			System.arraycopy(buff, offset, wd, 0, 2);
			cCmdOptStr[i].wOptCode = convertBytesToShort(wd);
			
			offset += 2;
			System.arraycopy(buff, offset, st, 0, 32);
			cCmdOptStr[i].szOptValue = convertBytesToChar(st);
			
			offset += 32;
		}
		
		return true;
	}
	
	/**
	 * Little-endian, so {0x34, 0x12} gives 0x1234; masking buff1 with 0xFF keeps its sign bits
	 * from overwriting the high byte.
	 */
	public short convertBytesToShort(byte[] buff) {
		
		short result = 0;
		short buff1 = (short)buff[0];
		short buff2 = (short)buff[1];
		buff2 = (short)(((buff2<<8) )&0xFF00);
		result = (short)(result | buff2);
		result = (short)(result | buff1&0xFF);
		
		return result;
	}
		
	/**
	 * Reads the value as unsigned: the 0xFF000000L mask stops sign extension, so four 0xFF bytes
	 * give 4294967295 rather than -1.
	 */
	public long convertBytesToLong(byte[] buff) {
		
		long result = 0;
		long buff1 = buff[3];
		buff1 = (((buff1<<24))&0xFF000000L);
		result = result | buff1;
		
		long buff2 = buff[2];
		buff2 = (((buff2<<16))&0xFF0000);
		result = result | buff2;
		
		long buff3 = buff[1];
		buff3 = (((buff3<<8))&0xFF00);
		result = result | buff3;
		
		long buff4 = buff[0];
		buff4 = buff4&0xFF;
		result = result | buff4;
		
		return result;
	}
	
	/**
	 * Each signed byte is cast directly, so ASCII maps unchanged but byte 0x80 becomes char
	 * 0xFF80; zero bytes are kept, not trimmed.
	 */
	public char[] convertBytesToChar(byte[] buff) {
		
		char[] result = new char[buff.length];
		for(int i=0; i<buff.length; i++) {
			result[i] = (char)buff[i];
		}
		
		return result;
	}
}
