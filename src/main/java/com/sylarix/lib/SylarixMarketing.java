/*
 * Turns game-side requests into Android intents for support mail, invitations, social pages, store
 * rating and an in-app web view, and builds the diagnostic HTML text sent with issue reports.
 * onCreate must run first: it stores the activity and application context in static fields that
 * the intent methods and readAssetsTextFile read. Intent work is posted to the UI thread with
 * runOnUiThread, and the failure paths call Sylarix.disableInput(false). The survey request runs
 * on an AsyncTask and hands its response to native code through Sylarix.runOnRender and
 * nativeOnGetRespondentList.
 */
package com.sylarix.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.widget.Toast;

import com.sylarix.township.lib.EngineWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SylarixMarketing
{
	private static final String TAG = "SylarixMarketing";
	
	/**
	 * Both stay null until onCreate, so methods that reach them earlier throw
	 * NullPointerException.
	 */
	private static SylarixActivity mActivity = null;
	private static Context mContext = null;
	
	public static native void nativeOnWebFragmentHided(final String frontLog);
	public static native void nativeOnGetRespondentList(String respondentListString);
	/**
	 * The three build getters are implemented natively and feed the build and ABI lines of the
	 * report text.
	 */
	public static native String nativeBuildAbi();
	public static native String nativeBuildDate();
	public static native String nativeBuildTime();


	public static void onCreate(SylarixActivity activity)
	{
		mActivity = activity;
		mContext = activity.getApplicationContext();
	}
	
	/**
	 * Sends the support mail with getReportMessage as its body; a logs zip is attached only when
	 * the conditions below hold and the file is readable, otherwise the mail goes out without an
	 * attachment.
	 */
	public static void reportIssue()
	{
		String title = EngineWrapper.nativeGetText("ReportAnIssueletterSubject");
		String message = getReportMessage();

		String sendToAddress = "support@game-studio.example";

		File zipFile = null;
		int enabledFlags = LogHelper.getEnabledFlags();
		
		// The zip is built only when some log flag is set, bit 0x4000 is clear and the API level
		// is below 24; on API 24 and up no zip is built and no file URI is passed.
		if(enabledFlags != 0 && (enabledFlags & 0x4000) == 0 && Build.VERSION.SDK_INT < 24)
		{
			// The toast is posted to the UI thread, while the zip is built right away on the
			// calling thread.
			mActivity.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(Sylarix.getApplicationContext(), EngineWrapper.nativeGetText("SupportMail"), Toast.LENGTH_LONG).show();
													}
												});
			zipFile = LogHelper.createLogsZip(enabledFlags, Sylarix.LOGS_PATH + "/logs.zip");
		}		
		// A null or unreadable zip gives a null attachment, which sendEmail sends as plain mail
		// with no stream extra.
		sendEmail(title, message, sendToAddress, zipFile != null && zipFile.canRead() ? Uri.fromFile(zipFile) : null);
	}
	
	public static void showBetaActionLetter()
	{
		String title = EngineWrapper.nativeGetText("BetaLetterSubject");
		String message = EngineWrapper.nativeGetText("BetaLetterBody");
		// The recipient may be null when the config string is missing; sendEmail then leaves
		// EXTRA_EMAIL out.
		String recipient = Sylarix.getString("beta_recipient", null);
		sendEmail(title, message, recipient, null);
	}
	
	public static void showInvitationLetter(String sCode)
	{
		String title = EngineWrapper.nativeGetText("InvitationEmailTitle");
		// {code} is replaced literally with sCode. Then the first link is rewritten to its anchor
		// text, minus one trailing '!', '！' or '.', plus a colon and a link to app_http_url. For
		// example, '<a href="x">Join me!</a>' with URL U becomes 'Join me: <a href="U">U</a>'.
		String message = EngineWrapper.nativeGetText("InvitationEmailText")
			.replace
			(
				"{code}",
				sCode
			) .replaceFirst
			(
				"<a href[^>]*>([^!！.<]*)[!！.]?</a>",
				"$1: <a href=\""+Sylarix.getString("app_http_url", "")+"\">"+Sylarix.getString("app_http_url", "")+"</a>"
			);
		// No recipient is set, so the user picks one in the mail app.
		sendEmail(title, message, null, null);
	}
	
	public static void subscribeForNewsletter()
	{
		String title = EngineWrapper.nativeGetText("NewsletterSubject");
		String message = EngineWrapper.nativeGetText("NewsletterBody");
		String recipient = Sylarix.getString("subscribe_for_news_recipient", null);
		// The same literal token is replaced in subject and body; replaceAll reads it as a regex,
		// but it has no special characters.
		sendEmail(title.replaceAll("iNews", "News"), message.replaceAll("iNews", "News"), recipient, null);
	}
	
	public static void inviteByEMail()
	{
		String title = EngineWrapper.nativeGetText("TellAFriendSubject");
		// Each 'App Store' becomes the store name. The link rewrite works as in
		// showInvitationLetter, except that only a trailing '!' is dropped and a '.' stays in the
		// anchor text.
		String message = EngineWrapper.nativeGetText("TellAFriendBody").replaceAll("App Store", Sylarix.getStoreName())
			.replaceFirst
			(
				"<a href[^>]*>([^!<]*)!?</a>",
				"$1: <a href=\""+Sylarix.getString("app_http_url", "")+"\">"+Sylarix.getString("app_http_url", "")+"</a>"
			);
		sendEmail(title, message, null, null);
	}
	
	public static void inviteBySms()
	{
		// The short URL in the localized text is swapped for app_http_url; replaceAll reads it as
		// a regex, so each '.' in it matches any character.
		final String SMS_BODY = EngineWrapper.nativeGetText("SMSBody")
			.replaceAll
			(
				"http://short.example/sample_game_ios",
				Sylarix.getString("app_http_url", "")
			);
		mActivity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													try
													{
														final Intent SMS_IT = new Intent(Intent.ACTION_VIEW);
														SMS_IT.setType("vnd.android-dir/mms-sms");
														SMS_IT.putExtra("sms_body", SMS_BODY);
														// The SMS intent starts only when some activity
														// resolves it, and otherwise nothing is launched;
														// disableInput(false) runs only if building or
														// starting the intent throws.
														if (mContext.getPackageManager().resolveActivity(SMS_IT, 0) != null)
															mActivity.startActivity(SMS_IT);
													}
													catch(Exception e)
													{
														Sylarix.disableInput(false);
													}
												}});
	}
	
	/**
	 * Probes with the same action and type as inviteBySms, using a placeholder body, so true means
	 * inviteBySms finds a handler. Any exception, including a null mContext before onCreate,
	 * yields false.
	 */
	public static boolean isSmsAvailable()
	{
		boolean retVal = false;
		
		try
		{
			final Intent SMS_IT = new Intent(Intent.ACTION_VIEW);
			SMS_IT.setType("vnd.android-dir/mms-sms");
			SMS_IT.putExtra("sms_body","test");
			if (mContext.getPackageManager().resolveActivity(SMS_IT, 0) != null)
				retVal = true;
		}
		catch(Exception e)
		{
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Builds an ACTION_SEND intent on the UI thread. The MIME type is application/zip with an
	 * attachment and message/rfc822 without one. The HTML message goes through Html.fromHtml into
	 * styled text, and EXTRA_EMAIL is set only for a non-null, non-empty recipient.
	 */
	private static void sendEmail(final String title, final String message, final String recipient, final Uri attachment)
	{
		// The error text is fetched on the calling thread before posting, so the Runnable only
		// reads the captured string.
		final String errorMessage = EngineWrapper.nativeGetText("CannotSendMailTitle");
	
		mActivity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
													if (attachment != null)
														emailIntent.setType("application/zip");
													else
														emailIntent.setType("message/rfc822");
													emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
													emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
													emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
													if(recipient != null && !recipient.isEmpty())
														emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
													if(attachment != null)
														emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
													try
													{
														mActivity.startActivity(emailIntent);
													}
													catch(Exception ex)
													{
														// Duration 0 equals Toast.LENGTH_SHORT.
														Toast.makeText(mActivity, errorMessage, 0).show();
														Sylarix.disableInput(false);
													}
												}});
	}
	
	/**
	 * Opens iosUrl when any activity resolves it, otherwise puts httpUrl on the same intent and
	 * starts it. An ActivityNotFoundException from either start leads to disableInput(false).
	 */
	public static void rateGame(final String iosUrl, final String httpUrl)
	{
		mActivity.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														try
														{
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.setData(Uri.parse(iosUrl));
															if (isIntentAvailable(mActivity, intent))
															{
																mActivity.startActivity(intent);
															}
															else
															{
																intent.setData(Uri.parse(httpUrl));
																mActivity.startActivity(intent);
															}
														}
														catch(ActivityNotFoundException e)
														{
															Sylarix.disableInput(false);
														}
													}});
	}
	
	/**
	 * MATCH_DEFAULT_ONLY limits the query to activities with CATEGORY_DEFAULT, the ones an
	 * implicit startActivity can reach; an empty list gives false.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	public static void goToFacebookPage()
	{
		// The built-in page URL is used when the fbFanPage string is unset; openUrl does the
		// launch and the null check.
		openUrl(Sylarix.getString("fbFanPage", "http://facebook.com/SampleGame"));
	}
	
	public static void goToTwitterPage()
	{
		mActivity.runOnUiThread(new Runnable()
												{
												@Override
												public void run()
												{
														Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
														try
														{
															// getPackageInfo throws NameNotFoundException when
															// the package isn't installed; that falls into the
															// catch and uses the web page URL instead of the app
															// scheme.
															mActivity.getPackageManager().getPackageInfo("com.twitter.android", 0);
															twitterIntent.setData(Uri.parse("twitter://user?screen_name=" + Sylarix.getString("twitter_user_name", "sample_game")));
														}
														catch (Exception e)
														{
															twitterIntent.setData(Uri.parse(Sylarix.getString("twitter_page_url", "https://mobile.twitter.com/sample_game")));
														}
														try
														{
																mActivity.startActivity(twitterIntent);
														}
														catch(ActivityNotFoundException e)
														{
															Sylarix.disableInput(false);
														}
												}});
	}
	
	public static void goToYouTubePage()
	{
		mActivity.runOnUiThread(new Runnable()
											{
											@Override
											public void run()
											{
												Intent youTubeIntent = new Intent(Intent.ACTION_VIEW);
												
												try
												{
													// When the package is installed the intent is pinned
													// to it; otherwise the empty catch leaves it
													// unpinned, so any handler of the URL can open it.
													mActivity.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
													youTubeIntent.setPackage("com.google.android.youtube");
												}
												catch (PackageManager.NameNotFoundException e) { }
												
												youTubeIntent.setData(Uri.parse(Sylarix.getString("youtube_page_url","https://www.youtube.com/channel/SAMPLE_CHANNEL_ID")));
												try
												{
													mActivity.startActivity(youTubeIntent);
												}
												catch(ActivityNotFoundException e)
												{
													Sylarix.disableInput(false);
												}
											}});
	}
	
	/**
	 * Posts a JSON request for the respondent list of surveyId on an AsyncTask background thread,
	 * sending apiKey in the query string and accessToken as a bearer Authorization header.
	 */
	public static void surveyGetRespondentList(final String surveyId, final String apiKey, final String accessToken)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				String urlStr = "https://api.surveymonkey.net/v2/surveys/get_respondent_list?api_key=" + apiKey;
				// surveyId is inserted into the JSON text unescaped, so it must not contain quotes
				// or backslashes; getBytes uses the platform default charset.
				byte[] outputBytes = ("{ \"survey_id\": \"" + surveyId + "\", \"order_by\": \"date_modified\", \"fields\": [\"custom_id\", \"status\"] }").getBytes();
				HttpURLConnection httpCon = null;
				try 
				{
		            URL url = new URL(urlStr);
		            httpCon = (HttpURLConnection)url.openConnection();
		            httpCon.setDoOutput(true);
		            httpCon.setDoInput(true);
		            httpCon.setRequestMethod("POST");
		            httpCon.setRequestProperty("Authorization", "bearer " + accessToken);
		            httpCon.setRequestProperty("Content-Type", "application/json");
		            httpCon.setUseCaches(false);
		 
		            BufferedOutputStream bos= new BufferedOutputStream(httpCon.getOutputStream());
		            bos.write(outputBytes);
		            bos.flush();
		            bos.close();
		 
		            String line;
		            String result;
		            InputStream inputStream = httpCon.getInputStream();
		            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		            StringBuffer sBuffer = new StringBuffer();
		            // Lines are joined with no separator, so native code receives the body with
		            // its line breaks removed.
		            while((line = br.readLine()) != null)
		            {
		                sBuffer.append(line);
		            }
		            result = sBuffer.toString();
		            final String fResult = result;
		            // The native callback is handed to Sylarix.runOnRender instead of being called
		            // on this thread; after any exception it is never called and the error is only
		            // logged.
		            Sylarix.runOnRender(new Runnable() { public void run(){nativeOnGetRespondentList(fResult);}});
		            br.close();
				}
				catch(Exception e)
				{
					Log.d(TAG, e.toString());
				}
				finally
				{
					// disconnect runs on success and on failure alike.
					if(httpCon != null)
						httpCon.disconnect();
				} 
				return null;
			}
		}.execute();
	}
	
	/**
	 * Launches the installed app through its launch intent. Without one, it opens httpUrl when
	 * some activity resolves it. disableInput(false) runs only when httpUrl is null or a start
	 * throws ActivityNotFoundException.
	 */
	public static void tryOpenPackage(final String packageName, final String httpUrl)
	{
		mActivity.runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            try
                                                            {
                                                                Intent packageIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                                                                if (packageIntent != null) {
                                                                    mActivity.startActivity(packageIntent);
                                                                }
                                                                else if (httpUrl != null) {
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                    intent.setData(Uri.parse(httpUrl));
                                                                    if (isIntentAvailable(mActivity, intent)) {
                                                                        mActivity.startActivity(intent);
                                                                    }
                                                                }
                                                                else {
                                                                    Sylarix.disableInput(false);
                                                                }

                                                            }
                                                            catch(ActivityNotFoundException e)
                                                            {
                                                                Sylarix.disableInput(false);
                                                            }							}});
	}
	
	public static void goToInstagramPage()
	{
		mActivity.runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            try
                                                            {
                                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                // The app scheme is tried first. Without a handler,
                                                                // the same intent gets the configured web page URL
                                                                // instead. Both config values default to empty
                                                                // strings.
                                                                intent.setData(Uri.parse("instagram://user?username=" + Sylarix.getString("instagram_user_id","")));

                                                                if (isIntentAvailable(mActivity, intent))
                                                                {
                                                                    mActivity.startActivity(intent);
                                                                }
                                                                else
                                                                {
                                                                    intent.setData(Uri.parse(Sylarix.getString("instagram_page_url","")));
                                                                    mActivity.startActivity(intent);
                                                                }
                                                            }
                                                            catch(ActivityNotFoundException e)
                                                            {
                                                                Sylarix.disableInput(false);
                                                            }							}});
	}
	
	public static void openUrlInWebFragment(final String url)
	{
		mActivity.runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            WebFragment.Show(mActivity, url);
                                                        }});
	}
	
	public static void openUrl(final String url)
	{
		// A null url is logged and disableInput(false) is called at once, with nothing posted to
		// the UI thread.
		if(url != null)
		{
			mActivity.runOnUiThread(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                try
                                                                {
                                                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                                                }
                                                                catch(ActivityNotFoundException e)
                                                                {
                                                                    Sylarix.disableInput(false);
                                                                }
                                                            }});
		}
		else
		{
			Log.e(TAG, "Null url in openUrl");
			Sylarix.disableInput(false);
		}
	}

	/**
	 * Builds the HTML body of the issue report, which sendEmail later renders through
	 * Html.fromHtml.
	 */
	public static String getReportMessage()
	{
		String text = "<p>";
		String reportLogCatMode = "";
		String newbieNote = "";

		// If game info isn't loaded, the spend and newbie fields both get the same fixed marker
		// and no greeting is chosen, so the text starts with just '<p>'.
		if(Sylarix.nativeGameInfoIsLoaded())
		{
	        final int iapSum = Sylarix.nativeGetIapSum();
	        if (iapSum > 0)
	        {
	        	String letterP = EngineWrapper.nativeGetText("ReportAnIssueletterBodyP");
	        	
	        	// With iapSum 50, '$ ' becomes '+$ ' and the mode is Spend4. With 25 no marker is
	        	// added, since that needs more than 25, yet the mode is still Spend4. At 100, '!'
	        	// markers are added and the mode is Spend3; 1000 and up gives Spend1.
	        	if(iapSum > 25 && iapSum < 100)
	        		letterP = letterP.replace("$ ", "+$ ").replace(" $", " $+");
	        	else if(iapSum >= 100)
	        		letterP = letterP.replace("$ ", "!$ ").replace(" $", " $!");
	        	
	        	text = "<p>" + letterP + "<br>";
	        	
	        	if (iapSum > 0)
	        	{
	        		if (iapSum <= 24)
	        			reportLogCatMode = "Spend5";
	        		else if(iapSum <= 99)
	        			reportLogCatMode = "Spend4";
	        		else if(iapSum <= 499)
	        			reportLogCatMode = "Spend3";
	        		else if(iapSum <= 999)
	        			reportLogCatMode = "Spend2";
	        		else
	        			reportLogCatMode = "Spend1";
	        	}
			}
			else
			{
				String letterP2 = EngineWrapper.nativeGetText("ReportAnIssueletterBody2");
				text = "<p>" + letterP2 + "<br>";
			}

	        final int daysEnteredGame = Sylarix.nativeGetDaysEnteredGame();
			// Only days 0 to 9 get a newbie label; store types 1 and 2 each have their own label,
			// and any other value gives Newbies_Unknown.
			if (daysEnteredGame >= 0 && daysEnteredGame < 10)
			{
				switch (Sylarix.getStoreType())
				{
					case 1:
						newbieNote = "Newbies_Android"; break;
					case 2:
						newbieNote = "Newbies_Amazon"; break;
					default:
						newbieNote = "Newbies_Unknown";
				}
			}
		}
		else
		{
			reportLogCatMode = "Report don't loaded GameInfo";
			newbieNote = "Report don't loaded GameInfo";
		}
			
	    // The lines below are added in every case, each ending in a break tag so the rendered mail
	    // shows one field per line.
	    text += "Game: Township " + Sylarix.getStoreName() + "<br>";
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z");
	    final String gameTime = sdf.format(new Date());
	    text += "Time: " + gameTime + "<br>";
	    
	    text += "Build time: " + nativeBuildDate() + " " + nativeBuildTime() + "<br/>";
	    text += "Version: " + String.valueOf(Sylarix.getVersionCode()) + "<br>";
	    
	    text += getUserInfo();
	    
		if(Sylarix.nativeIsEmulator())
			text += "<br>" + "Emulator_detected";
		
		text += "<br/>";
		
		if(!reportLogCatMode.isEmpty())
			text += reportLogCatMode + "<br>";
				
		if(!newbieNote.isEmpty())
			text += newbieNote + "<br>";
		
		text += "-----<br>";
		
		// Debug builds also append the HTML-escaped base/ver_info asset; if that asset is missing,
		// an empty string is added.
		if(Sylarix.isDebugBuild())
		{
			text += "<p>";
			text += " == DEBUG INFO == (is present in test builds only)<br/>";
			text += readAssetsTextFile("base/ver_info");
			text += "</p>";
			text += "-----<br>";
		}
		
		return text;
	}
	
	/**
	 * Lists account IDs, locale, OS, device, ABI, graphics, video ad and memory info as HTML
	 * lines. With null preferences, DB ID and Language show 'n/a', and the VideoInfo line still
	 * appears with 'n/a' because that string isn't empty.
	 */
	public static String getUserInfo()
	{
		String text = "";
		
		SharedPreferences pref = Sylarix.getPreferences(); 
		text += "DB ID: " + ((pref!=null) ? pref.getString("AmzSavedCityId", "") : "n/a") + "<br>";
		
		// An empty player ID leaves its line out entirely.
		if(!"".equals(SylarixGameCenter.getPlayerId()))
			text += "Google Play ID: G" + SylarixGameCenter.getPlayerId() + "<br>";
			
		if(!"".equals(SylarixFacebook.getUserId()))
			text += "FB ID: " + SylarixFacebook.getUserId() + "<br>";
			
		text += Sylarix.nativeGetUserInfo();
		
		text += "User UDI: " + Sylarix.uniqueDeviceIdentifier() + "<br>";
		
		text += "Language: " + ((pref!=null) ? pref.getString("language", "") : "n/a") + " (" + Sylarix.getDeviceLanguage() + ")<br>";
		
		text += "LocaleCountryCode: " + Sylarix.getLocaleCountryCode() + "<br>";
		
		text += "OS: Android " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.DISPLAY + ")<br>";
		text += "FP: " + android.os.Build.FINGERPRINT + "<br>";
		text += "Device: " + android.os.Build.MODEL + "<br>";
		text += "ABI: " + nativeBuildAbi();
		
		// Build.SUPPORTED_ABIS exists from API 21; older releases report CPU_ABI and CPU_ABI2
		// instead.
		if (android.os.Build.VERSION.SDK_INT < 21)
		{
			text += "[" + Build.CPU_ABI + "," + Build.CPU_ABI2 + "]";
		}
		else
		{
			text += Arrays.toString(Build.SUPPORTED_ABIS);
		}
		text += "<br>";
		
		text += "Graphics: " + Sylarix.getGpuInfo();
			
		String videoNetwork = (pref!=null) ? pref.getString("LastExpectVideoAdNetwork", "") : "n/a";
		if ( !videoNetwork.isEmpty() )
		{
			text += "<br>VideoInfo: ";
			text += videoNetwork;
			// The count is shown only when positive, e.g. 2 appends ',adblck2'.
			int adware = (pref!=null) ? pref.getInt("HaveAntiAdware", 0) : 0;
			if ( adware > 0 )
				text += ",adblck"+adware;
			String geoCountyCode = (pref!=null) ? pref.getString("GeoIpCountry", "") : "";
			if ( !geoCountyCode.isEmpty() )
				text += "," + geoCountyCode;
			text += "<br>";
		}
		else
			text += "<br>";
		
		// Newlines in the memory info become <br> so they survive HTML rendering.
		text += Sylarix.getMemInfo().replace("\n", "<br>");
		
		return text;
	}
	
	/**
	 * Same as the two-argument form with HTML escaping on.
	 */
	public static String readAssetsTextFile(String fileName)
	{	
		return readAssetsTextFile(fileName, true);
	}
	
	/**
	 * Returns an empty string when the asset can't be opened. A read error midway keeps the bytes
	 * read so far. Bytes are decoded with the platform default charset.
	 */
	public static String readAssetsTextFile(String path, boolean convertToHtml)
	{	
		InputStream is = null;
		try {
			is = mContext.getAssets().open(path);
		} catch (IOException e1) {
			Log.e(TAG, path + " not found!");
			return "";
		}

		ByteArrayOutputStream baos= new ByteArrayOutputStream();  

		int i  = 0;
		try {
			i = is.read();
			while (i != -1)
			{
				baos.write(i);
				i = is.read();
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String str = baos.toString();
		if(convertToHtml)
			str = str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
		
		return str;
	}
}
