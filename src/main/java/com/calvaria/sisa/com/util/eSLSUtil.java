/*
 * Talks to a server over TCP using fixed 432-byte little-endian headers, and wraps a native cipher
 * for strings. getStringData retries getItem. getItem opens a socket, requires the server's idle
 * header, sends a command header and ASCII argument, reads the reply header and then the payload
 * it sizes, and acknowledges with a success header before closing. encryptData pads text, encodes
 * it as UTF-16LE for Encrypt and returns uppercase hex; the decryptData overloads decode from hex
 * or raw bytes. The byte conversion helpers are little-endian.
 */
package com.calvaria.sisa.com.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;

public class eSLSUtil {

	/** デフォルトIP */
	public static final String DEFAULT_IP = "203.0.113.10";
	
	/** デフォルトPORT */
	public static final int DEFAULT_PORT = 5131;
	
	private final short ID_IDLE = 2001;							// 待機
	private final short ID_STA_RECV_SUCC = 2011;				// 受信成功
	private final short ID_IDENTITY = 7409;						// アイデンティティー
	private final short ID_FLAG_STREAM = 1;						// 転送フラグ（ストリーム）
	private final short ID_FLAG_FILE = 2;						// 転送フラグ（ファイル）
	/**
	 * 5120 bytes: the chunk size for both receive overloads and the unit size written at offset
	 * 236 of upload headers.
	 */
	private final int DATA_UNITSIZE = 5*1024;					// 送信時の1ブロックのサイズ
	/**
	 * Matches the layout TransHeader.analysis walks, which ends at byte 432.
	 */
	private final int SIZE_TRANS_HEADER = 432;						// TransHeaderのサイズ（バイナリ上）
	private final int SIZE_TRANS_DATA_INFO = 264;						// TransDataInfoのサイズ（バイナリ上）
	private final int SIZE_FILE_INFO = 784;						// FileInfoのサイズ（バイナリ上）
	
	static {
		// Runs once when the class initializes and loads the native library with base name
		// eSLSUtil, mapped by the platform (for example libeSLSUtil.so or eSLSUtil.dll); an
		// UnsatisfiedLinkError is thrown if it cannot be found.
		System.loadLibrary(eSLSUtil.class.getSimpleName());
	}
	
	/**
	 * These natives come from that library; callers here size the output buffer to the input
	 * length.
	 */
	private native static long Encrypt(long nDataLen, byte[] pszData, byte[] pszEncrypted);
	/**
	 * Decrypt takes the ciphertext as ints, one per hex byte value, while Decrypt2 takes raw
	 * bytes.
	 */
	private native static long Decrypt(long nDataLen, int[] pszEncrypted, byte[] pszData);
	private native static long Decrypt2(long nDataLen, byte[] pszEncrypted, byte[] pszData);
	
