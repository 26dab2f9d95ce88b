/*
 * Packs a report's title, optional description and attachment files into one package file, then
 * sends it to an upload server over a socket on a background thread. doupload must come first:
 * packageFile writes the package and sets totalsize, then UploadThread calls upload. upload sends
 * a task request, reads back a resume offset and streams the package from that offset. Progress
 * reaches AddFileActivity through setProgressStatus: 0 is progress, 1 success, 2 failure and 3
 * cancelled. cancel runs on another thread and shares mIsCancel and socket with the upload thread.
 */
package com.belvenix.mobile.zs.ntclient.model;

import android.util.Log;

import com.belvenix.mobile.zs.ntclient.activity.AddFileActivity;
import com.belvenix.mobile.zs.ntclient.model.news.FileItem;
import com.belvenix.mobile.zs.ntclient.model.news.UploadInfo;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class UGCUpload {

	private class UploadThread extends Thread{
		
		/**
		 * Set in doupload before start(); run calls upload on it.
		 */
		public UGCUpload ugcUpload;
		
		/**
		 * Any exception ends the upload. Closing the socket makes blocked socket I/O throw, so a
		 * cancel reports status 3 and any other failure reports 2. The socket is closed at the end.
		 */
		public void run(){
			
			try {
				ugcUpload.upload(Thread.currentThread());
			} catch (Exception e) {
				
				if(mIsCancel){
					//取消
					addFileActivity.setProgressStatus(3, 0, 0);
				}else{
					addFileActivity.setProgressStatus(2, 0, 0);
				}
				
				e.printStackTrace();
			}finally{
				try {
					if(socket != null)
						socket.close();
				} catch (IOException e) {
				}
			}
			
		}
	}
	
	private String tag = "UGCUpload";
	
	/**
	 * Byte length of the package, set by packageFile; upload uses it for the request's totalsize
	 * and for the range it sends.
	 */
	private int totalsize = 0;
	
	private static final String basepath = SDcardUtils.CLIENT_PATH;
	private static String pkgFilename = "temp.pkg";
	/**
	 * Every instance uses this same path, so packaging first deletes any earlier package.
	 */
	private static String pkgFullname = basepath + pkgFilename;
	private UploadInfo reportInfo = null;
	private AddFileActivity addFileActivity;

	/**
	 * The host and port can be overridden with system properties.
	 */
	private String UGC_SERVER_HOST = System.getProperty("ugc.server.host", "203.0.113.10");
	private int UGC_SERVER_PORT = Integer.getInteger("ugc.server.port", 7120);
	private String username;
	private int userid;
	
	private String contactName = "";
	private String contactPhone = "";

	private boolean mIsCancel = false;

	public UploadThread uploadThread;
	
	/**
	 * Written by writeHeader in field order: the 6 flag bytes, the version byte, then the entry
	 * count.
	 */
	private class UGC_FILE_HEADER {
		String chUGCFlag = "UGCPKG";
		byte chVersion = 1;
		int dwFileCount;
	};

	public UGCUpload(UploadInfo reportInfo,int userid,String username) {
		this.reportInfo = reportInfo;
		this.username = username;
		this.userid = userid;
		contactName = reportInfo.getUserName();
		contactPhone = reportInfo.getUserPhone();
	}
	
	/**
	 * Command ids sent in dwCommandID: TASK for the request, then UPLOAD for the data.
	 */
	int MSG_CMD_TASK = 0x100001;
	int MSG_CMD_UPLOAD = 0x100002;
	
	/**
	 * Opened in upload and closed either by run's finally or by cancel.
	 */
	private Socket socket = null;
	
	/**
	 * Returns 1 if any attachment is missing; this is checked after the old package is deleted and
	 * before anything is written. Returns 0 once the package is complete. Layout: header, a table
	 * of fileCount 4-byte offsets, then one entry per item. With a description and 2 attachments,
	 * fileCount is 4, the table spans bytes 11 to 26 and the title entry starts at 27.
	 */
	private int packageFile(UploadInfo reportInfo)throws Exception{
		//删除temp文件
		File pkgfile = new File(pkgFullname);
		if(pkgfile.exists()){
			pkgfile.delete();
		}
		
		//判断文件是否存在
		ArrayList<FileItem> files = reportInfo.getFiles();
		for(int i = 0;i < files.size(); i++){
			String filename = files.get(i).getFilename();
			File file = new File(filename);
			if(!file.exists()){
				//文件不存在
				return 1;
			}
		}
		
		//计算文件个数
		int fileCount = 1; //标题肯定存在
		// The description counts only if it is non-blank after trim; the same test at the write
		// step keeps the count and the offsets in step.
		if(!"".equals(reportInfo.getDescription().trim())){
			fileCount++;
		}
		fileCount +=files.size();
		
		//写文件头
		UGC_FILE_HEADER header = new UGC_FILE_HEADER();
		header.dwFileCount = fileCount;
		RandomAccessFile file = new RandomAccessFile(pkgFullname,"rw");
		writeHeader(file,header);
		
		//预留空间
		int[] fileOffSet = new int[fileCount];
		// Zero placeholders hold the table's place until the real offsets are known.
		for(int i = 0; i < fileCount; i++){
			file.writeInt(0);
		}
		
		int index = 0;
		//写标题
		byte type = 1;
		byte xz = 0;
		String name = "title";
		String content = reportInfo.getTitle();
		fileOffSet[index++] = (int) file.getFilePointer();
		writefile(file,type,xz,name,content);
		
		//写内容
		String desc = reportInfo.getDescription().trim();
		if(!"".equals(desc)){
			fileOffSet[index++] = (int) file.getFilePointer();
			writefile(file,(byte) 2, (byte) 0,"content",desc);
		}
			
		//写附件文件
		for(int i = 0; i < files.size(); i++){
			FileItem fileitem = files.get(i);
			String filename = fileitem.getFilename();
			fileOffSet[index++] = (int) file.getFilePointer();
			byte filetype = getFileType(fileitem.getFiletype());
			writeAttfile(file,filetype,(byte)0,filename);
		}
		
		//计算总大小
		totalsize = (int) file.getFilePointer();
		
		//重新写文件头信息， 偏移量
		int headerLength = "UGCPKG".length()+1+4;
		// 6 flag bytes plus 1 version byte plus 4 count bytes gives 11, where the offset table
		// starts.
		file.seek(headerLength);
		for(int i = 0;i < fileCount; i++){
			// Overwrites the placeholders with little-endian offsets.
			file.write(intToByteArray(fileOffSet[i]),0,4);
		}
		file.close();
		return 0;
	}
	
	/**
	 * Entry layout: type byte, xz byte, name length, path bytes, file length, then the file's
	 * bytes. The lengths are little-endian, and the file length comes from File.length() cast to
	 * int.
	 */
	private void writeAttfile(RandomAccessFile file,byte type,byte xz,String filename) throws IOException{
		
		file.writeByte(type);
		file.writeByte(xz);
		
		byte[] filenameBytes = filename.getBytes();
		file.write(intToByteArray(filenameBytes.length),0,4);
		file.write(filenameBytes,0,filenameBytes.length);
		
		File att = new File(filename);
		file.write(intToByteArray((int)att.length()),0,4);
		
		byte[] buffer = new byte[1024];
		FileInputStream fileInputStream = new FileInputStream(att);
		System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd:" + filename + ", \ufffd\ufffd\ufffd\u0223\ufffd" + fileInputStream.available() +"\ufffd\u05bd\ufffd");
		// Copies whole 1024-byte blocks while at least that many bytes are reported available,
		// then moves the rest a byte at a time until read returns -1.
		while(fileInputStream.available() >= buffer.length){
			fileInputStream.read(buffer);
			file.write(buffer,0,buffer.length);
		}
		
		int i = 0;
		while(true){
			i = fileInputStream.read();
			if(i == -1){
				break;
			}
			file.writeByte(i);
		}
		fileInputStream.close();
	}
	
	/**
	 * Maps "1" to 3, "3" to 4 and "2" to 5; any other value, null included, gives 3.
	 */
	private byte getFileType(String filetype){
		byte type = 3;
		if("1".equals(filetype)){
			type = 3; //图片
		}else if("3".equals(filetype)){
			type = 4; //声音
		}else if("2".equals(filetype)){
			type = 5; //视频
		}
		return type;
	}
	
	/**
	 * Same entry layout as writeAttfile, but the content is the text itself. The name length is a
	 * char count, which equals the byte count for the names passed here ("title", "content"); the
	 * content length is a byte count.
	 */
	private void writefile(RandomAccessFile file,byte type,byte xz,String name,String content) throws Exception{
		file.writeByte(type);
		file.writeByte(xz);
		file.write(intToByteArray(name.length()),0,4);
		file.write(name.getBytes(),0,name.length());
		file.write(intToByteArray(content.getBytes().length),0,4);
		file.write(content.getBytes(), 0, content.getBytes().length);
	}
	
	private void writeHeader(RandomAccessFile file,UGC_FILE_HEADER header) throws IOException{
		file.write(header.chUGCFlag.getBytes(),0,header.chUGCFlag.length());
		file.writeByte(header.chVersion);
		file.write(intToByteArray(header.dwFileCount),0,4);
	}
	
	/**
	 * Little-endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}. The message headers, by
	 * contrast, are big-endian through DataOutputStream.writeInt.
	 */
	public byte[] intToByteArray(int i) {
		byte[] result = new byte[4];
		result[3] = (byte) ((i >> 24) & 0xFF);
		result[2] = (byte) ((i >> 16) & 0xFF);
		result[1] = (byte) ((i >> 8) & 0xFF);
		result[0] = (byte) (i & 0xFF);
		return result;
	}
	
	/**
	 * Packaging runs on the caller's thread before the upload thread starts, so totalsize is set
	 * when the request is built. A missing attachment reports status 2 and starts no upload.
	 */
	public void doupload(AddFileActivity addFileActivity) throws Exception{
		this.addFileActivity = addFileActivity;
		int ret = packageFile(reportInfo);
		// The dialog is shown before the result is checked, so a failure status still has a dialog
		// to update.
		addFileActivity.showDialog(AddFileActivity.PROGRESS_DIALOG);
		if(ret != 0){
			//文件不存在
			addFileActivity.setProgressStatus(2, 0, 0);
			return;
		}
		uploadThread = new UploadThread();
		uploadThread.ugcUpload = this;
		uploadThread.start();
	}

	/**
	 * Keeps reading until buf is full, advancing the write position by each partial read; a read
	 * of 0 or -1 throws.
	 */
	private void readBuf(DataInputStream dis,byte[] buf) throws IOException
	{
	    int nNeeded,nRecved,res;
	    nNeeded = buf.length;
	    nRecved = 0;
	    
	    while(nNeeded > 0)
	    {
	        res = dis.read(buf, nRecved, nNeeded);
	        
	        if(res <= 0)    
	        {
	            //数据接收失败，出错
	            throw new IOException();
	        }
	        
	        nNeeded -= res;
	        nRecved += res;
	    }
	}
	
	private byte[] readBody(DataInputStream dis, MSG_HEADER header) throws IOException
	{
	    // dwLength includes the 20-byte header, so a dwLength of 64 means a 44-byte body; anything
	    // under 20 cannot be a valid message.
	    if(header.dwLength < header.SIZE)
	    {
	        throw new IOException();
	    }
	    int remaining = header.dwLength - header.SIZE;
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] chunk = new byte[1024];
	    while(remaining > 0)
	    {
	        // Reads in pieces of at most 1024 bytes and never past the body, so the next message's
	        // bytes stay in the stream.
	        int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
	        if(n <= 0)
	        {
	            throw new IOException();
	        }
	        out.write(chunk, 0, n);
	        remaining -= n;
	    }
	    return out.toByteArray();
	}
	
	private String getTaskid(String time){
		
		// Strips '-', ':' and spaces, so "12-34 56:78" becomes "12345678".
		return time.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
	}
	
	// Escapes user-supplied text before it is placed in the XML request
	private String escapeXml(String text){
		if(text == null){
			return null;
		}
		// & is replaced first so that the ampersands of the later entities are not escaped again;
		// null passes through and String.format prints it as "null".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Runs on the upload thread. Any I/O error, including one caused by cancel closing the socket,
	 * propagates to UploadThread.run.
	 */
	public void upload(Thread thread) throws Exception{
		//连接服务器端
		
		socket = new Socket(UGC_SERVER_HOST,UGC_SERVER_PORT,true);
		
		String msgcontent;
		
		DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		
		// The task id also names the package on the server.
		String taskid = getTaskid(reportInfo.getDatetime());
		
		msgcontent = String.format("<request><taskid>%s</taskid><filename>%s.pkg</filename><totalsize>%d</totalsize><userid>%d</userid><username>%s</username><contact>%s</contact><phone>%s</phone><platform>android</platform><restart>no</restart></request>",
				taskid,taskid,totalsize,userid,escapeXml(username),escapeXml(contactName),escapeXml(contactPhone));
		byte[] msgBytes = msgcontent.getBytes();
		MSG_HEADER req = new MSG_HEADER();
		req.dwCommandID = MSG_CMD_TASK;
		req.dwVersion = 1;
		
		//dwLength 大小包括头部自身
		req.dwLength = req.SIZE+msgBytes.length;
		
		req.sendmsg(dos);
		dos.write(msgBytes,0,msgBytes.length);
		dos.flush();
		
		Log.v("abc", ""+msgcontent.length());
		
		MSG_HEADER resp = new MSG_HEADER();
		resp.readmsg(dis);
		
		//接收返回信息
		byte[] buffer = readBody(dis, resp);
		msgcontent = new String(buffer);
		
		HashMap<String,String> hashmap = new HashMap<String, String>();
		WAPI.parse_upload_result(msgcontent, hashmap);
		
		// Only a result of "0" goes on to send data; any other result reports failure.
		if("0".equals(hashmap.get("result").trim())){
			
			int offset = Integer.parseInt(hashmap.get("offset").toString());
			
			// offset is where the server asks the data to resume. With totalsize 5000 and offset
			// 2000, 3000 bytes are sent and dwLength is 20 + 8 + 3000 = 3028.
			int uploadFileLength = totalsize - offset;
			//上传offset 到totalsize 部分内容
			Log.v(tag, "length:"+uploadFileLength);
			MSG_HEADER req1 = new MSG_HEADER();
			req1.dwCommandID = MSG_CMD_UPLOAD;
			req1.dwVersion = 1;
			
			//dwLength 大小包括头部自身
			req1.dwLength = req1.SIZE+8+uploadFileLength;
			
			req1.sendmsg(dos);
			// These two big-endian ints are the 8 bytes counted in dwLength.
			dos.writeInt(totalsize);
			dos.writeInt(offset);
			dos.flush();
			
			RandomAccessFile f = new RandomAccessFile(pkgFullname,"r");
			try{
				f.seek(offset);
			
				int length = uploadFileLength;
				byte[] buf = new byte[1024];
				while(length > 0){
					// Checked before each chunk, so a cancel stops at the next chunk boundary and
					// returns without reading a response.
					if(thread.isInterrupted() || mIsCancel){
						//取消
						addFileActivity.setProgressStatus(3, 0, 0);
						return;
					}
					int len = length;
					if(len > 1024){
						len = 1024;
					}
				
					int n = f.read(buf,0,len);
					dos.write(buf,0,n);
					dos.flush();
					length = length - n;
					// Reports the total to send and the amount sent so far, both counted from
					// offset, not from zero.
					addFileActivity.setProgressStatus(0,uploadFileLength,uploadFileLength-length);
				}
			}finally{
				f.close();
			}
			
			MSG_HEADER resp1 = new MSG_HEADER();
			// The server answers once all the data has arrived.
			resp1.readmsg(dis);
			
			//接收返回信息
			buffer = readBody(dis, resp1);
			msgcontent = new String(buffer);
			
			HashMap<String,String> hashmap1 = new HashMap<String, String>();
			WAPI.parse_upload_result(msgcontent, hashmap1);
			
			if("0".equals(hashmap1.get("result").trim())){
				//上传成功
				addFileActivity.setProgressStatus(1,uploadFileLength,uploadFileLength);
			}else{
				addFileActivity.setProgressStatus(2,0,0);
			}
			
		}else{
			//提交文件头部失败
			addFileActivity.setProgressStatus(2,0,0);
		}
	}
	
	/**
	 * The flag is set before the socket is closed, so the exception this causes in run is reported
	 * as a cancel (3) rather than a failure. Exceptions, including the one raised when no upload
	 * thread was started, are swallowed.
	 */
	public void cancel(){
		try {
			mIsCancel = true;
			if(socket != null)
				socket.close();
			uploadThread.interrupt();
		} catch (Exception e) {
			
		}
	}
	
	

	/**
	 * Five big-endian ints, 20 bytes in all, sent before every message body in both directions.
	 */
	private class MSG_HEADER
	{
	    int dwFlag;
	    
	    int dwLength;
	    int dwCommandID;
	    int dwVersion;
	    int dwReverse;
	    /**
	     * Header byte count, which dwLength includes.
	     */
	    int SIZE = 20;
	    
	    MSG_HEADER()
	    {
	        dwFlag = 0x07091750;
	    }
	    
	    public int sendmsg(DataOutputStream dos) throws IOException
	    {
	        dos.writeInt(dwFlag);
	        dos.writeInt(dwLength);
	        dos.writeInt(dwCommandID);
	        dos.writeInt(dwVersion);
	        dos.writeInt(dwReverse);
	        return 0;
	    };

	    public int readmsg(DataInputStream dis) throws IOException
	    {
	        dwFlag = dis.readInt();
	        dwLength = dis.readInt();
	        dwCommandID = dis.readInt();
	        dwVersion = dis.readInt();
	        dwReverse = dis.readInt();

	        return 0;
	    };
	}
}
