/*
 * Shows a scanned SMS or MMS result: an icon at the top-left and a column listing the recipient
 * numbers, followed by buttons to send an SMS or an MMS. After construction, setResult must be
 * called once. It stores the handler and result, then adds the numbers block and the action
 * buttons, in that order. The numbers block has its own call button: it dials directly when there
 * is one number and asks the user to pick when there are several. The send buttons hand the work
 * to the handler, passing the first number along with the parsed body, and the subject as well for
 * MMS.
 */
package com.teltavik.scanner.result.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.result.SMSParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.SMSResultHandler;
import com.teltavik.scanner.utils.IconUtils;

public class SmsResultView extends RelativeLayout {
  /**
   * Shared params for the numbers block and the buttons: full width, height wrapped to content.
   */
  private RelativeLayout.LayoutParams MATCH_PARENT_LAYOUT = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

  /**
   * Shared by each number's TextView so the text is only as wide as the number itself.
   */
  private RelativeLayout.LayoutParams WRAP_CONTENT_LAYOUT = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

  private SMSParsedResult mResult;
  private SMSResultHandler mHandler;
  private LinearLayout mContentView;
  private RelativeLayout mParentView;
  private LayoutInflater mInflater;
  private Context mContext;

  /**
   * Builds the empty frame only: a full-size inner RelativeLayout holding a vertical column
   * shifted right by a left-margin dimension, with the icon left for setResult to place.
   */
  public SmsResultView(Context context) {
    super(context);

    mContext = context;

    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    mParentView = new RelativeLayout(getContext());
    RelativeLayout.LayoutParams parentRLP = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    RelativeLayout.LayoutParams contentLP = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    contentLP.setMargins(
        getResources().getDimensionPixelSize(R.dimen.teltavik_result_content_view_margin_left), 0, 0,
        0);
    mContentView = new LinearLayout(getContext());
    mContentView.setOrientation(LinearLayout.VERTICAL);

    mParentView.addView(mContentView, contentLP);

    addView(mParentView, parentRLP);
  }

  /**
   * Call once after construction: children are only appended, never removed. A handler whose
   * result is not an SMSParsedResult fails at the cast.
   */
  public void setResult(SMSResultHandler handler) {
    mHandler = handler;
    mResult = (SMSParsedResult) handler.getResult();

    ImageView icon = new ImageView(getContext());
    icon.setImageResource(IconUtils.getIconRes(mResult.getType()));
    RelativeLayout.LayoutParams iconLP = new RelativeLayout.LayoutParams(getResources()
        .getDimensionPixelSize(R.dimen.teltavik_result_icon_size),
        getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size));
    iconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    iconLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    mParentView.addView(icon, iconLP);

