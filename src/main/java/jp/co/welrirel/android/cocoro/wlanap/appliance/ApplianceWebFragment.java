/*
 * Shows a setup manual page in a WebView and keeps a Next button disabled until the reader has
 * reached the end of each page. The "routerKind" and "buttonKind" arguments choose the button
 * text, toolbar title, app bar visibility and appliance kind. ManualUrlBuilder combines these with
 * the region to produce the first page address. Page-load and scroll callbacks disable and
 * re-enable the button and tint its icon to match. JavaScript can call through the "apmode" bridge
 * to open a support page in a browser, or to choose an air-cleaner model, which loads a new page
 * through showUrl. Next requires Wi-Fi, then either opens WlanAPListActivity for "noWps" or
 * returns home. Back first steps through WebView history.
 */
package jp.co.welrirel.android.cocoro.wlanap.appliance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import app.wifi.RegionHelper;
import app.wifi.WifiHelper;
import app.wifi.debug.DebugFlags;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.ManualUrlBuilder;
import jp.co.welrirel.android.cocoro.wlanap.common.MessageDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.WebViewWithScrollCallback;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

public class ApplianceWebFragment extends BaseFragment implements View.OnClickListener, BaseFragment.Listener{

  public static final String TAG = ApplianceWebFragment.class.getSimpleName();

  /**
   * True only when the "routerKind" argument is exactly "wps"; it picks the button text, size and
   * title, and is passed to ManualUrlBuilder.
   */
  private boolean isWps;

  private Button nextButton;

  /**
   * One drawable instance shared by every enable and disable path, so a tint set on it changes the
   * icon shown on the button.
   */
  private Drawable buttonIcon;

  private AppBarLayout appBarLayout;

  /**
   * Read by showUrl on every load to decide whether to show the app bar and disable Next. It
   * starts false, is set true only for "airCond", is changed by selectAirCleanId, and is cleared
   * after a back step.
   */
  private boolean appBarVisible = true;

  /**
   * Assigned only by initWebView, which runs only for the two known buttonKind values; it is
   * nulled in onDestroy, and the delayed page-finished check tests for that.
   */
  private WebViewWithScrollCallback webView;

  private String buttonKind;

  private String applianceKind;

  /**
   * Holds the value from RegionHelper.getRegion, which is passed to ManualUrlBuilder as its last
   * argument.
   */
  private String url;

  private String routerKind;

  private Navigator mainActivity;

  /**
   * Shared with the JavaScript bridge, which changes its air-cleaner kind before asking it for the
   * next page address.
   */
  private ManualUrlBuilder urlBuilder;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

      View view = inflater.inflate(R.layout.fragment_appliance_web, container, false);
      nextButton = (Button) view.findViewById(R.id.next_button);
      nextButton.setOnClickListener(this);
      buttonIcon = getContext().getResources().getDrawable(R.drawable.aplib_next_button_icon);
      // setCompoundDrawables uses the drawable's bounds as given, so the icon is drawn as a 72×72
      // pixel square whatever its intrinsic size.
      buttonIcon.setBounds(0, 0, 72, 72);
      setHasOptionsMenu(true);
      // Reset here so only the "airCond" branch below turns the app bar on for the first load.
      appBarVisible = false;
      appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
      final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
      final AppCompatActivity activity =
              (AppCompatActivity) getActivity();
      activity.setSupportActionBar(toolbar);
      if (activity.getSupportActionBar() != null) {
          activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
      final int textSize;
      // Any value other than "wps", including a missing argument, is treated as a non-WPS router.
      routerKind = getArguments().getString("routerKind");
      if ("wps".equals(routerKind)) {
          textSize = getResources().getDimensionPixelSize(R.dimen.aplib_wps_next_button_text_size);
          nextButton.setText(R.string.aplib_wps_next_button);
          isWps = true;
      } else {
          textSize = getResources().getDimensionPixelSize(R.dimen.aplib_next_button_text_size);
          nextButton.setText(R.string.aplib_next_button);
          isWps = false;
      }
      // getDimensionPixelSize already returns pixels, so the unit must be PX; passing SP would
      // scale the size a second time.
      nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

      buttonKind  = getArguments().getString("buttonKind");
      // buttonKind must be present, because a switch on a null String throws NullPointerException.
      // Any other value only logs, leaving applianceKind null and initWebView unrun.
      switch (buttonKind){
          case "airCond":
              appBarLayout.setVisibility(View.VISIBLE);
              applianceKind = "airCond";
              initWebView(view);
              toolbar.setTitle(isWps ? R.string.aplib_air_cond_wps_title : R.string.aplib_air_cond_title);
              appBarVisible = true;
              break;
          case "airClean":
              appBarLayout.setVisibility(View.GONE);
              applianceKind = "airClean";
              initWebView(view);
              toolbar.setTitle(isWps ? R.string.aplib_air_clean_wps_title : R.string.aplib_air_clean_title);
              break;
          default:
              if (DebugFlags.logging) {
                  Log.d("DEFAULT buttonId", String.valueOf(buttonKind));
              }
              break;
      }
      url = RegionHelper.getRegion(getContext());
      urlBuilder = new ManualUrlBuilder(getContext(),applianceKind,isWps,url);
      // Loads the first procedure page; showUrl applies appBarVisible as set by the switch above.
      showUrl(urlBuilder.getProcedureUrl());

      return view;
  }

