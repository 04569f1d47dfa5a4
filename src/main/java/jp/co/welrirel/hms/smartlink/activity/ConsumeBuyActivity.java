/*
 * Helps the user buy a consumable. It shows the product name passed by createIntent and offers two
 * buttons: one runs a web search for that name, the other opens a fixed support page, both through
 * ACTION_VIEW intents. The splash redirect check runs in onCreate and again in onPostCreate.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.asean.R;

public class ConsumeBuyActivity extends BaseDialogActivity {
    /** 本 Activity のアクション文字列. */
    public static final String ACTION_CONSUME_BUY = AppModel.PACKAGE_NAME + ".CONSUME_BUY";

    /**
     * The name is stored under "consume_product_name", the key onCreate reads back.
     */
    public static Intent createIntent(Intent intent, String consumeName) {
        intent.setAction(ACTION_CONSUME_BUY);
        intent.putExtra("consume_product_name", consumeName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), ">> onCreate <<");
        }

        // When this reports a redirect, onCreate returns before the layout is set, so none of the
        // views below are looked up.
        if (isRedirectingToSplash()) {
            return;
        }
        setContentView(R.layout.activity_consume_buy);
        
        // In the global build the support button is set to GONE, which also frees its space in the
        // layout.
        if (AppUtils.isGlobalBuild()) {
            View sharpSupportButton = findViewById(R.id.sharp_support);
            sharpSupportButton.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // Declared final so the search button's listener can capture it.
        final String productName = intent.getStringExtra("consume_product_name");

        EditText textProduct = (EditText) findViewById(R.id.consume_product_name);
        textProduct.setText(productName);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Toolbar navigation goes straight to back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button searchWebButton = (Button) findViewById(R.id.search_web);
        searchWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes spaces and reserved characters, so "Filter A/B" becomes
                // "Filter%20A%2FB" and the whole name stays one query value.
                String uriString = "http://google.com/search?q=" + Uri.encode(productName);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                startActivity(myIntent);
            }
        });

        Button searchSharpButton = (Button) findViewById(R.id.search_sharp);
        searchSharpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-support.example/support/sp/air_purifier/fl.html"));
                startActivity(myIntent);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called again after creation finishes; its result is not used here.
        isRedirectingToSplash();
    }
}
