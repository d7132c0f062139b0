/*
 * Keeps a lazily created singleton around a CampaignDao that stores, looks up, expires and deletes
 * ad campaigns by unit id. The private constructor gets the DAO from the SDK controller's context.
 * If that context is null or the lookup throws, campaignCache stays null, and most methods then
 * fail inside their try blocks and return their fallback. Validity checks compare the current time
 * against the campaign timestamp plus a lifetime. That lifetime is the campaign's own plct or
 * plctb in seconds when positive, otherwise a configured value. Errors are caught and printed or
 * logged rather than thrown.
 */
package com.mintegral.msdk.videocommon.cache;

import android.content.Context;
import android.text.TextUtils;

import com.mintegral.msdk.base.db.CampaignDao;
import com.mintegral.msdk.base.db.DatabaseHelper;
import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.base.utils.SdkLog;
import com.mintegral.msdk.setting.AppSetting;
import com.mintegral.msdk.setting.SettingManager;
import com.mintegral.msdk.videocommon.setting.RewardSettingManager;

import java.util.ArrayList;
import java.util.List;

public class RewardCampaignCache {

	private static final String	logTag	= RewardCampaignCache.class.getName();

	/**
	 * volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a reference to a partly constructed cache.
	 */
	private static volatile RewardCampaignCache instance = null;

	/**
	 * Null when no context was available at construction; only getCampaignById checks for this,
	 * while the other DAO users rely on their catch blocks.
	 */
	private CampaignDao campaignCache;

