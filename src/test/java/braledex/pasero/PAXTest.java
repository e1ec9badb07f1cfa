/*
 * Tests of the PAX payment jobs. They call Main.pago_send and read the answer Main loads into the
 * page as javascript:pago_event('...'). The terminal behind them keeps its balance, reference
 * numbers and batch in static fields that survive between tests, so tests compare against values
 * read just before, not against fixed totals. init has to run first: before it, a sale gets no
 * answer at all.
 */
package braledex.pasero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The payment jobs, as the page asks for them through kiosko.pago_send
@RunWith(RobolectricTestRunner.class)
public class PAXTest {

  Main main = Robolectric.buildActivity(Main.class).setup().get();
  WebView page = main.findViewById(R.id.webview);

  // the pago_event answer that Main loads into the page, or null
  JsonObject send(String json) {
    // Blanking first means an unchanged URL shows that no answer came, even when an answer has the
    // same text as the last one.
    page.loadUrl("about:blank");
    main.pago_send(json);
    shadowOf(Looper.getMainLooper()).idle();
    String url = shadowOf(page).getLastLoadedUrl();
    if (url.equals("about:blank")) return null;
    String prefix = "javascript:pago_event('";
    assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
    // The prefix and the closing "')" are cut off. For example,
    // javascript:pago_event('{"status":"success"}') gives {"status":"success"}.
    return JsonObject.readFrom(url.substring(prefix.length(), url.length() - 2));
  }

  JsonObject init() {
    return send("{\"op\":\"init\",\"type\":\"pax\"}");
  }

  JsonObject sale(int amount, int tip) {
    return send("{\"op\":\"sale\",\"amount\":" + amount + ",\"tip\":" + tip + ",\"type\":\"credit\",\"ticket\":\"T9\"}");
  }

  int balance() {
    return send("{\"op\":\"balance\",\"type\":\"credit\"}").get("balance").asInt();
  }

  // count and amount of a card type in the open batch
  String totals(JsonObject answer, String type) {
    // "0/0" when the answer has no entry for the type, as when a tender has no transactions in the
    // batch.
    JsonValue totals = answer.get(type);
    return totals == null ? "0/0" : totals.asObject().get("count") + "/" + totals.asObject().get("amount");
  }

  @Test
  public void initConnectsToTheTerminal() {
    JsonObject answer = init();
    assertEquals("success", answer.getString("status", null));
    assertFalse(answer.getString("serial", "").isEmpty());
  }

  @Test
  public void saleAnswersWithTheCardAndTheAmountLessTip() {
    init();
    JsonObject answer = sale(1250, 150);
    assertEquals("approved", answer.getString("status", null));
    assertEquals("sale", answer.getString("op", null));
    assertEquals("T9", answer.getString("ticket", null));
    assertEquals("credit", answer.getString("type", null));
    // The stub terminal approves 1400 (amount plus tip), so an answer of 1250 shows the tip is
    // taken back off.
    assertEquals(1250, answer.getInt("amount", 0));
    assertEquals(150, answer.getInt("tip", 0));
    assertEquals("visa", answer.getString("cardtype", null));
    // The stub reports entry mode 4, which the answer names CHIP.
    assertEquals("CHIP", answer.getString("entry", null));
    assertNotNull(answer.get("refno"));
    assertNotNull(answer.get("authcode"));
    assertNotNull(answer.get("last4"));
    assertNotNull(answer.get("cardholder"));
    // The stub gives signature data only when the request's ExtData holds <GetSign>1</GetSign>, so
    // a signature here means the sale asked for one.
    assertNotNull(answer.get("signature"));
    assertNotNull(answer.get("emv").asObject().get("aid"));
  }

  @Test
  public void adjustChangesTheTip() {
    init();
    String refno = sale(1000, 0).getString("refno", null);
    // The stub takes the new tip from the request's Amount, so a tip of 300 in the answer shows
    // the tip travels there.
    JsonObject answer = send("{\"op\":\"adjust\",\"refno\":\"" + refno + "\",\"tip\":300}");
    assertEquals("approved", answer.getString("status", null));
    assertEquals(300, answer.getInt("tip", 0));
    assertEquals(1000, answer.getInt("amount", 0));
  }

  @Test
  public void voidTakesTheSaleOutOfTheBatch() {
    init();
    // Totals and balance are read first because earlier tests may have left sales in the batch.
    String before = totals(send("{\"op\":\"summary\"}"), "credit");
    int balance = balance();
    String refno = sale(700, 0).getString("refno", null);
    JsonObject answer = send("{\"op\":\"void\",\"refno\":\"" + refno + "\"}");
    assertEquals("approved", answer.getString("status", null));
    assertEquals(refno, answer.getString("refno", null));
    assertEquals(before, totals(send("{\"op\":\"summary\"}"), "credit"));
    // A void puts amount plus tip back, leaving the balance as before the sale.
    assertEquals(balance, balance());
  }