	/**
	 * データ暗号化処理を行います。
	 * 
	 * @param data
	 * @return String
	 * 
	 * @throws Exception
	 */
	public static String encryptData(String data) throws Exception
	{
    	String result = "";
    	String work = data;
		// 入力文字列長が4の倍数になるよう空白で埋める（4の倍数の場合も4文字追加）
		int nRest = (work.length() % 4);
		// nRestCnt is always 1 to 4: 5 chars get 3 spaces (total 8), and 8 chars get 4 spaces
		// (total 12).
		int nRestCnt = 4 - nRest;
		for (int ii = 0; ii < nRestCnt; ii++) {
			work = work + " ";
		}
		
		try{
			// 入力文字列をByte型配列として取得
			byte[] outData = work.getBytes("UTF-16LE");
			// UTF-16LE uses two bytes per BMP char, so after padding the byte count is a multiple
			// of 8.
			long nDataSize = outData.length;
			byte[] outEncrypted = new byte[(int)nDataSize];	// データバッファを確保
			
			// 暗号化
			Encrypt(nDataSize, outData, outEncrypted);
			
			// 暗号データを16進数文字列として取得
			String str = "";
			String buf = "";
			for( int i = 0; i < outEncrypted.length; i++ )
			{
				// Prefixing "00" and keeping the last two chars zero-pads each byte: 0x0A gives
				// "000a" then "0a", and -1 masked to 255 gives "00ff" then "ff", which becomes
				// "FF" after the final toUpperCase.
				str = "00" + Integer.toHexString( outEncrypted[i] & 0xFF );
				buf = str.substring( (str.length()-2));
				result += buf;
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any failure is logged, then rethrown as a plain Exception with an empty message, so
			// the original type is lost.
			throw new Exception("");
		}
		return result.toUpperCase();
	}
	
	/**
	 * データ暗号解除処理を行います。
	 * 
	 * @param encryptedData
	 * @return String
	 * 
	 * @throws Exception
	 */
	public static String decryptData(String encryptedData) throws Exception
	{
		try{
			// There are two hex digits per byte, and an odd trailing digit is dropped: "0AFF"
			// gives nSize 2 and inEncrypted {10, 255}. A non-hex pair throws and is rethrown
			// below.
			long nSize = (long)encryptedData.length() / (long)2;			
			
			int[] inEncrypted = new int[(int)nSize];	// 暗号データバッファを確保
			// The result is decoded as UTF-16LE and trimmed, which removes padding spaces such as
			// those encryptData appends.
			byte[] outData = new byte[(int)nSize];		// データバッファを確保
			
			String str = "";
			for (int i = 0; i < inEncrypted.length; i++) {
				str = encryptedData.substring( i * 2, (i * 2) + 2 );
				inEncrypted[i] = (int)Long.parseLong( str, 16 );
			}
			
			/* 復号化 */
			Decrypt(nSize, inEncrypted, outData);
			
			// 復号データを文字列に変換
			return new String( outData, "UTF-16LE" ).trim();

		}catch(Exception e){
			e.printStackTrace();
			throw new Exception("");
		}
	}	
	
	
	/**
	 * データ暗号解除処理を行います。
	 * 
	 * @param encryptedData
	 * @return String
	 * 
	 * @throws Exception
	 */
	public static String decryptData(byte[] encryptedData) throws Exception
	{
		try{
			// Works like the hex overload but passes the raw bytes to Decrypt2.
			long nSize = encryptedData.length;
			
			byte[] outData = new byte[(int)nSize];	// データバッファを確保
			
			/* 復号化 */
			Decrypt2(nSize, encryptedData, outData);
			
			// 復号データを文字列に変換
			return new String( outData, "UTF-16LE" ).trim();
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception("");
		}
	}	
	
	/**
	 * 電連サーバーから文字データを取得します。
	 * 
	 * @param command
	 * @param argument
	 * @return String
	 * 
	 * @throws Exception
	 */
	public String getStringData(short command, String argument) throws Exception {
		
		try {
			// The address can be overridden with the esls.ip system property; the port, five
			// attempts 500 ms apart and Shift_JIS decoding are fixed.
			S_ESLS_CP_CONNECT connectInfo = new S_ESLS_CP_CONNECT(System.getProperty("esls.ip", DEFAULT_IP), DEFAULT_PORT, 5, 500);
			return getStringData(connectInfo, command, argument, "SJIS");
		} catch(Exception e) {
			throw e;
		}
	}
    
	/**
	 * 電連サーバーから文字データを取得します。
	 * 
	 * @param connectInfo
	 * @param command
	 * @param argument
	 * @param charset
	 * @return String
	 * 
	 * @throws Exception
	 */
	public String getStringData(S_ESLS_CP_CONNECT connectInfo, short command, String argument, String charset) throws Exception {
		
		String result = "";
		
		try {
			// nRetry counts total attempts: with 5, failed attempts 1 to 4 sleep nInterval ms and
			// the fifth failure is rethrown. With nRetry zero or less, no connection is made and
			// "" is returned.
			for(int i=0; i<connectInfo.nRetry; i++) {
				byte[] buff = null;
				try {
					buff = getItem(connectInfo, command, argument);
				} catch(Exception e) {
					if(i == connectInfo.nRetry - 1) {
						throw e;
					}
					Thread.sleep(connectInfo.nInterval);
				}
				// A successful attempt ends the loop, decoding the payload with the caller's
				// charset.
				if(buff != null) {
					result = new String(buff, charset);				
					break;
				}
			}
		} catch(Exception e) {
			throw e;
		}
		return result;
	}
	
	/**
	 * ファイルを電連サーバーに送信します。
	 * 
	 * @param connectInfo
	 * @param command
	 * @param argument
	 * @param filePath
	 * @return byte[]
	 * 
	 * @throws Exception
	 */
	private byte[] sendFile(S_ESLS_CP_CONNECT connectInfo, short command, String argument, String filePath) throws Exception {
		// Mirrors getItem but uploads a file. After the idle check it sends an upload header with
		// the argument and file lengths, then the argument, then the whole file read into memory,
		// and finishes with the same reply and acknowledgement steps.
		TransHeader transHeader = new TransHeader();
		byte[] buff;
		Socket socket = null;
		
		try {
			InetAddress ip = InetAddress.getByName(connectInfo.IP);
			socket = new Socket(ip, connectInfo.PORT);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The 20-second read timeout, twice getItem's, applies to every receive below.
			socket.setSoTimeout(20000);
			socket.setTcpNoDelay(false);
			
			buff = receive(socket);
			if(buff == null) {
				throw new Exception("");
			}
			transHeader.analysis(buff);
			if(transHeader.wStatus != ID_IDLE) {
				throw new Exception("");
			}
			
			File sendFile = new File(filePath);
			// File.length returns 0 for a missing file, so the header would advertise zero bytes
			// before the FileInputStream throws.
			int fileLen = (int)sendFile.length();
			
			try {
				byte[] arg = argument.getBytes("ASCII");
				
				buff = makeUploadHeader(command, arg.length, fileLen);
				out.write(buff, 0, buff.length);
				out.flush();
				
				out.write(arg, 0, arg.length);
				out.flush();
			} catch(Exception e) {
				e.printStackTrace();
				throw new Exception("");
			}
			
			buff = new byte[fileLen];
			DataInputStream fileIn = new DataInputStream(new FileInputStream(sendFile));
			fileIn.readFully(buff);
			fileIn.close();
			out.write(buff, 0, buff.length);
			out.flush();
			
			buff = receive(socket, SIZE_TRANS_HEADER);
			transHeader.analysis(buff);
			
			// The payload length comes from the first data entry of the reply header, and only the
			// payload is returned.
			buff = receive(socket, (int)transHeader.cDataInfo[0].dwDataSize);
			
			try {
				byte[] header = makeSendSuccessHeader();
				out.write(header, 0, header.length);
				out.flush();
			} catch(Exception e) {
				e.printStackTrace();
				throw new Exception("");
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if(socket != null) {
				socket.close();
			}
		}

		return buff;
	}
	
	/**
	 * データを取得します。
	 * 
	 * @param connectInfo
	 * @param command
	 * @param argument
	 * @return byte[]
	 * 
	 * @throws Exception
	 */
	private byte[] getItem(S_ESLS_CP_CONNECT connectInfo, short command, String argument) throws Exception {
		
		// Each call uses a new connection, which is closed in finally whether the exchange
		// succeeds or fails.
		TransHeader transHeader = new TransHeader();
		byte[] buff;
		Socket socket = null;
		
		try {
			InetAddress ip = InetAddress.getByName(connectInfo.IP);
			socket = new Socket(ip, connectInfo.PORT);
			
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// With the 10-second read timeout, a silent server makes receive throw, and
			// getStringData counts that as a failed attempt.
			socket.setSoTimeout(10000);
			socket.setTcpNoDelay(false);
			
			buff = receive(socket);
			if(buff == null) {
				throw new Exception("");
			}
			transHeader.analysis(buff);
			// The server opens each session with a header whose status must be ID_IDLE before
			// anything is sent.
			if(transHeader.wStatus != ID_IDLE) {
				throw new Exception("");
			}
			
			try {
				// getBytes("ASCII") replaces non-ASCII chars with '?', and the header carries this
				// byte count, not the char count.
				byte[] arg = argument.getBytes("ASCII");
				
				buff = makeCommandHeader(command, arg.length);
				out.write(buff, 0, buff.length);
				out.flush();
				
				out.write(arg, 0, arg.length);
				out.flush();
				
			} catch(Exception e) {
				e.printStackTrace();
				throw new Exception("");
			}
			
			// Reads exactly the header size, so the payload bytes that follow are not consumed
			// with it, as receive(Socket) could do.
			buff = receive(socket, SIZE_TRANS_HEADER);
			transHeader.analysis(buff);
			
			buff = receive(socket, (int)transHeader.cDataInfo[0].dwDataSize);
			try {
				// The acknowledgement is sent only after the whole payload has been read.
				byte[] header = makeSendSuccessHeader();
				out.write(header, 0, header.length);
				out.flush();
			} catch(Exception e) {
				e.printStackTrace();
				throw new Exception("");
			}
			
		} catch(Exception e) {
			throw e;
		} finally {
			if(socket != null) {
				socket.close();
			}
		}
		return buff;
	}
	
	/**
	 * ソケットからバイト配列を受信します。
	 * 
	 * @param s
	 * @return byte[]
	 * 
	 * @throws Exception
	 */
	private byte[] receive(Socket s) throws Exception {
		
		// Keeps reading while a read fills the whole 5120-byte buffer and stops after the first
		// shorter read, so the message's end depends on how the data arrives rather than on a
		// length field.
		byte[] buff = new byte[DATA_UNITSIZE];
		byte[] result = new byte[0];
		int count;
		
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			do {
				count = in.read(buff);
				result = appandByteArray(result, buff, count);
			} while(count == buff.length);
		} catch(Exception e) {
			e.printStackTrace();
			throw new Exception("");
		}
		return result;
	}
	
	/**
	 * ソケットから指定したサイズのバイト配列を受信します。
	 * 
	 * @param s
	 * @param size
	 * @return byte[]
	 * 
	 * @throws Exception
	 */
	private byte[] receive(Socket s, int size) throws Exception {
		
		int count = 0;
		int totalCount = 0;
		byte[] buff = new byte[DATA_UNITSIZE];
		byte[] result = new byte[0];
		
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			
			// With size 0, one zero-length read is made and an empty array is returned.
			int length = 0;
			do {
				length = DATA_UNITSIZE;
				// Each read asks only for the bytes still missing, capped at 5120, so nothing past
				// size is consumed; size 12000 requests 5120, 5120, then 1760 (or more reads if
				// the stream returns short counts).
				if((size - totalCount) < DATA_UNITSIZE) {
					length = size - totalCount;
				}
				
				count = in.read(buff, 0, length);
				// -1 means the peer closed the connection before size bytes arrived.
				if(count < 0) {
					throw new Exception("");
				}
				totalCount += count;
				
				result = appandByteArray(result, buff, count);
			} while(totalCount < size);
		} catch(Exception e) {
			e.printStackTrace();
			throw new Exception("");
		}
		return result;
	}
	
