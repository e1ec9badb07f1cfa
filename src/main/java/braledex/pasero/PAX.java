/*
 * Drives a PAX payment terminal through the POSLink library for the kiosk page. send receives each
 * JSON command in jin, builds the reply in jout and hands it to post. "print" and "cashdrawer" use
 * the terminal's own peripherals and return early. "init" stores the connection settings in comm,
 * which every later transaction reuses. Other ops each build one POSLink request (manage, report,
 * batch or payment), run it on a new PosLink and map the response into jout. Receipts are printed
 * by laying the text out in a dialog, drawing it into a bitmap once the layout is done, and
 * sending that bitmap to the terminal printer.
 */
package braledex.pasero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;

public class PAX extends Pago {

  CommSetting comm = null;
  /**
   * Turns on POSLink debug logging into the app's files directory and initializes the library once
   * for each new PAX object.
   */
  PAX (Main main, WebView view) {
    super(main, view);
    LogSetting.setLogMode(true);
    LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
    LogSetting.setOutputPath(context.getFilesDir().getAbsolutePath());
    POSLinkAndroid.init(context);
  }

  @Override
  public void send(JsonObject j) {
    // jin and jout are replaced on every call, so each reply is built only from the command being
    // handled.
    jin = j;
    jout = new JsonObject();
    try {

      String op = jin.get("op").asString();

      if (op.equals("print")) {
        print(jin.get("text").asString());
        return;
      }

      if (op.equals("cashdrawer")) {
        cashdrawer();
        return;
      }

      if (op.equals("init")) {
        comm = new CommSetting();
        // Defaults when keys are absent: timeout "-1", connection type "AIDL" and host 127.0.0.1.
        // The ip value is split at ':'; an ip without a colon gets port "10009", and "host:9000"
        // gets port "9000".
        comm.setTimeOut(
          jin.get("timeout") == null ? "-1" : jin.get("timeout").asString());
        comm.setType(
          jin.get("comm") == null ? "AIDL" : jin.get("comm").asString().toUpperCase());
        String s = (
          jin.get("ip") == null ? "127.0.0.1" : jin.get("ip").asString());
        String[] v = s.split(":");
        comm.setDestIP(v[0]);
        comm.setDestPort(v.length < 2 ? "10009" : v[1]);
      } else if (comm == null) {
        // Ops other than print and cashdrawer are answered with post("fault") until an init has
        // set comm.
        post("fault");
        return;
      }

      // A new PosLink is built for each command and is given the stored comm settings.
      PosLink link = new PosLink(context);
      link.SetCommSetting(comm);

      if (op.equals("init")) {

        ManageRequest request = new ManageRequest();
        // Terminal initialization: status is "success" only when the ProcessTrans result code
        // reads "OK", and the terminal serial comes from the response's SN.
        request.TransType = request.ParseTransType("INIT");
        link.ManageRequest = request;

        ProcessTransResult result = link.ProcessTrans();
        String s = result.Code.toString();
        main.log(op + " " + s + " " + result.Msg);

        jout("status", s.equals("OK") ? "success" : "error");

        ManageResponse response = link.ManageResponse;
        if (response != null) {
          jout("serial", response.SN);
        }

      } else if (op.equals("summary")) {

        // Local totals report over all EDC types. A card group (credit, debit, EBT, gift) is added
        // only when both its count and its amount are non-empty, and number turns unparsable
        // values into 0.
        ReportRequest request = new ReportRequest();
        request.TransType = request.ParseTransType("LOCALTOTALREPORT");
        request.EDCType = request.ParseEDCType("ALL");
        link.ReportRequest = request;

        ProcessTransResult result = link.ProcessTrans();
        String s = result.Code.toString();
        main.log(op + " " + s + " " + result.Msg);

        jout("status", s.equals("OK") ? "success" : "error");

        ReportResponse response = link.ReportResponse;
        if (response != null) {
          jout("text", response.getResultTxt());
          jout("batch", response.BatchNum);
          if (! empty(response.CreditCount) && ! empty(response.CreditAmount)) {
            jout.add("credit", new JsonObject()
              .add("count", number(response.CreditCount))
              .add("amount", number(response.CreditAmount)));
          }
          if (! empty(response.DebitCount) && ! empty(response.DebitAmount)) {
            jout.add("debit", new JsonObject()
              .add("count", number(response.DebitCount))
              .add("amount", number(response.DebitAmount)));
          }
          if (! empty(response.EBTCount) && ! empty(response.EBTAmount)) {
            jout.add("ebt", new JsonObject()
              .add("count", number(response.EBTCount))
              .add("amount", number(response.EBTAmount)));
          }
          if (! empty(response.GiftCount) && ! empty(response.GiftAmount)) {
            jout.add("gift", new JsonObject()
              .add("count", number(response.GiftCount))
              .add("amount", number(response.GiftAmount)));
          }
        }

      } else if (op.equals("detail")) {

        // Looks up one stored transaction, by refno when it is given. Success depends on the
        // response's ResultCode "000000", not on the ProcessTrans code, and the fields use the
        // same keys as a sale reply.
        ReportRequest request = new ReportRequest();
        request.TransType = request.ParseTransType("LOCALDETAILREPORT");
        request.EDCType = request.ParseEDCType("ALL");
        if (jin.get("refno") != null)
          request.RefNum = jin.get("refno").asString();

        link.ReportRequest = request;

        ProcessTransResult result = link.ProcessTrans();
        String s = result.Code.toString();
        main.log(op + " " + s + " " + result.Msg);

        ReportResponse response = link.ReportResponse;
        if (response == null) {
          jout("status", "error");
        } else {
          if (! response.ResultCode.equals("000000")) {
            jout("status","error");
          } else {
            jout("status", "success");
            // same fields as a sale response
            jout("paymenttype",  response.PaymentType.toLowerCase());
            jout("stamp", response.Timestamp);
            jout("ticket", response.ECRRefNum);
            if (! empty(response.EDCType))
              jout("type", response.EDCType.toLowerCase());
            jout("refno", response.RefNum);
            jout("authcode", response.AuthCode);
            jout("cardtype", cardtype(response.CardType));
            jout("last4", response.BogusAccountNum);
            addext(response.ExtData);
            if (response.ApprovedAmount != null) {
              // addext has already put any tip into jout, so the reported amount excludes it; for
              // example an approved 1250 with a tip of 200 gives amount 1050.
              int amount = number(response.ApprovedAmount);
              if (jout.get("tip") != null) 
                amount -= jout.get("tip").asInt();
              jout.add("amount", amount);
            }
          }
          jout("text", response.ResultTxt);
        }

      } else if (op.equals("settle")) {

        BatchRequest request = new BatchRequest();
        // Closes the current batch; the reply has the same shape as the summary report.
        request.TransType = request.ParseTransType("BATCHCLOSE");
        link.BatchRequest = request;

        ProcessTransResult result = link.ProcessTrans();
        String s = result.Code.toString();
        main.log(op + " " + s + " " + result.Msg);

        jout("status", s.equals("OK") ? "success" : "error");

        BatchResponse response = link.BatchResponse;
        if (response != null) {
          jout("text", response.getResultTxt());
          jout("batch", response.BatchNum);
          if (! empty(response.CreditCount) && ! empty(response.CreditAmount)) {
            jout.add("credit", new JsonObject()
              .add("count", number(response.CreditCount))
              .add("amount", number(response.CreditAmount)));
          }
          if (! empty(response.DebitCount) && ! empty(response.DebitAmount)) {
            jout.add("debit", new JsonObject()
              .add("count", number(response.DebitCount))
              .add("amount", number(response.DebitAmount)));
          }
          if (! empty(response.EBTCount) && ! empty(response.EBTAmount)) {
            jout.add("ebt", new JsonObject()
              .add("count", number(response.EBTCount))
              .add("amount", number(response.EBTAmount)));
          }
          if (! empty(response.GiftCount) && ! empty(response.GiftAmount)) {
            jout.add("gift", new JsonObject()
              .add("count", number(response.GiftCount))
              .add("amount", number(response.GiftAmount)));
          }
        }

      } else {

        PaymentRequest request = new PaymentRequest();
        // Only the TenderType assignment depends on this check. Ticket, refno and authcode below
        // are copied whenever they are present, whatever the op.
        if (jin.get("type") != null) 
          request.TenderType = request.ParseTenderType(
            jin.get("type").asString().toUpperCase());
          if (jin.get("ticket") != null)
            request.ECRRefNum = jin.get("ticket").asString();
          if (jin.get("refno") != null)
            request.OrigRefNum = jin.get("refno").asString();
          if (jin.get("authcode") != null)
            request.AuthCode = jin.get("authcode").asString();

        if (op.equals("sale")) {

          request.TransType = request.ParseTransType("SALE");
          if (jin.get("amount") != null)
            request.Amount = String.valueOf(jin.get("amount").asInt());
          if (jin.get("tip") != null)
            request.TipAmt = String.valueOf(jin.get("tip").asInt());

          String s = "";
          // Credit sales also ask the terminal to capture a signature. tipprompt adds TipRequest 1
          // or 0, and ExtData is set only when at least one tag was added.
          if (request.TenderType == request.ParseTenderType("CREDIT"))
            s += "<SignatureCapture>1</SignatureCapture><GetSign>1</GetSign>";

          if (jin.get("tipprompt") != null) {
            s += "<TipRequest>";
            s += (jin.get("tipprompt").asBoolean() ? "1" : "0");
            s += "</TipRequest>";
          }
          if (s.length() > 0) {
            request.ExtData = s;
          }

        } else if (op.equals("adjust")) {

          request.TransType = request.ParseTransType("ADJUST");
          if (jin.get("tip") != null)
            request.Amount = String.valueOf(jin.get("tip").asInt());

        } else if (op.equals("void")) {

          request.TransType = request.ParseTransType("VOID");

        } else if (op.equals("refund")) {

          request.TransType = request.ParseTransType("RETURN");
          if (jin.get("amount") != null)
            request.Amount = String.valueOf(jin.get("amount").asInt());

        } else if (op.equals("balance")) {

          request.TransType = request.ParseTransType("INQUIRY");
        }

        // An op that matches none of the branches above still reaches here, with no TransType set.
        link.PaymentRequest = request;

        ProcessTransResult result = link.ProcessTrans();
        main.log(op + " " + result.Code.toString() + " " + result.Msg);

        PaymentResponse response = link.PaymentResponse;
        if (response != null) {
          // Result codes map as follows: "000000" is approved, "000100" is declined, and anything
          // else is an error. If there is no response, jout gets none of these fields.
          String s = response.ResultCode;
          if (s.equals("000000"))
            jout("status", "approved");
          else if (s.equals("000100"))
            jout("status", "declined");
          else
            jout("status", "error");
          jout("text", response.ResultTxt);
          if (jin.get("ticket") != null)
            jout("ticket", jin.get("ticket").asString());
          jout("op", op);
          jout("stamp", response.Timestamp);
          // The response's EDC type is preferred, lowercased; otherwise the request's own type is
          // echoed as it was sent.
          if (! empty(response.EDCType)) 
            jout("type", response.EDCType.toLowerCase());
            else if (jin.get("type") != null)
              jout("type", jin.get("type").asString());
          jout("refno", response.RefNum);
          jout("authcode", response.AuthCode);
          jout("cardtype", cardtype(response.CardType));
          jout("last4", response.BogusAccountNum);
          if (! empty(response.RemainingBalance))
            jout.add("balance", number(response.RemainingBalance));
          if (! empty(response.ExtraBalance))
            jout.add("balance2", number(response.ExtraBalance));
          jout("signature", response.SignData);
          addext(response.ExtData);
          if (response.ApprovedAmount != null) {
            // As in detail, the reported amount excludes the tip that addext put into jout.
            int amount = number(response.ApprovedAmount);
            if (jout.get("tip") != null) 
              amount -= jout.get("tip").asInt();
            jout.add("amount", amount);
          }
        }

      }
      // Exactly one reply is posted for each command that reaches the end; exceptions post "fault"
      // instead, with the message under "debug".
      post();

    } catch (Exception e) { 
      e.printStackTrace();
      jout.add("debug", e.getMessage());
      post("fault");
    }
  }

