/*
 * Drives the recommend page: it fetches recommended users plus a game-center entrance URL,
 * overlays like and ignore flags kept per account in shared preferences, and tells the attached
 * view whether to show a new batch, append to the current one, or show an empty state. Server work
 * runs in Exec tasks: compute does the blocking requests, and onResult stores results and updates
 * the view only when one is attached. Product and VIP info are cached in fields so that the call
 * dialog and isVip can use them later without a request. An ad counter, advanced by
 * loadRecommendUsers, decides when an interstitial is requested.
 */
package vchat.contacts.match;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.IOriginal;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.GsonUtil;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import vchat.common.ad.had.HellowAdManager;
import vchat.common.ad.interstitial.InterstitialAdManager;
import vchat.common.callback.IRequestCallBack;
import vchat.common.entity.ChatTag;
import vchat.common.entity.LureInfo;
import vchat.common.entity.ProductInfo;
import vchat.common.entity.RecommendUser;
import vchat.common.entity.response.MatchData;
import vchat.common.entity.response.ProductInfoResponse;
import vchat.common.greendao.im.ImMatchLikeBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.greendao.user.UserChatTag;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.lure.LureManager;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.ContactUpdateManager;
import vchat.common.manager.MatchManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;
import vchat.common.util.TagUtils;
import vchat.contacts.match.contract.MatchContract;

// 判断用户如果本地没有，回落到网络去取，若网络也没有，则告知失败
public class MatchPresenter extends MatchContract.Presenter {
	/**
	 * Card that showCallProductDialog marks as call-shown and passes to the dialog together with
	 * cardIndex, so it must be set before that method runs.
	 */
	RecommendUser recommendUser;
	int cardIndex;
	/**
	 * Flags per user id. applyUserAttrs reloads the whole map from preferences, and saveUserAttrs
	 * writes the whole map back after every change.
	 */
	HashMap<Long, UserAttr> userAttrs;

	/**
	 * Set by stopMatching's result, even when that result is null. Until a non-null VIP result
	 * arrives, isVip returns false.
	 */
	VipManager.VipInfo vipInfo;
	ProductInfo productInfo;

	@Override
	public void loadRecommendUsers() {
		boolean disable = ConfigManager.getInstance().getConfig().commonConfig.recommend_tab_ad_disable;
		LogUtil.log("dev_ad","是否禁用推荐页面广告：" + disable);
		// Ads are counted only when the user's type is not 2 and the config does not disable ads
		// on the recommend tab.
		if(UserManager.getInstance().getUser().type != 2 && !disable) {
			// Example: adInterval starts at 7 and the counter at 0. Calls one to six raise the
			// counter to 6, and the seventh sees 6 >= 6 and shows an ad. resetAdCounter then sets
			// the interval to 5, so after that every fifth call shows one.
			if(adCounter >= adInterval-1) {
				showInterstitialAd();
				resetAdCounter();
			} else {
				adCounter++;
			}
		}
	}

