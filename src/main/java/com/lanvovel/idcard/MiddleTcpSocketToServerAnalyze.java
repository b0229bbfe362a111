/*
 * Relays length-prefixed frames from an accepted socket to a TcpDataService. The run loop reads a
 * 4-byte header, works out the body length from it, reads exactly that many body bytes and
 * forwards header plus body through sent(). It stops when the peer closes the stream, when SetQuit
 * flips the shared ExistFlag or when an exception is thrown. In every case the finally block
 * closes the streams and the socket.
 */
package com.lanvovel.idcard;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class MiddleTcpSocketToServerAnalyze extends TcpTask {

	protected Socket acceptSocket = null;
	private BufferedInputStream is = null;
	public BufferedOutputStream os = null;

	private boolean isError = false;
	private boolean isExistData = false;
	private boolean ExistFlag=false;

	private Context context;
	
	private TcpDataService DoTcpData;
	
	/**
	 * If getting either stream fails, the trace is printed and the field stays null. run() would
	 * then throw NullPointerException on its first read, which the catch in run absorbs.
	 */
	public MiddleTcpSocketToServerAnalyze(Socket s,TcpDataService DoTcpData,Context context ) {
		this.acceptSocket = s;
		this.context=context;
		this.DoTcpData=DoTcpData;
		try {
			is = new BufferedInputStream(acceptSocket.getInputStream());
			os = new BufferedOutputStream(acceptSocket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Setting the flag alone would not wake a thread blocked in read(). Closing the stream and
	 * socket makes that read throw, so the loop ends through its catch block.
	 */
	public void SetQuit() {
		ExistFlag=true;
		try {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (acceptSocket != null)
				acceptSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean needExecuteImmediate() {
		return false;
	}

	@Override
	protected boolean useDb() {
		return false;
	}
	@Override
	public void run() {
		
		
		try {
			byte[] inBuff = new byte[2048]; 
			while (!ExistFlag) {
				int allnumb=0;//总共长度
				int recvtotalnumb=0;//去掉报头和区名后的数据长度

				// A -1 here means the peer closed before sending a new frame. That takes the else
				// branch and breaks out cleanly.
				int readlen = is.read(inBuff, 0, 4);
				if(readlen>=0)
				{
				    while(readlen<4) //因为要读4个字符才能判断，所以要保证每次都读到4个字符才退出循环
					{
						int tmplen=is.read(inBuff, readlen, 4-readlen);
						if(tmplen>=0)
						{
							readlen=readlen+tmplen;
						}
						else
						{
							// End of stream in the middle of a header drops the partial frame.
							// Returning still runs the finally cleanup.
							return;
						}
					}

					// Frames starting with 0x13 or 0x14 carry a two-byte big-endian body length in
					// bytes 2 and 3; for example 0x01,0x02 gives 1*256+2 = 258. All other frames
					// use only byte 3 as an unsigned length, so 0xC8 gives 200.
					if (inBuff[0] == 0x13 || inBuff[0] == 0x14 ) {
						int j1 = ((inBuff[2] < 0) ? (inBuff[2]+256) : inBuff[2]);
                    	int j2 = ((inBuff[3] < 0) ? (inBuff[3]+256) : inBuff[3]);
						recvtotalnumb=j1*256+j2;
					}else{
						recvtotalnumb=inBuff[3] & 0xFF;
					}
					IdcardActivity.printHexString(inBuff,10);
					allnumb = recvtotalnumb+4;
					// A 258-byte body gives allnumb 262, which fits the initial 2048 bytes. A body
					// over 2044 bytes grows the buffer, and it is never shrunk for later frames.
					if (allnumb > inBuff.length) {
						inBuff = Arrays.copyOf(inBuff, allnumb);
					}
					Log.e("Test","Pass Here new test 2 0."+"recvtotalnumb="+recvtotalnumb);
					Log.e("Test","Pass Here new test 2 0."+"allnumb="+"4");
					int nReadLen=0;
					while(nReadLen<recvtotalnumb) //因为要读够数据才能转发给server,所以要保证每次都读到信息内码字符才退出循环
					{
						// Each read writes after the 4 header bytes at the current fill offset and
						// asks only for the bytes still missing. Short reads therefore accumulate
						// until the whole body is present.
						int tmplen=is.read(inBuff, nReadLen+4, recvtotalnumb-nReadLen);
						if(tmplen>=0)
						{
							nReadLen=nReadLen+tmplen;
						}
						else
						{
							return;
						}
					}
					
					DoTcpData.sent(inBuff, allnumb);
				
				}else{
					break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
				if (acceptSocket != null)
					acceptSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Lowers only ASCII 'A' through 'Z' and leaves every other character unchanged, so "AbÇ1"
	 * becomes "abÇ1". The result is also printed to standard output.
	 */
	public static String LowerString(String str) {
		char[] chars = str.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			if (chars[i] >= 'A' && chars[i] <= 'Z') {
				sb.append(String.valueOf(chars[i]).toLowerCase());
			} else {
				sb.append(String.valueOf(chars[i]));
			}
		}
		System.out.println(sb.toString());
		return sb.toString();
	}

	public void returnErrorMessage() {
	}
	
	/**
	 * 计算当前日期处于本周中的天数索引值
	 * @param dt
	 */
	public static int getWeekOfDate(Date dt) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(dt);
	    // Calendar numbers the days from SUNDAY=1 to SATURDAY=7, so after the decrement Sunday
	    // maps to 0 and Saturday to 6.
	    int dayIndex = calendar.get(Calendar.DAY_OF_WEEK);
	    --dayIndex;
	    if (dayIndex < 0) {
	        dayIndex = 0;
	    }
	    return dayIndex;
	}
	@Override
	public TcpTask[] taskCore() {
		return null;
	}

	@Override
	public String info() {
		return null;
	}

}