  @Test
  public void refundReturnsMoney() {
    init();
    int balance = balance();
    JsonObject answer = send("{\"op\":\"refund\",\"amount\":500,\"type\":\"credit\"}");
    assertEquals("approved", answer.getString("status", null));
    assertEquals(500, answer.getInt("amount", 0));
    assertEquals(balance + 500, balance());
  }

  @Test
  public void balanceFallsBySales() {
    init();
    int balance = balance();
    sale(100, 20);
    // The sale takes amount plus tip: 100 + 20 = 120.
    assertEquals(balance - 120, balance());
  }

  @Test
  public void summaryTotalsTheBatchPerCardType() {
    init();
    String[] before = totals(send("{\"op\":\"summary\"}"), "debit").split("/");
    send("{\"op\":\"sale\",\"amount\":400,\"tip\":50,\"type\":\"debit\"}");
    JsonObject answer = send("{\"op\":\"summary\"}");
    assertEquals("success", answer.getString("status", null));
    // For example, a total of "2/900" before becomes "3/1350", since the debit sale counts 400 +
    // 50.
    assertEquals((Integer.parseInt(before[0]) + 1) + "/" + (Integer.parseInt(before[1]) + 450),
      totals(answer, "debit"));
  }

  @Test
  public void detailAnswersLikeTheSale() {
    init();
    JsonObject sale = sale(900, 100);
    JsonObject answer = send("{\"op\":\"detail\",\"refno\":\"" + sale.getString("refno", null) + "\"}");
    assertEquals("success", answer.getString("status", null));
    assertEquals("sale", answer.getString("paymenttype", null));
    // Each field is compared as a JsonValue, so types must match as well as text.
    for (String name : new String[] {"ticket", "type", "refno", "authcode", "cardtype", "last4", "amount", "tip"})
      assertEquals(name, sale.get(name), answer.get(name));
  }

  @Test
  public void settleClosesTheBatch() {
    init();
    sale(300, 0);
    String batch = send("{\"op\":\"summary\"}").getString("batch", null);
    JsonObject answer = send("{\"op\":\"settle\"}");
    assertEquals("success", answer.getString("status", null));
    assertEquals(batch, answer.getString("batch", null));
    assertFalse(totals(answer, "credit").equals("0/0"));
    JsonObject next = send("{\"op\":\"summary\"}");
    // Settling closes the batch: the batch number goes up by one and the credit totals start again
    // at "0/0".
    assertEquals(Integer.parseInt(batch) + 1, Integer.parseInt(next.getString("batch", null)));
    assertEquals("0/0", totals(next, "credit"));
  }

  @Test
  public void printDrawsTheTextForTheTerminalPrinter() {
    init();
    JsonObject answer = send("{\"op\":\"print\",\"text\":\"Receipt 17\"}");
    assertEquals("success", answer.getString("status", null));
    android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog is built but not shown; its text and non-empty image show that a bitmap was drawn
    // for the printer.
    assertFalse(dialog.isShowing());
    assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().startsWith("Receipt 17"));
    ImageView image = dialog.findViewById(R.id.image);
    assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
  }

  @Test
  public void cashdrawerOpens() {
    init();
    assertEquals("success", send("{\"op\":\"cashdrawer\"}").getString("status", null));
  }

  @Test
  public void faults() {
    // On a fresh Main without init, a sale gets no answer. An init without a type, or JSON cut
    // short, answers "fault".
    assertNull(send("{\"op\":\"sale\",\"amount\":100,\"type\":\"credit\"}"));
    assertEquals("fault", send("{\"op\":\"init\"}").getString("status", null));
    assertEquals("fault", send("{\"op\":").getString("status", null));
  }

  @Test
  public void saleOverTheBalanceIsDeclined() {
    init();
    // The stub starts with a balance of 100000, so this sale exceeds it, is declined, and gets no
    // reference number.
    JsonObject answer = sale(100000000, 0);
    assertEquals("declined", answer.getString("status", null));
    assertNull(answer.get("refno"));
  }

  @Test
  public void unknownRefnoIsAnError() {
    init();
    // 999999 is not in the batch, so the stub answers code 100023 with a text naming the number.
    JsonObject answer = send("{\"op\":\"void\",\"refno\":\"999999\"}");
    assertEquals("error", answer.getString("status", null));
    assertNotNull(answer.get("text"));
    answer = send("{\"op\":\"detail\",\"refno\":\"999999\"}");
    assertEquals("error", answer.getString("status", null));
    assertNotNull(answer.get("text"));
  }
}