	/**
	 * バイト配列を結合します。
	 * 
	 * @param src
	 * @param data
	 * @param size
	 * @return byte[]
	 */
	private byte[] appandByteArray(byte[] src, byte[] data, int size) {
		
		// Allocates a new array each call: 3 bytes plus size 2 gives 5. Only the first size bytes
		// of data are copied.
		byte[] buff = new byte[src.length + size];
		int index = 0;
		for(int i=0; i<src.length; i++) {
			buff[index] = src[i];
			index++;
		}
		for(int i=0; i<size; i++) {
			buff[index] = data[i];
			index++;
		}
		return buff;
	}
	
	/**
	 * バイト配列をshortに変換します。
	 * 
	 * @param buff
	 * @return short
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
	 * Little-endian, the inverse of convertBytesToShort: 2011 (0x07DB) gives {0xDB, 0x07}.
	 */
	public byte[] convertShortToBytes(short src) {
		
		byte[] result = new byte[2];
		
		result[0] = (byte)(src&0xFF);
		result[1] = (byte)((src >> 8)&0xFF);

		return result;
	}
	
	/**
	 * Little-endian signed int: four 0xFF bytes give -1.
	 */
	public int convertBytesToInt(byte[] buff) {
		
		int result = 0;
		int buff1 = buff[3];
		buff1 = (((buff1<<24))&0xFF000000);
		result = result | buff1;
		
		int buff2 = buff[2];
		buff2 = (((buff2<<16))&0xFF0000);
		result = result | buff2;
		
		int buff3 = buff[1];
		buff3 = (((buff3<<8))&0xFF00);
		result = result | buff3;
		
		int buff4 = buff[0];
		buff4 = buff4&0xFF;
		result = result | buff4;
		
		return result;
	}
	