	private RewardCampaignCache() {
		try {
			Context context = com.mintegral.msdk.base.controller.SdkController.getInstance().getContext();

			if (context != null) {
				DatabaseHelper m = DatabaseHelper.getInstance(context);
				campaignCache = CampaignDao.getInstance(m);
			} else {
				SdkLog.d(logTag, "RewardCampaignCache get Context is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The outer check avoids locking once the instance exists; the inner check stops two threads
	 * that both passed the outer check from creating two instances.
	 */
	public static RewardCampaignCache getInstance() {
		if (instance == null) {
			synchronized (RewardCampaignCache.class) {
				if (instance == null)
					instance = new RewardCampaignCache();
			}
		}

		return instance;
	}

	/**
	 * 判断CampaignUnit中的campaign在指定的时间内是否已经显示过
	 */
	public final boolean isNotRecentlyShown(String unitId, long timeStamp) {
		// 当前的时间戳
		long currentTimeMillis = System.currentTimeMillis();
		// Cutoff for the no-plct case: a campaign stored at or after it counts as recent. For
		// example, now 100000 and timeStamp 30000 give 70000, so a campaign stamped 80000 is
		// recent.
		long deleteTime = currentTimeMillis - timeStamp;
		try {
			boolean flag = true;
			if (!TextUtils.isEmpty(unitId)) {

				List<CampaignEx> campaignExes = campaignCache.queryCampaigns(unitId, 0, 0, 1);
				if (campaignExes != null) {
					for (CampaignEx campaignEx : campaignExes) {
						// plct大于0时以plct为准,否则以指定的时间为准
						long plctEndTime = campaignEx.getTimestamp() + (campaignEx.getPlct() * 1000);
						// 以下情况返回false
						if (((currentTimeMillis <= plctEndTime && campaignEx.getPlct() > 0) || (campaignEx.getPlct() <= 0 && campaignEx
								.getTimestamp() >= deleteTime))) {
							// One campaign still inside its window is enough. With plct 5 and
							// timestamp 1000, the end is 1000 + 5*1000 = 6000, so the campaign
							// stays recent until the clock passes 6000.
							flag = false;
							break;
						}
					}
				}
			}
			// An empty unitId or a null query result leaves flag true.
			return flag;
		} catch (Throwable throwable) {
			SdkLog.e(logTag, throwable.getMessage(), throwable);
		}
		// Reached only after a Throwable, so errors are reported as not recently shown.
		return true;

	}

	/**
	 * 根据unitId获取campaignExes
	 */
	public final List<CampaignEx> getCampaigns(String unitId, int displayCount) {

		// Stays null for an empty unitId, a null query result or an exception; the list is created
		// only when the DAO returned one.
		List<CampaignEx> campaignList = null;
		try {
			if (!TextUtils.isEmpty(unitId)) {
				List<CampaignEx> campaignExes = campaignCache.queryCampaigns(unitId, 0, 0, displayCount);

				if (campaignExes != null) {

					campaignList = new ArrayList<CampaignEx>();

					for (CampaignEx campaignEx : campaignExes) {
						// Null entries from the DAO are dropped, so the result may be shorter than
						// displayCount.
						if (campaignEx != null) {
							campaignList.add(campaignEx);
						}
					}

					return campaignList;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return campaignList;
	}

	/**
	 * 选取campaignUnit中，根据campaignId选取campaign
	 */
	public final CampaignEx getCampaignById(String unitId, String campaignId) {

		// Guards the null DAO and empty ids and returns null instead of querying.
		if (campaignCache != null && !TextUtils.isEmpty(campaignId) && !TextUtils.isEmpty(unitId)) {
			CampaignEx campaignEx = campaignCache.queryCampaignById(unitId, campaignId);
			return campaignEx;
		}
		return null;
	}

	/**
	 * 判断当前campaign是否已超出有效时间;仍在有效时间内时返回false
	 */
	public static boolean isCampaignAvailable(CampaignEx campaignEx) {
		// Returns true for a null campaign, an expired campaign or any exception, and false only
		// while the campaign is inside its window.
		try {
			long plct = 0;
			RewardSettingManager.getInstance();
			com.mintegral.msdk.videocommon.setting.RewardSetting vccfg = RewardSettingManager.getRewardSetting();
			if (vccfg != null) {
				// The configured plct is added to the timestamp as is, while the campaign's own
				// plct is multiplied by 1000 first.
				plct = vccfg.getPlct();
			}
			long plctEndTime = 0;
			long currentTimeMillis = System.currentTimeMillis();

			if (campaignEx != null) {

				// plct大于0时以campaign的plct为准,否则以配置的plct为准
				if (campaignEx.getPlct() > 0) {
					plctEndTime = campaignEx.getTimestamp() + (campaignEx.getPlct() * 1000);
				} else if (campaignEx.getPlct() <= 0) {
					// Without a setting, plct stays 0 and the end is the timestamp itself, so the
					// campaign counts as valid only if now has not passed it.
					plctEndTime = campaignEx.getTimestamp() + plct;
				}

				// Both branches reduce to now <= plctEndTime. For example, plct 10 and timestamp
				// 50000 give an end of 60000: at 55000 this returns false, and at 61000 it returns
				// true.
				if ((currentTimeMillis <= plctEndTime && campaignEx.getPlct() > 0)
						|| (campaignEx.getPlct() <= 0 && plctEndTime >= currentTimeMillis)) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Filters the DAO's unit campaigns with the same window rule as isCampaignAvailable and keeps
	 * those still valid; displayCount and skipCountFlag go straight to the query.
	 */
	public final List<CampaignEx> getValidCampaigns(String unitId, int displayCount, boolean skipCountFlag){
		List<CampaignEx> validCampaigns = null;
		try {
			long plct = 0;
			RewardSettingManager.getInstance();
			com.mintegral.msdk.videocommon.setting.RewardSetting vccfg = RewardSettingManager.getRewardSetting();
			if (vccfg != null) {
				plct = vccfg.getPlct();
			}
		
			if (!TextUtils.isEmpty(unitId)) {

				List<CampaignEx> campaignExes = campaignCache.queryUnitCampaigns(unitId, displayCount, skipCountFlag);
				// Shared across iterations but reassigned for every campaign, because the two
				// branches below cover every plct value.
				long plctEndTime = 0;
				long currentTimeMillis = System.currentTimeMillis();

				if (campaignExes != null) {

					validCampaigns = new ArrayList<CampaignEx>();

					for (CampaignEx campaignEx : campaignExes) {

						if (campaignEx != null) {
							// plct大于0时以campaign的plct为准,否则以配置的plct为准
							if (campaignEx.getPlct() > 0) {
								plctEndTime = campaignEx.getTimestamp() + (campaignEx.getPlct() * 1000);
							} else if (campaignEx.getPlct() <= 0) {
								plctEndTime = campaignEx.getTimestamp() + plct;
							}

							// 仍在有效时间内的campaign保留
							if ((currentTimeMillis <= plctEndTime && campaignEx.getPlct() > 0) || (campaignEx
									.getPlct() <= 0 && plctEndTime >= currentTimeMillis)) {
								validCampaigns.add(campaignEx);
							}
						}
					}

				}

			}

			return validCampaigns;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached after an exception, returning whatever was collected so far: a partial list, or
		// null if the list was never created.
		return validCampaigns;
	}

	/**
	 * 根据unitId读取相应的campaignExes,并且过滤掉已经超出有效时间的campaign
	 */
	public final List<CampaignEx> getValidBidCampaigns(String unitId, boolean skipCountFlag) {

		List<CampaignEx> validCampaigns = null;
		try {
			long plctb = 0;

			// The fallback lifetime comes from the app-level setting for the SDK's app id, in
			// seconds, scaled to milliseconds below.
			String appId = com.mintegral.msdk.base.controller.SdkController.getInstance().getAppId();

			// 读取当前应用的id相应的策略.

			SettingManager.getInstance();
			AppSetting campaignRequest = SettingManager.getAppSetting(appId);

			if (campaignRequest != null) {

				// 设置的时间为秒,需*1000
				plctb = campaignRequest.getPlctb()* 1000;

			}

			if (!TextUtils.isEmpty(unitId)) {
				// The query count is fixed at 1 here, unlike getValidCampaigns.
				List<CampaignEx> campaignExes = campaignCache.queryUnitCampaigns(unitId, 1, skipCountFlag);
				long plctbEndTime = 0;
				long currentTimeMillis = System.currentTimeMillis();

				// 过滤过期的campaign
				if (campaignExes != null) {

					validCampaigns = new ArrayList<CampaignEx>();

					for (CampaignEx campaignEx : campaignExes) {

						if (campaignEx != null) {
							// plctb大于0时以campaign的plctb为准,否则以应用配置的plctb为准
							if (campaignEx.getPlctb() > 0) {
								plctbEndTime = campaignEx.getTimestamp() + (campaignEx.getPlctb() * 1000);
							} else if (campaignEx.getPlctb() <= 0) {
								// The app plctb is already in milliseconds, so 3600 seconds is
								// added as 3600000.
								plctbEndTime = campaignEx.getTimestamp() + plctb;
							}

							// The two flags together reduce to now <= plctbEndTime, whichever
							// source set the end time.
							boolean plctb_flag_1 = campaignEx.getPlctb() <= 0 && currentTimeMillis <= plctbEndTime;
							boolean plctb_flag_2 = currentTimeMillis <= plctbEndTime && campaignEx.getPlctb() > 0;
							if (plctb_flag_1 || plctb_flag_2) {
								validCampaigns.add(campaignEx);
							}
						}
					}

				}

			}
			return validCampaigns;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return validCampaigns;

	}

	public final void saveCampaign(CampaignEx campaignEx, String unitId) {

		try {

			if (campaignEx != null && !TextUtils.isEmpty(unitId)) {
				// Only the id, unit and bid flag reach the DAO; the campaign's other fields are
				// not written here.
				campaignCache.updateCampaignUnit(campaignEx.getId(), unitId, campaignEx.isBidCampaign());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void deleteCampaign(CampaignEx campaignEx) {

		try {

			if (campaignEx != null && !TextUtils.isEmpty(campaignEx.getId())) {
				// Deletion is by campaign id alone, not limited to any unit.
				campaignCache.deleteCampaignById(campaignEx.getId());
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public final void saveCampaigns(String unitId, List<CampaignEx> campaignExes) {

		try {

			if (!TextUtils.isEmpty(unitId) && campaignExes != null && campaignExes.size() > 0) {
				for (CampaignEx campaignEx : campaignExes) {
					if (campaignEx != null) {
						// An inner try lets one failed insert be printed without stopping the
						// remaining campaigns.
						try {
							if (TextUtils.isEmpty(unitId)) {
								continue;
							}

							campaignCache.insertCampaign(campaignEx, unitId, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Synchronized on the singleton, so it never runs at the same time as addByTime.
	 */
	public synchronized final void removeByTime(long currentTime, String unitId) {

		try {
			campaignCache.deleteByTime(currentTime, unitId);
		} catch (Exception e) {
			e.printStackTrace();
			SdkLog.d(logTag, e.getMessage());
		}

	}

	public synchronized final void addByTime(long timeStamp, String unitId) {

		try {
			campaignCache.updateByTime(timeStamp, unitId);
		} catch (Exception e) {
			e.printStackTrace();
			SdkLog.d(logTag, e.getMessage());
		}

	}

}
