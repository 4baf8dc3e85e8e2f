/*
 * Robolectric tests of banner display. One test runs SayMed end to end with the "banner" server
 * data and checks that a Unity BannerView lands in the activity's view tree, reports a positive
 * size, sits in the upper half for TopCenter and stops being shown after hideBanner. The other
 * test checks that a newly built AdBannerLayout honours its very first hide. find searches the
 * view tree for the first view of a given type.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import by.pellevan.med.async.MainHandler;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.view.AdBannerLayout;

import com.unity3d.services.banners.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    @Test
    public void fetchedBannerShowsInTheActivityAndHides() throws Exception {
        final AppRun run = new AppRun("banner").start(new SayMedConfig.Builder("app-key-1").withBannerId("banner"));
        SayMed.fetchBanner();
        SayMed.showBanner(BannerPosition.TopCenter);

        assertTrue(run.until(() -> run.events.stream().anyMatch(e -> e.startsWith("bannerShown "))));
        String shown = run.events.stream().filter(e -> e.startsWith("bannerShown ")).findFirst().get();
        // For example, "bannerShown 320x50:b-unity" matches, while "bannerShown 0x50:b-unity"
        // fails because both sizes must start with a non-zero digit.
        assertTrue(shown, shown.matches("bannerShown [1-9]\\d*x[1-9]\\d*:b-unity"));
        final View banner = find(run.activity.getWindow().getDecorView(), BannerView.class);
        assertNotNull(banner);
        assertTrue(banner.isShown());
        int[] at = new int[2];
        banner.getLocationInWindow(at);
        // TopCenter is checked loosely: the banner's top edge must lie above the middle of the
        // decor view.
        assertTrue("banner at y=" + at[1], at[1] < run.activity.getWindow().getDecorView().getHeight() / 2);

        SayMed.hideBanner();
        // The test drives the looper until the view reports not shown, because the hide need not
        // take effect at once.
        assertTrue(run.until(() -> !banner.isShown()));
    }

    @Test
    public void aNewBannerLayoutHidesOnItsFirstHide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdBannerLayout layout = new AdBannerLayout(activity, BannerPosition.BottomCenter, new MainHandler(new ServerLog(Looper.getMainLooper())));
        layout.setVisibility(false);
        // The main looper is idled first so any work the layout posted through its MainHandler has
        // run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, find(activity.getWindow().getDecorView(), RelativeLayout.class).getVisibility());
    }

    private static View find(View view, Class<?> type) {
        // Depth-first and pre-order: a view is tested before its children, the first match in
        // child order wins, and null means no match anywhere.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