  @Override
  public void onDestroy() {

      // Releases the WebView's resources; nulling it makes the delayed check in onPageFinished
      // skip its work if it fires after this point.
      webView.destroy();
      webView = null;
      super.onDestroy();
  }

    @Override
    public void onDetach() {
        // Clears the navigator so nothing navigates through an activity the fragment has left.
        mainActivity = null;
        super.onDetach();
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            onDismissed();
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


  @Override
  public void onDismissed() {

      // Back walks the WebView history first, so a page chosen through selectAirCleanId is left
      // before the fragment itself is popped.
      if (webView.canGoBack()) {
          if (DebugFlags.logging) {
              Log.d(TAG, "---- onBackPressed ---- (Go back to before page.)");
          }
          webView.goBack();
          // The page restored by goBack is shown without the app bar, and the flag is cleared to
          // match for later showUrl calls.
          appBarLayout.setVisibility(View.GONE);
          appBarVisible = false;

      } else {
          if (DebugFlags.logging) {
              Log.d(TAG, "---- onBackPressed ---- (pop back stack.)");
          }
          getFragmentManager().popBackStack();
      }
  }


  public void initWebView(View view) {
      webView = (WebViewWithScrollCallback) view.findViewById(R.id.web_view);

      webView.setWebViewClient(new WebViewClient() {

          @Override
          public void onPageFinished(WebView view, String url) {
                if (DebugFlags.logging) {
                    Log.d("WebView", "onPageFinished " + url);
                }

                // The scroll callbacks act only while getOnScrollEnd() is false, so clearing the
                // flag here re-enables them for the new page.
                if (webView.getOnScrollEnd()) {
                    webView.setOnScrollEnd(false);
                }

                // A page short enough to need no scrolling enables the button right away
                Handler handler = new Handler();
                // The check runs 100 ms after the page finishes; if needsScrolling() is false, the
                // reader never scrolls, so Next is enabled here instead of in onScrollEnd.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (webView != null && !webView.needsScrolling()) {
                            Log.d(TAG, "onPageFinished() isNeededToScroll is false");
                            nextButton.setEnabled(true);
                            buttonIcon.setColorFilter(getResources().getColor(R.color.aplib_button_icon_enabled), PorterDuff.Mode.SRC_IN);
                            nextButton.setCompoundDrawables(null, null, buttonIcon, null);
                        }
                    }
                }, 100);
          }

