/*
 * Callback that receives downloaded text with a status code; TermsVersionChecker treats "000" as
 * the success code.
 */
package jp.co.welrirel.hms.smartlink.api;

import java.util.EventListener;

public interface DownloadListener extends EventListener {
	void onResult(String text, String statusCode);
}
