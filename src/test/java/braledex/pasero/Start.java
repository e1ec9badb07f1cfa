package braledex.pasero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// The start: Main built as Android builds it, in Robolectric, with this class in the page's
// part. It calls the bridge kiosko with each line of the file named by -Dcalls (a method and
// its arguments, the last taking the rest of the line) and prints what Main loads back.
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    ShadowWebView page = shadowOf((WebView) main.findViewById(R.id.webview));
    System.out.println("page: " + page.getLastLoadedUrl());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      String name = line.split(" ")[0];
      for (Method method : Main.class.getMethods()) {
        if (! method.getName().equals(name) || ! method.isAnnotationPresent(JavascriptInterface.class))
          continue;
        int n = method.getParameterCount();
        Object[] args = n == 0 ? new Object[0] : line.substring(name.length()).trim().split(" ", n);
        String before = page.getLastLoadedUrl();
        System.out.println("kiosko." + line);
        method.invoke(main, args);
        shadowOf(Looper.getMainLooper()).idle();
        String url = page.getLastLoadedUrl();
        // a new answer, even one of the same text as the last
        if (url != before && url.startsWith("javascript:")) System.out.println("  " + url);
      }
    }
  }
}