    setNumbers();
    setActions();
  }

  /**
   * Checks the array and its first entry only: a null or zero-length array, or a null or empty
   * first number, hides the whole numbers block. Example: an array whose index 0 is empty returns
   * false even if index 1 holds a number.
   */
  private boolean hasNumbers() {
    return mResult.getNumbers() != null && mResult.getNumbers().length > 0
        && mResult.getNumbers()[0] != null && mResult.getNumbers()[0].isEmpty() == false;
  }

  private boolean hasSubject() {
    return mResult.getSubject() != null && mResult.getSubject().isEmpty() == false;
  }

  private boolean hasBody() {
    return mResult.getBody() != null && mResult.getBody().isEmpty() == false;
  }

  private void setNumbers() {
    if (hasNumbers()) {
      LinearLayout mainLayout = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
      mainLayout.setOrientation(LinearLayout.VERTICAL);

      // Title row: the label is pinned left and the call button right within the same
      // RelativeLayout.
      RelativeLayout titleLayout = (RelativeLayout) mInflater.inflate(R.layout.field_title_layout,
          null);

      RelativeLayout.LayoutParams alignLeftRLP = new RelativeLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      alignLeftRLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

      RelativeLayout.LayoutParams alignRightRLP = new RelativeLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      alignRightRLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      TextView fieldType = new TextView(getContext());
      fieldType.setText(R.string.sms_numbers);
      fieldType.setTextAppearance(getContext(), R.style.FieldTitle);

      // The call button sits in the title row, so it exists only when hasNumbers() passed; it
      // reads mResult when tapped, not when built.
      ImageButton callBtn = (ImageButton) mInflater.inflate(R.layout.field_title_btn, null);
      callBtn.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {

          // Let the user pick a number when there are several
          if (mResult.getNumbers().length > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.select_phone_number);
            // setItems lists the numbers in array order and reports the tapped position, so item
            // indexes straight back into getNumbers(); with three numbers, tapping the third gives
            // item 2 and dials that entry.
            builder.setItems(mResult.getNumbers(), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int item) {
                mHandler.dialPhone(mResult.getNumbers()[item]);
              }
            });
            AlertDialog alert = builder.create();
            alert.show();
          } else {
            mHandler.dialPhone(mResult.getNumbers()[0]);
          }
        }
      });

      titleLayout.addView(fieldType, alignLeftRLP);
      titleLayout.addView(callBtn, alignRightRLP);

      mainLayout.addView(titleLayout, MATCH_PARENT_LAYOUT);
      // One row per entry, in array order, each a horizontal LinearLayout holding one number
      // wrapped to its text width.
      for (int i = 0; i < mResult.getNumbers().length; i++) {
        LinearLayout horizontalLayout = new LinearLayout(getContext());
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView fieldName = new TextView(getContext());
        fieldName.setText(mResult.getNumbers()[i]);
        fieldName.setTextAppearance(getContext(), R.style.Field);
        horizontalLayout.addView(fieldName, WRAP_CONTENT_LAYOUT);

        mainLayout.addView(horizontalLayout, MATCH_PARENT_LAYOUT);
      }

      mContentView.addView(mainLayout, MATCH_PARENT_LAYOUT);
    }
  }

  private void setSubject() {
    if (hasSubject()) {
      LinearLayout mainLayout = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
      mainLayout.setOrientation(LinearLayout.VERTICAL);

      TextView fieldType = new TextView(getContext());
      fieldType.setText(R.string.sms_subject);
      fieldType.setTextAppearance(getContext(), R.style.FieldTitle);
      mainLayout.addView(fieldType, MATCH_PARENT_LAYOUT);

      TextView fieldName = new TextView(getContext());
      fieldName.setText(mResult.getSubject());
      fieldName.setTextAppearance(getContext(), R.style.Field);
      mainLayout.addView(fieldName, MATCH_PARENT_LAYOUT);

      mContentView.addView(mainLayout, MATCH_PARENT_LAYOUT);
    }
  }

  private void setBody() {
    if (hasBody()) {
      LinearLayout mainLayout = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
      mainLayout.setOrientation(LinearLayout.VERTICAL);

      TextView fieldType = new TextView(getContext());
      fieldType.setText(R.string.contact_pronunciation);
      fieldType.setTextAppearance(getContext(), R.style.FieldTitle);
      mainLayout.addView(fieldType, MATCH_PARENT_LAYOUT);

      TextView fieldName = new TextView(getContext());
      fieldName.setText(mResult.getBody());
      fieldName.setTextAppearance(getContext(), R.style.Field);
      mainLayout.addView(fieldName, MATCH_PARENT_LAYOUT);

      mContentView.addView(mainLayout, MATCH_PARENT_LAYOUT);
    }
  }

  /**
   * Both buttons are added whether or not the numbers block was shown.
   */
  private void setActions() {
    Button sendSMSBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
    sendSMSBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Reads mResult at tap time and uses only index 0, even when several numbers exist, unlike
        // the call button, which offers a choice.
        mHandler.sendSMS(mResult.getNumbers()[0], mResult.getBody());
      }
    });
    sendSMSBtn.setText(R.string.sms_action_send_sms);
    mContentView.addView(sendSMSBtn, MATCH_PARENT_LAYOUT);

    Button sendMMSBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
    sendMMSBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // MMS also carries the subject; the SMS button passes only the body.
        mHandler.sendMMS(mResult.getNumbers()[0], mResult.getSubject(), mResult.getBody());
      }
    });
    sendMMSBtn.setText(R.string.sms_action_send_mms);
    mContentView.addView(sendMMSBtn, MATCH_PARENT_LAYOUT);
  }
}
