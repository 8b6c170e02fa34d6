//下载监听
public interface DownloadListener {
	/**
	 * Code is a percentage on progress and an error number on error.
	 */
	void onDownloadState(int state, int code);
}
