package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubsite.BoardSite;

/**
 * The app's start under Robolectric, its host here (mvn -q test -Dtest=Start): starts the
 * stand-in site, launches MainActivity, waits until its first list has loaded, prints the rows
 * that the list shows and writes a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BoardSite site = BoardSite.start(BoardSite.DEFAULT_ROOT);
        try {
            // visible() attaches the window so the decor view gets a size; createBitmap rejects a
            // zero width or height.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            TestSupport.idleUntil(() -> {
                ListView list = (ListView) activity.findViewById(R.id.fragment_screen_list);
                return list != null && list.getCount() > 0;
            });
            ListView list = (ListView) activity.findViewById(R.id.fragment_screen_list);
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(((HashMap<?, ?>) list.getItemAtPosition(i)).get("notification"));
            }
            View window = activity.getWindow().getDecorView();
            // Real pixels come only from the native graphics mode set on the class.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            site.stop();
        }
    }
}
