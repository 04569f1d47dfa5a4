package jp.co.welrirel.hms.smartlink;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * タブ表示用ページアダプター.
 *
 */
public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final List<TabInfo> tabs = new ArrayList<TabInfo>();

    /**
     * コンストラクタ.
     *
     * @param fm フラグメントマネージャ
     */
    public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.FragmentPagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        return tabs.size();
    }

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        return tabs.get(position).getFragment();
    }

    /**
     * タブを追加.
     *
     * @param info タブ情報
     */
    public void addTab(TabInfo info) {
        tabs.add(info);
    }

    /**
     * タブ情報を取得.
     *
     * @param position ポジション
     * @return タブ情報
     */
    public TabInfo getTab(int position) {
        return tabs.get(position);
    }

    /**
     * タブ情報を取得.
     *
     * @return タブ情報
     */
    public List<TabInfo> getTabs() {
        return tabs;
    }

    /**
     * タブ情報クラス.
     *
     */
    public static class TabInfo {

        private final Fragment fragment;
        private final int titleResId;
        private final int iconResId;

        /**
         * コンストラクタ.
         *
         * @param fragment フラグメント
         * @param tag タグ文字列
         * @param titleResId タイトル用リソース ID
         * @param iconResId アイコン用リソース ID
         */
        public TabInfo(Fragment fragment, String tag, int titleResId, int iconResId) {
            this.fragment = fragment;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
        }

        /**
         * タイトルリソース ID を取得.
         *
         * @return タイトルリソース ID
         */
        public int getTitleResId() {
            return titleResId;
        }

        /**
         * フラグメントを取得.
         *
         * @return フラグメント
         */
        public Fragment getFragment() {
            return fragment;
        }

        /**
         * アイコンリソース ID を取得.
         *
         * @return アイコンリソース ID
         */
        public int getIconResId() {
            return iconResId;
        }
    }
}
