/*
 * Robolectric tests of the Main activity. They check that it starts full screen with the WebView
 * set up and the kiosko bridge attached, that links leave the page, that the setup button and its
 * dialog work, that back asks before exiting, that printing goes over TCP, and that beeps and
 * alarms play. Every test gets a fresh activity from the field initializers, because JUnit makes a
 * new instance per test method. idle runs the tasks queued on the main looper so that posted work
 * is done before the asserts.
 */
package braledex.pasero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

  /**
   * Built through the full create-start-resume cycle, so the page has already been asked to load
   * its start URL.
   */
  Main main = Robolectric.buildActivity(Main.class).setup().get();
  WebView page = main.findViewById(R.id.webview);
  View setup = main.findViewById(R.id.setup);
  String url = main.getString(R.string.url_pasero);

  /**
   * Any asserts about work Main may post to the main thread need this call first.
   */
  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Clicking the setup view opens a dialog, and Robolectric keeps the latest one for the test.
   */
  AlertDialog openSetup() {
    setup.performClick();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void startsFullScreenOnThePage() {
    assertFalse(main.getSupportActionBar().isShowing());
    assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    assertTrue(page.getSettings().getJavaScriptEnabled());
    assertTrue(page.getSettings().getDomStorageEnabled());
    assertSame(main, shadowOf(page).getJavascriptInterface("kiosko"));
    assertTrue(url.startsWith("http://localhost"));
    assertEquals(url, shadowOf(page).getLastLoadedUrl());

    WebViewClient client = shadowOf(page).getWebViewClient();
    // URLs under the page's own address stay in the WebView (false). Any other URL is handed to an
    // activity with that URL as its data.
    assertFalse(client.shouldOverrideUrlLoading(page, url + "menu"));
    assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/pay"));
    assertEquals("https://elsewhere.example/pay", shadowOf(main).getNextStartedActivity().getDataString());
  }

  @Test
  public void longPressShowsSetupWhoseDialogReloadsOrCancels() {
    assertEquals(View.GONE, setup.getVisibility());
    // A long press is simulated by calling the WebView's listener directly.
    shadowOf(page).getOnLongClickListener().onLongClick(page); // what the WebView does on a long press
    assertEquals(View.VISIBLE, setup.getVisibility());
    // Three seconds of looper time pass, after which the button must be hidden again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(View.GONE, setup.getVisibility());

    AlertDialog dialog = openSetup();
    assertEquals("Pasero 1.1", shadowOf(dialog).getTitle().toString());
    // The log starts with the loaded URL and one newline.
    assertEquals(url + "\n", ((TextView) dialog.findViewById(R.id.log)).getText().toString());
    // Blanking the page first lets the next assert prove that the positive button reloaded the
    // URL.
    page.loadUrl("about:blank");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(url, shadowOf(page).getLastLoadedUrl());

    page.loadUrl("about:blank");
    dialog = openSetup();
    // The negative button only closes the dialog, so the page stays blank.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(dialog.isShowing());
    assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void backAsksBeforeExit() {
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    main.dispatchKeyEvent(back);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Are you sure you want to Exit?", shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(main.isFinishing());

    main.dispatchKeyEvent(back);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(main.isFinishing());
  }

  @Test
  public void reloadLoadsThePageAgain() {
    page.loadUrl("about:blank");
    main.reload();
    idle();
    assertEquals(url, shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void printSendsPlainTextToPort9100AndLogsAFailure() throws Exception {
    try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
      main.print("127.0.0.1", "Café Đà Nẵng");
      try (Socket socket = printer.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        assertEquals("Cafe Da Nang", in.readLine());
      }
    }
    // Nothing listens after the server socket closes, so this print fails. The length check needs
    // more in the log than the URL line alone.
    main.print("127.0.0.1", "nobody listens");
    String log = ((TextView) openSetup().findViewById(R.id.log)).getText().toString();
    assertTrue(log, log.startsWith(url + "\n") && log.length() > url.length() + 2);
  }

  @Test
  public void beepClicks() {
    final int[] played = {-1};
    // This subclass records the effect played; -1 means playSoundEffect was never called.
    main.audio = new AudioManager(main) {
      @Override
      public void playSoundEffect(int effect) { played[0] = effect; }
    };
    main.beep();
    assertEquals(AudioManager.FX_KEY_CLICK, played[0]);
  }

  @Test
  public void alarmSounds() {
    main.alarm();
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
  }
}
