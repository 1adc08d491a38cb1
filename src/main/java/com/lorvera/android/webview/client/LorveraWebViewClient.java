/*
 * Handles WebView page events for the SDK's web views and sends clicked URLs to the right place.
 * openNewWebViewIntent checks a URL against the LorveraConstant lists in a fixed order. Android
 * handle prefixes get a confirmation dialog before an ACTION_VIEW intent. Internal prefixes go to
 * the banner listener on the UI thread. Video suffixes start LorveraVideoPlayer, and anything else
 * opens in an external viewer. isLoadInNewIntent is the matching yes/no check. Dialog text comes
 * from server fields set in the four-argument constructor, or from setPromptMessage, manifest
 * meta-data or built-in defaults.
 */
package com.lorvera.android.webview.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.video.LorveraVideoPlayer;
import com.lorvera.android.webview.LorveraWebView;

/**
 * This Class is customized WebViewClient class for Lorvera SDK  
 */
@SuppressWarnings("deprecation")
public class LorveraWebViewClient extends WebViewClient{
	/* Lorvera callback interface */
	public interface LorveraWebViewClientCallback{
		
		/**
		 * call back while the webview is being clicked 
		 */
		public void webViewDidClick();
		
		/**
		 * call back while the webview is being loaded failed 
		 */
		public void webViewLoadFailed();
		
		/**
		 * call back to create new Lorvera Browser Activity dynamically
		 */
		public void createLorveraBrowserActivity(String url);
	}
	
	/**
	 * Leaves rootActivity null. openNewWebViewIntent then throws at its first statement, and the
	 * failure is only logged.
	 */
	public LorveraWebViewClient(){

	}
	
	public LorveraWebViewClient(Activity context, LorveraConstant.LorveraBannerCampaignType campaignType){
		this.rootActivity = context;
		this.campaignType = campaignType;
	}
	
	/**
	 * serializedData must not be null, because its content, cancel and confirm fields are read at
	 * once. They become the server prompt text, which overrides every other dialog text source.
	 */
	public LorveraWebViewClient(Activity context, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraBannerControllerListener lorveraBannerControllerListener, LorveraBean serializedData){
		this.rootActivity = context;
		this.campaignType = campaignType;
		this.lorveraBannerControllerListener = lorveraBannerControllerListener;
		this.lorveraBean = serializedData;
		this.mServerPromptMessage = serializedData.content;
		this.mServerPromptCancel = serializedData.cancel;
		this.mServerPromptConfirm = serializedData.confirm;
	}
	
	public void setAdCode(String adCode){
		this.adCode = adCode;
	}
		
	public void setWebView(LorveraWebView webView){
		this.webView = webView;
	}	
	
	public void setCallback(LorveraWebViewClientCallback lorveraWebViewClientCallback){
		this.webViewClientCallback = lorveraWebViewClientCallback;
	}
	
	public void setLorveraBannerController(LorveraBannerController controller){
		this.lorveraBannerController = controller;
	}

	public LorveraConstant.LorveraBannerCampaignType getCampaignType(){
		return this.campaignType;
	}
	
	/**
	 * The three message arguments are used only if all are non-null. Null or blank button labels
	 * fall back to the defaults later.
	 */
	public void setPromptMessage(String googlePlayMsg, String dialMsg, String smsMsg, String cancelBtnMsg, String confirmBtnMsg){
		mUserPromptMessageForGooglePlayString = googlePlayMsg;
		mUserPromptMessageForDial = dialMsg;
		mUserPromptMessageForSMS = smsMsg;
		mUserPromptCancel = cancelBtnMsg;
		mUserPromptConfirm = confirmBtnMsg;
	}
	
