/*
 * Checks Splash in two cases. With permissions granted, it finishes within three seconds and
 * starts MainActivity. With INTERNET and ACCESS_NETWORK_STATE denied, it requests both in that
 * order and neither finishes nor opens home.
 */
package py.com.mambo.quimfavademecum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void opensHomeAfterItsDelayOncePermissionsAreGranted() {
        Device.boot();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertFalse(splash.isFinishing());

        // Waits up to 3000 ms for the delayed finish.
        assertTrue(Device.idleUntil(splash::isFinishing, 3000));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksForPermissionsWhenNotGranted() {
        Application app = Device.boot();
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        assertArrayEquals(new String[] {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Gives any delayed start two seconds to happen before checking that Splash is still open.
        Device.idleUntil(splash::isFinishing, 2000);
        assertFalse(splash.isFinishing());
        // The only started intent is the permission request, and the null that follows shows that
        // MainActivity was never started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
