/*
 * Shows a scanned telephone number as a card: an icon pinned at the top-left and, offset by a left
 * margin, a vertical column holding the number and two action buttons. The constructor builds only
 * the empty frame. setResult must then be called once with a handler. It fills the column in
 * order, with the number section first and the buttons below it. The handler is kept in a field
 * and does the work when a button is tapped: it either dials the result's tel URI or adds the
 * number as a contact.
 */
package com.teltavik.scanner.result.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.result.TelParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.TelResultHandler;
import com.teltavik.scanner.utils.IconUtils;

public class PhoneResultView extends RelativeLayout {
  /**
   * One params object reused for every full-width child added here: the width matches the parent
   * and the height wraps the child.
   */
  private RelativeLayout.LayoutParams MATCH_PARENT_LAYOUT = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

  private LinearLayout.LayoutParams WRAP_CONTENT_LAYOUT = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

  private TelParsedResult mResult;
  private TelResultHandler mHandler;
  private LinearLayout mContentView;
  private RelativeLayout mParentView;
  private LayoutInflater mInflater;
  private Context mContext;

  public PhoneResultView(Context context) {
    super(context);

    mContext = context;

    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Two-level frame: mParentView fills this view and holds the content column, which is shifted
    // right by a left-margin dimension; setResult later drops the icon into mParentView's top-left
    // corner.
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
   * Call once after construction: children are only appended, so a second call would stack a
   * second icon, number block and pair of buttons. The result is cast to TelParsedResult, so a
   * handler returning another result type throws ClassCastException here.
   */
  public void setResult(TelResultHandler handler) {
    mHandler = handler;
    mResult = (TelParsedResult) handler.getResult();

    ImageView icon = new ImageView(getContext());
    icon.setImageResource(IconUtils.getIconRes(mResult.getType()));
    RelativeLayout.LayoutParams iconLP = new RelativeLayout.LayoutParams(getResources()
        .getDimensionPixelSize(R.dimen.teltavik_result_icon_size),
        getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size));
    iconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    iconLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    mParentView.addView(icon, iconLP);

    // Number first, then actions, so the buttons land below the number in the vertical column.
    setNumber();
    setActions();
  }

  /**
   * A null or zero-length number hides the whole number block.
   */
  private boolean hasNumber() {
    return mResult.getNumber() != null && mResult.getNumber().isEmpty() == false;
  }

  private void setNumber() {
    if (hasNumber()) {
      LinearLayout mainLayout = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
      mainLayout.setOrientation(LinearLayout.VERTICAL);

      TextView fieldType = new TextView(getContext());
      fieldType.setText(R.string.tel_number);
      fieldType.setTextAppearance(getContext(), R.style.FieldTitle);
      mainLayout.addView(fieldType, MATCH_PARENT_LAYOUT);

      TextView fieldName = new TextView(getContext());
      // The ternary's else branch is the whole concatenation: a null title shows just the number,
      // e.g. "12345", while title "Office" shows "Office: 12345".
      fieldName.setText((mResult.getTitle() == null) ? mResult.getNumber() : mResult.getTitle()
          + ": " + mResult.getNumber());
      fieldName.setTextAppearance(getContext(), R.style.Field);
      mainLayout.addView(fieldName, MATCH_PARENT_LAYOUT);

      mContentView.addView(mainLayout, MATCH_PARENT_LAYOUT);
    }
  }

  private void setActions() {
    // Both buttons are added whether or not setNumber drew anything.
    Button dialBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
    dialBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Dials the parsed tel URI rather than the displayed text, then finishes the activity the
        // handler returns, ending that screen.
        mHandler.dialPhoneFromUri(mResult.getTelURI());
        mHandler.getActivity().finish();
      }
    });
    dialBtn.setText(R.string.tel_action_dial_number);
    mContentView.addView(dialBtn, MATCH_PARENT_LAYOUT);

    Button addToPhoneBookBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
    addToPhoneBookBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // The contact call takes an array of numbers, so the single number is wrapped in a
        // one-element array; the second argument is passed as null.
        String[] numbers = new String[] { mResult.getNumber() };
        mHandler.addPhoneOnlyContact(numbers, null);
      }
    });
    addToPhoneBookBtn.setText(R.string.tel_action_add_to_phonebook);
    mContentView.addView(addToPhoneBookBtn, MATCH_PARENT_LAYOUT);
  }
}
