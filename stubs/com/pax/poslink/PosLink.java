// Stands in for PAX's POSLink library and the card terminal behind it. The terminal is one,
// kept in memory across PosLink objects as a device is; it reads one test card that it holds
// and keeps the open batch of what it approved.
package com.pax.poslink;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PosLink {

  public ManageRequest ManageRequest;
  public ManageResponse ManageResponse;
  public ReportRequest ReportRequest;
  public ReportResponse ReportResponse;
  public BatchRequest BatchRequest;
  public BatchResponse BatchResponse;
  public PaymentRequest PaymentRequest;
  public PaymentResponse PaymentResponse;

  CommSetting comm;

  public PosLink(Context context) {}

  public void SetCommSetting(CommSetting comm) { this.comm = comm; }

  public ProcessTransResult ProcessTrans() {
    ProcessTransResult result = new ProcessTransResult();
    Request request = ManageRequest != null ? ManageRequest : ReportRequest != null ? ReportRequest
      : BatchRequest != null ? BatchRequest : PaymentRequest;
    if (comm == null || request == null || request.TransType < 0) {
      result.Code = ProcessTransResult.Status.ERROR;
      result.Msg = comm == null ? "no comm setting" : "no transaction to process";
    } else if (request == ManageRequest) {
      ManageResponse = new ManageResponse();
      ManageResponse.SN = SERIAL;
    } else if (request == ReportRequest) {
      ReportResponse = process(request, new ReportResponse());
    } else if (request == BatchRequest) {
      BatchResponse = process(request, new BatchResponse());
    } else {
      PaymentResponse = process(request, new PaymentResponse());
    }
    return result;
  }

  // the terminal and its test card
  static final String SERIAL = "STANDIN-0001", CARDTYPE = "01", LAST4 = "0119",
    HOLDER = "TEST/CARDHOLDER", SIGNATURE = "0,0^120,40^240,0^~",
    EMV = "<APPLAB>VISA CREDIT</APPLAB><AID>A0000000031010</AID><TVR>0080008000</TVR>"
      + "<IAD>06010A03A00000</IAD><TSI>6800</TSI><ARC>00</ARC><CVM>SIGNATURE</CVM>";
  static int balance = 100000, refnum = 0, batchnum = 1;
  static List<Trans> batch = new ArrayList<>();

  static class Trans {
    String type, refnum, authcode, timestamp, ticket;
    int tender, amount, tip; // tender: an index of Request.TYPES
    boolean signed;
  }

  static <T extends Response> T process(Request request, T response) {
    int amount = number(request.Amount), tip = number(request.TipAmt);
    String type = Request.TRANS[request.TransType];
    Trans trans = null;
    switch (type) {
      case "SALE":
      case "RETURN":
        // Declines here come only from the fixed in-memory balance, whereas a real terminal gets
        // its decline or approval from the card host.
        if (type.equals("SALE") && amount + tip > balance) {
          response.ResultCode = "000100";
          response.ResultTxt = "DECLINED";
          return response;
        }
        trans = new Trans();
        trans.type = type;
        trans.tender = request.TenderType > 0 ? request.TenderType : 1; // the test card is a credit card
        trans.amount = amount;
        trans.tip = tip;
        trans.refnum = String.valueOf(++refnum);
        // The authorization code is computed from the reference number (refnum 1 gives 7919,
        // formatted as "007919"), whereas a real terminal receives it from the issuer's approval.
        trans.authcode = String.format("%06d", refnum * 7919 % 1000000);
        trans.timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        trans.ticket = request.ECRRefNum;
        trans.signed = request.ExtData != null && request.ExtData.contains("<GetSign>1</GetSign>");
        balance += type.equals("SALE") ? -(amount + tip) : amount;
        batch.add(trans);
        break;
      case "ADJUST":
        if ((trans = find(request.OrigRefNum, response)) != null) trans.tip = amount;
        break;
      case "VOID":
        if ((trans = find(request.OrigRefNum, response)) != null && ! trans.type.equals("VOID")) {
          balance += trans.type.equals("SALE") ? trans.amount + trans.tip : -trans.amount;
          trans.type = "VOID";
        }
        break;
      case "LOCALDETAILREPORT":
        trans = find(request.RefNum, response);
        break;
      case "LOCALTOTALREPORT":
        totals(response);
        break;
      case "BATCHCLOSE":
        totals(response);
        batch = new ArrayList<>();
        batchnum++;
        break;
    }
    if (trans != null) {
      response.PaymentType = trans.type;
      response.Timestamp = trans.timestamp;
      response.ECRRefNum = trans.ticket;
      response.EDCType = Request.TYPES[trans.tender];
      response.RefNum = trans.refnum;
      response.AuthCode = trans.authcode;
      response.CardType = CARDTYPE;
      response.BogusAccountNum = LAST4;
      response.ApprovedAmount = String.valueOf(trans.amount + trans.tip);
      response.SignData = trans.signed ? SIGNATURE : null;
      response.ExtData = "<TipAmount>" + trans.tip + "</TipAmount><PLEntryMode>4</PLEntryMode>"
        + "<PLNameOnCard>" + HOLDER + "</PLNameOnCard><SN>" + SERIAL + "</SN>" + EMV;
    }
    if (response.ResultCode.equals("000000") && request instanceof PaymentRequest)
      response.RemainingBalance = String.valueOf(balance);
    return response;
  }

  static Trans find(String refnum, Response response) {
    for (Trans trans : batch)
      if (trans.refnum.equals(refnum)) return trans;
    response.ResultCode = "100023";
    response.ResultTxt = "NO TRANSACTION " + refnum + " IN THE BATCH";
    return null;
  }

  // count and amount of each tender in the open batch: voids left out, refunds taken off
  static void totals(Response response) {
    String[] count = new String[Request.TYPES.length], amount = new String[Request.TYPES.length];
    for (Trans trans : batch) {
      if (trans.type.equals("VOID")) continue;
      int i = trans.tender;
      count[i] = String.valueOf(number(count[i]) + 1);
      amount[i] = String.valueOf(number(amount[i])
        + (trans.type.equals("RETURN") ? -trans.amount : trans.amount + trans.tip));
    }
    response.BatchNum = String.valueOf(batchnum);
    response.CreditCount = count[1];
    response.CreditAmount = amount[1];
    response.DebitCount = count[2];
    response.DebitAmount = amount[2];
    response.EBTCount = count[3];
    response.EBTAmount = amount[3];
    response.GiftCount = count[4];
    response.GiftAmount = amount[4];
  }

  static int number(String s) {
    return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
  }
}
