/*
 * Shows a scanned plain-text result: an icon at the top-left and a column with the text, when
 * there is any, followed by a web-search button. The constructor builds only the frame. setResult
 * must be called once afterwards. It stores the handler, casts its result to TextParsedResult, and
 * appends the text block and then the button. Tapping the button hands the parsed text to the
 * handler's web search.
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

import com.google.zxing.client.result.TextParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.TextResultHandler;
import com.teltavik.scanner.utils.IconUtils;

public class TextResultView extends RelativeLayout {
  /**
   * Shared params for the text block and the button: full width, height wrapped to content.
   */
  private RelativeLayout.LayoutParams MATCH_PARENT_LAYOUT = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

  private RelativeLayout.LayoutParams WRAP_CONTENT_LAYOUT = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

  private TextParsedResult mResult;
  private TextResultHandler mHandler;
  private LinearLayout mContentView;
  private RelativeLayout mParentView;
  private LayoutInflater mInflater;
  private Context mContext;

  /**
   * Builds the frame only: a full-size inner RelativeLayout holding a vertical column offset by a
   * left-margin dimension; the icon is added later by setResult.
   */
  public TextResultView(Context context) {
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
   * Call once after construction: children are only appended, so a second call stacks a second
   * icon, text block and button. A handler whose result is not a TextParsedResult fails at the
   * cast.
   */
  public void setResult(TextResultHandler handler) {
    mHandler = handler;
    mResult = (TextParsedResult) handler.getResult();

    ImageView icon = new ImageView(getContext());
    icon.setImageResource(IconUtils.getIconRes(mResult.getType()));
    RelativeLayout.LayoutParams iconLP = new RelativeLayout.LayoutParams(getResources()
        .getDimensionPixelSize(R.dimen.teltavik_result_icon_size),
        getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size));
    iconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    iconLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    mParentView.addView(icon, iconLP);

    setText();
    setActions();
  }

  /**
   * A null or zero-length text skips the text block; the search button is still added afterwards.
   */
  private boolean hasText() {
    return mResult.getText() != null && mResult.getText().isEmpty() == false;
  }

  private void setText() {
    if (hasText()) {
      // The block holds a styled label above the text, both full width, and is appended as one
      // unit to the column.
      LinearLayout mainLayout = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
      mainLayout.setOrientation(LinearLayout.VERTICAL);

      TextView fieldType = new TextView(getContext());
      fieldType.setText(R.string.text);
      fieldType.setTextAppearance(getContext(), R.style.FieldTitle);
      mainLayout.addView(fieldType, MATCH_PARENT_LAYOUT);

      TextView fieldName = new TextView(getContext());
      fieldName.setText(mResult.getText());
      fieldName.setTextAppearance(getContext(), R.style.Field);
      mainLayout.addView(fieldName, MATCH_PARENT_LAYOUT);

      mContentView.addView(mainLayout, MATCH_PARENT_LAYOUT);
    }
  }

  private void setActions() {
    Button searchBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
    searchBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // The text is read from mResult at tap time and passed unchanged to the handler.
        mHandler.webSearch(mResult.getText());
      }
    });
    searchBtn.setText(R.string.text_action_search_on_web);
    mContentView.addView(searchBtn, MATCH_PARENT_LAYOUT);
  }
}
