/*
 * Base for modal fragments built from a layout ID passed in the "resId" argument: onCreateView
 * inflates it, wires outside taps and the Back key to the host's dismiss, then hands the root view
 * to the subclass's setupView. Subclasses also receive state through bindState. The nested
 * interfaces are the contracts that host activities implement. Both the click handler and the key
 * handler cast the activity to NavigationHost, so any host of these fragments must implement it.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.asean.R;

public abstract class BaseModalFragment extends Fragment {

    private int resId;

    /**
     * レイアウトリソースIDを取得し、<br/>
     *<br/>
     * 背景orダィアログ外をクリックした場合のリスナとキーリスナを設定ち、<br/>
     * 画面設定を行う。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments must be set before the fragment is shown, as subclass newInstance factories
        // do; without a bundle this line throws.
        resId = getArguments().getInt("resId");
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onCreateView <<");
        }
        // The layout must contain a ViewGroup with ID dismiss_outside, because the cast and click
        // listener below depend on it.
        View view = inflater.inflate(resId, container, false);

        ((ViewGroup) view.findViewById(R.id.dismiss_outside))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        ((NavigationHost) getActivity()).dismiss();
                    }
                });

        // Needed so the root view can take focus and receive the key events handled below.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both the down and up events of Back are consumed, so the activity's own back
                // handling never runs. Dismiss is called only on the up event, so one press
                // dismisses once.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        ((NavigationHost) getActivity()).dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        // Runs last, after the inflated view has its shared listeners and before the view is
        // returned.
        setupView(view);

        return view;
    }

    public abstract void setupView(final View rootView);

    public abstract void bindState(final ExpiringInfo info);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onActivityCreated <<");
        }
        super.onActivityCreated(savedInstanceState);
    }

    public interface NavigationHost {
        void dismiss();
        ApplianceInfo getNavigator();
        DeviceController getMenu();
    }

    public interface OptionHost {
        void dismiss();
        ApplianceInfo getNavigator();
        View findView(int id);
        void showMessage(final String message, final BaseDialogActivity.MessageListener listener);
        void showProgress(final String message);
        void hideProgress();
        void onItemSelected(CommandBuilder command);
    }

    public interface Completable {
        void onDone();
    }

    public interface ActivityHost {
        void dismiss();
        ApplianceInfo getNavigator();
        View findView(final int resid);
        void showMessage(final String message, final BaseDialogActivity.MessageListener listener);
        void showProgress(final String message);
        void applyDimensions(final int id, final float horizontalPct, final int verticalPaddingPct);
        void dismissProgress();
    }

    public interface BackListener {
        void onBack();
    }

    public interface Refreshable {
        void refresh();
    }
}