          @Override
          public void onPageStarted(WebView webView, String url, Bitmap icon) {
              super.onPageStarted(webView, url, icon);
              // Every new page starts with Next disabled and grey, so reaching the end of one page
              // never carries over to the next.
              nextButton.setEnabled(false);
              buttonIcon.setColorFilter(getResources().getColor(R.color.aplib_button_icon_disabled), PorterDuff.Mode.SRC_IN);
              nextButton.setCompoundDrawables(null, null, buttonIcon, null);
          }

      });

      final WebBridge wb = new WebBridge(getContext());
      final WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      // Page scripts reach the bridge's @JavascriptInterface methods through the global name
      // "apmode"; this only works because JavaScript was enabled on the line above.
      webView.addJavascriptInterface(wb, "apmode");

      // Every load is fetched from the network rather than the cache, so updated manual pages show
      // immediately.
      webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setOnScrollCallback(
                new WebViewWithScrollCallback.OnScrollListener() {
                    @Override
                    public void onScrollEnd() {
                        // Reaching the bottom of the page enables Next and tints its icon with the
                        // enabled colour.
                        if (!webView.getOnScrollEnd()) {
                            nextButton.setEnabled(true);
                            buttonIcon.setColorFilter(getResources().getColor(R.color.aplib_button_icon_enabled), PorterDuff.Mode.SRC_IN);
                            nextButton.setCompoundDrawables(null, null, buttonIcon, null);
                        }

                    }

                    @Override
                    public void onScrolled(int x, int y) {
                        // Any scroll away from the end disables Next again and greys the icon, so
                        // the button is enabled only while the bottom is reached.
                        if (!webView.getOnScrollEnd()) {
                            nextButton.setEnabled(false);
                            buttonIcon.setColorFilter(getResources().getColor(R.color.aplib_button_icon_disabled), PorterDuff.Mode.SRC_IN);
                        }
                    }

                    @Override
                    public void onAttached() {
                        // Next starts disabled when the scroll listener is attached, before any
                        // page has loaded.
                        nextButton.setEnabled(false);

                    }
                }
        );
    }

  public void showUrl(final String procedureUrl) {
      if (DebugFlags.logging) {
          Log.d(TAG, procedureUrl);
      }
      // Bridge methods such as selectAirCleanId are called on WebView's JavaScript thread, not the
      // UI thread, so the view updates and loadUrl are posted to the UI thread here.
      final Runnable run = new Runnable() {
            @Override
            public void run() {
                // When the app bar is to be shown, Next is also disabled and greyed before the
                // page loads.
                if(appBarVisible){
                    nextButton.setEnabled(false);
                    buttonIcon.setColorFilter(getResources().getColor(R.color.aplib_button_icon_disabled), PorterDuff.Mode.SRC_IN);
                    nextButton.setCompoundDrawables(null, null, buttonIcon, null);
                    appBarLayout.setVisibility(View.VISIBLE);
                }else{
                    appBarLayout.setVisibility(View.GONE);
                }
                webView.loadUrl(procedureUrl);
            }
        };
       getActivity().runOnUiThread(run);

  }

  @Override
  public void onClick(final View view) {

      if (view.getId() == R.id.next_button) {
          // Without Wi-Fi, neither next step is taken; a message dialog with request code 1 is
          // shown instead.
          if(WifiHelper.isWifiConnected(getActivity().getApplicationContext())){
              if (DebugFlags.logging) {
                  Log.d(TAG, "bottom next Button");
              }
              // Only "noWps" opens the access-point list; "wps" or a missing routerKind returns
              // home with code 1 and finishes the activity.
              if ("noWps".equals(routerKind)) {
                  mainActivity.navigateTo(WlanAPListActivity.class);
              } else {
                  RegionHelper.returnToHome(getContext(), 1);
                  getActivity().finish();
              }

          }else{
              MessageDialogFragment.show(this,
                      1, R.string.aplib_no_wifi_connection);
          }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        // As in the other screens, the host must be an ApplianceMainActivity; onDetach clears this
        // reference again.
        mainActivity = (ApplianceMainActivity) activity;
        super.onAttach(activity);
    }

  private class WebBridge {
       public WebBridge(final Context context){
       }

      @JavascriptInterface
      public void openSupportPage(final String openSupportPage){

          if (DebugFlags.logging) {
              Log.d(TAG, openSupportPage);
          }
          // Only a web address is opened; a string of any other scheme is ignored.
          final Uri uri = Uri.parse(openSupportPage);
          if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
              final Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);

              startActivity(webIntent);
          }
      }

      @JavascriptInterface
      public void selectAirCleanId(final String airCleanId){
          if (DebugFlags.logging) {
              Log.d("AirCleanId", airCleanId);
          }
          // Changes the shared builder, so getHtmlUrl reflects the chosen model; later calls also
          // see this kind.
          urlBuilder.setAirCleanerKind(airCleanId);
          String htmlUrl = urlBuilder.getHtmlUrl();
          if (DebugFlags.logging) {
              Log.d(TAG  + "_URL", htmlUrl);
          }
          // An id containing "KI75Select" loads its page without the app bar; any other id shows
          // the bar and starts that page with Next disabled.
          if(airCleanId.contains("KI75Select")) {
              appBarVisible = false;
          }else{
              appBarVisible = true;
          }
          showUrl(htmlUrl);
      }
    }
}
