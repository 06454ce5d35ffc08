/*
 * Extends the WebView's chrome client with two additions. It forwards page-load progress to the
 * AriderWebViewClient held by the owning AriderWebView. It also answers the page's file-upload
 * request by opening a system chooser for images. The upload callback is kept until the host
 * activity's result arrives, and the activity reads it back through getUploadFile.
 */
package im.kuaipai.component.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.kuaipai.R;

public class AriderWebChromeClient extends WebChromeClient {

    private Activity activity;
    /**
     * Owning wrapper; used to look up whichever WebViewClient is installed at the time progress
     * changes.
     */
    private AriderWebView ariderWebView;
    
    /**
     * Callback the page waits on; it is only stored here, and delivering the chosen Uri to it
     * happens outside this class.
     */
    private ValueCallback<Uri> uploadFile; 

	public AriderWebChromeClient(Activity activity,AriderWebView ariderWebView){
	    
		super();
		
		this.activity = activity;
		this.ariderWebView = ariderWebView;
		
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
	    
		super.onProgressChanged(view, newProgress);
		
		// The client is looked up on each call, so a client installed later with setWebViewClient
		// still gets progress, but only if it is an AriderWebViewClient.
		WebViewClient webViewClient = ariderWebView.getWebViewClient();
		if(webViewClient != null && webViewClient instanceof AriderWebViewClient) {
		    ((AriderWebViewClient)webViewClient).onProgressChanged(view, newProgress);
		}
		
	}

    /**
     * The one- and two-argument overloads pass null for the missing arguments and end in the
     * three-argument version.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile) {
	    openFileChooser(uploadFile, null);
	}
    
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        openFileChooser(uploadFile, acceptType, null);
    }
	
    /**
     * acceptType and capture are not used: the chooser always asks for any image type with an
     * openable category. The result comes back to the activity with request code 1.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType,
            String capture) {
        this.uploadFile = uploadFile;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, activity.getString(R.string.chooser_from_album)), 1);
    }

    public ValueCallback<Uri> getUploadFile() {
        return uploadFile;
    }
   
    
}
