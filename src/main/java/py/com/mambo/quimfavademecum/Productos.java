/*
 * Shows a filtered product list read from the local Room productos table. onCreate builds a WHERE
 * clause from either free search text or a category tag. loadProductosFromDB then runs the raw
 * query on a background thread, and loadTableData fills the sticky-header list on the UI thread.
 * The overlay stays visible until the adapter is set.
 */
package py.com.mambo.quimfavademecum;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.sqlite.db.SimpleSQLiteQuery;

import java.util.List;

import py.com.mambo.quimfavademecum.room.entities.Producto;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class Productos extends MasterClass {

    RelativeLayout overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);
        super.initialize(this);

        overlay = findViewById(R.id.overlay);
        overlay.setVisibility(View.VISIBLE);

        // An empty selection lists every product; indexField defaults to nombre and is handed to
        // StickyAdapter.
        String selection ="";
        String indexField = "nombre";
        String searchText = "";

        if(getIntent().hasExtra("searchText")){
            searchText = getIntent().getStringExtra("searchText");
            // escapar comillas simples para el literal SQL
            if (searchText != null) {
                // Example: it's becomes it''s, which SQL reads back as the original text inside
                // the quoted pattern.
                searchText = searchText.replace("'", "''");
            }
            // The same text is matched with LIKE against four columns, so a product appears if any
            // one of them contains it.
            selection = " where nombre like '%"+searchText+"%' or accion_terapeutica like '%"+searchText+"%' or principio_activo like '%"+searchText+"%' or especialidad like '%"+searchText+"%' ";
        }

        if (getIntent().hasExtra("tag")) {
            String tagPadreCategoria = getIntent().getStringExtra("tag");
            ImageView titleImageProductos = findViewById(R.id.titleImageProductos);



            // A tag overrides any search selection built above, and an unknown tag leaves both the
            // selection and the title image unchanged.
            switch(tagPadreCategoria){
                case "clinica_medica":
                    titleImageProductos.setImageResource(R.drawable.menu_clinica_medica);
                    selection = " where especialidad like '%CLINICA MEDICA%' ";
                    break;
                case "pediatria":
                    titleImageProductos.setImageResource(R.drawable.menu_pediatria);
                    selection = " where especialidad like '%PEDIATRIA%' ";
                    break;
                case "sin_azucar":
                    titleImageProductos.setImageResource(R.drawable.menu_sin_azucar);
                    // Compares azucar as the text '0', matching how insertProductoDB stores it as
                    // a string.
                    selection = " where azucar='0' ";
                    break;
                case "principio_activo":
                    titleImageProductos.setImageResource(R.drawable.menu_principio_activo);
                    // principio_activo and acciones_terapeuticas keep every product and change
                    // only the field passed to the adapter.
                    indexField = "principio_activo";
                    break;
                case "cardiologia":
                    titleImageProductos.setImageResource(R.drawable.menu_cardiologia);
                    selection = " where especialidad like '%CARDIOLOGIA%' ";
                    break;
                case "linea_inyectable":
                    titleImageProductos.setImageResource(R.drawable.menu_linea_inyectable);
                    selection = " where especialidad like '%LINEA INYECTABLE%' ";
                    break;
                case "acciones_terapeuticas":
                    titleImageProductos.setImageResource(R.drawable.menu_acciones_terapeuticas);
                    indexField = "accion_terapeutica";
                    break;
            }

        }
        loadProductosFromDB(indexField, selection);
    }

    public void backHomeButtonProductos(View v) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so MainActivity starts fresh
        // and runs its onCreate setup again.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void backButton(View v) {
        onBackPressed();
    }

    void loadProductosFromDB(final String indexField, final String querySearch){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // querySearch is appended verbatim after the table name, so it must be empty or
                // begin with a WHERE clause.
                SimpleSQLiteQuery sqLiteQuery = new SimpleSQLiteQuery("SELECT * FROM productos "+querySearch);

                // Room queries must stay off the main thread, which is why this runs inside
                // AsyncTask.execute.
                List<Producto> productoList = ctx.roomDb.productoDao().getRaw(sqLiteQuery);

                loadTableData(productoList, indexField);
            }
        });
    }

    void loadTableData(final List<Producto> productoList, final String indexField){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // With no rows the noResult view is shown, yet an adapter is still set and the
                // overlay is still hidden.
                if(productoList.size() == 0){
                    RelativeLayout noResult = findViewById(R.id.noResult);
                    noResult.setVisibility(View.VISIBLE);
                }

                StickyListHeadersListView listView = findViewById(R.id.list);
                StickyAdapter adapter = new StickyAdapter(Productos.this, productoList, indexField);
                listView.setAdapter(adapter);

                overlay.setVisibility(View.GONE);
            }
        });
    }

}