	/**
	 * Little-endian: 5120 (0x1400) gives {0x00, 0x14, 0x00, 0x00}.
	 */
	public byte[] convertIntToBytes(int src) {
		
		byte[] result = new byte[4];
		
		result[0] = (byte)(src&0xFF);
		result[1] = (byte)((src >> 8)&0xFF);
		result[2] = (byte)((src >> 16)&0xFF);
		result[3] = (byte)((src >> 24)&0xFF);
		
		return result;
	}
	
	/**
	 * 送信完了ヘッダーを作成します。
	 * 
	 * @return byte[]
	 */
	private byte[] makeSendSuccessHeader() {
		
		byte[] buff = new byte[SIZE_TRANS_HEADER];
		// The status goes to offsets 6 and 7, where TransHeader.analysis reads wStatus; every
		// other byte stays zero.
		byte[] status = convertShortToBytes(ID_STA_RECV_SUCC);
		
		for(int i=0; i<buff.length; i++) {
			buff[i] = 0x00;
		}
		
		for(int i=0; i<status.length; i++) {
			buff[6+i] = status[i];
		}
		
		return buff;
	}
	
	/**
	 * 通信用送信ヘッダーを作成します。
	 * 
	 * @param command
	 * @param argLen
	 * @return byte[]
	 */
	private byte[] makeCommandHeader(short command, int argLen) {
		
		// Layout: identity at 0, command at 4, stream flag at 40, count 1 at 44, and the argument
		// length at 48, which analysis reads as the first data entry's size.
		byte[] buff = new byte[SIZE_TRANS_HEADER];
		byte[] id = convertShortToBytes(ID_IDENTITY);
		byte[] com = convertShortToBytes(command);
		byte[] flg = convertShortToBytes(ID_FLAG_STREAM);
		byte[] cnt = convertShortToBytes((short)1);
		byte[] argL = convertIntToBytes(argLen);
		
		for(int i=0; i<buff.length; i++) {
			buff[i] = 0x00;
		}
		
		for(int i=0; i<id.length; i++) {
			buff[0+i] = id[i];
		}
		
		for(int i=0; i<com.length; i++) {
			buff[4+i] = com[i];
		}
		
		for(int i=0; i<flg.length; i++) {
			buff[40+i] = flg[i];
		}
		
		for(int i=0; i<cnt.length; i++) {
			buff[44+i] = cnt[i];
		}
		
		for(int i=0; i<argL.length; i++) {
			buff[48+i] = argL[i];
		}
		
		return buff;
	}
	
