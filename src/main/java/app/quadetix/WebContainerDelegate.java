/*
 * Shows a page in a WebView from the given layout, keeping a progress view up until loading
 * finishes and sending tapped links out as intents instead of navigating in place. Subclasses
 * launch those intents in doStartActivity, and onBackPressed walks the page history before giving
 * up the back press.
 */
package app.quadetix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.base.OnBackPressListener;
import app.quadetix.util.UiUtils;

public abstract class WebContainerDelegate implements OnBackPressListener
{
  private final WebView mWebView;
  private final View mProgress;

  public WebContainerDelegate(@NonNull View root, @NonNull String url)
  {
    // The root layout must contain views with the ids web and progress_frame; both are looked up
    // once here.
    mWebView = root.findViewById(R.id.web);
    mProgress = root.findViewById(R.id.progress_frame);
    initWebView(url);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initWebView(String url)
  {
    // The client is set before loadUrl so the first page's finish event swaps the progress view
    // for the page.
    mWebView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished(WebView view, String url)
      {
        UiUtils.show(mWebView);
        UiUtils.hide(mProgress);
      }

      @SuppressWarnings("deprecation")
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // A mailto link becomes an ACTION_SEND intent with to and cc each wrapped in a one-element
        // array, and the current page is reloaded afterwards.
        if (MailTo.isMailTo(url))
        {
          final MailTo mt = MailTo.parse(url);
          final Intent i = new Intent(Intent.ACTION_SEND)
              .putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() })
              .putExtra(Intent.EXTRA_TEXT, mt.getBody())
              .putExtra(Intent.EXTRA_SUBJECT, mt.getSubject())
              .putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() })
              .setType("message/rfc822");
          doStartActivity(i);
          view.reload();
          return true;
        }
        doStartActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        // Returning true in both branches stops the WebView from loading the URL itself, so each
        // tapped link leaves through doStartActivity.
        return true;
      }
    });
    // Enable scripts
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setDefaultTextEncodingName("utf-8");
    mWebView.loadUrl(url);
  }

  @Override
  public boolean onBackPressed()
  {
    // Returning false when there is no page history leaves the back press to the caller.
    if (!mWebView.canGoBack())
      return false;

    mWebView.goBack();
    return true;
  }

  public abstract void doStartActivity(@Nullable Intent activity);
}
