/*
 * Base fragment that gives presenter-backed screens progress dialogs, message and confirm dialogs,
 * lifecycle logging and a paused flag. Dialogs answer through onActivityResult: message dialogs
 * use request code 1, which is swallowed here, and confirms use code 2, which goes to the default
 * branch. Progress dialogs are tagged with ProgressDialogFragment.TAG plus the message resource
 * id, so showProgress and dismissProgress must be given the same resId. The presenter is detached
 * in onDetach.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.wifi.debug.DebugFlags;

public class BaseFragment<V extends Presenter> extends Fragment implements ProgressView<V> {

    protected V presenter;

    /**
     * False after onResume and true after onPause; it also reads false before the first onResume.
     */
    public boolean paused;

    protected Navigator navigator;

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    public void onMessageDialog(Navigator navigator) {
    }

    /**
     * Uses request code 1, which onActivityResult below ignores, so pressing OK only closes the
     * dialog unless a subclass overrides onActivityResult.
     */
    public void showMessage(String message) {
        MessageDialogFragment.show(this, 1, message);
        Log.d(this.getClass().getSimpleName(), message);
    }

    @Override
    public void showUiMessage(UiMessage message) {
        switch (message.getKind()) {
            case TOAST:
                Toast.makeText(getContext(), message.getText(), Toast.LENGTH_SHORT)
                        .show();
                break;
            case DIALOG:
                showMessage(message.getText());
                break;
            default:
                return;
        }
        Log.d(this.getClass().getSimpleName(), message.getText());
    }

    /**
     * The answer reaches targetFragment as onActivityResult with request code 2, which falls to
     * the default branch, so a subclass must override onActivityResult to act on it.
     */
    public void showConfirm(Fragment targetFragment, String title,
                            String message, String button1, String button2) {
        ConfirmDialogFragment.show(targetFragment, 2, title, message, button1, button2);
    }

    public void dismissProgressDialogs() {
        // Reads the activity's top-level fragment list, so every ProgressDialogFragment there is
        // dismissed whatever its tag; the fragment must be attached for getActivity to return an
        // activity.
        List<Fragment> fragments = getActivity().getSupportFragmentManager()
                .getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof ProgressDialogFragment) {
                    ((ProgressDialogFragment) f).dismiss();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (DebugFlags.logging) {
            Log.d(this.getClass().getSimpleName(), "---- onAttach ----");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DebugFlags.logging) {
            Log.d(this.getClass().getSimpleName(), "---- onResume ----");
        }
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DebugFlags.logging) {
            Log.d(this.getClass().getSimpleName(), "---- onPause ----");
        }
        paused = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (DebugFlags.logging) {
            Log.d(this.getClass().getSimpleName(), "---- onDetach ----");
        }
        if (presenter != null) {
            // Releases the presenter when the fragment leaves its activity; the presenter field
            // itself stays set.
            presenter.detach();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // MessageDialog
            case 1:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void showProgress(int resId) {
        String message = getContext().getString(resId);
        if (DebugFlags.logging) {
            Log.d(this.getClass().getSimpleName(), "showProgressIndicator:" + message);
        }
        ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(message);
        // Putting resId in the tag lets several progress dialogs coexist and lets
        // dismissProgress(resId) find this one.
        pdf.show(getFragmentManager(), ProgressDialogFragment.TAG + resId);
    }

    @Override
    public void dismissProgress(int resId) {
        // show() commits its transaction asynchronously, so pending transactions run first;
        // otherwise a dismiss right after showProgress would not find the dialog by tag and it
        // would stay on screen.
        boolean executed = getFragmentManager().executePendingTransactions();
        String message = getContext().getString(resId);
        if (DebugFlags.logging) {
            Log.d(this.getClass().getSimpleName(), "dismissProgressIndicator:" + message
                    + ", And pending transactions are executed ?:" + executed);
        }
        Fragment f = getFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG + resId);
        if (f instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) f).dismiss();
        }
    }

    public interface Listener {
        void onDismissed();
    }

    public interface Navigator {
        void setup();

        void attachTo(BaseFragment fragment);

        void navigateTo(Class<?> cls);
    }
}
