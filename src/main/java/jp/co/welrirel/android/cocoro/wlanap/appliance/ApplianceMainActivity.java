/*
 * Activity that hosts the appliance setup screens in one fragment container and serves as their
 * Navigator. onCreate builds an ApplianceConnectionFragment and places it in the container. Later
 * screens arrive through attachTo, which also makes this activity the new fragment's navigator.
 * navigateTo starts another activity. onActivityResult finishes this activity only when request
 * code 999 returns RESULT_OK.
 */
package jp.co.welrirel.android.cocoro.wlanap.appliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.hms.smartlink.asean.R;

public class ApplianceMainActivity extends AppCompatActivity implements BaseFragment.Navigator {

    /**
     * Set by initFragment, which onCreate has to call before the first transaction uses this
     * field.
     */
    Fragment fragment;

    /**
     * <pre>
     * Overrides:
     *  前の画面に戻る
     * </pre>
     */
    @Override
    public void setup() {
        // WifiConnectFragment calls this when the toolbar home item is selected.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * <pre>
     * Overrides:
     *  Navigator インタフェースで定義された遷移先を登録するメソッドを実装する
     * </pre>
     *
     * @param fragment 遷移先のフラグメント
     */
    @Override
    public void attachTo(BaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The navigator is set before the transaction is committed, so the fragment already has it
        // once it is shown.
        fragment.setNavigator(this);
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void initFragment() {

        fragment = new ApplianceConnectionFragment();
    }


    /**
     * @param cls 遷移先のActivityクラス
     */
    @Override
    public void navigateTo(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * @param requestCode アプリから起動する際のコード
     * @param resultCode アプリを終了する際のコード
     * @param data Intent の返り値
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 999:
                if (resultCode == Activity.RESULT_OK) {
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so a back press never closes the activity on its own. Each listed
        // fragment that implements Listener and is visible is sent onDismissed instead.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (null != f) {
                if((f instanceof BaseFragment.Listener) && f.isVisible()){
                    ((BaseFragment.Listener) f).onDismissed();
                }
            }
        }
    }

    /**
     * <pre>
     * Initialize:
     *  アクティビティの生成
     * </pre>
     *
     * @param savedInstanceState 保存されていた状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the transaction below, or the container would be given a null fragment.
        initFragment();
        setContentView(R.layout.activity_wlan_aplist);
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(
                    R.id.fragment_container, fragment);
            ft.commit();
        }
    }

}
