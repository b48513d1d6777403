/*
 * Tests the ad extension as the host drives it, using the SDK types the extension uses and a main
 * looper that only moves forward when idled. Before each test a new activity and a new extension
 * are created, and the static initialized flag is cleared first. act() runs an action and then
 * idles the looper so the SDK callbacks arrive. events() drains the pushed event codes, and
 * conditions() reads every condition once, which also resets them.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.yandex.mobile.ads.common.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ad extension as the host creates and drives it; the SDK answers on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class CRunYandexAdsTest {
    /**
     * Event codes and condition numbers share these values, so the condition lists below are in
     * this order.
     */
    static final int LOADED = 0, FAILED = 1, CLICKED = 2, DISMISSED = 3, REWARDED = 4;
    MMFRuntime runtime;
    CRunYandexAds ads;

    @Before
    public void create() {
        // The flag is static, so it is cleared before the object is created.
        MobileAds.initialized = false;
        runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        ads = new CRunYandexAds();
        ads.ho = new CExtension();
        ads.rh = new CRun();
        // Creation only starts the SDK initialisation. It completes when the looper is idled.
        ads.createRunView(new CBinaryFile(), new CCreateObjectInfo(), 0);
    }

    void act(int action, Object... params) {
        ads.action(action, new CActExtension(params));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events pushed so far, then cleared. */
    List<Integer> events() {
        List<Integer> codes = new ArrayList<>();
        for (int[] event : ads.ho.events) codes.add(event[0]);
        ads.ho.events.clear();
        return codes;
    }

    /** Each condition's value, read as the host reads them. */
    List<Boolean> conditions() {
        List<Boolean> values = new ArrayList<>();
        for (int c = 0; c < ads.getNumberOfConditions(); c++) values.add(ads.condition(c, new CCndExtension()));
        return values;
    }

    String error() {
        return ads.expression(CRunYandexAds.EXPERROR).getString();
    }

    /**
     * Each banner shown is added as the container's last child.
     */
    View banner() {
        return runtime.container.getChildAt(runtime.container.getChildCount() - 1);
    }

    @Test
    public void creatingTheObjectInitialisesTheSdk() {
        assertFalse(MobileAds.initialized);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MobileAds.initialized);
    }

    @Test
    public void bannerIsShownAtItsPositionReportsLoadAndClickAndIsDestroyedWithTheObject() {
        act(CRunYandexAds.ACT_BANNER_SHOW, "banner-unit", 3, 320);
        View banner = banner();
        assertEquals(runtime.container, banner.getParent());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(Arrays.asList(LOADED), events());
        banner.performClick();
        assertEquals(Arrays.asList(CLICKED), events());
        // Loaded and clicked read true exactly once, and the second read returns all false.
        assertEquals(Arrays.asList(true, false, true, false, false), conditions());
        assertEquals(Arrays.asList(false, false, false, false, false), conditions());
        ads.destroyRunObject(false);
        // The banner of the destroyed object no longer pushes events.
        banner.performClick();
        assertTrue(events().isEmpty());

        // A unit id that is only a space also counts as empty: the show fails with that message.
        act(CRunYandexAds.ACT_BANNER_SHOW, " ", 1, 320);
        assertEquals(Arrays.asList(FAILED), events());
        assertEquals("Ad unit id is empty", error());

        // Expected rules for positions 0..4: 0 centre, 1 parent top, 2 centre, 3 parent bottom, 4
        // no rule.
        int[][] expected = {{RelativeLayout.CENTER_IN_PARENT}, {RelativeLayout.ALIGN_PARENT_TOP}, {RelativeLayout.CENTER_IN_PARENT},
            {RelativeLayout.ALIGN_PARENT_BOTTOM}, {}};
        // The child count is captured once, since each replacement must leave it unchanged.
        int children = runtime.container.getChildCount();
        for (int position = 0; position < expected.length; position++) {
            View previous = banner();
            act(CRunYandexAds.ACT_BANNER_SHOW, "banner-unit", position, 320);
            // Each show replaces the banner shown before: it leaves the container and answers no more.
            assertNull(previous.getParent());
            assertEquals(children, runtime.container.getChildCount());
            previous.performClick();
            assertFalse(events().contains(CLICKED));
            int[] rules = ((RelativeLayout.LayoutParams) banner().getLayoutParams()).getRules();
            // Counting the non-zero rules also checks that no rule beyond the expected ones is
            // set.
            int set = 0;
            for (int rule : rules) if (rule != 0) set++;
            assertEquals("position " + position, expected[position].length, set);
            for (int verb : expected[position]) assertEquals(RelativeLayout.TRUE, rules[verb]);
        }
    }

    @Test
    public void interstitialLoadsShowsAndIsDismissedThenNoAdComesUntilTheNextShow() {
        act(CRunYandexAds.ACT_INTERS_SHOW, "inter-unit");
        assertEquals(Arrays.asList(LOADED), events());
        // Five seconds on the looper clock are enough for the shown interstitial to be dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(DISMISSED), events());
        assertEquals(Arrays.asList(true, false, false, true, false), conditions());
        assertEquals(Arrays.asList(false, false, false, false, false), conditions());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(events().isEmpty());
        act(CRunYandexAds.ACT_INTERS_SHOW, "inter-unit");
        assertEquals(Arrays.asList(LOADED), events());

        act(CRunYandexAds.ACT_INTERS_SHOW, "");
        assertEquals(Arrays.asList(FAILED), events());
        assertEquals("Ad unit id is empty", error());
    }

    @Test
    public void rewardedAdAlsoGivesTheReward() {
        act(CRunYandexAds.ACT_REWARD_SHOW, "reward-unit");
        assertEquals(Arrays.asList(LOADED), events());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The reward event is pushed before the dismiss event.
        assertEquals(Arrays.asList(REWARDED, DISMISSED), events());
        assertEquals(Arrays.asList(true, false, false, true, true), conditions());
        assertEquals(Arrays.asList(false, false, false, false, false), conditions());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(events().isEmpty());

        act(CRunYandexAds.ACT_REWARD_SHOW, "");
        assertEquals(Arrays.asList(FAILED), events());
    }

    @Test
    public void ageRestrictedOnlyForOne() {
        // Only 1 sets the flag. 2 clears it just as 0 does.
        act(CRunYandexAds.ACT_AGE_USER, 1);
        assertTrue(MobileAds.ageRestrictedUser);
        act(CRunYandexAds.ACT_AGE_USER, 2);
        assertFalse(MobileAds.ageRestrictedUser);
        act(CRunYandexAds.ACT_AGE_USER, 1);
        act(CRunYandexAds.ACT_AGE_USER, 0);
        assertFalse(MobileAds.ageRestrictedUser);
    }

    @Test
    public void eachConditionIsTrueOncePerEventAndErrorClearsWhenALoadStarts() {
        act(CRunYandexAds.ACT_INTERS_SHOW, "");
        assertEquals("Ad unit id is empty", error());
        assertEquals(Arrays.asList(false, true, false, false, false), conditions());
        assertEquals(Arrays.asList(false, false, false, false, false), conditions());
        // No idle here: the error is already cleared when the load starts, before any SDK answer.
        ads.action(CRunYandexAds.ACT_REWARD_SHOW, new CActExtension("reward-unit"));
        assertEquals("", error());
        assertEquals(5, ads.getNumberOfConditions());
        // A condition number out of range reads false, and expression 1 returns null.
        assertFalse(ads.condition(9, new CCndExtension()));
        assertNull(ads.expression(1));
    }

    @Test
    public void aShowThatFailsReportsTheAdError() {
        ads.action(CRunYandexAds.ACT_INTERS_SHOW, new CActExtension("inter-unit"));
        // The activity is removed after the load was requested but before the looper runs. The
        // load still succeeds, and the show then fails with the SDK's error text.
        MMFRuntime.inst = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(LOADED, FAILED), events());
        assertEquals("AdError: no activity", error());
    }
}
