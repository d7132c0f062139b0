package com.valnetec.redeem;

import android.content.Context;

/**
 * 兑换码简要说明文档
 * 
 */
public class CCRedeem {
	public interface Callback {
		/**
		 * 兑换码已经使用
		 */
		public int ERROR_CODE_USED = 1;
		/**
		 * 兑换码无效
		 */
		public int ERROR_CODE_INVALID = 2;
		/**
		 * 签名校验失败
		 */
		public int ERROR_CODE_SIGN_CHECK_FAILED = 3;
		/**
		 * 接口返回数据格式错误
		 */
		public int ERROR_CODE_DATA_FORMAT_ERROR = 4;
		/**
		 * 未知错误
		 */
		public int ERROR_CODE_UNKNOWN = -1;
		/**
		 * 兑换码未初始化
		 */
		public int ERROR_CODE_NOT_INIT = -2;
		
		public void redeemSuccess(String info);
		public void redeemFailed(int errCode, String msg);
	}
	
	/**
	 * 初始化兑换码方法
	 *
	 * @param context activity的context
	 * @param appId 应用id
	 * @param channel 渠道id
	 * @param secret 签名的secret
	 * @param userId 传递用户id，如果为空或长度小于5则使用设备id代替
	 */
	public static void init(Context context, String appId, String channel, String secret, String userId) {
		CCRedeemInstance.getInstance().init(context, appId, channel, secret, userId);
	}

	/**
	 * 兑换码
	 * @param code 兑换码
	 * @param callback 兑换结果回调
	 */
	public static void redeemWithCode(String code, Callback callback) {
		CCRedeemInstance.getInstance().redeemWithCode(code, callback);
	}
	
	
	
}