  /**
   * Null, empty or non-numeric text gives 0; "00125" gives 125.
   */
  int number(String v) {
    try { return Integer.parseInt(v); }
    catch (Exception e) { return 0; }
  }

  void addext(String s) {
    if (empty(s)) return;
    // Wraps the terminal's ExtData tags in one root element before converting it with xml2json.
    s = "<ExtData>" + s + "</ExtData>";
    JsonObject object = xml2json(s);
    main.log(object.toString());
    jout("cardholder", object, "PLNameOnCard");
    if (object.get("TipAmount") != null)
      jout.add("tip", number(object.get("TipAmount").asString()));
    if (object.get("PLEntryMode") != null) {
      String value;
      // Entry mode codes 0 to 4 map to names, and any other code is reported as FALLBACK.
      switch (object.get("PLEntryMode").asString()) {
        case "0": value = "MANUAL"; break;
        case "1": value = "SWIPE"; break;
        case "2": value = "CONTACTLESS"; break;
        case "3": value = "SCANNER"; break;
        case "4": value = "CHIP"; break;
        default: value = "FALLBACK"; break;
      }
      jout("entry", value);
    }
    // The emv group is built only when an application label is present.
    if (object.get("APPLAB") != null) {
      JsonObject emv = new JsonObject();
      add(emv, "applab", object, "APPLAB");
      add(emv, "aid", object, "AID");
      add(emv, "tvr", object, "TVR");
      add(emv, "iad", object, "IAD");
      add(emv, "tsi", object, "TSI");
      add(emv, "arc", object, "ARC");
      add(emv, "cvm", object, "CVM");
      jout.add("emv", emv);
    }
    // terminal serial number
    jout("serial", object, "SN");
  }

