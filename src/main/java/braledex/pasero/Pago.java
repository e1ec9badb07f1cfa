/*
 * Base of the payment terminals. A subclass's send takes a JSON request from the page, fills jout
 * with the answer, and the post methods hand jout to Main as a pago_event. The jout helpers copy a
 * value only when it is present, so keys without data stay out of the answer. cardtype and
 * xml2json turn terminal data into the strings and flat objects the answers carry.
 */
package braledex.pasero;

import android.content.Context;
import android.util.Xml;
import android.webkit.WebView;

import com.eclipsesource.json.JsonObject;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

// A payment terminal: takes the page's requests and answers them as pago_event
public abstract class Pago {

  Main main;
  Context context;
  WebView view;
  JsonObject jin;  // request
  JsonObject jout; // answer

  Pago(Main main, WebView view) {
    this.main = main;
    this.context = main;
    this.view = view;
  }

  public abstract void send(JsonObject j);

  public void cleanup() {
  }

  /**
   * jout must be set before any post, since the answer is always its current contents.
   */
  void post() {
    main.post("pago_event", jout.toString());
  }

  void post(String status) {
    jout.set("status", status);
    post();
  }

  void post(String status, String text) {
    // The text goes in only when non-empty; the status is always set, then the answer is posted.
    jout("text", text);
    post(status);
  }

  void jout(String name, String value) {
    if (! empty(value)) jout.set(name, value);
  }

  void jout(String name, JsonObject object, String key) {
    add(jout, name, object, key);
  }

  void add(JsonObject to, String name, JsonObject object, String key) {
    if (object.get(key) != null) to.set(name, object.get(key));
  }

  boolean empty(String s) {
    return s == null || s.isEmpty();
  }

  String cardtype(String code) {
    // Null or empty is returned unchanged, and any code not listed, such as "06", gives "other".
    if (empty(code)) return code;
    switch (code) {
      case "01": return "visa";
      case "02": return "mastercard";
      case "03": return "amex";
      case "04": return "discover";
      case "05": return "diners";
      case "07": return "jcb";
      default: return "other";
    }
  }

  // <ExtData><TipAmount>150</TipAmount>...</ExtData> as {"TipAmount":"150",...}
  JsonObject xml2json(String xml) {
    JsonObject object = new JsonObject();
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(new StringReader(xml));
      String name = null;
      // A start tag remembers its name and an end tag clears it, so only text directly inside a
      // tag is stored. For example, <A>1</A><B>2</B> gives {"A":"1","B":"2"}, and a repeated tag
      // keeps its last value. On a parse error, the keys read so far are kept and the message is
      // logged.
      for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
        if (e == XmlPullParser.START_TAG) name = parser.getName();
        else if (e == XmlPullParser.END_TAG) name = null;
        else if (e == XmlPullParser.TEXT && name != null) object.set(name, parser.getText());
      }
    } catch (Exception e) {
      main.log(e.getMessage());
    }
    return object;
  }

  void hideSystemUi() {
    main.hideSystemUi();
  }
}
