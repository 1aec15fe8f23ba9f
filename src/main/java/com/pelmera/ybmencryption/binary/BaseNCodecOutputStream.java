/*
 * Passes each written chunk through a BaseNCodec, encoding or decoding as chosen at construction,
 * and forwards whatever output the codec has ready to the wrapped stream. Codec state lives in a
 * per-stream Context, so partial groups carry over between writes. close, or eof followed by
 * flush, emits the final group before the wrapped stream is closed.
 */
package com.pelmera.ybmencryption.binary;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BaseNCodecOutputStream extends FilterOutputStream {      
	private final boolean doEncode;      
	private final BaseNCodec baseNCodec;      
	/**
	 * Reused one-byte buffer that lets write(int) go through the array path; eof also passes it,
	 * with length -1.
	 */
	private final byte[] singleByte = new byte[1];     
	/**
	 * Holds the codec's buffered output and leftover input between calls.
	 */
	private final BaseNCodec.Context context = new BaseNCodec.Context();  
	
	public BaseNCodecOutputStream(final OutputStream pOutputStream,final BaseNCodec pBaseNCodec,final boolean pDoEncode) {      
	    super(pOutputStream);      
	    doEncode = pDoEncode;      
	    baseNCodec = pBaseNCodec;  
	}  
	
	@Override  
	public void write(int i) throws IOException {      
	    singleByte[0] = (byte) i;      
	    write(singleByte, 0, 1);  
	}  
	
	@Override  
	public void write(byte[] pBytes, int pOffset, int pLength) throws IOException {      
		// Arguments are checked as OutputStream.write requires, and a zero length never reaches
		// the codec.
		if (pBytes == null) {            
			throw new NullPointerException();      
		} else if (pOffset < 0 || pLength < 0) {          
			throw new IndexOutOfBoundsException();      
		} else if (pOffset > pBytes.length || pOffset + pLength > pBytes.length) {          
			throw new IndexOutOfBoundsException();      
		} else if (pLength > 0) {        
			if (doEncode) {             
				baseNCodec.encode(pBytes, pOffset, pLength, context);         
			} else {              
				baseNCodec.decode(pBytes, pOffset, pLength, context);          
			}      
			// Ready output is drained after each write without flushing the wrapped stream.
			// Writing 4 bytes to an encoder emits 4 characters for the first 3 and keeps 1 byte
			// pending until eof.
			flush(false);        
		} 
	}  

	// Writes any available codec output; flushes the wrapped stream when requested
	private void flush(boolean pFlushOut) throws IOException {      
		// Copies exactly the available bytes into a fresh array on each call.
		int avail = baseNCodec.available(context);      
	      
		if (avail > 0) {          
			byte[] b = new byte[avail];            
			int count = baseNCodec.readResults(b, 0, avail, context);          
			
				if (count > 0) {              
					out.write(b, 0, count);          
				}       
		}        
		
		if (pFlushOut) {          
			out.flush();      
		}  
	}  

	@Override  
	public void flush() throws IOException {      
		flush(true);  
	}  
	
	@Override  
	public void close() throws IOException {      
		// eof makes the codec emit its final group, flush drains that group and flushes the
		// wrapped stream, and only then is the wrapped stream closed.
		eof();      
		flush();      
		out.close();  
	}  
	
	public void eof() throws IOException {      
		if (doEncode) {          
			// A negative length tells the codec that input has ended.
			baseNCodec.encode(singleByte, 0, -1, context);      
		} else {          
			baseNCodec.decode(singleByte, 0, -1, context);     
		}  
	}

}