  /**
   * Shared with the layout and printer callbacks so they can close the preview dialog whatever the
   * outcome.
   */
  AlertDialog dialog;

  /**
   * Adds three blank lines to the end of the receipt, shows it in a 600 by 400 px dialog, and
   * posts "success" or "error" only after the printer finishes. Dismissing the dialog hides the
   * system bars again.
   */
  void print(String text) {

    dialog = null;
    try {
      text += "\n\n\n";
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View layout = inflater.inflate(R.layout.print, null);
      TextView textview = layout.findViewById(R.id.text);
      textview.setText(text);
      dialog = new AlertDialog.Builder(context)
        .setCancelable(true)
        .setView(layout).show();
      dialog.getWindow().setLayout(600,400);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface _dialog) {
          hideSystemUi();
        }
      });

      // render the laid out text to a bitmap and send it to the printer
      layout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
        // The listener removes itself first so the receipt is drawn and printed only once. It
        // waits for layout because view sizes are zero until then. The white fill replaces the
        // bitmap's transparent background.
        public void onGlobalLayout() {
          try {
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ViewGroup view = layout.findViewById(R.id.view);
            final Bitmap bitmap = Bitmap.createBitmap(
              view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            view.draw(new Canvas(bitmap));
            final ImageView image = layout.findViewById(R.id.image);
            image.setImageBitmap(bitmap);
            view.setVisibility(View.GONE);
            TextView label = layout.findViewById(R.id.label);
            label.setText("Printing... Please wait.");
            // Printing is queued on the WebView's thread, so the layout pass that triggered this
            // callback finishes first.
            PAX.this.view.post(new Runnable() {
              @Override
              public void run() {
                try {
                  POSLinkPrinter printer = POSLinkPrinter.getInstance(context);
                  printer.setGray(500);
                  printer.print(
                    bitmap, 
                    1,
                    new POSLinkPrinter.PrintListener() {

                    @Override
                    public void onSuccess() {
                      // Both outcomes close the preview; an error passes the printer's message to
                      // the page.
                      dialog.dismiss();
                      post("success");
                    }

                    @Override
                    public void onError(ProcessResult result) {
                      dialog.dismiss();
                      post("error", result.getMessage());
                    }

                  });
                } catch (Throwable e) {
                  dialog.dismiss();
                  post("error", e.getMessage());
                }
              }
            });
          } catch (Throwable e) {
            dialog.dismiss();
            post("error", e.getMessage());
          }
        }
      });
    } catch (Throwable e) {
      // dialog is still null when the failure happens before show returns.
      if (dialog != null) dialog.dismiss();
      post("error", e.getMessage());
    }
  }

  void cashdrawer() {
    try {
      POSLinkCashDrawer.getInstance(context).open();
      // "success" is posted as soon as open returns without throwing.
      post("success");
    } catch (Throwable e) {
      post("error", e.getMessage());
    }
  }

  @Override
  public void cleanup() {
  }
}
