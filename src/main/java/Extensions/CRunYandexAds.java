/*
 * Wraps the Yandex Mobile Ads SDK as a runtime extension that shows banner, interstitial and
 * rewarded ads. Each show action builds a fresh loader or view, and SDK callbacks later set a
 * boolean flag, push the matching condition and, on failure, store an error text for the error
 * expression. Interstitial and rewarded ads are shown as soon as they load; banners are added to
 * the runtime container and then loaded. All three ad types share the same five flags and one
 * error string, so a condition cannot tell which ad type fired it.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

/**
 * The CND_ numbers are both the condition ids tested in condition and the codes passed to
 * ho.pushEvent, so they must stay in step.
 */
public class CRunYandexAds extends CRunViewExtension {
    //Actions
    public final static int ACT_BANNER_SHOW = 0;         //ACT_BANNER_SHOW
    public final static int ACT_INTERS_SHOW = 1;        //ACT_INTERS_SHOW
    public final static int ACT_REWARD_SHOW = 2;        //ACT_REWARD_SHOW
    public final static int ACT_AGE_USER = 3;        //ACT_AGE_USER
    //Conditions
    public final static int CND_LOADED = 0;        //CND_LOADED
    public final static int CND_FAILED = 1;        //CND_FAILED
    public final static int CND_CLICKED = 2;        //CND_CLICKED
    public final static int CND_DISMISSED = 3;        //CND_DISMISSED
    public final static int CND_REWARDED = 4;        //CND_REWARDED
    public final static int CND_LAST = 5;
    //Expressions
    public final static int EXPERROR = 0;        //EXPERROR

    /**
     * At most one banner, one interstitial and one rewarded ad are held at a time; a newer show
     * action replaces the loader or view.
     */
    private BannerAdView mBannerAdView;
    private InterstitialAd mInterstitialAd;
    private InterstitialAdLoader mInterstitialAdLoader;
    private RewardedAd mRewardedAd;
    private RewardedAdLoader mRewardedAdLoader;
    /**
     * Set to true by SDK callbacks and reset to false by condition when read, so each event is
     * reported once.
     */
    public boolean loaded = false;
    public boolean failed = false;
    public boolean clicked = false;
    public boolean dismissed = false;
    public boolean rewarded = false;
    private CValue expRet = new CValue(0);
    /**
     * Stays null until the first show action, which resets it to an empty string.
     */
    private String currentError;

