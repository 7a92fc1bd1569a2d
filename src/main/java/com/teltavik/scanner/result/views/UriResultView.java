/*
 * Shows a scanned URI result and can update itself when more information arrives later. setResult
 * adds the icon, a title block, a clickable URI block and an open-in-browser button. It then asks
 * InfoRetriever to look up more about the URI, passing this view as the listener. Each listener
 * callback posts its view changes through the hosting Activity's runOnUiThread. onTitleReceived
 * replaces the stored result with one carrying the new title, hands it to the handler and reveals
 * the title block. onInfoReceived rewrites the displayed URI text.
 */
package com.teltavik.scanner.result.views;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.result.URIParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.URIResultHandler;
import com.teltavik.scanner.result.fetch.InfoRetriever;
import com.teltavik.scanner.utils.IconUtils;
import com.teltavik.scanner.utils.StringUtils;

public class UriResultView extends RelativeLayout implements InfoRetriever.IInfoRetrievalListener {
  private RelativeLayout.LayoutParams MATCH_PARENT_LAYOUT = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

  private RelativeLayout.LayoutParams WRAP_CONTENT_LAYOUT = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

  private URIParsedResult mResult;
  private URIResultHandler mHandler;
  private LinearLayout mContentView;
  private RelativeLayout mParentView;
  private LayoutInflater mInflater;
  private Context mContext;
  /**
   * Kept in fields so the retrieval callbacks can change them after setResult returns; mUrl stays
   * null when the URI block was not built.
   */
  private LinearLayout mTitleLayout;
  private TextView mUrl;
  private TextView mTitle;

  public UriResultView(Context context) {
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
   * Order matters: setTitle and setURI run before retrieval starts, so the callbacks find mTitle
   * and mUrl in place. The title block is added first, so it sits above the URI even while hidden.
   */
  public void setResult(URIResultHandler handler) {
    mHandler = handler;
    mResult = (URIParsedResult) handler.getResult();

    ImageView icon = new ImageView(getContext());
    icon.setImageResource(IconUtils.getIconRes(mResult.getType()));
    RelativeLayout.LayoutParams iconLP = new RelativeLayout.LayoutParams(getResources()
        .getDimensionPixelSize(R.dimen.teltavik_result_icon_size),
        getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size));
    iconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    iconLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    mParentView.addView(icon, iconLP);

    setTitle();
    setURI();
    setActions();
    // Started last, once every view it may update exists; this view receives the results through
    // onTitleReceived and onInfoReceived.
    InfoRetriever.maybeInvokeRetrieval(this, mResult, getContext());
  }

  private boolean hasURI() {
    return mResult.getURI() != null && mResult.getURI().isEmpty() == false;
  }

  private boolean hasTitle() {
    return mResult.getTitle() != null && mResult.getTitle().isEmpty() == false;
  }

  private void setURI() {
    if (hasURI()) {
      LinearLayout mainLayout = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
      mainLayout.setOrientation(LinearLayout.VERTICAL);

      TextView fieldType = new TextView(getContext());
      fieldType.setText(R.string.uri);
      fieldType.setTextAppearance(getContext(), R.style.FieldTitle);
      mainLayout.addView(fieldType, MATCH_PARENT_LAYOUT);

      mUrl = new TextView(getContext());
      mUrl.setText(StringUtils.getSpannableURL(mResult.getURI()));
      mUrl.setTextAppearance(getContext(), R.style.Field);
      // LinkMovementMethod makes link spans in the text respond to taps; without it the spans
      // render but cannot be clicked.
      mUrl.setMovementMethod(LinkMovementMethod.getInstance());
      mainLayout.addView(mUrl, MATCH_PARENT_LAYOUT);

      mContentView.addView(mainLayout, MATCH_PARENT_LAYOUT);
    }
  }

  private void setTitle() {
    // Built even without a title, so a title that arrives later only needs its text set and its
    // visibility changed.
    mTitleLayout = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
    mTitleLayout.setOrientation(LinearLayout.VERTICAL);

    TextView fieldType = new TextView(getContext());
    fieldType.setText(R.string.uri_title);
    fieldType.setTextAppearance(getContext(), R.style.FieldTitle);
    mTitleLayout.addView(fieldType, MATCH_PARENT_LAYOUT);

    mTitle = new TextView(getContext());
    // A null title becomes an empty string so the TextView holds text even while hidden.
    mTitle.setText(mResult.getTitle() == null ? "" : mResult.getTitle());
    mTitle.setTextAppearance(getContext(), R.style.Field);
    mTitleLayout.addView(mTitle, MATCH_PARENT_LAYOUT);

    mContentView.addView(mTitleLayout, MATCH_PARENT_LAYOUT);

    // Hidden until a title is known; may be shown later by onTitleReceived
    if (!hasTitle()) {
      mTitleLayout.setVisibility(View.GONE);
    }
  }

  private void setActions() {
    Button viewInBrowserBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
    viewInBrowserBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Reads mResult at tap time, so after onTitleReceived swaps in a new result the button
        // still opens the same URI.
        mHandler.openURL(mResult.getURI());
      }
    });
    viewInBrowserBtn.setText(R.string.uri_action_view_in_browser);
    mContentView.addView(viewInBrowserBtn, MATCH_PARENT_LAYOUT);
  }

  @Override
  public void onTitleReceived(final String title) {
    // mTitle is set in setTitle, so a callback arriving before setResult is dropped. The cast
    // requires the constructor's context to be an Activity; any other context throws
    // ClassCastException.
    if (mTitle != null) {
      ((Activity) (mContext)).runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // The result is rebuilt with the same URI and the received title, and the handler gets
          // the new object, so later reads through either mResult or the handler see the title.
          mResult = new URIParsedResult(mResult.getURI(), title);
          mHandler.setResult(mResult);
          mTitle.setText(title);
          mTitleLayout.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  @Override
  public void onInfoReceived(final String info) {
    // Acts only if setURI built the URI block; the received info replaces the shown URI text,
    // formatted the same way, while mResult keeps the original URI for the browser button.
    if (mUrl != null) {
      ((Activity) (mContext)).runOnUiThread(new Runnable() {

        @Override
        public void run() {
          mUrl.setText(StringUtils.getSpannableURL(info));
        }
      });

    }
  }
}