	/**
	 * Marks a touch as in progress for 800 ms, after which the posted runnable clears the flag. A
	 * later call does not cancel an earlier runnable, so the first timer can clear the flag early.
	 */
	public void setTouchAction(){
		isTouchAction = true;		
		// A Handler with no Looper argument binds to the calling thread's Looper, so this method
		// must run on a thread that has one, such as the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				isTouchAction = false;
			}
		}, 800);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			final HttpAuthHandler handler, String host, String realm) {				
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Refuses the load outright rather than asking the user, so a page with a certificate
		// error never shows.
		handler.cancel(); // Do not load pages with invalid certificates
	}	
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Load failures reach the owner only when setCallback was called beforehand; otherwise
		// they are ignored here.
		if(webViewClientCallback != null){
			webViewClientCallback.webViewLoadFailed();
		}
	}
	
		
	/**
	 * this method is to open 
	 * - a confirm dialog for the Android specific handle list (tel, sms, market)
	 * - in app callback for internal URL prefixes
	 * - Lorvera video player for video links
	 * - External browser for other URLs, with a matched external prefix or postfix removed
	 */
	protected void openNewWebViewIntent(String url){
		LorveraLogController.debug("[LorveraWebViewClient] newWebViewIntent( url = [" + url + "], context = [" + this.rootActivity + "]");
		try {
			// Reads the host app's manifest meta-data. Any exception from here down, including a
			// null rootActivity, is caught by the outer catch and logged.
			ApplicationInfo ai = rootActivity.getPackageManager().getApplicationInfo(rootActivity.getPackageName(), PackageManager.GET_META_DATA);	
			Bundle bundle = ai.metaData;
			
			boolean isExternal = false;
			String key = null;
								
			//Android Specific Handle
			if(url != null){
				int i = 0;
				boolean isEqualToPrefix = false;		
				// Stops at the first matching handle prefix and keeps its index in i. The switch
				// below and the message lookups use that index, with 0 for dial, 1 for SMS and 2
				// for market, going by the key names.
				for(; i<LorveraConstant.androidHandleList.length;i++){
					if(url.trim().startsWith(LorveraConstant.androidHandleList[i])){
						isEqualToPrefix = true;
						break;
					}
				}
				if(isEqualToPrefix){
					switch (i) {
					case 0:
						key = "lorvera_alert_tel_message";
						url = url.replace("//","");
						break;
					case 1:
						key = "lorvera_alert_sms_message";
						url = url.replace("//","");
						break;
					case 2:
						key = "lorvera_alert_market_message";
						break;
					default:
						break;
					}
					
					String message = null;
					String positiveLabel = null;
					String negativeLabel = null;
					
					// A server message that is non-null but blank leaves message null, so the URL
					// opens directly with no dialog, and the user and manifest sources are
					// skipped.
					if (mServerPromptMessage != null) {
						if (mServerPromptMessage.trim().length() > 0) {
							message = mServerPromptMessage;
							
							if (mServerPromptConfirm == null	|| mServerPromptConfirm.trim().length() == 0) {
								// A manifest without a meta-data block gives no bundle, and so no
								// label from it.
								positiveLabel = bundle != null ? bundle.getString("lorvera_alert_positive_button_text") : null;
								if (positiveLabel == null || positiveLabel.trim().length() == 0) {
									positiveLabel = getDefaultDialogPositiveBtnLabel();
								}
							} else {
								positiveLabel = mServerPromptConfirm;
							}
								
							if (mServerPromptCancel == null	|| mServerPromptCancel.trim().length() == 0) {
								negativeLabel = bundle != null ? bundle.getString("lorvera_alert_negative_button_text") : null;
								if (negativeLabel == null || negativeLabel.trim().length() == 0) {
									negativeLabel = getDefaultDialogNegativeBtnLabel();
								}
							} else {
								negativeLabel = mServerPromptCancel;
							}
						}
						
					} else {// server > user prompt > manifest meta-data > default
					
						// All three user messages must be set before this source is used. The
						// message is then picked by index i, even if that text is blank.
						if (mUserPromptMessageForDial != null	&& mUserPromptMessageForGooglePlayString != null	&& mUserPromptMessageForSMS != null) {
							
							message = getUserPromptDialogMessage(i);
							
							positiveLabel = mUserPromptConfirm;
							if(positiveLabel == null || positiveLabel.trim().length() ==0)
								positiveLabel = getDefaultDialogPositiveBtnLabel();
							negativeLabel = mUserPromptCancel;
							
							if(negativeLabel == null ||  negativeLabel.trim().length() == 0)
								negativeLabel = getDefaultDialogNegativeBtnLabel();
							
						} else {
							
							// key stays null when i hits the default case, and bundle is null
							// without meta-data. Either way nothing is read, and the null checks
							// below put in the defaults.
							if (key != null && bundle != null) {
								message = bundle.getString(key);
								positiveLabel = bundle.getString("lorvera_alert_positive_button_text");
								negativeLabel = bundle.getString("lorvera_alert_negative_button_text");
							}								
							
							if(message != null ){
								if( message.trim().length() == 0 ){
									message = getDefaultDialogMessage(i);
								}
							}else{
								message = getDefaultDialogMessage(i);
							}
								
							if(positiveLabel != null){
								if(positiveLabel.trim().length() == 0){
									positiveLabel = getDefaultDialogPositiveBtnLabel();
								}
							}else{
								positiveLabel = getDefaultDialogPositiveBtnLabel();
							}
							
							if(negativeLabel != null){
								if(negativeLabel.trim().length() == 0){
									negativeLabel = getDefaultDialogNegativeBtnLabel();
								}
							}else{
								negativeLabel = getDefaultDialogNegativeBtnLabel();								
							}
						}
					}
								

					final String finalUrl = url;
					// message is null only in the blank-server-message case above. The dialog's
					// positive button fires the same ACTION_VIEW intent as the direct path below.
					if(message != null){
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(this.rootActivity);
							builder.setMessage(message);
							builder.setPositiveButton(positiveLabel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											try{
												Uri uri = Uri.parse(finalUrl);
												Intent it = new Intent(Intent.ACTION_VIEW, uri);
												LorveraWebViewClient.this.rootActivity.startActivity(it);									
											}catch(ActivityNotFoundException e){
												LorveraLogController.error("[LorveraWebViewClient] newWebViewIntent()", e);
											}
										}
									});
							// A null listener makes the negative button just close the dialog.
							builder.setNegativeButton(negativeLabel, null);
							builder.create().show();
						}catch(Exception e){
							LorveraLogController.error("[LorveraWebViewClient] newWebViewIntent()", e);
						}
					}else{
						// Runs when the server prompt is blank: the URL opens at once with no
						// confirmation.
						try{
							Uri uri = Uri.parse(finalUrl);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							this.rootActivity.startActivity(it); 
						}catch(ActivityNotFoundException e){
							LorveraLogController.error("[LorveraWebViewClient] newWebViewIntent()", e);
						}
					}	
					
					// Handle-prefixed URLs end here whether or not a dialog was shown, so they
					// never reach the internal, video or external checks.
					return;
					
				}
			}
			if(url == null){
				return;
			}
			
			
			//Internal URL Handle
			boolean isInternal = false;
			String resultUrl = url;
			
			// Only the first matching internal prefix counts. replace strips every occurrence of
			// it, so the listener gets the rest of the URL.
			for(int i=0; i<internalURLPrefixList.length; i++){
				if(url.startsWith(internalURLPrefixList[i])){
					isInternal = true;
					// The URL still counts as handled when there is no listener or no activity, so
					// it is dropped with no browser fallback.
					if(this.lorveraBannerControllerListener != null){
						final String internalUrl = url.replace(internalURLPrefixList[i], "");
						if(this.rootActivity != null){
							this.rootActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LorveraLogController.debug("[LorveraWebViewClient] newWebViewIntent --> openInAppCallback( internalUrl = [" + internalUrl  + "]");
									LorveraWebViewClient.this.lorveraBannerControllerListener.openInAppCallback(internalUrl);
								}
							});
						}						
					}
					break;
				}
			}
			if(isInternal){
				return;
			}		
			

			boolean isVideo = false;
			//check postfix external link, suppose open external browser
			for(int i=0; i<externalURLpostfixList.length; i++){
				if(url.endsWith(externalURLpostfixList[i])){
					isExternal = true;
				}
			}
			
			if(!isExternal){
				//check video, suppose open lorvera video player
				for(int i=0; i<newIntentLoadList.length; i++){
					if(url.endsWith(newIntentLoadList[i])){
						Intent intent = new Intent(this.rootActivity, LorveraVideoPlayer.class);
						intent.putExtra("videoURL", url);			
						this.rootActivity.startActivity(intent);
						// When this client is a LorveraPopupWebViewClient, the hosting activity is
						// also finished after the player starts.
						if(this instanceof LorveraPopupWebViewClient){
							this.rootActivity.finish();
						}
						
						isVideo = true;
						break;
					}
				}
			}	
			if(!isVideo){
				//check prefix external link
				for(int i=0; i<externalURLPrefixList.length; i++){
					if(url.startsWith(externalURLPrefixList[i])){
						resultUrl = url.replace(externalURLPrefixList[i], "");
						LorveraLogController.debug("[LorveraWebViewClient] match external prefix, resultUrl = [" + resultUrl + "]");
						break;
					}
				}
				
				//check postfix external link
				for(int i=0; i<externalURLpostfixList.length; i++){
					if(url.endsWith(externalURLpostfixList[i])){
						resultUrl = url.replace(externalURLpostfixList[i], "");
						LorveraLogController.debug("[LorveraWebViewClient] match external postfix, resultUrl = [" + resultUrl + "]");
						break;
					}
				}
				
				// With no prefix or suffix match, resultUrl is still the raw url, so any unmatched
				// link opens through ACTION_VIEW.
				Uri uri = Uri.parse(resultUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				this.rootActivity.startActivity(it);
			}
		} catch (Exception e) {
			// Also catches an ActivityNotFoundException from the external or video startActivity
			// calls, so a link with no handling app fails silently apart from the log.
			LorveraLogController.error("[LorveraWebViewClient] newWebViewIntent()", e);
		}
	}



	
	/**
	 * return whether an URL should be opened in a new intent instead of being loaded inside the WebView
	 */
	protected boolean isLoadInNewIntent(String url){
		String currentKeyword;
		// The four new-intent lists are checked before directLoadList, so a URL matching both
		// still returns true. url must not be null.
		for(int i = 0 ; i < externalURLPrefixList.length ; i++){
			currentKeyword = externalURLPrefixList[i];
			if(url.startsWith(currentKeyword))
				return true;
		}
				
		for(int i = 0 ; i < externalURLpostfixList.length ; i++){
			currentKeyword = externalURLpostfixList[i];
			if(url.endsWith(currentKeyword))
				return true;
		}
		
		for(int i = 0 ; i < internalURLPrefixList.length ; i++){
			currentKeyword = internalURLPrefixList[i];
			if(url.startsWith(currentKeyword))
				return true;
		}
		
		for(int i = 0 ; i < newIntentLoadList.length ; i++){
			currentKeyword = newIntentLoadList[i];
			if(url.endsWith(currentKeyword))
				return true;
		}
		
		for(int i = 0 ; i < directLoadList.length ; i++){
			currentKeyword = directLoadList[i];
			if(url.startsWith(currentKeyword))
				return false;
		}
		
		// A URL that matches no list at all is treated as a new-intent load, not a WebView load.
		return true;		
	}
	
	/**
	 * return if an URL is belong Lorvera API call
	 */
	protected boolean isLorveraApi(String url){
		// indexOf must be greater than 0, so an API URL that starts at the very first character
		// does not count. A URL that does not contain it (-1) does not count either.
		return url.indexOf(LorveraConstant.lorveraApiURL) > 0;
	}
	
	/* Default dialog message according to user clicked view*/
	private String getDefaultDialogMessage(int i){
		String message;
		switch (i) {
		case 0:
			message = LorveraConstant.LORVERA_DIALOG_DEFAULT_MESSAGE_DIAL;
			break;
		case 1:
			message = LorveraConstant.LORVERA_DIALOG_DEFAULT_MESSAGE_SMS;
			break;
		case 2:
			message = LorveraConstant.LORVERA_DIALOG_DEFAULT_MESSAGE_MARKET;
			break;
		default:
			// Used for any index beyond 2, which only occurs if the handle list has more than
			// three entries.
			message = "Confirm to open " + "Dial Box?"
					+ ".";
			break;
		}
		return message;
	}
	
	private String getUserPromptDialogMessage(int i){
		String message;
		switch (i) {
		case 0:
			message = mUserPromptMessageForDial;
			break;
		case 1:
			message = mUserPromptMessageForSMS;
			break;
		case 2:
			message = mUserPromptMessageForGooglePlayString;
			break;
		default:
			// Index values beyond 2 reuse the dial message.
			message = mUserPromptMessageForDial;
			break;
		}
		return message;
	}
	
	private String getDefaultDialogPositiveBtnLabel(){
		return LorveraConstant.LORVERA_DIALOG_POSITIVE_BUTTON_LABEL;
	}
	
	private String getDefaultDialogNegativeBtnLabel(){
		return LorveraConstant.LORVERA_DIALOG_NEGATIVE_BUTTON_LABEL;
	}
	
	protected String adCode;
	protected LorveraConstant.LorveraBannerCampaignType campaignType;
	/**
	 * Set to true by setTouchAction and reset to false by the delayed runnable 800 ms later.
	 */
	protected boolean isTouchAction = false;
	protected LorveraWebViewClientCallback webViewClientCallback;
	protected LorveraWebView webView;
	/**
	 * Used as the dialog context and for every startActivity call, so openNewWebViewIntent needs
	 * it set.
	 */
	protected Activity rootActivity;
	protected LorveraBannerControllerListener lorveraBannerControllerListener;
	protected LorveraBannerController lorveraBannerController;
	protected LorveraBean lorveraBean;
	
	private String mUserPromptMessageForGooglePlayString;
	private String mUserPromptMessageForDial;
	private String mUserPromptMessageForSMS;
	/**
	 * Taken from LorveraBean.content. When non-null it decides whether a dialog is shown at all,
	 * ahead of all other prompt sources.
	 */
	private String mServerPromptMessage;
	private String mUserPromptCancel;
	private String mServerPromptCancel;
	private String mUserPromptConfirm;
	private String mServerPromptConfirm;

	/**
	 * These fields point at the LorveraConstant arrays themselves and are not copies, so any
	 * change to those arrays shows up here.
	 */
	private String[] directLoadList = LorveraConstant.directLoadList;
	private String[] newIntentLoadList = LorveraConstant.newIntentLoadList;
	private String[] externalURLPrefixList = LorveraConstant.externalURLprefixList;
	private String[] internalURLPrefixList = LorveraConstant.internalURLprefixList;
	private String[] externalURLpostfixList = LorveraConstant.externalURLSuffixList;

	/**
	 * Reports the hide to the listener with this client's controller, which may be null if
	 * setLorveraBannerController was never called.
	 */
	protected void didHide(){
		// Does nothing when no listener was supplied, which is the case for the two shorter
		// constructors.
		if(this.lorveraBannerControllerListener != null){
			this.lorveraBannerControllerListener.didHideBanner(this.lorveraBannerController);
		}
	}
}