    @Override
    public void createRunView(final CBinaryFile objectFile, CCreateObjectInfo cob, int version) {
        // Initialization only starts here; its completion only logs, and the show actions do not
        // wait for it.
        MobileAds.initialize(MMFRuntime.inst, new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
                // The SDK is initialized.
                Log.d("Yandex", "SDK initialized");

            }
        });
    }

    @Override
    public void destroyRunObject(boolean bFast) {
        setView(null);
        // The banner is removed and destroyed only if bannerShow has run at least once.
        if (mBannerAdView != null) {
            MMFRuntime.inst.container.removeView(mBannerAdView);
            mBannerAdView.destroy();
        }

    }

    /**
     * The load result arrives on the listener that rewardedAd attaches before calling this; the
     * null guard skips loading if no loader was created.
     */
    private void loadRewardedAd(String uid) {
        if (mRewardedAdLoader != null) {
            final AdRequestConfiguration adRequestConfiguration =
                    new AdRequestConfiguration.Builder(uid).build();
            mRewardedAdLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * The listener is attached before show() so that events raised during display are caught. A
     * dismissal loads nothing: the next ad waits for the next show action.
     */
    private void showAdRewarded(String uid)
    {
        // A call with no loaded ad does nothing, so a dismissed ad (set to null) cannot be shown
        // twice.
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailedToShow(AdError adError) {
                    failed = true;
                    ho.pushEvent(CND_FAILED, 0);
                    // Show failures take their text from AdError.toString(), unlike load failures,
                    // which use getDescription().
                    currentError = adError.toString();
                }

                @Override
                public void onAdDismissed() {
                    dismissed = true;
                    ho.pushEvent(CND_DISMISSED, 0);
                    // A shown rewarded ad is dropped and its listener detached.
                    if (mRewardedAd != null) {
                        mRewardedAd.setAdEventListener(null);
                        mRewardedAd = null;
                    }
                }

                @Override
                public void onAdClicked() {
                    clicked = true;
                    ho.pushEvent(CND_CLICKED, 0);
                }

                @Override
                public void onAdImpression(ImpressionData impressionData) {
                }

                @Override
                public void onRewarded(Reward reward) {
                    rewarded = true;
                    ho.pushEvent(CND_REWARDED, 0);
                }
            });
            mRewardedAd.show(MMFRuntime.inst);
        }
    }

    /**
     * Each call makes a new loader and replaces the old one, and a successful load shows the ad at
     * once, so one action both loads and shows.
     */
    private void rewardedAd(String uid){
        // Clearing the error first means the error expression reports only failures since this
        // action.
        currentError = "";
        Log.d("load rewarded ad!", "please wait!");
        mRewardedAdLoader = new RewardedAdLoader(MMFRuntime.inst);
        mRewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // The ad is stored before showAdRewarded runs, because that method only acts when
                // mRewardedAd is non-null.
                mRewardedAd = rewardedAd;
                loaded = true;
                ho.pushEvent(CND_LOADED, 0);
                showAdRewarded(uid);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                failed = true;
                ho.pushEvent(CND_FAILED, 0);
                currentError = adRequestError.getDescription();
            }
        });
        loadRewardedAd(uid);
    }
    /**
     * position 0 and 2 centre the banner, 1 pins it to the top and 3 to the bottom. Any other
     * value adds no rule, so RelativeLayout's default placement applies. width is passed to
     * stickySize. A banner shown before is removed and destroyed first.
     */
    private void bannerShow(String uid, int position, int width)
    {
        currentError = "";
        Log.d("load banner show!", "please wait!");
        // The old banner leaves the container before it is destroyed, so at most one banner is on
        // screen.
        if (mBannerAdView != null) {
            MMFRuntime.inst.container.removeView(mBannerAdView);
            mBannerAdView.destroy();
        }
        mBannerAdView = new BannerAdView(MMFRuntime.inst);
        mBannerAdView.setAdUnitId(uid);

        mBannerAdView.setAdSize(BannerAdSize.stickySize(MMFRuntime.inst, width));
        // The banner is not yet in the container when it is raised; it is added to the container
        // at the end of this method.
        mBannerAdView.bringToFront();

        // The request carries no options; the ad unit comes from setAdUnitId above.
        final AdRequest adViewRequest = new AdRequest.Builder().build();
        mBannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                loaded = true;
                ho.pushEvent(CND_LOADED, 0);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                failed = true;
                ho.pushEvent(CND_FAILED, 0);
                currentError = adRequestError.getDescription();
            }

            @Override
            public void onAdClicked() {
                clicked = true;
                ho.pushEvent(CND_CLICKED, 0);
            }

            @Override
            public void onLeftApplication() {

            }

            @Override
            public void onReturnedToApplication() {

            }

            @Override
            public void onImpression(ImpressionData impressionData) {

            }
        });
        // The banner fills the container's width, and its height follows its content.
        RelativeLayout.LayoutParams bannerAdParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (position){
            case 0: bannerAdParams.addRule(RelativeLayout.CENTER_IN_PARENT); break;
            case 1: bannerAdParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); break;
            case 2: bannerAdParams.addRule(RelativeLayout.CENTER_IN_PARENT); break;
            case 3: bannerAdParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
        }

        // The view is placed in the layout before the request, so a loaded banner appears where
        // the rules put it, e.g. position 3 at the bottom edge.
        MMFRuntime.inst.container.addView(mBannerAdView, bannerAdParams);
        // The load result comes back through the listener above, which sets loaded or failed.
        mBannerAdView.loadAd(adViewRequest);
    }
    /**
     * Same pattern as loadRewardedAd: the loader must be made by interstitialAd first or nothing
     * is requested.
     */
    private void loadInterstitialAd(String uid) {
        if (mInterstitialAdLoader != null) {
            final AdRequestConfiguration adRequestConfiguration =
                    new AdRequestConfiguration.Builder(uid).build();
            mInterstitialAdLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * Mirrors showAdRewarded. The listener is set before show(), and a dismissal loads nothing.
     */
    private void showAdInterstitial(String uid)
    {
        // With no loaded interstitial this does nothing, so an ad cleared on dismissal cannot be
        // shown again.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdShown() {

                }

                @Override
                public void onAdFailedToShow(AdError adError) {
                    failed = true;
                    ho.pushEvent(CND_FAILED, 0);
                    // As with rewarded ads, a show failure stores the AdError text, not a
                    // description.
                    currentError = adError.toString();
                }

                @Override
                public void onAdDismissed() {
                    dismissed = true;
                    ho.pushEvent(CND_DISMISSED, 0);
                    // An interstitial can be shown once, so the reference is cleared.
                    if (mInterstitialAd != null) {
                        mInterstitialAd.setAdEventListener(null);
                        mInterstitialAd = null;
                    }
                }

                @Override
                public void onAdClicked() {
                    clicked = true;
                    ho.pushEvent(CND_CLICKED, 0);

                }

                @Override
                public void onAdImpression(ImpressionData impressionData) {

                }
            });
            mInterstitialAd.show(MMFRuntime.inst);
        }
    }
    /**
     * Like rewardedAd, each call replaces the loader, resets the error text and shows the
     * interstitial as soon as it loads.
     */
    private void interstitialAd(String uid){
        currentError = "";
        Log.d("load intersitial ad!", "please wait!");
        mInterstitialAdLoader = new InterstitialAdLoader(MMFRuntime.inst);
        mInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Stored before showAdInterstitial runs, since that method needs mInterstitialAd
                // to be non-null.
                mInterstitialAd = interstitialAd;
                loaded = true;
                ho.pushEvent(CND_LOADED, 0);
                showAdInterstitial(uid);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                failed = true;
                ho.pushEvent(CND_FAILED, 0);
                currentError = adRequestError.getDescription();
            }
        });
        loadInterstitialAd(uid);
    }
    /**
     * Each case reads a flag and then clears it. For example, after a banner's onAdLoaded sets
     * loaded, the first CND_LOADED test returns true and a second one returns false until another
     * load. Unknown numbers return false.
     */
    @Override
    public boolean condition(int num, CCndExtension cnd) {
        boolean ret = false;
        switch(num)
        {
            case CND_LOADED:                //CND_LOADED
            {
                ret = loaded;
                loaded = false;
                break;
            }
            case CND_FAILED:                //CND_FAILED
            {
                ret = failed;
                failed = false;
                break;
            }
            case CND_CLICKED:                //CND_CLICKED
            {
                ret = clicked;
                clicked = false;
                break;
            }
            case CND_DISMISSED:                //CND_DISMISSED
            {
                ret = dismissed;
                dismissed = false;
                break;
            }
            case CND_REWARDED:            //CND_REWARDED
            {
                ret = rewarded;
                rewarded = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Numbers outside 0 to 3 fall through and do nothing.
     */
    @Override
    public void action(int num, CActExtension act) {
        switch(num)
        {
            case ACT_BANNER_SHOW:                //ACT_BANNER_SHOW
                actBannerShow(act);
                break;
            case ACT_INTERS_SHOW:                //ACT_INTERS_SHOW
                actIntersShow(act);
                break;
            case ACT_REWARD_SHOW:            //ACT_REWARD_SHOW
                actRewardShow(act);
                break;
            case ACT_AGE_USER:            //ACT_AGE_USER
                actAgeUser(act);
                break;
        }
    }

    @Override
    public CValue expression(int num) {
        // Only EXPERROR is handled; any other number returns null.
        switch(num)
        {
            case EXPERROR:                    //EXPERROR
                return expError();
        }

        return null;
    }
    //ACTIONS
    //-------------------------------------------------
    private void actBannerShow(CActExtension act) {
        //ACT_BANNER_SHOW
        bannerShow(act.getParamExpString(rh, 0), act.getParamExpression(rh,1), act.getParamExpression(rh,2));
    }
    private void actIntersShow(CActExtension act) {
        //ACT_INTERS_SHOW
        interstitialAd(act.getParamExpString(rh, 0));
    }
    private void actRewardShow(CActExtension act) {
        //ACT_REWARD_SHOW
        rewardedAd(act.getParamExpString(rh, 0));
    }
    private void actAgeUser(CActExtension act) {
        //ACT_AGE_USER
        MobileAds.setAgeRestrictedUser(act.getParamExpression(rh, 0) == 1);
    }
    private CValue expError() {
        //EXPERROR
        expRet.forceString(currentError);
        return expRet;
    }
    @Override
    public int getNumberOfConditions() {
        // Five conditions, numbered 0 to 4, match the cases in condition.
        return CND_LAST;
    }
    @Override
    public void pauseRunObject() { }
    @Override
    public void continueRunObject() { }
}
