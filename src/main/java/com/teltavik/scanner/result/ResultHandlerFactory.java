/*
 * Chooses a result handler for a stored scan. The container's text is wrapped in a zxing Result
 * and parsed by ResultParser into a typed result. The parsed type selects which handler to build,
 * and each handler receives the activity and the parsed result.
 */
package com.teltavik.scanner.result;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * A factory to create ResultHandlers based on the type of barcode scanned.
 *
 */
public final class ResultHandlerFactory {

  /**
   * Not instantiable; only the static factory method is used.
   */
  private ResultHandlerFactory() {
  }


  /**
   *
   * @param activity The activity displaying the result.
   * @param result_container The result to handle.
   * @return The handler that should be used for this particular result.
   */
  public static ResultHandler makeResultHandler(Activity activity, ResultContainer result_container) {
    // No raw bytes or points are kept and the format is always QR_CODE, so the parsed type depends
    // only on the text.
    Result rawResult = new Result(result_container.getText(), null, null, BarcodeFormat.QR_CODE, result_container.getTimestamp());
    ParsedResult result = parseResult(rawResult);
    ResultHandler resultHandler = null;
    switch (result.getType()) {
      case ADDRESSBOOK:
        resultHandler = new AddressBookResultHandler(activity, result);
        break;
      case EMAIL_ADDRESS:
        resultHandler = new EmailAddressResultHandler(activity, result);
        break;
      case URI:
        resultHandler = new URIResultHandler(activity, result);
        break;
      case GEO:
        resultHandler = new GeoResultHandler(activity, result);
        break;
      case TEL:
        resultHandler = new TelResultHandler(activity, result);
        break;
      case SMS:
        resultHandler = new SMSResultHandler(activity, result);
        break;
      case CALENDAR:
        resultHandler = new CalendarResultHandler(activity, result);
        break;
      case WIFI:
        resultHandler = new WifiResultHandler(activity, result);
        break;
      // Any other parsed type, including plain TEXT, gets the text handler, the only one here that
      // also receives the raw Result.
      default:
        resultHandler = new TextResultHandler(activity, result, rawResult);
        break;
    }
    return resultHandler;
  }

  private static ParsedResult parseResult(Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }

}
