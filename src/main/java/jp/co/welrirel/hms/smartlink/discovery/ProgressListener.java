/*
 * Receives progress as an integer ratio, then a finished notice.
 */
package jp.co.welrirel.hms.smartlink.discovery;

public interface ProgressListener {

	public void onProgress(int ratio);
	public void onFinished();
}
