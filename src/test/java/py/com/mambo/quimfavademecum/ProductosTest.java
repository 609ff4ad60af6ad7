/*
 * Tests the Productos list screen: search results, category tags with their title images and
 * filters, grouping rows, headers, row images and navigation. seed loads the server's seven
 * products into Room through Gson, so each test starts from a known table without running the home
 * sync. The helpers open the screen with one intent extra, wait until its overlay hides, and then
 * read product ids through the adapter or laid-out rows through the sticky list. Drawables are
 * compared by the resource id they were created from. The expected id lists follow from the
 * server's data.
 */
package py.com.mambo.quimfavademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import py.com.mambo.quimfavademecum.room.entities.Producto;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class ProductosTest {

    @Before
    public void setUp() throws Exception {
        Device.server();
        Device.boot();
    }

    /** Puts the server's products into Room, as the home sync does. */
    static void seed() throws Exception {
        // Gson maps the server's JSON array straight onto Producto fields, so Room gets the values
        // the sync would store.
        Producto[] all = new Gson().fromJson(Device.server().productos, Producto[].class);
        Ctx ctx = new Ctx(RuntimeEnvironment.getApplication());
        // The insert runs on Device's worker thread, because Room refuses the main thread.
        Device.background(() -> {
            ctx.roomDb.productoDao().insertAll(all);
            return null;
        });
    }

    static Productos open(String extra, String value) {
        return open(new Intent(RuntimeEnvironment.getApplication(), Productos.class).putExtra(extra, value));
    }

    static Productos open(Intent intent) {
        Productos productos = Robolectric.buildActivity(Productos.class, intent).setup().get();
        // The overlay hides once the list has loaded; the test fails after 10 s otherwise.
        assertTrue(Device.idleUntil(() -> productos.overlay.getVisibility() == View.GONE, 10000));
        return productos;
    }

    static List<Integer> ids(Productos productos) {
        return ids((StickyListHeadersListView) productos.findViewById(R.id.list));
    }

    static List<Integer> ids(StickyListHeadersListView list) {
        // Reads the items through the adapter, so it covers every row, not only the ones laid out
        // on screen.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Producto) list.getAdapter().getItem(i)).id);
        }
        return ids;
    }

    static View row(Productos productos, int position) {
        StickyListHeadersListView list = productos.findViewById(R.id.list);
        // getListChildAt returns a laid-out child wrapped together with its header, and getItem
        // unwraps the row view, so only positions on screen can be read.
        return ((WrapperView) list.getListChildAt(position)).getItem();
    }

    static int resId(Drawable drawable) {
        // The resource id the drawable was created from, so it can be compared with R.drawable
        // constants.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void searchFromHomeListsWhatMatchesNameActionIngredientOrSpecialty() throws Exception {
        // homeSynced waits until all the server's products are in Room; submitting the query then
        // starts Productos with searchText.
        MainActivity home = HomeSyncTest.homeSynced(Device.server().productos.size());
        ((SearchView) home.findViewById(R.id.searchView)).setQuery("pediatr", true);

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("pediatr", intent.getStringExtra("searchText"));
        // pediatr matches products 2, 5 and 7 through one of the name, action, ingredient or
        // specialty fields.
        assertEquals(Arrays.asList(2, 5, 7), ids(open(intent)));
    }

    @Test
    public void aQuoteInTheSearchTextStaysInsideTheQuery() throws Exception {
        seed();
        // The apostrophe in Baby's must stay inside the query text; only product 7 matches.
        assertEquals(Arrays.asList(7), ids(open("searchText", "Baby's")));
    }

    @Test
    public void noMatchShowsNoResult() throws Exception {
        seed();
        Productos productos = open("searchText", "xyz");
        assertEquals(0, ids(productos).size());
        assertEquals(View.VISIBLE, productos.findViewById(R.id.noResult).getVisibility());
    }

    @Test
    public void eachTaggedHomeButtonOpensProductosWithItsTag() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout mainLayout = home.findViewById(R.id.mainLayout);
        List<String> opened = new ArrayList<>();
        // Each child of mainLayout is cast to ImageButton and clicked in layout order, so the
        // expected tag list follows that order.
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            ImageButton button = (ImageButton) mainLayout.getChildAt(i);
            assertTrue(button.performClick());
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(Productos.class.getName(), intent.getComponent().getClassName());
            opened.add(intent.getStringExtra("tag"));
        }
        assertEquals(Arrays.asList("clinica_medica", "pediatria", "sin_azucar", "principio_activo", "cardiologia",
                "linea_inyectable", "acciones_terapeuticas"), opened);
    }

    @Test
    public void eachCategoryPicksItsTitleImageAndFilter() throws Exception {
        seed();
        Map<String, List<Integer>> expected = new LinkedHashMap<>();
        expected.put("clinica_medica", Arrays.asList(1, 6));
        expected.put("pediatria", Arrays.asList(2, 5, 7));
        expected.put("sin_azucar", Arrays.asList(2, 3, 4, 6, 7));
        expected.put("cardiologia", Arrays.asList(3, 6));
        expected.put("linea_inyectable", Arrays.asList(4));
        // The two grouping categories list all seven products.
        expected.put("principio_activo", Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        expected.put("acciones_terapeuticas", Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        // For each tag, checks the ids and the title image named menu_ plus the tag; the tag is
        // passed as the assertion message to name a failing category.
        for (Map.Entry<String, List<Integer>> category : expected.entrySet()) {
            Productos productos = open("tag", category.getKey());
            assertEquals(category.getKey(), category.getValue(), ids(productos));
            int image = productos.getResources().getIdentifier("menu_" + category.getKey(), "drawable", productos.getPackageName());
            assertEquals(image, resId(((ImageView) productos.findViewById(R.id.titleImageProductos)).getDrawable()));
        }
    }

    @Test
    public void groupingCategoriesShowTheirFieldAsTitleAndTheNameBelow() throws Exception {
        seed();
        // For principio_activo, the grouping field takes the text slot and the product name moves
        // to descripcion.
        View row = row(open("tag", "principio_activo"), 0);
        assertEquals("Amoxicilina", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals("Amoxicilina Quimfa 500", ((TextView) row.findViewById(R.id.descripcion)).getText().toString());

        // For acciones_terapeuticas, the first row's text is that product's therapeutic action.
        row = row(open("tag", "acciones_terapeuticas"), 0);
        assertEquals("Antibiótico", ((TextView) row.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void anUnknownTagListsEverythingByNameUnderTheDefaultImage() throws Exception {
        seed();
        // An unknown tag falls back to every product ordered by name, under logo_lista, with the
        // name in the text slot.
        Productos productos = open("tag", "desconocido");
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), ids(productos));
        assertEquals(R.drawable.logo_lista, resId(((ImageView) productos.findViewById(R.id.titleImageProductos)).getDrawable()));
        assertEquals("Amoxicilina Quimfa 500", ((TextView) row(productos, 0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void rowsShowNameActionHeaderAndServerImageAndOpenDescription() throws Exception {
        seed();
        Productos productos = open("tag", "clinica_medica");
        StickyListHeadersListView list = productos.findViewById(R.id.list);
        WrapperView first = (WrapperView) list.getListChildAt(0);
        View row = first.getItem();

        // In a category row, the therapeutic action takes the descripcion slot.
        assertEquals("Antibiótico", ((TextView) row.findViewById(R.id.descripcion)).getText().toString());
        TextView header = (TextView) first.getHeader();
        // The header holds the first letter of the name, A here, and uses the bundled font asset.
        assertEquals("A", header.getText().toString());
        assertNotNull(header.getTypeface());
        assertEquals("fonts/BIG_NOODLE_TITLING_1-1.ttf", shadowOf(header.getTypeface()).getFontDescription().getFamilyName());

        // product 1 has an image on the server, product 6 none
        ImageView withImage = row.findViewById(R.id.iconList);
        assertTrue(Device.idleUntil(() -> resId(withImage.getDrawable()) != R.drawable.imagen_no_disponible, 10000));
        ImageView withoutImage = row(productos, 1).findViewById(R.id.iconList);
        // A one-second idle with a condition that is never true gives any image load time to
        // finish, so the placeholder below means no image came.
        Device.idleUntil(() -> false, 1000);
        assertEquals(R.drawable.imagen_no_disponible, resId(withoutImage.getDrawable()));

        assertTrue(row.performClick());
        Intent intent = shadowOf(productos).getNextStartedActivity();
        assertEquals(Description.class.getName(), intent.getComponent().getClassName());
        // A click passes the product id as the string extra elementTag, "1" for the first row.
        assertEquals("1", intent.getStringExtra("elementTag"));
    }

    @Test
    public void backAndHomeButtons() throws Exception {
        seed();
        Productos productos = open("tag", "pediatria");
        productos.backHomeButtonProductos(null);
        Intent intent = shadowOf(productos).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Home sets FLAG_ACTIVITY_CLEAR_TASK, so MainActivity starts on a fresh task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(productos.isFinishing());

        Productos other = open("tag", "pediatria");
        other.backButton(null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void anEmptyNameHeadsTheGroupOfS() {
        Producto sinNombre = RoomTest.producto(9, "");
        // A product named with the empty string, grouped by nombre.
        StickyAdapter adapter = new StickyAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(sinNombre), "nombre");
        // An empty name gives header id 's' and header text s.
        assertEquals('s', adapter.getHeaderId(0));
        TextView header = (TextView) adapter.getHeaderView(0, null, null);
        assertEquals("s", header.getText().toString());
    }
}
