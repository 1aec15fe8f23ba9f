/*
 * Eight two-byte time fields, which TransHeader.analysis reads in declaration order from offsets 8
 * to 23.
 */
package com.calvaria.sisa.com.util;

class SystemTime {
	public short wYear;
	public short wMonth;
	public short wDayOfWeek;
	public short wDay;
	public short wHour;
	public short wMinute;
	public short wSecond;
	public short wMillisecond;
	
	public SystemTime() {
	}
}
