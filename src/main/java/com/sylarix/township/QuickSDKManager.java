/*
 * Connects the game's native layer to QuickSDK for login, logout, account switching, payment, exit
 * and the real-name check. init stores the activity, registers every SDK notifier and then starts
 * the SDK, so the activity must be set before any other method runs. The notifier callbacks update
 * the static flags bLogined and bLogining and report results through the native methods. All
 * delayed work runs through one static QuickHandler, picked by message key. On channel "000012",
 * pay, exit and a post-login notice go to the activity's IQuickSDKManager instead of the SDK's own
 * flow.
 */
package com.sylarix.township;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.sylarix.township.chukong.ChuKongActivity;
import com.quicksdk.BaseCallBack;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickSDKManager
{
	//interface contains callbacks
	public interface IQuickSDKManager
	{
		void onSpecialLoginCallback();
		void onSpecialQuit();
		void onSpecialPay(String OrderID, String ProductID, String ProductName, String ProductCount, String Amount);
	}
	
	static final String TAG = "QuickSDKManager";
	
	public static ChuKongActivity chukongActivity;
	
	/**
	 * Values of Message.what that select a case in QuickHandler.handleMessage.
	 */
	private static final int KEY_SDKINIT = 1;
	private static final int KEY_LOGINAGAIN = 2;
	private static final int KEY_SAMSUNGDELAYPAY = 3;
	private static final int KEY_SAMSUNGLOGINNOTICE = 4;
	
	/**
	 * Result codes passed to nativeOnQuickSDKActionResult, so the native side must use the same
	 * numbers.
	 */
	public static final int kInitSuccess = 0;
	public static final int kInitFail = 1;
	public static final int kLoginSuccess = 2;
	public static final int kLoginFail = 3;
	public static final int kLoginCancel = 4;
	public static final int kLogoutSuccess = 5;
	public static final int kLogoutFail = 6;
	public static final int kSwitchAccoutSuccess = 7;
	public static final int kSwitchAccoutFail = 8;
	public static final int kSwitchAccoutCancel = 9;
	public static final int kPaySuccess = 10;
	public static final int kPayFail = 11;
	public static final int kPayCancel = 12;
	public static final int kExitSuccess = 13;
	public static final int kExitFail = 14;
	
	/**
	 * Set true by login or switch-account success, and false by logout, exit, and switch-account
	 * failure or cancel; the checkLogin poll stops once it is true.
	 */
	private static boolean bLogined = false;
	/**
	 * Stops a second login() call while one is running; every login and switch-account callback
	 * clears it so the next login can go ahead.
	 */
	private static boolean bLogining = false;
	public static String mUserID = "";
	/**
	 * These hold the last pay arguments until the delayed KEY_SAMSUNGDELAYPAY message reads them,
	 * so a second pay within 1 s overwrites the first one's values.
	 */
	private static String mOrderID = "";
	private static String mProductID = "";
	private static String mProductName = "";
	private static String mProductCount = "";
	private static String mAmount = "";
	/**
	 * Set from the realName field of the real-name callback; while it is false on the matched
	 * channels, verifyRealNameRegister keeps scheduling itself.
	 */
	private static boolean bRealNameRegister = false;
	/** Token of the pending checkLogin poll. */
	private static final Object CHECK_LOGIN = new Object();
  	
	public static void init(ChuKongActivity activity)
    {
	    chukongActivity = activity;

		QuickSDK.getInstance().setIsLandScape(true);// SDK设置横屏
	    // The notifiers are registered before the SDK is initialised so that its init callback
	    // already reaches InitNotifier.
	    initQkNotifiers(); //初始化回调接口
	    
	      
		Sdk.getInstance().init(chukongActivity, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");// 初始化sdk
	    Sdk.getInstance().onCreate(chukongActivity);// 回调初始化sdk
    }
	

	public static void login()
	{
		if (bLogining)
			return;
		
		bLogining = true;
		CkLog.dd("QuickSDK login begin");
		User.getInstance().login(chukongActivity);
	}
	
	
	/**
	 * Only for the listed channel types: it checks again after 10 s, or 30 s for 639, and returns
	 * at once for any other type. It re-arms itself until bLogined is true, and calls login again
	 * while a game activity is still on top. A new call replaces the pending check, so one chain runs.
	 */
	public static void checkLogin()
	{
		int channelType = Extend.getInstance().getChannelType();
		int delay = 0;
		if (channelType == 16 ||
				channelType == 11 ||	// samsung
				channelType == 66 ||
				channelType == 363
				)
            delay = 10000;
		
		if (channelType == 639)
			delay = 30000;
			
		if (delay == 0)
			return;
		
		handler.removeCallbacksAndMessages(CHECK_LOGIN);
		handler.postAtTime(new Runnable()
		{
	    	@Override
	    	public void run() 
	    	{
	    		if (bLogined)
	    			return;
	    		
	        	ActivityManager am = (ActivityManager)chukongActivity.getSystemService(Context.ACTIVITY_SERVICE);        
	            // getRunningTasks(1) yields only the top task, and its class name is matched
	            // against the game package.
	            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
	            String className =  cn.getClassName();
	            CkLog.dd("current class name:" + className);
	                	    		
	    		if (className.indexOf("com.sylarix.township") != -1)  //如果当前还停留在我们游戏界面，说明用户可能还没有登录成功
	    		{
	    			// A login from an earlier attempt may still hold the flag, and login() would
	    			// return at once without this reset.
	    			bLogining = false;
	    			login();
	    		}
	    		
	    		// Re-arms the poll: checkLogin reads the channel type again and posts the next
	    		// check with the same delay, for example 30000 ms for 639.
	    		checkLogin();
	    	}
	    }, CHECK_LOGIN, SystemClock.uptimeMillis() + delay); 	
	}


	public static void logout()
	{
		User.getInstance().logout(chukongActivity);
	}
	

	/**
	 * On channel "000012" the arguments are stored and handed to onSpecialPay 1 s later; on other
	 * channels the SDK order is built and paid at once.
	 */
	public static void pay(String OrderID, String ProductID, String ProductName, String ProductCount, String Amount)
	{
		CkLog.dd("QuickSDK pay orderID:" +  OrderID);

		String channelID = Extend.getInstance().getExtrasConfig("channel");
		CkLog.dd("channelID::" + channelID);
		if (channelID != null && channelID.equals("000012"))  // samsung
		{
			mOrderID = OrderID;
			mProductID = ProductID; 
			mProductName = ProductName;
			mProductCount = ProductCount;
			mAmount = Amount;
			handler.sendEmptyMessageDelayed(KEY_SAMSUNGDELAYPAY, 1000); 
			return;
		}
		
		// The role fields are fixed constants here and do not come from setUserInfo.
		GameRoleInfo gameRoleInfo = new GameRoleInfo();
		gameRoleInfo.setServerID("1");
		gameRoleInfo.setServerName("Township");
		gameRoleInfo.setGameRoleName("Township");
		gameRoleInfo.setGameRoleID("1");
		gameRoleInfo.setGameUserLevel("1");
		gameRoleInfo.setVipLevel("0");
		gameRoleInfo.setGameBalance("0");
		gameRoleInfo.setPartyName("0");
		
		OrderInfo orderInfo = new OrderInfo();	
		orderInfo.setCpOrderID(OrderID);
		orderInfo.setGoodsID(ProductID);
		orderInfo.setGoodsName(ProductName);
		// ProductCount and Amount must be numeric strings, for example "2" gives 2 and "6.0" gives
		// 6.0f; other text makes valueOf throw NumberFormatException before Payment is reached.
		orderInfo.setCount(Integer.valueOf(ProductCount)); 
		orderInfo.setAmount(Float.valueOf(Amount));
		orderInfo.setExtrasParams("");
		Payment.getInstance().pay(chukongActivity, orderInfo, gameRoleInfo);
	}

	public static void openChannelBBS()
	{
		// 切记一定根据渠道去打开相应渠道的论坛界面，不然很容易把两个渠道搞乱的
		CkLog.dd("try to open bbs");
		
		// Function code 101 is used unless the channel type is 23, which uses 300; it is only
		// called when the SDK reports it as supported.
		int bbs_FunctionCode = 101;  // default is bbs

		if (Extend.getInstance().getChannelType() == 23)
			bbs_FunctionCode = 300;

		if (Extend.getInstance().isFunctionSupported(bbs_FunctionCode) == true)		
		{
			CkLog.dd("supported bbs");
			Extend.getInstance().callFunction(chukongActivity, bbs_FunctionCode);
		}
		else
			CkLog.dd("unsupported bbs");
	}
	
	/**
	 * Returns true when the SDK or the activity's onSpecialQuit takes over the exit, and false
	 * when the caller must exit by itself.
	 */
	public static boolean tryExitBySDK()
	{
		boolean exitBySdk = false;
		String channelID = Extend.getInstance().getExtrasConfig("channel");
		CkLog.dd("channelID::" + channelID);
		// For this channel the result is always true, whether or not the SDK would show its exit
		// dialog.
		if (channelID != null && channelID.equals("000012"))  // samsung
		{
			chukongActivity.runOnUiThread(new Runnable()
		    {
		    	@Override
		    	public void run() 
		    	{
		    		chukongActivity.mIQuickSDKManager.onSpecialQuit();
		    	}
		    });
			return true;
		}
		if (QuickSDK.getInstance().isShowExitDialog())
        {
			CkLog.dd("QuickSDK show exit dialog");
			chukongActivity.runOnUiThread(new Runnable()
		    {
		    	@Override
		    	public void run() 
		    	{
		    		Sdk.getInstance().exit(chukongActivity);//调用SDK退出接口
		    	}
		    });
  	        exitBySdk = true;
        }
        return exitBySdk;
	}	
	
    /**
     * Runs 5 s later. On channel type 639 or channel "000000" it keeps rescheduling until
     * bRealNameRegister is true and only calls function 105 while ChuKongActivity is on top; other
     * channels call 105 once per call.
     */
    public static void verifyRealNameRegister()
    {
    	CkLog.dd("do verifyRealNameRegister");
    	//有些需要延迟调用
    	handler.postDelayed(new Runnable() 
    	{
	    	@Override
	    	public void run() 
	    	{
	    		CkLog.dd("run verifyRealNameRegister");
	    		
	    		if ((Extend.getInstance().getChannelType() == 639
	    			|| "000000".equals(Extend.getInstance().getExtrasConfig("channel")))
	    			&& !bRealNameRegister)//本次游戏中尚未验证过
	    		{
	    			//再次延迟调用 防止回调早于游戏初始化完毕
	    			verifyRealNameRegister();
	    			
	    			ActivityManager am = (ActivityManager)chukongActivity.getSystemService(Context.ACTIVITY_SERVICE);        
		            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		            String className =  cn.getShortClassName();
		            CkLog.dd("current class name:" + className);
		            if (className.indexOf(".ChuKongActivity") == -1)
		            {
		            	//当前Activity不是游戏
		            	return;
		            }
	    		}
	    		
	    		
		    	if (Extend.getInstance().isFunctionSupported(105) == true)  // 实名认证
		    	{
		    		Extend.getInstance().callFunctionWithParamsCallBack(chukongActivity, 105, new BaseCallBack()
		    		{
							@Override
							public void onSuccess(Object... params) 
							{
								CkLog.dd("quicksdk call real_name_register success");
								
								if(params != null && params.length > 0)
								{
									// All five keys must be present: a missing one throws
									// JSONException before bRealNameRegister is set, so the flag
									// and the native real-name info stay unchanged and the check
									// repeats.
									JSONObject jsonObject = (JSONObject) params[0];
									CkLog.dd("quicksdk ==========" + jsonObject.toString());
									
									try
									{
										String uid = jsonObject.getString("uid");
										int age = jsonObject.getInt("age");
										boolean realName = jsonObject.getBoolean("realName");
										boolean resumeGame = jsonObject.getBoolean("resumeGame");
										String other = jsonObject.getString("other");
										bRealNameRegister = realName;
										nativeSetRealNameInfo(age, realName);
									}
									catch(JSONException e)
									{
										e.printStackTrace();
									}
								}
							}
							@Override
							public void onFailed(Object... params) 
							{
								CkLog.dd("quicksdk call real_name_register failed");
							}
					    });
		    	}
	    	}
	    }, 5000); 	
    	
    }

	/**
	 * Keeps userID in mUserID and sends the role to the SDK; bCreate is passed through to
	 * setGameRoleInfo.
	 */
	public static void setUserInfo(String roleName, String userID, String userGrade, String createTime, boolean bCreate)
	{
		CkLog.dd("setUserInfo:" + userID + "," + userGrade + "," + createTime + "," + bCreate);
		mUserID = userID;
		
		GameRoleInfo gameRoleInfo = new GameRoleInfo();  
		gameRoleInfo.setServerID("Township");       //游戏服务器ID
		gameRoleInfo.setServerName("Township");       //游戏服务器名称
		gameRoleInfo.setGameRoleName(roleName);      //游戏角色名称
		gameRoleInfo.setGameRoleID(userID);        //游戏角色ID
		gameRoleInfo.setGameUserLevel(userGrade);       //游戏角色等级
		gameRoleInfo.setVipLevel("0");          //VIP等级
		gameRoleInfo.setGameBalance("1");         //游戏币余额
		gameRoleInfo.setPartyName("0");      //帮派名称
		gameRoleInfo.setRoleCreateTime(createTime);    //角色创建时间
		gameRoleInfo.setPartyId("1");          //帮派ID
		gameRoleInfo.setGameRoleGender("");      //角色性别
		gameRoleInfo.setGameRolePower("0");         //角色战力
		gameRoleInfo.setPartyRoleId("0");        //帮派角色ID
		gameRoleInfo.setPartyRoleName("");      //帮派角色名
		gameRoleInfo.setProfessionId("1");    //角色职业ID
		gameRoleInfo.setProfession(""); //角色职业名称
		gameRoleInfo.setFriendlist("无");//好友关系列表

		//提交角色信息
		User.getInstance().setGameRoleInfo(chukongActivity, gameRoleInfo, bCreate);	
	}
	
	
	private static void initQkNotifiers()
	{
    	QuickSDK.getInstance()
        .setInitNotifier(new InitNotifier()	//初始化接口回调
        {
			@Override
			public void onSuccess()	//初始化成功
			{
				CkLog.dd("初始化成功");
				// Success is not reported to native code here; 1 s later KEY_SDKINIT sets up the
				// channel and starts the login.
				handler.sendEmptyMessageDelayed(KEY_SDKINIT, 1000);
			}

			@Override
			public void onFailed(String message, String trace)	//初始化失败
			{
				CkLog.dd("初始化失败:" + message);
			}
		})
		.setLoginNotifier(new LoginNotifier() //登录回调
		{

			@Override
			public void onSuccess(UserInfo userInfo)	//登录成功
			{
				// A null userInfo reports nothing to native code, but bLogining is still cleared
				// below.
				if (userInfo != null)
				{
					CkLog.dd("QuickSDK login success.");
					CkLog.dd("UserID:  " + userInfo.getUID());
					CkLog.dd("UserName:  " + userInfo.getUserName());
					CkLog.dd("ChannelType InQuickSDK: " + Extend.getInstance().getChannelType());
					bLogined = true;
					
					String channel = chukongActivity.getChannelId();
					// For example, channel "000255" with user name "WDJ" is reported as "000116";
					// every other channel and user name passes through unchanged.
					if (channel.equals("000255"))
					{
						if (userInfo.getUserName().equals("WDJ"))
						{
							channel = "000116";
						}
					}
					CkLog.dd("true Channel:" + channel);
					nativeSetUserInfo(userInfo.getUID(), channel);
					nativeOnQuickSDKActionResult(kLoginSuccess);	//成功
					
					String channelID = Extend.getInstance().getExtrasConfig("channel");
					CkLog.dd("channelID::" + channelID);
					if (channelID != null && channelID.equals("000012"))  // samsung
					{
						// For that channel, onSpecialLoginCallback runs 3 s after the success
						// report.
						handler.sendEmptyMessageDelayed(KEY_SAMSUNGLOGINNOTICE, 3000); 
					}
				}
				
				bLogining = false;
			}

			@Override
			public void onCancel()	//取消登录
			{
				CkLog.dd("QuickSDK login cancel.");
				nativeOnQuickSDKActionResult(kLoginCancel);	//取消
				bLogining = false;
				// KEY_LOGINAGAIN runs login() and checkLogin, so a cancelled or failed login is
				// retried straight away until one succeeds.
				handler.sendEmptyMessageDelayed(KEY_LOGINAGAIN, 0); 
			}

			@Override
			public void onFailed(String message, String trace)	//登录失败
			{
				CkLog.dd("QuickSDK login failed.");
				nativeOnQuickSDKActionResult(kLoginFail);	//失败
				bLogining = false;
				handler.sendEmptyMessageDelayed(KEY_LOGINAGAIN, 0); 
			}
		})
		.setLogoutNotifier(new LogoutNotifier() //登出回调
		{
			@Override
			public void onSuccess()	//登出成功
			{
				CkLog.dd("QuickSDK logout success.");
				
				nativeOnQuickSDKActionResult(kLogoutSuccess);	//成功
				
				bLogined = false;
				
				// After logout a new login starts at once, the same way as after a failed login.
				handler.sendEmptyMessageDelayed(KEY_LOGINAGAIN, 0); 
			}

			@Override
			public void onFailed(String message, String trace)	//登出失败
			{
				CkLog.dd("QuickSDK logout failed.");
				nativeOnQuickSDKActionResult(kLogoutFail);	//失败
			}
		})	
		.setSwitchAccountNotifier(new SwitchAccountNotifier() //切换账号接口回调
		{
			@Override
			public void onSuccess(UserInfo userInfo)	//切换账号成功
			{
				if (userInfo != null)
				{
					CkLog.dd("QuickSDK login success.\n\r"+ "ChannelType InQuickSDK: " + Extend.getInstance().getChannelType());
					bLogined = true;

					String channel = chukongActivity.getChannelId();
					if (channel.equals("000255"))
					{
						if (userInfo.getUserName().equals("WDJ"))
						{
							channel = "000116";
						}
					}
					nativeSetUserInfo(userInfo.getUID(), channel);
					nativeOnQuickSDKActionResult(kSwitchAccoutSuccess);	//成功
				}

				bLogining = false;
			}

			@Override
			public void onFailed(String message, String trace)	//切换账号失败
			{
				// Both flags are cleared and a new login starts, but no result code is sent to
				// native code for these two outcomes.
				bLogining = false;
				bLogined = false;
				
				handler.sendEmptyMessageDelayed(KEY_LOGINAGAIN, 0); 
			}

			@Override
			public void onCancel() //切换账号取消
			{
				bLogining = false;
				bLogined = false;
				
				handler.sendEmptyMessageDelayed(KEY_LOGINAGAIN, 0); 
			}

		})
		.setPayNotifier(new PayNotifier()	//支付回调
		{
			@Override
			public void onSuccess(String productCode, String orderID, String extrasParams)	//支付成功
			{
				CkLog.dd("QuickSDK pay success.");
				nativeOnQuickSDKActionResult(kPaySuccess);	//成功
				
				// The SDK's order id goes to native code after the success code.
				nativeCheckCurrentSuccessOrder(orderID);
			}

			@Override
			public void onCancel(String orderID)	//支付取消
			{
				CkLog.dd("QuickSDK pay cancel.");
				nativeOnQuickSDKActionResult(kPayCancel);	//取消
			}

			@Override
			public void onFailed(String productCode, String orderID, String extrasParams) //支付失败
			{
				CkLog.dd("QuickSDK pay failed.");
				nativeOnQuickSDKActionResult(kPayFail);	//失败
			}
		})
		.setExitNotifier(new ExitNotifier()	//退出回调
		{
			@Override
			public void onSuccess()	//退出成功
			{
				CkLog.dd("QuickSDK exit success.");
				bLogined = false;
				nativeOnQuickSDKActionResult(kExitSuccess);	//成功
			}

			@Override
			public void onFailed(String message, String trace)	//退出失败
			{
				CkLog.dd("QuickSDK exit failed." + message);
				CkLog.dd("trace:"+ trace);
			}
		});		
	}
	
	public static native void nativeOnQuickSDKActionResult(int resultCode);
	public static native void nativeSetUserInfo(String userId, String channelID);
	public static native void nativeCheckCurrentSuccessOrder(String orderId);
	
	public static native void nativeSetRealNameInfo(int age, Boolean realName);
	
	/**
	 * Handler() with no looper argument binds to the looper of the thread that initialises this
	 * class, so the delayed callbacks run on that thread.
	 */
	private static QuickHandler handler = new QuickHandler();
	private static class QuickHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case KEY_SDKINIT:
                    // Sets up the channel and asks the activity to log in after 2000 ms, then
                    // starts checkLogin for the listed channel types.
                    chukongActivity.initChannel();
	
					chukongActivity.loginDelay(2000);
	
                    int channelType = Extend.getInstance().getChannelType();
					if (channelType == 16 ||
							channelType == 639 ||
							channelType == 11 ||	// samsung
							channelType == 66 ||
							channelType == 363 ||
							channelType == 24
							)
						checkLogin();
					
					break;
					
				case KEY_LOGINAGAIN:
					login(); 
					checkLogin();
					break;
					
				case KEY_SAMSUNGDELAYPAY:
					// The order data is read from the static fields when the message runs, not
					// when pay was called.
					chukongActivity.mIQuickSDKManager.onSpecialPay(mOrderID, mProductID, mProductName, mProductCount, mAmount);
					break;
					
				case KEY_SAMSUNGLOGINNOTICE:
					chukongActivity.mIQuickSDKManager.onSpecialLoginCallback();
					break;
			}
		}
	}
	
	
}
