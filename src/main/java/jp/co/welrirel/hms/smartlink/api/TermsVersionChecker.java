/*
 * Downloads the terms version XML and parses its version. fetchVersion picks the URL by build
 * type, stores the callback and starts a FirmwareDownloadTask with this object as its
 * DownloadListener. onResult parses the reply and calls onTermsReady or onTermsError, after which
 * getVersion returns the parsed Version.
 */
package jp.co.welrirel.hms.smartlink.api;

import java.io.IOException;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.XmlNodeParser;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;

import org.xmlpull.v1.XmlPullParserException;

public class TermsVersionChecker implements DownloadListener {
	public interface TermsCallback {
		void onTermsError(String msg);
		void onTermsReady();
	}
	
	public final static String TERMS_VERSION_URL = ApiBase.baseUrl + "terms/version.xml";
	public final static String TERMS_VERSION_ASEAN_URL = ApiBase.baseUrl + "terms/version_asean.xml";
	
	private TermsCallback listener = null;
	private Version version = null;
	
	/**
	 * Major and minor parts of a terms version; getVersionString joins them with a dot, so 1 and 2
	 * give "1.2".
	 */
	public static class Version {
		private int major;
		private int minor;
		
		public String getVersionString() {
			return major + "." + minor;
		}
		
		public int getMajor() {
			return major;
		}

		public void setVersion(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}
	}
	
	/**
	 * Expects a "terms" element holding "version" elements; the text "\"1.2\"" loses its quotes
	 * and splits into major 1 and minor 2. Non-numeric parts keep the previous values, 0.0 at
	 * first, a later version element overrides an earlier one, and other tags are only logged.
	 */
	private boolean parseVersionXml(String rootXml) {
		XmlNodeParser.XmlNode xml = null;
		try {
			xml = XmlNodeParser.parseXml(rootXml);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (xml == null)
			return false;
		
		Version newVersion = new Version();
		
		XmlNodeParser.XmlNode root = xml.getChildByName("terms");
		if (root == null)
			return false;
		
		int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			XmlNodeParser.XmlNode node = root.getChild(i);
			String nodeName = node.getName();
			if (nodeName.equals("version")) {
				String verStr = node.getText();
				
				try {
					verStr = verStr.replace("\"", "");
					String[] tabVer = verStr.split("\\.");
					int major = Integer.parseInt(tabVer[0]);
					int minor = Integer.parseInt(tabVer[1]);
					newVersion.setVersion(major, minor);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				if (DebugLog.infoEnabled)
					DebugLog.logWarning(TermsVersionChecker.class, "xmlParse "
							+ " find unknown tag." + "  tag:" + nodeName);
			}

		}
		if (xml != null) {
			xml.clear();
		}
		
		// Replaced even when no version element was found, which leaves version 0.0.
		this.version = newVersion;

		// XML有効性は問わない・・・・
		
		return true;
	}

	@Override
	public void onResult(String response, String statusCode) {
		// Only status "000" leads to parsing; any other code is appended to the "download error"
		// message.
		if (statusCode.equals("000")) {
			boolean result = parseVersionXml(response);
			if (result) {
				listener.onTermsReady();
			} else {
				listener.onTermsError("parse error");
			}
		} else
			listener.onTermsError("download error"+statusCode);
	}
	
	public Version getVersion() {
		return version;
	}

	/**
	 * Returns 0 once the task is started, or -1 if execute throws IllegalStateException; the
	 * listener is stored first because onResult calls it.
	 */
	public int fetchVersion(BaseDialogActivity activity, TermsCallback listener) {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(TermsVersionChecker.class, "getTermVersion start.");
		
		FirmwareDownloadTask task = new FirmwareDownloadTask("", this, activity, 0);
		String url = AppUtils.isGlobalBuild() ? TERMS_VERSION_ASEAN_URL : TERMS_VERSION_URL;
		task.setUri(url);
		this.listener = listener;
		try {
			task.execute();
			return 0;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return -1;
		}
	}

}