	private HashMap loadUserAttrs() {
		// The preferences file is named after the current user id, so each account keeps its own
		// flags. The TypeToken makes Gson read the map keys back as Long.
		return (HashMap) GsonUtil.fromJson(SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId)).getString("KEY_USER_ATTRS"), new TypeToken<HashMap<Long, UserAttr>>() {
		}.getType());
	}


	private void sendLikeWhenReady(final String message, final RecommendUser user){
		// Runs inside skipUser's compute step. Whether the contact is found locally or fetched
		// first, the same RecommendUser is passed to sendLikeMessage.
		if(ProviderFactory.getInstance().getUserProvider().getUserByRyId(user.getRyId()) != null) {
			LogUtil.log("dev_match","本地有人，去发送");
			sendLikeMessage(message, user);
		}
		else{
			LogUtil.log("dev_match","本地没人，去网络取");
			ContactUpdateManager.getInstance().getUserInfo(user.getUserId(), new IRequestCallBack<UserBase>() {
				@Override
				public void onSuccess(UserBase userBase) {
					LogUtil.log("dev_match","从网络取到了，去发送");
					sendLikeMessage(message, user);
				}
				@Override
				public void onError(UserBase userBase) {
					// The like is dropped here: nothing retries it and the view is not told.
					LogUtil.log("dev_match", "没拉到联系人，发送喜欢消息失败了");
				}
			});
		}
	}

	@Override
	public void startMatching() {
		// Only prefetches the call product into productInfo, so showCallProductDialog can open
		// without a request. A null response keeps the previous cached value.
		execInternal(new ExecPresenter.Exec<ProductInfoResponse>(false) {

			@Override
			protected ProductInfoResponse compute() throws Exception {
				return fetchProductById(productId);
			}

			@Override
			protected void onResult(ProductInfoResponse infoResponse) {
				if (infoResponse != null) {
					productInfo = infoResponse.getInfo();
				}
			}
		});
	}

	@Override
	public void stopMatching() {
		execInternal(new ExecPresenter.Exec<VipManager.VipInfo>(false) {

			@Override
			protected VipManager.VipInfo compute() throws Exception {
				return VipManager.Companion.getInstance().fetchVipInfo();
			}

			@Override
			protected void onResult(VipManager.VipInfo vipInfo) {
				MatchPresenter.this.vipInfo = vipInfo;
				// The field is assigned before the attach check, so isVip stays current even while
				// no view is attached.
				if (vipInfo == null || !isViewAttached()) return;
				view.showVipInfo(vipInfo);
			}
		});

	}

	/**
	 * Next-batch timestamp of the data MatchManager held before this fetch. A value of 0 means
	 * there was none.
	 */
	long storeTimeStamp = 0;

	@Override
	public LureInfo getLureInfo() {
		return lureInfo;
	}

	/**
	 * Written during setAutoMatch's compute and read through getLureInfo.
	 */
	LureInfo lureInfo;

	@Override
	public void setAutoMatch(boolean isScroll) {

		doExecWithStack(new ExecPresenter.Exec<MatchData>(isScroll) {

			@Override
			protected void reportError(@NotNull LocaleException e) {
				// After a failure, the call-dialog count starts over and the view returns to its
				// loading state.
				super.reportError(e);
				callShowCount = 0;
				if (isViewAttached()) {
					view.showLoadingState();
				}
			}

			@Override
			protected MatchData compute() throws Exception {

				// Two blocking requests run in order: first the recommended users, then the config
				// that supplies the game-center URL.
				RestClientBuilder builder = RestClient.builder();
				builder.url("/xchat/user/userApi/GetRecommend");
				Res res = (Res) builder.build(Res.class).execute();

				bindUserTags(res.matchData);

				RestClientBuilder configBuilder = RestClient.builder();
				configBuilder.url("/xchat/user/userApi/GetRecommendConfig");
				ConfigRes configResponse = (ConfigRes) configBuilder.build(ConfigRes.class).execute();
				String url = "";
				// The first config whose category is 2 supplies the URL. If none matches, url
				// keeps its initial value.
				for (int i = 0; i < configResponse.configs.size(); i++) {
					if (configResponse.configs.get(i).category == 2) {
						url = configResponse.configs.get(i).entrance;
						break;
					}
				}
				res.matchData.setTime(res.serverTime);
				res.matchData.notifyServerTime();
				res.matchData.setGameCenterUrl(url);

				// The old data is read here, before onResult may clear it, so that onResult
				// compares against the previous batch's next timestamp.
				MatchData old = MatchManager.getInstance().getMatchData();
				if (old != null) {
					storeTimeStamp = old.getOriginNextTimeStamp();
				}

				applyUserAttrs(res.matchData);

				try{
					// Reset first so that a lure from an earlier batch never carries over. A
					// failed lure fetch is swallowed and the batch is still returned with lureInfo
					// null.
					lureInfo = null;
					if (res.matchData.hasCoverUser()) {
						lureInfo = LureManager.getInstance().fetchLureInfo(2);
					}
				}catch (Exception e){
					//do nothing
				}
				return res.matchData;
			}

			@Override
			protected void onResult(MatchData data) {

				callShowCount = 0;
				if (!isViewAttached()) {
					return;
				}

				if (data == null || data.getUsers() == null || data.getUsers().size() == 0) {
					view.showNoMoreUsers();
				} else {
					LogUtil.log("dev_match","storeTime:" + storeTimeStamp + " currentTime:" + data.getOriginNextTimeStamp());
					// A stored timestamp of 0, or one that differs from the new batch's, clears
					// the stored data and shows a fresh batch. For example, stored 1000 and new
					// 1000 means the same cycle, so the users are appended instead.
					if (storeTimeStamp == 0 || storeTimeStamp != data.getOriginNextTimeStamp()) {
						MatchManager.getInstance().clearMatchData();
						view.showMatchData(data);
					}
					else{
						view.showMoreMatchData(data);
					}
				}
			}
		});
	}

	@Override
	public void showCallProductDialog() {
		// Shows the dialog from the cached product, or fetches the product first. If the fetch
		// returns null, no dialog appears. callShowCount counts dialogs shown and resets on each
		// recommend fetch.
		if (productInfo != null) {
			if (isViewAttached()) {
				callShowCount++;
				recommendUser.setCallShowed(true);
				view.showProductDialog(recommendUser, cardIndex, productInfo);
			}
		} else {
			execInternal(new ExecPresenter.Exec<ProductInfoResponse>(false) {

				@Override
				protected ProductInfoResponse compute() throws Exception {
					return fetchProductById(productId);
				}

				@Override
				protected void onResult(ProductInfoResponse infoResponse) {
					if (infoResponse != null) {
						productInfo = infoResponse.getInfo();
						if (isViewAttached()) {
							callShowCount++;
							recommendUser.setCallShowed(true);
							view.showProductDialog(recommendUser, cardIndex, productInfo);
						}
					}
				}
			});
		}
	}

	private static class ConfigRes {
		private static class Config {
			@SerializedName("entrance")
			String entrance;
			@SerializedName("category")
			int category;
		}

		@SerializedName("recommends")
		List<Config> configs;
	}

	private void saveUserAttr(long uid, UserAttr attr) {
		// The map is created lazily. A later entry for the same uid replaces the earlier one, and
		// the full map is saved every time.
		if (userAttrs == null) {
			userAttrs = new HashMap<>();
		}
		userAttrs.put(uid, attr);
		saveUserAttrs();
	}

	@Override
	public void likeUser(RecommendUser user) {
		execInternal(new ExecPresenter.Exec<Object>(false) {

			@Override
			protected Object compute() throws Exception {
				// Records the card's current liked state and marks it tag-ignored, inside the
				// task's compute step.
				UserAttr attr = new UserAttr();
				attr.tagIgnore = true;
				attr.liked = user.isLiked();
				saveUserAttr(user.getUserId(), attr);
				return null;
			}

			@Override
			protected void onResult(Object o) {

			}
		});
	}

	@Override
	public void nextUser() {
		// For non-VIP users, leaving resets the ad counter and detaches the interstitial listener.
		// VIP state is left untouched.
		if(!isVip()) {
			LogUtil.log("dev_matchad","离开了，取消");
			adCounter = 0;
			InterstitialAdManager.getInstance().setListener(null);
		}

	}

	/**
	 * The page is hidden or stopped: an interstitial still loading for it must not show later.
	 */
	@Override
	public void pause() {
		InterstitialAdManager.getInstance().setListener(null);
	}

	private void resetAdCounter() {
		// After the first reset the interval drops from its initial 7 to 5.
		adInterval = 5;
		adCounter = 0;
	}

	@Override
	public void skipUser(RecommendUser user) {
		execInternal(new ExecPresenter.Exec<Object>(false) {
			@Override
			protected Object compute() throws Exception {
				// Stores liked as true and tagIgnore as the card's liked state before this call.
				// It then formats the nickname into the localized text and sends it as a like
				// message.
				UserAttr attr = new UserAttr();
				attr.tagIgnore = user.isLiked();
				attr.liked = true;
				saveUserAttr(user.getUserId(), attr);
				LogUtil.log("dev_match","发给用户" + user.getShowNickname() + "喜欢消息");
				String str = String.format(KlCore.getContext().getString(vchat.contacts.R.string.you_like_you), user.getShowNickname());
				sendLikeWhenReady(str,user);
				return null;
			}

			@Override
			protected void onResult(Object o) {

			}
		});
	}

	private void saveUserAttrs() {
		// Does nothing while the map is null. Otherwise it serializes the map under the current
		// account's preferences.
		if (userAttrs != null) {
			long uid = UserManager.getInstance().getUser().userId;
			String userAttrsJson = GsonUtil.toJson(userAttrs);
			SPUtils.getInstance(String.valueOf(uid)).put("KEY_USER_ATTRS", userAttrsJson);
		}
	}

	private void bindUserTags(MatchData matchData) {
		List<RecommendUser> recommendUsers = matchData.getUsers();
		if (recommendUsers != null && recommendUsers.size() > 0) {
			for (RecommendUser user : recommendUsers) {
				// Each user gets afterJsonBind, and only the first chat tag is resolved. An id
				// that TagUtils does not resolve leaves the tag unset.
				user.afterJsonBind();

				UserChatTag[] tags = user.getUserChatTags();
				if (tags != null && tags.length > 0) {
					ChatTag tag = TagUtils.getChatTag(tags[0].getTag_id());
					if (tag != null) {
						user.setTag(tag);
					}
				}
			}
		}
	}

	/**
	 * Serialized with Gson as the values of userAttrs. applyUserAttrs copies both flags onto
	 * matching RecommendUser objects.
	 */
	class UserAttr {
		boolean liked;
		boolean tagIgnore;
	}

	private static class Res implements IOriginal {
		/**
		 * Maps the response's time to serverTime and its data to matchData.
		 */
		@SerializedName("time")
		long serverTime;

		@SerializedName("data")
		MatchData matchData;
	}

	private void applyUserAttrs(MatchData matchData) {

		// The map is reloaded before the null checks, so the in-memory copy is replaced even when
		// matchData is null. Users with no stored entry keep the flags sent by the server.
		userAttrs = loadUserAttrs();

		if (matchData == null) return;
		List<RecommendUser> users = matchData.getUsers();
		if (users == null || userAttrs == null) return;
		for (RecommendUser user : users) {
			if (userAttrs.containsKey(user.getUserId())) {
				user.setLiked(userAttrs.get(user.getUserId()).liked);
				user.setTagIgnore(userAttrs.get(user.getUserId()).tagIgnore);
			}
		}
	}

	/**
	 * callShowCount counts call dialogs shown since the last recommend fetch. productId is the
	 * product requested by both fetch paths.
	 */
	int callShowCount = 0;
	int productId = 9001;

	public boolean isVip() {
		return vipInfo != null && vipInfo.isVip();
	}

	int adInterval = 7;
	int adCounter = 0;

	/**
	 * Blocking request, called only from Exec compute steps.
	 */
	ProductInfoResponse fetchProductById(int productId) {
		RestClientBuilder builder = RestClient.builder();
		builder.param("product_id", productId);
		builder.url("/xchat.paycenter/payCenterApiH5/getProductById");
		ProductInfoResponse data = (ProductInfoResponse) builder.build(ProductInfoResponse.class).execute();
		return data;
	}
	/**
	 * Incremented each time the interstitial listener reports a close.
	 */
	int adCloseCount = 0;

	private void sendLikeMessage(String message, UserBase user) {
		// Sends a private message to the user's IM id with the sent status READ. The outcome is
		// only logged.
		ImMatchLikeBean bean = ImMessageUtily.getInstance().createMatchLikeBean(message, user);
		//IM发送喜欢消息
		RongyunUtily.getInstance().sendMessage(user.getRyId(), bean, null, Message.SentStatus.READ
				, DisplayConversation.DisplayConversationType.PRIVATE, new RongyunUtily.RongResultCallBack<DisplayMessage>() {
					@Override
					public void onError(RongIMClient.ErrorCode e) {
						LogUtil.log("dev_match", "send like error:" + e.getMessage());
					}

					@Override
					public void onSuccess(DisplayMessage displayMessage) {
						LogUtil.log("dev_match", "send like success");
					}
				});
	}

	public void showInterstitialAd() {

		// If showAd returns true, the counter resets at once. Otherwise the listener waits for
		// position 67 to report ready, then shows the ad and resets.
		if (HellowAdManager.getInstance().showAd(getContext2(), 67, new InterstitialAdManager.IInterstitialListener() {
			@Override
			public void onLoading(int adPos) {
			}

			@Override
			public void onReady(int adPos) {
				// Ready events for any other position are ignored.
				if(adPos == 67) {
					LogUtil.log("dev_matchad","等待广告回来了，显示");
					InterstitialAdManager.getInstance().showReadyAd(67);
					resetAdCounter();
				}
			}

			@Override
			public void onLoadFailed(int adPos) {

			}

			@Override
			public void onClosed(int adPos) {
				LogUtil.log("dev_matchad","广告关闭了");
				adCloseCount++;
			}
		})) {
			resetAdCounter();
		}
	}
}
