/*
 * Demo slideshow that shows five fixed images one at a time and advances on each tap of the image.
 * A tap after the last image resets the index and closes the screen.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.asean.R;

public class DemoImageViewActivity extends AppCompatActivity {

    private int imageIndex = 0;
    private ImageView imageView;
    /**
     * Drawable ids in display order, filled once by the static initializer and shared by all
     * instances.
     */
    private static ArrayList<Integer> imageIds;
    static {
        imageIds = new ArrayList<Integer>() {
            {
                add(R.drawable.demo_image_home);
                add(R.drawable.demo_image_airclean);
                add(R.drawable.demo_image_airclean_menu);
                add(R.drawable.demo_image_airclean_consume);
                add(R.drawable.demo_image_airclean_elec);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity_image_view);
        // Reset on every creation, so a new instance always starts with the first image.
        imageIndex = 0;

        imageView = (ImageView) findViewById(R.id.main_image);
        imageView.setImageResource(imageIds.get(imageIndex));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageIndex++;
                // With five images, the fifth tap raises the index to 5, which equals the size, so
                // the activity finishes instead of showing another image.
                if (imageIndex >= imageIds.size()) {
                    imageIndex = 0;
                    finish();
                }
                else {
                    imageView.setImageResource(imageIds.get(imageIndex));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
