/*
 * Downloads CSV text over HTTP from a configurable base address and parses it into lookup maps. A
 * caller sets the base with setAddress, and then readSpecVersions or readSpec starts a
 * CsvDownloadTask. That task delivers the text to an OnDownloadListener on the main thread, and
 * the listener can pass it to parseSpecs or parseSpecLines. The downloader rejoins lines with
 * "\r\n", which is exactly the separator both parsers split on, so the two must change together.
 * The base address is a static field, so one setting applies to every download.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.dialog.ServerConfig;

public class SpecLoader {
    /**
     * CSVファイル名の前に付けるアドレス
     */
    private static String baseUrl = "";

    private SpecLoader() {
    }

    public interface OnDownloadListener {
        /**
         * result is true when the body was read without an IOException; string is the body with
         * "\r\n" after each line, or null when the download failed.
         */
        void onResult(boolean result, String string);
    }

    /**
     * If setAddress was never called, the URL has no scheme, new URL throws MalformedURLException
     * (an IOException), and the listener gets false.
     */
    public static void readSpecVersions(OnDownloadListener listener) {
        CsvDownloadTask csvDownloadTask = new CsvDownloadTask(baseUrl + "spec_versions.csv", listener);
        csvDownloadTask.execute();
    }

    public static void readSpec(String url, OnDownloadListener listener) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(SpecLoader.class, String.format(Locale.JAPAN, "readSpec url[%s]", url));
        }
        // The argument is appended to baseUrl unchanged, so it must be a path relative to the
        // configured address.
        CsvDownloadTask csvDownloadTask = new CsvDownloadTask(baseUrl + url, listener);
        csvDownloadTask.execute();
    }

    /**
     * Must run before any download; the value stays until the next call.
     */
    public static void setAddress(ServerConfig serverConfig) {
        baseUrl = serverConfig.getSpecBaseUrl();
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(SpecLoader.class, String.format(Locale.JAPAN, "address[%s]", baseUrl));
        }
    }

    /**
     * One-shot task: the URL and listener come through the constructor, and any arguments passed
     * to execute are ignored.
     */
    public static class CsvDownloadTask extends AsyncTask<String, Void, Boolean> {

        private String url = "";
        private OnDownloadListener listener = null;
        /**
         * Stays null when the request fails; onPostExecute hands it to the listener together with
         * the success flag.
         */
        private String result = null;

        public CsvDownloadTask(String url, OnDownloadListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(CsvDownloadTask.class, String.format(Locale.JAPAN, "downloadCsv[%s]", url));
            }
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            boolean result = false;
            try {
                // Any IOException from here on, including an HTTP error response surfaced by
                // getInputStream, jumps to the catch and leaves the flag false.
                URL connectUrl = new URL(url);
                urlConnection = (HttpURLConnection) connectUrl.openConnection();
                // HTTP Methodの指定
                urlConnection.setRequestMethod("GET");
                // Waits up to 5 seconds to connect and 10 seconds between reads before failing
                // with an IOException.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();
                in = urlConnection.getInputStream();

                if (in != null) {

                    StringBuilder stringBuilder = new StringBuilder();
                    // Decodes with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;
                    // readLine strips CR, LF or CRLF endings and each line is re-terminated with
                    // "\r\n", so "a\nb" becomes "a\r\nb\r\n".
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append("\r\n");
                    }
                    this.result = stringBuilder.toString();
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), String.format(Locale.JAPAN, "doInBackground result[%s]", this.result));
                    }
                }
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), "IOException");
                }
            } finally {
                // Both are released whether or not the read succeeded; an error while closing is
                // only printed and leaves the returned flag unchanged.
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        } // doInBackground()

        @Override
        protected void onPreExecute() {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(CsvDownloadTask.class, "onPreExecute");
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(CsvDownloadTask.class, "onProgressUpdate");
            }
        }

        /**
         * Runs on the main thread after doInBackground; with a null listener the result is
         * dropped.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(CsvDownloadTask.class, String.format(Locale.JAPAN, "onPostExecute[%s]", result.toString()));
            }
            if (listener != null) {
                listener.onResult(result, this.result);
            }
        }
    }

    /**
     * Maps each line's model column to the whole raw line. Lines that SpecEntry rejects, such as
     * blanks, rows with fewer than five fields or a non-numeric year, are skipped, and when two
     * lines share a model the later one wins. Null or empty input gives an empty map.
     */
    public static Map<String, String> parseSpecLines(String string) {
        Map<String, String> result = new HashMap<>();

        if (string != null && !string.isEmpty()) {
            // split drops trailing empty strings, so the final "\r\n" added by the download yields
            // no extra line.
            String[] lines = string.split("\r\n");
            for (String line : lines) {
                try {
                    SpecEntry specEntry = new SpecEntry(line);
                    result.put(specEntry.model, line);
                } catch (Exception ignore) {
                }
            }
        }

        return result;
    }

    /**
     * Maps each line's first column to its SpecVersion and skips rows with fewer than three
     * fields; a repeated key keeps the last row. For "A1, 3, a1.csv" the entry is A1 with version
     * 3 and url "a1.csv".
     */
    public static Map<String, SpecVersion> parseSpecs(String string) {
        Map<String, SpecVersion> result = new HashMap<>();

        if (string != null && !string.isEmpty()) {
            String[] lines = string.split("\r\n");
            for (String line : lines) {
                try {
                    SpecVersion specVersion = new SpecVersion(line);
                    result.put(specVersion.eoj, specVersion);
                } catch (Exception ignore) {
                }
            }
        }
        return result;
    }

    public static class SpecVersion implements Serializable {
        public final String eoj;
        public final Integer version;
        public final String url;

        public SpecVersion(String line) throws Exception {
            String[] elements = line.split(",");
            if (elements.length < 3) {
                throw new Exception();
            }
            final String v = elements[1].trim();
            // A version that is not an integer is logged and stored as 0 rather than rejecting the
            // line.
            int version = 0;
            try {
                version = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            this.eoj = elements[0].trim();
            this.version = version;
            this.url = elements[2].trim();
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(SpecLoader.class, String.format(Locale.JAPAN, "SpecVersions eoj[%s] version[%d] url[%s]", eoj, version, url));
            }
        }
    }

    public static class SpecEntry {
        public final String eoj;
        public final int year;
        public final String model;
        public final String property;
        public final int option;

        public SpecEntry(String line) throws Exception {
            String[] elements = line.split(",");
            // Fewer than five columns rejects the line; columns after the fifth are ignored.
            if (elements.length < 5) {
                throw new Exception();
            }

            //eoj、年式、モデル、プロパティ、オプション
            this.eoj = elements[0].trim();
            // Unlike the option column, a non-numeric year throws NumberFormatException, which
            // makes parseSpecLines skip the line.
            this.year = Integer.parseInt(elements[1].trim());
            this.model = elements[2].trim();
            this.property = elements[3].trim();
            int option = 0;
            try {
                option = Integer.parseInt(elements[4].trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            this.option = option;

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(SpecLoader.class, String.format(Locale.JAPAN, "Spec eoj[%s] year[%d] model[%s] property[%s] option[%d]", eoj, year, model, property, option));
            }
        }
    }
}
