/*
 * Runs a full-screen kiosk around one WebView that loads the shop page named by the string
 * resource "url_pasero" and exposes this activity to that page's JavaScript as "kiosko". Payment
 * commands arrive as JSON text in pago_send: an "init" of type "pax" creates the PAX terminal
 * object, and the pago field holds it for the commands that follow. Receipts go to a network
 * printer, and the bridge also offers sounds and reload. Results return to the page through post,
 * which calls a named JavaScript function with one string. Messages passed to log are shown in a
 * setup dialog, which opens when the hidden setup view is tapped within 3 seconds of a long press.
 */
package braledex.pasero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;

import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.Normalizer;

public class Main extends AppCompatActivity {

  /**
   * Alias of the activity, used for resource lookups, the layout inflater and dialog builders.
   */
  final Context context = this;
  /**
   * Read only by hideSystemUi; setting it false makes that method clear all system UI flags so the
   * bars come back.
   */
  boolean fullscreen = true;

  AudioManager audio = null;
  /**
   * Stays null until the page sends an init of type "pax"; until then pago_send parses the JSON
   * but forwards nothing.
   */
  Pago pago; // Payment terminal

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.main);

    final View setup = findViewById(R.id.setup);
    setup.setOnClickListener(new View.OnClickListener() { 
      public void onClick(View v) {
        setup.setVisibility(View.GONE);
        setup();
      }
    });

    WebView view = findViewById(R.id.webview);
    view.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only the shop's own site stays here with the kiosko bridge; other sites open outside
        if (String.valueOf(Uri.parse(url).getHost()).equalsIgnoreCase(Uri.parse(getString("url_pasero")).getHost())) return false;
        // Returning true keeps the WebView from loading a foreign link even when no app can open
        // it; that failure is only logged. String.valueOf above turns a missing host into the text
        // "null", so the comparison never throws.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { log(e.getMessage()); }
        return true;
      }
    });

    // A long press shows the setup view for 3000 ms; a tap inside that window hides it and opens
    // the setup dialog.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
        setup.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                setup.setVisibility(View.GONE);
            }
        }, 3000);
        return true;
      }
    });

    // Each touch reapplies the immersive flags, in case the system bars came back. Returning false
    // lets the WebView still handle the touch.
    view.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        hideSystemUi();
        return false;
      }
    });

    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Only the methods marked @JavascriptInterface (pago_send, reload, print, beep and alarm) can
    // be called from the page.
    view.addJavascriptInterface(this, "kiosko");

    log = "";
    ActionBar bar = getSupportActionBar();
    if (bar != null) bar.hide();
    setup.setVisibility(View.GONE);
    hideSystemUi();

    audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    load();
  }

  /**
   * clearCache(true) also clears the disk cache, so the first load and each reload fetch the page
   * again.
   */
  private void load() {
    WebView view = findViewById(R.id.webview);
    String url = getString("url_pasero");
    log(url);
    view.clearCache(true);
    view.loadUrl(url);
  }

  /**
   * Looks up a string resource by its name instead of its id; a name with no resource gives
   * identifier 0 and so null.
   */
  private String getString(String name) {
    int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
    return id == 0 ? null : getString(id);
  }

  public void hideSystemUi() {
    int sys_ui = !fullscreen ? 0 : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY 
                                                 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                 | View.SYSTEM_UI_FLAG_FULLSCREEN;
    getWindow().getDecorView().setSystemUiVisibility(sys_ui);
  }

  /**
   * Holds every message passed to log since onCreate, one per line, for the setup dialog's log
   * view.
   */
  private String log = "";

  private void setup() {
    
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.setup, null);
    dialog.setView(layout);
    dialog.setTitle(getString(R.string.app_name) + " 1.1");

    TextView label = layout.findViewById(R.id.log);
    label.setText(log);

    // RELOAD reloads the kiosk page from the URL resource, clearing the cache first.
    dialog.setPositiveButton("RELOAD", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        hideSystemUi();
        load();
      }
    });

    dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        hideSystemUi();
      }
    });

    dialog.create().show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) { 
      // Back opens a confirmation instead of closing; super.onKeyDown is not called for this key,
      // so the activity ends only through YES.
      if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
      AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        builder.setMessage("Are you sure you want to Exit?");
        builder.setPositiveButton("YES", new android.content.DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("NO", new android.content.DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
                hideSystemUi();
            }
        });
        builder.create().show();
        return false; 
      }
      return super.onKeyDown(keyCode, event); 
    } 

  @JavascriptInterface
  public void pago_send(String s) {
    Log.i("-", "pago_send " + s);
    try {
      JsonObject j = JsonObject.readFrom(s);
      if (j.get("op").asString().equals("init") && j.get("type").asString().equals("pax"))
        pago = new PAX(this, findViewById(R.id.webview));
      if (pago != null) pago.send(j);
    } catch (Exception e) { 
      e.printStackTrace();
      post("pago_event", new JsonObject().add("status", "fault").toString());
    }
  }

  @Override 
  protected void onDestroy() {
    if (pago != null) pago.cleanup();
    super.onDestroy();
  }

  @JavascriptInterface
  public void reload() {
    WebView view = findViewById(R.id.webview);
    view.post(new Runnable() {
      @Override
      public void run() {
        load();
      }
    });
  }

  /**
   * Đ and đ are replaced first because NFD does not split them. NFD then splits other accented
   * letters into a base letter plus marks, and the regex drops every non-ASCII character. For
   * example "Đồng" becomes "Dong", and a character with no ASCII base, such as "€", is removed.
   */
  private String normalize(String s) {
    // Strip accents so the text is plain ASCII
    s = s.replaceAll("\u0110", "D").replaceAll("\u0111", "d");
    s = Normalizer.normalize(s,  Normalizer.Form.NFD);
    s = s.replaceAll("[^\\p{ASCII}]", "");
    return s;
  }

  @JavascriptInterface
  public void print(String ip, String s) {
    s = normalize(s);
    if (!ip.equals("usb")) {
      Socket socket = new Socket();
      try {
        socket.connect(new InetSocketAddress(ip, 9100), 2000);
        PrintWriter p = new PrintWriter(socket.getOutputStream());
        p.println(s);
        if (p.checkError()) log("print to " + ip + " failed");
        p.close();
      } catch (Exception e) { 
        log(e.getMessage());
      } finally {
        try { socket.close(); } catch (Exception e) {}
      }
    }
  }

  @JavascriptInterface
  public void beep() {
    // audio is set in onCreate.
    if (audio == null) return;
    audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
  }

  @JavascriptInterface
  public void alarm() {
    // Creates a ToneGenerator on each call and plays the alarm tone at full volume for 2000 ms.
    new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
      .startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 2000);
  }

  /**
   * Writes to logcat and appends to the text shown in the setup dialog.
   */
  public void log(String s) {
    Log.i("log", s);
    log += (s + "\n");
  }

  /**
   * Builds a javascript: URL that calls function s with v as a single-quoted string. Escaping
   * backslashes, quotes and line breaks keeps v inside the literal; for example v = it's becomes
   * 'it\'s'. A null v is passed as the text 'null'. loadUrl is posted to the WebView's thread
   * because callers may be on the bridge thread.
   */
  public void post(String s, final String v) {
    final WebView webview = findViewById(R.id.webview);
    // escape the argument so it stays inside the JavaScript string literal
    String arg = v == null ? null : v.replace("\\", "\\\\").replace("'", "\\'")
        .replace("\n", "\\n").replace("\r", "\\r");
    final String js = "javascript:" + s + "('" + arg + "')";
    webview.post(new Runnable() {  
      @Override
      public void run() { webview.loadUrl(js); }
    });
  }
}
