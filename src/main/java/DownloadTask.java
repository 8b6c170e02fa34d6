/*
 * Downloads an HTTP resource on a background thread and reports each stage to a listener.
 * startDownload percent-encodes the URL into encodedUrl, resets progress and starts a thread whose
 * run calls download. download reads the response one byte at a time into a growing data array,
 * counts bytesRead, and reports start, progress, done or error through notifyListener. getText
 * decodes only the bytesRead bytes, so it belongs after the done state. A listener must be set
 * before startDownload, because notifyListener drops events while listener is null.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DownloadTask extends Thread{
	//下载状态
	public static final byte	STATE_START=0;
	public static final byte	STATE_DONE=1;
	public static final byte	STATE_PROGRESS=2;
 	public static final byte	STATE_ERROR=3;
 	public static final byte	ERROR_CODE=101;

	//绘制进度(百分比)
	private int progress;
	//监听
	DownloadListener listener;

	private boolean cancelled;
	private int bytesRead;
	//数据
	public byte[] data;	
	public String encodedUrl;
	
	//开始下载
	public void startDownload(String url) {
		try{
			encodedUrl = urlEncode(url);
			System.out.println(encodedUrl);
		}catch (Exception e) {
		}
		 progress=0;//重置
	      new Thread(this).start();//线程启动
	}

    /**
     * 把字符串转换为utf-8格式的URL编码
     */
    public static String urlEncode(String original){
        char[] chars=new char[original.length()];
        original.getChars(0,original.length(),chars,0);
        StringBuffer buffer=new StringBuffer();
        for (int i=0;i<chars.length && chars[i]!=0;i++){
            char c=chars[i];
            if (c<0x80){//Ascii
                buffer.append(c);
            }else if (c<0x0800){//双字节
                buffer.append("%").append(Integer.toHexString(c>>6&0x1f | 0xc0));
                buffer.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            }else if (c<0x10000){
                buffer.append("%").append(Integer.toHexString(c>>12&0x0f | 0xe0));
                buffer.append("%").append(Integer.toHexString(c>>6&0x3f | 0x80));
                buffer.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            }else if (c<0x200000){
                buffer.append("%").append(Integer.toHexString(c>>18&0x07 | 0xf8));
                buffer.append("%").append(Integer.toHexString(c >> 12&0x3f | 0x80));
                buffer.append("%").append(Integer.toHexString(c >> 6&0x3f | 0x80));
                buffer.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            }
        }

        return buffer.toString();
    }
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public int getProgress() {
		return progress;
	}
	public void run() {
		try {
			download(encodedUrl);
		} catch (IOException e) {
		}
	}
	
	//下载
	public void download(String url) throws IOException {
	
		HttpConnection c = null;//连接接口
		InputStream is = null;//输入流
		notifyListener(STATE_START, 0);//开始下载

		progress=0;
		try {
			
			c = (HttpConnection) Connector.open(url,Connector.READ_WRITE);
			// The request headers depend on the game screen's loginMode: mode 0 sends only an
			// X-Online-Host header, any other mode sends the close, form-content-type and language
			// headers.
			if (GameMidlet.gameScreen.loginMode==0){
			    c.setRequestProperty("X-Online-Host", "wap.8me8.com:8080");
			}else{
			    c.setRequestProperty("Connection", "Close");
			    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			    c.setRequestProperty("Accept_language", "zh-cn");
			}
			is = c.openInputStream();//读取数据
			
			// HttpConnection.getLength returns -1 when the server sends no length.
			int len = (int) c.getLength();//获取数据包的大小

			// With no known length the loop reads to the end of the stream; the buffer starts at 1024.
			if (len < 0)//数据包大小为-1，读到结束
				len = Integer.MAX_VALUE;

		
			data = new byte[Math.min(len, 1024)];//创建byte[]对象，随实际读取的数据增长

			int offs = 0;//偏移量
			bytesRead = 0;//已读取的字节数
			int ch;
			//循环读取数据
			while ((ch = is.read()) != -1) {
				
				// The status is checked after each byte; a non-200 status drops data and reports
				// STATE_ERROR with ERROR_CODE before returning.
				if (c.getResponseCode()!=200)
				{				
					is.close();
					c.close();
					data=null;
					System.gc();
				    notifyListener(STATE_ERROR, ERROR_CODE);				    
					return;
				}
				bytesRead++;
				if (offs >= data.length) {
					// Capacity doubles but never passes len, e.g. len 3000: 1024 grows by
					// min(1976,1024) to 2048, then by min(952,2048) to 3000.
					byte[] grown = new byte[data.length + Math.min(len - data.length, Math.max(data.length, 1))];
					System.arraycopy(data, 0, grown, 0, offs);
					data = grown;
				}
				data[offs] = (byte) ch;
				offs++;
				
				// Reading stops at the declared length or when cancelled is set; either way the
				// done state below is still sent.
				if (offs >= len ||cancelled) {
					break;
				} else {
					// A progress event goes out only when the whole percent changes, e.g. len 200
					// reports 1% at offs 2, not at every byte.
					if (offs * 100 / len != progress) {
						progress = offs * 100 / len;
						notifyListener(STATE_PROGRESS, offs * 100 / len);
					}
				}
			
			}

			progress = 100;			
			notifyListener(STATE_PROGRESS, progress);
			notifyListener(STATE_DONE, 0);//下载完成
			
		} catch (Exception e) {
			e.printStackTrace();
			notifyListener(STATE_ERROR, ERROR_CODE);//下载失败
		} finally {
			// If the stream or connection was never opened, another STATE_ERROR is sent here, so a
			// listener can get the error state more than once.
			if (is != null)
				is.close();
			else
			    notifyListener(STATE_ERROR, ERROR_CODE);//下载失败
			if (c != null)
				c.close();
			else
			    notifyListener(STATE_ERROR, ERROR_CODE);//下载失败
			System.gc();

		}
	}
	//获取文本，只解码实际读取的字节
	public String getText() {
		return GameCanvas.readUtf8(data,0,bytesRead).trim();
	}

	/**
	 * state is one of the STATE_ constants; code is ERROR_CODE for errors, the percent for
	 * progress, and 0 otherwise.
	 */
	protected final void notifyListener(int state,int code) {
		if (listener != null)
			listener.onDownloadState(state,code);
	}

	/**
	 * Decodes the whole data array with the platform default charset, including any unused tail
	 * beyond bytesRead.
	 */
	public String getRawText() {
		return new String(data);
	}

	public void setListener(DownloadListener o) {
		listener = o;
	}
}
