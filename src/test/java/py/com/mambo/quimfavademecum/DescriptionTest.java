/*
 * Tests the Description screen, which opens a product from its elementTag extra. The PROSPECTO tab
 * shows the title, the action, an icon and the prospectus HTML from the server, and FAMILIA lists
 * related products. The tests also cover tapping the product image into a dialog, SMS gated on the
 * SEND_SMS permission, and the back and home buttons, plus a check of the AccionTerapeutica
 * layout. setUp seeds Room with the server's products, so every screen has data to load. The
 * helpers wait on the main looper until the overlay hides and both tab fragments exist, then dig
 * views out of each fragment by its section_number argument.
 */
package py.com.mambo.quimfavademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class DescriptionTest {

    @Before
    public void setUp() throws Exception {
        Device.server();
        Device.boot();
        // seed writes straight into Room, so these tests do not depend on the home sync.
        ProductosTest.seed();
    }

    static Intent intent(String id) {
        // elementTag carries the product id as a string, e.g. "3".
        return new Intent(RuntimeEnvironment.getApplication(), Description.class).putExtra("elementTag", id);
    }

    static Description open(String id) {
        return loaded(Robolectric.buildActivity(Description.class, intent(id)).setup().get());
    }

    static Description loaded(Description description) {
        // Loaded means the overlay is gone and both tab fragments exist; the assertion fails the
        // test after 10 s.
        assertTrue(Device.idleUntil(() -> description.overlay.getVisibility() == View.GONE
                && description.getSupportFragmentManager().getFragments().size() == 2, 10000));
        return description;
    }

    /** The view of tab 1 (PROSPECTO) or 2 (FAMILIA). */
    static View tab(Description description, int section) {
        // Picks the fragment whose section_number argument matches and returns its view; returns
        // null when none matches, e.g. before the fragments exist.
        for (Fragment fragment : description.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("section_number") == section) {
                return fragment.getView();
            }
        }
        return null;
    }

    static String prospectus(View prospecto) {
        WebView webView = prospecto.findViewById(R.id.infoWebView);
        // The WebView's last loaded data is Base64-encoded, so it is decoded back into the HTML
        // string that the tests search.
        return new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT));
    }

    @Test
    public void prospectoShowsTheProductAndItsProspectusFromTheServer() {
        Description description = open("3");
        TabLayout tabs = description.findViewById(R.id.tabs);
        assertEquals("PROSPECTO", tabs.getTabAt(0).getText().toString());
        assertEquals("FAMILIA", tabs.getTabAt(1).getText().toString());

        View prospecto = tab(description, 1);
        assertEquals(View.VISIBLE, prospecto.findViewById(R.id.prospectoLayout).getVisibility());
        assertEquals("Cardiotens 10", ((TextView) prospecto.findViewById(R.id.infoTitle)).getText().toString());
        assertEquals("Antihipertensivo", ((TextView) prospecto.findViewById(R.id.infoDescription)).getText().toString());
        assertEquals(R.drawable.logo_lista, ProductosTest.resId(((ImageView) prospecto.findViewById(R.id.infoIcon)).getDrawable()));
        // The prospectus HTML heads itself with the product name.
        assertTrue(prospectus(prospecto).contains("<h2>Cardiotens 10</h2>"));

        // A PopupMenu supplies a real Menu to inflate the options into without an action bar.
        Menu menu = new PopupMenu(description, tabs).getMenu();
        assertTrue(description.onCreateOptionsMenu(menu));
        assertTrue(description.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void aRecreatedScreenLoadsItsProductAgain() {
        ActivityController<Description> controller = Robolectric.buildActivity(Description.class, intent("3")).setup();

        // recreate() destroys the activity and rebuilds it with the same intent; the new instance
        // must load its product again.
        View prospecto = tab(loaded(controller.recreate().get()), 1);
        assertEquals("Cardiotens 10", ((TextView) prospecto.findViewById(R.id.infoTitle)).getText().toString());
    }

    @Test
    public void aProductWithoutProspectusStillOpens() {
        // Product 7 has no prospectus on the server, yet the screen still shows its title and a
        // placeholder heading.
        View prospecto = tab(open("7"), 1);
        assertEquals("Baby's Crema", ((TextView) prospecto.findViewById(R.id.infoTitle)).getText().toString());
        assertTrue(prospectus(prospecto).contains("<h2>Prospecto no disponible</h2>"));
    }

    @Test
    public void familiaListsTheProductsWhoseNameHoldsThisOnesFirstWord() {
        View familia = tab(open("1"), 2);
        assertEquals(View.VISIBLE, familia.findViewById(R.id.familiaLayout).getVisibility());
        StickyListHeadersListView list = familia.findViewById(R.id.list);
        // The family list fills after an asynchronous load, so the wait is for the adapter to be
        // set.
        assertTrue(Device.idleUntil(() -> list.getAdapter() != null, 10000));
        // For product 1, only products 1 and 2 belong to its family.
        assertEquals(Arrays.asList(1, 2), ProductosTest.ids(list));
    }

    @Test
    public void tappingTheImageEnlargesItAndCloseClosesIt() {
        ImageButton image = tab(open("1"), 1).findViewById(R.id.infoProductImage);
        // The image loads asynchronously; it counts as loaded once the drawable is no longer the
        // placeholder.
        assertTrue(Device.idleUntil(() -> ProductosTest.resId(image.getDrawable()) != R.drawable.imagen_no_disponible, 10000));

        image.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The close button is found by walking the dialog's view tree, since the dialog holds no
        // id to look it up by.
        ImageButton close = (ImageButton) findImageButton(dialog.getWindow().getDecorView());
        assertEquals(R.drawable.close_button, ProductosTest.resId(close.getDrawable()));
        close.performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search in child order that returns the first ImageButton, or null when the tree
     * has none.
     */
    static View findImageButton(View root) {
        if (root instanceof ImageButton) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findImageButton(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void smsOpensOnlyWithSendSmsGranted() {
        Description description = open("1");
        description.sms(null);
        // Without SEND_SMS granted, no activity is started.
        assertNull(shadowOf(description).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        description.sms(null);
        Intent sms = shadowOf(description).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // With the permission granted, an ACTION_VIEW intent with an sms: URI opens.
        assertEquals("sms:+595000000000", sms.getDataString());
    }

    @Test
    public void backAndHomeButtons() {
        Description description = open("1");
        // Home starts MainActivity and finishes this screen; back only finishes it.
        description.backHomeButtonDescripcion(null);
        assertEquals(MainActivity.class.getName(), shadowOf(description).getNextStartedActivity().getComponent().getClassName());
        assertTrue(description.isFinishing());

        Description other = open("1");
        other.backButtonDescripcion(null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void accionTerapeuticaShowsItsLayout() {
        AccionTerapeutica screen = Robolectric.buildActivity(AccionTerapeutica.class).setup().get();
        // The screen's title is the first child of the content view, and its text is the
        // acciones_terapeuticas string.
        TextView title = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.acciones_terapeuticas), title.getText().toString());
    }
}
