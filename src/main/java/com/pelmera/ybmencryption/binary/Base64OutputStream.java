/*
 * Writes through a Base64 codec into the wrapped stream, encoding by default, unlike the input
 * stream, which decodes by default. The other constructors choose the direction and set the line
 * length and separator.
 */
package com.pelmera.ybmencryption.binary;

import java.io.OutputStream;

public class Base64OutputStream extends BaseNCodecOutputStream{   
	public Base64OutputStream(final OutputStream pOutputStream) {      
	    this(pOutputStream, true);  
	}  
	
	public Base64OutputStream(final OutputStream pOutputStream, final boolean pDoEncode) {      
		super(pOutputStream, new Base64(false), pDoEncode);  
	}  
	
	public Base64OutputStream(final OutputStream pOutputStream,final boolean pDoEncode,final int pLineLength,final byte[] pLineSeparator) {     
	    super(pOutputStream, new Base64(pLineLength, pLineSeparator), pDoEncode);  
	}
}