	/**
	 * ファイルアップロード時の送信ヘッダーを作成します。
	 * 
	 * @param command
	 * @param argLen
	 * @param fileLen
	 * @return byte[]
	 */
	private byte[] makeUploadHeader(short command, int argLen, int fileLen) {

		// Same as makeCommandHeader but with the file flag. It also writes 2 and the file length
		// at 68 and 72 (the second data entry's flag and size) and DATA_UNITSIZE at 236, where
		// analysis reads wDataUnitSize.
		byte[] buff = new byte[SIZE_TRANS_HEADER];
		byte[] id = convertShortToBytes(ID_IDENTITY);
		byte[] com = convertShortToBytes(command);
		byte[] flg = convertShortToBytes(ID_FLAG_FILE);
		byte[] cnt = convertShortToBytes((short)1);
		byte[] argL = convertIntToBytes(argLen);
		byte[] dtTyp = convertShortToBytes((short)2);
		byte[] dtSiz = convertIntToBytes(fileLen);
		byte[] siz = convertIntToBytes(DATA_UNITSIZE);
		
		for(int i=0; i<buff.length; i++) {
			buff[i] = 0x00;
		}
		
		for(int i=0; i<id.length; i++) {
			buff[0+i] = id[i];
		}
		
		for(int i=0; i<com.length; i++) {
			buff[4+i] = com[i];
		}
		
		for(int i=0; i<flg.length; i++) {
			buff[40+i] = flg[i];
		}
		
		for(int i=0; i<cnt.length; i++) {
			buff[44+i] = cnt[i];
		}	
			
		for(int i=0; i<argL.length; i++) {
			buff[48+i] = argL[i];
		}
		
		for(int i=0; i<dtTyp.length; i++) {
			buff[68+i] = dtTyp[i];
		}

		for(int i=0; i<dtSiz.length; i++) {
			buff[72+i] = dtSiz[i];
		}
		
		for(int i=0; i<siz.length; i++) {
			buff[236+i] = siz[i];
		}
		
		return buff;
	}
	
