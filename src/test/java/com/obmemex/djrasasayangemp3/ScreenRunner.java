package com.obmemex.djrasasayangemp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a screen in the host the way the launcher does, and saves a picture of it to
 * target/screens/<screen>.png. Run: mvn test -Dtest=ScreenRunner -Dscreen=Audio612462
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio612462");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName,
                        info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                new Fixtures.Host();
                Activity activity = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                View root = activity.getWindow().getDecorView();
                Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                new File("target/screens").mkdirs();
                try (FileOutputStream out = new FileOutputStream("target/screens/" + screen + ".png")) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no launcher screen " + screen);
    }
}
