// Stand-in for the host audio-player app (which cannot be had here), played under Robolectric by the start runs and host-side tests.
package io.github.velrinex.dlsitesoundfloat.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Plays the host's player page: a cover image tagged PLAYER_THUMBNAIL on a dark page. */
public class PlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101018);
        Bitmap cover = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setShader(new LinearGradient(0, 0, 300, 300, 0xFFE0457B, 0xFF3A2C8F, Shader.TileMode.CLAMP));
        new Canvas(cover).drawRect(0, 0, 300, 300, p);
        p.setShader(null);
        p.setColor(Color.WHITE);
        new Canvas(cover).drawCircle(150, 150, 60, p);
        ImageView thumb = new ImageView(this);
        thumb.setTag("PLAYER_THUMBNAIL");
        thumb.setImageBitmap(cover);
        root.addView(thumb, new FrameLayout.LayoutParams(600, 600, Gravity.CENTER));
        setContentView(root);
    }
}