	/**
	 * ファイル情報構造体を作成します。
	 * 
	 * @param filePath
	 * @param fileLen
	 * @return byte[]
	 */
	private byte[] makeFileInfo(String filePath, int fileLen) {
		
		return makeFileInfo(filePath, null, null, fileLen);
	}
	
	/**
	 * ファイル情報構造体を作成します。
	 * 
	 * @param filePath
	 * @param savePath
	 * @param fileName
	 * @param fileLen
	 * @return byte[]
	 */
	private byte[] makeFileInfo(String filePath, String savePath, String fileName, int fileLen) {
		// A 784-byte record: the ASCII path from offset 0, the file length little-endian at 780 to
		// 783, and zeros elsewhere.
		byte[] buff = new byte[SIZE_FILE_INFO];
		String path = filePath;
		
		for(int i=0; i<buff.length; i++) {
			buff[i] = 0x00;
		}
		 
		// savePath and fileName are joined with a backslash only when filePath is blank and both
		// are non-blank; otherwise filePath is used as given.
		if((path == null || path.trim().equals("")) 
		        && (savePath != null && !savePath.trim().equals("")) && (fileName != null && !fileName.trim().equals(""))) {
		 	path = savePath + "\\" + fileName;
		}
		
		byte[] result = null;
		// Returns null for an empty path or when the ASCII charset is unsupported.
		if(!path.equals("")) {
			try {
				byte[] src = path.getBytes("ASCII");
				for(int i=0; i<src.length; i++) {
					buff[i] = src[i];
				}
				
				src = convertIntToBytes(fileLen);
				for(int i=0; i<src.length; i++) {
					buff[780+i] = src[i];
				}
				
				result = buff;
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
