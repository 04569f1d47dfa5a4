/*
 * Builds URLs for manual pages. Both public getters join, in this order, a label from
 * LabelProviderFactory plus "terms/apmode/", a language folder, "withWPS/" or "noWPS/", basePath
 * plus "/", and a file name. getHtmlUrl takes the file name from the air cleaner kind and
 * getProcedureUrl takes it from the product type. For example, kind "XY12B" with a Japanese locale
 * and WPS gives label + "terms/apmode/ja/withWPS/" + basePath + "/XY12.html". setAirCleanerKind
 * must be called before getHtmlUrl.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import app.LabelProviderFactory;
import app.wifi.RegionHelper;
import app.wifi.debug.DebugFlags;

/**
 * 取扱説明書URL生成クラス
 *
 */
public class ManualUrlBuilder {

    public static final String TAG = ManualUrlBuilder.class.getSimpleName();
    private String productType;
    private boolean withWps;
    private String basePath;
    private LabelProvider labelProvider;
    private Context context;
    private String airCleanerKind;

    /**
     * コンストラクタ。
     *
     * @param productType
     *            製品種別
     * @param withWps
     *            WPS対応可否
     * @param basePath
     *            基準パス
     */
    public ManualUrlBuilder(Context context, String productType, boolean withWps, String basePath) {
        this.context = context;
        this.productType = productType;
        this.withWps = withWps;
        this.basePath = basePath;
    }

    /**
     * 不要な接尾辞「B」を削除したファイル名を生成する。
     *
     * @return ファイル名
     */
    private String buildHtmlFileName() {

        if (DebugFlags.logging) {
            Log.d(TAG + "mAirCleanerKind", airCleanerKind);
        }

        String fileName = airCleanerKind;
        // Only a final B is removed: endsWith means the last B is the last character, so "XY12B"
        // becomes "XY12" while "XB12" stays as it is; a null kind throws NullPointerException.
        if(airCleanerKind.endsWith("B")) {
            int indexB = airCleanerKind.lastIndexOf("B");   // Bの位置を検索
            fileName = airCleanerKind.substring(0, indexB);    // Bを含まない部分のみを取得
        }
        fileName += ".html";
        return fileName;
    }

    /**
     * 機種ごとのナビゲーションとなるページ名を返す。
     *
     * @return ファイル名
     */
    private String selectProcedurePage(){
        // An unknown type gives an empty page, so the URL ends with the slash from getBasePath; a
        // null productType throws NullPointerException in the switch.
        switch (productType) {
            case "airCond":
                return "AirConditionerProcedure.html";
            case "airClean":
                return "AirCleanButtonSelect.html";
            default:
                return "";
        }
    }

    /**
     * basePath に「/」文字を連結する。
     *
     * @return basePath
     */
    private String getBasePath() {
        return basePath + "/";
    }

    /**
     * 取扱説明書URLの先頭部分を生成する。
     *
     * @return URL
     */
    private String buildTermsUrl() {
        // A new provider is created on every call, so each URL uses whatever label the factory
        // returns at that moment.
        labelProvider = new LabelProviderFactory().create();
        return labelProvider.getLabel() + "terms/apmode/";
    }

    /**
     * 言語コードを返す。
     *
     * @return 言語コード
     */
    private String getLanguageCode() {

        String language = Locale.getDefault()
                .getLanguage();
        if (DebugFlags.logging) {
            Log.d(TAG + "_language", language);
        }
        // Java reports Indonesian with the legacy code "in"; it is replaced by the current ISO
        // code "id".
        if ("in".equals(language)) {
            language = "id";
        }
        return language;
    }

    /**
     * 言語フォルダ名を返す。
     *
     * @return 言語フォルダ名
     */
    private String getLanguageFolder() {

        // 非AIR地域の場合は、言語フォルダをapmode_lang_path経由で取得
        if (RegionHelper.isNonAirRegion(context)) {
            // リソースIDを取得（存在しなければ0が返り、その場合は既定の言語フォルダを使用）
            int resId = context.getResources().getIdentifier("apmode_lang_path",
                "string", context.getPackageName());
            // An empty override string also falls through to the locale language folder, for
            // example "ja/".
            if (resId > 0){
                String altPath = context.getResources().getString(resId);
                if(altPath != null && !altPath.isEmpty()) {
                    if (DebugFlags.logging) {
                        Log.d(TAG + "_language(replace)", altPath);
                    }
                    return altPath + "/";
                }
            }
        }
        // 上に当てはまらない場合は、既定の言語コードをフォルダ名に使用
        return getLanguageCode() + "/";
    }

    /**
     * WPSフォルダ名を返す。
     *
     * @return WPSフォルダ名
     */
    private String getWpsFolder() {
        if (withWps) {
            return "withWPS/";
        } else {
            return "noWPS/";
        }
    }

    /**
     * URLを生成する。
     *
     * @return URL
     */
    public String getHtmlUrl() {
        return buildTermsUrl() + getLanguageFolder() + getWpsFolder() + getBasePath()
                + buildHtmlFileName();
    }

    /**
     * URLを生成する。
     *
     * @return URL
     */
    public String getProcedureUrl() {
        return buildTermsUrl() + getLanguageFolder() + getWpsFolder() + getBasePath() + selectProcedurePage();
    }

    public void setAirCleanerKind(String kind) {
        this.airCleanerKind = kind;
    }
}
