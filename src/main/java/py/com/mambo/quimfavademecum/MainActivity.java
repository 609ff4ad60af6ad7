/*
 * Home screen activity that, on creation, prepares the local database, schedules the daily
 * download alarm, requests the product list from the server, wires the search box and category
 * buttons to Productos, registers for push messages and checks for a newer app version. The shared
 * jsonObject field is passed as the body of the product request, and sendRegistrationToServer
 * later fills it with the push token for TokenTask. Server rows arrive through successListener,
 * pass through syncData and processTabla, and are written to the Room productos table on
 * background runnables. initialize must run before anything that uses ctx.
 */
package py.com.mambo.quimfavademecum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import py.com.mambo.quimfavademecum.room.daos.ProductoDao;
import py.com.mambo.quimfavademecum.room.entities.Producto;
import py.com.mambo.quimfavademecum.system.CustomObjectListeners;

public class MainActivity extends MasterClass {

    //Variables from volley
    JSONObject jsonObject = new JSONObject();
    CustomObjectListeners customObjectListeners;
    Response.Listener<JSONObject> successListener;
    String TAG = "MainActivity";

    /**
     * currentVersion comes from the installed package and latestVersion from the server, and
     * GetLatestVersion compares the two.
     */
    String latestVersion, currentVersion;
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        super.initialize(this);
        // initListeners has to come before getDatabaseData, which hands successListener and
        // customObjectListeners to the request; with the order swapped, both would still be null.
        initListeners();

        initDB();

        getDatabaseData();

        setSearchView();

        setHomeButtons();

        setPushNotif();

        getCurrentVersion();

    }

    /**
     * Casts parent to ViewGroup, so the first call must pass a ViewGroup or it throws
     * ClassCastException.
     */
    public void getChildren(View parent){

        // Recursion only logs each child.
        for(int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {

            View child = ((ViewGroup) parent).getChildAt(i);
            Log.d("child", child.toString());
            if(child instanceof ViewGroup && ((ViewGroup) parent).getChildCount() > 0){
                getChildren(child);
            }
        }
    }
//------------------------------------------------------------------------------------------------------
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Returns true only on SUCCESS and false for any other result; a user-resolvable result also
     * shows the Play services error dialog with request code 9000.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            return false;
        }
        return true;
    }
    private void subscribe(){
        FirebaseMessaging.getInstance().subscribeToTopic("news");
    }

    /**
     * Persist registration to third-party servers.
     */
    private void sendRegistrationToServer() {
        // getToken is asynchronous and the token exists only inside onSuccess, so the upload is
        // started from there rather than after this call.
        FirebaseMessaging.getInstance().getToken()
        .addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                try {

                    jsonObject.put("token", token);
                    jsonObject.put("platform", "android");

                    Log.e("token json", "token obtenido");

                    // TokenTask reads jsonObject on a background thread, so both puts must happen
                    // before execute.
                    new TokenTask().execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

//------------------------------------------------------------------------------------------------------
    void initDB(){
        Boolean importadoDB = false;
        // The preference named 1.8.7 is a one-time flag. Its default no means the import has not
        // run yet, so the database is recreated and reconnected and the flag becomes si.
        if (ctx.preferences.getString("1.8.7", "no").equals("no")){

            ctx.db.forceCreateDataBase();
            ctx.connectDb();
            //creo el valor de que ya fue importada
            SharedPreferences.Editor editor = ctx.preferences.edit();
            editor.putString("1.8.7","si");
            // commit writes synchronously, so the flag is stored before the rest of startup
            // continues.
            editor.commit();
            importadoDB = true;
        }
        // Makes dataDir/assets, where the product files are downloaded; emptied again on a new import.
        ctx.copyImagesAndDocs(importadoDB);

        /*## Para Inicializar y llenar las tablas necesarias despues de 1.8.7*/
        ctx.updateDB(0, null);


        //Para que se descargue todos los dias sin necesidad de abrirse la activity, ultimo parametro son minutos
        DownloadReceiver downloadReceiver = new DownloadReceiver();
        // 1440 minutes is one day, and setAlarm also enables the boot receiver.
        downloadReceiver.setAlarm(getApplicationContext(), 1440);
    }

    private void getCurrentVersion() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(this.getPackageName(),0);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        currentVersion = pInfo.versionName;

        // currentVersion must be set before GetLatestVersion runs, because its onPostExecute
        // compares against it.
        new GetLatestVersion().execute();
    }

    private class GetLatestVersion extends AsyncTask<String, String, JSONObject> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            try {
                // Takes the fetched page's body text as the latest version name. Any network or
                // parse error is swallowed and leaves latestVersion null, which skips the dialog.
                Document document = Jsoup.connect("https://version-server.example/check_version.php?id=py.com.mambo.quimfavademecum").get();

                latestVersion = document.getElementsByTag("body").html();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The returned JSONObject is always empty; the result travels through the
            // latestVersion field instead.
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            Log.d("currentVersion: ",""+currentVersion);
            Log.d("latestVersion: ",""+latestVersion);

            if (latestVersion != null) {

                // Any difference shows the dialog, not only a newer server version: current 1.9.0
                // against latest 1.9.1 shows it, and so does 1.9.1 against 1.9.0. Letter case is
                // ignored.
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {

                    // A dialog shown on a finishing activity can throw a window token error, so it
                    // is skipped in that case.
                    if (!isFinishing()){
                        showUpdateDialog();
                    }

                }
            } else {
                super.onPostExecute(jsonObject);
            }
        }
    }

    private void showUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("\u00A1Actualizaci\u00F3n disponible!");
        builder.setMessage("Se recomienda actualizar la aplicaci\u00F3n para una mejor experiencia de usuario");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The market scheme opens the Play Store app; if no app handles it,
                    // ActivityNotFoundException falls back to the store web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=py.com.mambo.quimfavademecum")));
                } catch (ActivityNotFoundException e2) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=py.com.mambo.quimfavademecum&hl=es_PY")));
                }
                dialog.dismiss();
            }
        });
        // Not cancelable, so back and outside taps leave it open and only Ok dismisses it.
        builder.setCancelable(false);
        dialog = builder.show();
    }

    void getDatabaseData(){
        // The server reply is delivered to successListener, which forwards it to processResponse.
        ctx.sendDataJson("/get_productos_json", Request.Method.GET, jsonObject, successListener, customObjectListeners, 0);
    }

    void initListeners(){

        successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseJsonObject) {
                processResponse(responseJsonObject);
            }
        };

        customObjectListeners = new CustomObjectListeners();

        customObjectListeners.setVolleyListener(new CustomObjectListeners.VolleyListener(){
            @Override
            public void onRetryLimitReached() {
                Toast.makeText(MainActivity.this, "Sin Internet", Toast.LENGTH_SHORT).show();
            }
        });

    }

    void processResponse(JSONObject responseJsonObject){
        syncData(responseJsonObject);
    }

    void syncData(JSONObject responseJsonObject){
        try {
            // getString yields data as text, which is parsed again into tablas; its productos
            // array holds one object per product row.
            String responseData = responseJsonObject.getString("data");
            JSONObject tablas = new JSONObject(responseData);

            JSONArray productosJsonArray  = tablas.getJSONArray("productos");
            processTabla(productosJsonArray, "productos");

        } catch (JSONException e) {
            // A malformed reply or a missing key is logged here, and the stored table stays as it
            // was if the failure happens before processTabla.
            e.printStackTrace();
        }

    }

    void processTabla(JSONArray jsonArray, String tabla) throws JSONException {

        // An empty array keeps the current rows instead of wiping the table, while a non-empty one
        // replaces them all.
        if(jsonArray.length() > 0){
            resetTables(tabla);
        }
        // The delete and each insert are queued as separate runnables on AsyncTask's default
        // serial executor, so the delete runs before the inserts.
        for (int index = 0; index< jsonArray.length(); index++){
            insertTables(tabla, jsonArray.getJSONObject(index));
        }
    }

    void resetTables(final String tabla){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                switch(tabla){
                    case "productos":
                        ctx.roomDb.productoDao().deleteTable();
                        break;
                }

            }
        });
    }

    void insertTables(String tabla, JSONObject jsonObject){

        // Same table-name dispatch as resetTables, where only productos is handled and any other
        // name inserts nothing.
        switch(tabla){
            case "productos":
                insertProductoDB(jsonObject);
                break;
        }

    }

    //insercion de las tablas
    void insertProductoDB(final JSONObject jsonObject){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ProductoDao productoDao = ctx.roomDb.productoDao();
                Producto producto = new Producto();
                try {
                    // A missing or mistyped field throws JSONException, so only that product is
                    // skipped and logged while the others still insert.
                    producto.id = jsonObject.getInt("id");
                    producto.nombre = jsonObject.getString("nombre");
                    producto.principio_activo = jsonObject.getString("principio_activo");
                    producto.presentacion = jsonObject.getString("presentacion");
                    producto.azucar = jsonObject.getString("azucar");
                    producto.accion_terapeutica = jsonObject.getString("accion_terapeutica");
                    producto.especialidad = jsonObject.getString("especialidad");
                    producto.updated_at = jsonObject.getString("updated_at");

                    productoDao.insertAll(producto);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Setea la busqueda de inicio
     */
    void setSearchView(){
        SearchView searchViewMainActivity = findViewById(R.id.searchView);

        // Clearing focus keeps the search box from starting focused when the screen opens.
        searchViewMainActivity.clearFocus();

        searchViewMainActivity.setOnQueryTextFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        searchViewMainActivity.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // The raw query goes to Productos as searchText, and Productos builds the SQL
                // filter from it.
                Intent intent = new Intent(getApplicationContext(), Productos.class);

                intent.putExtra("searchText", s);
                    startActivity(intent);

                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                return false;
            }
        });
    }

    /* Asigna los listeners a los botones del home que tienen tag.
    * Cargara los productos correspondientes en la actividad Productos
    * */
    void setHomeButtons(){
        //Para los botones de la pantalla principal. Si agregas nuevos botones seguir la logica para que funcione
        LinearLayout mainLayout = findViewById(R.id.mainLayout); // get the outer view

        //iterating through the layout
        for (final View temp : mainLayout.getTouchables()) {

            // Only ImageButtons with a tag get listeners, and the tag string picks the category in
            // Productos, so a new home button needs a tag that matches one of its cases.
            if (temp instanceof ImageButton) {

                ImageButton btnTemp = (ImageButton) temp;

                //Click from Button

                if (temp.getTag() != null){

                    btnTemp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent intent = new Intent(getApplicationContext(), Productos.class);

                            intent.putExtra("tag", ""+ temp.getTag());
                            startActivity(intent);
                        }
                    });

                    //Touch from Button
                    btnTemp.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Tints the drawable while pressed and clears the filter on release;
                            // invalidate makes the button redraw.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                ImageButton imageButton = (ImageButton) v;
                                imageButton.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                imageButton.invalidate();
                            }

                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                ImageButton imageButton = (ImageButton) v;
                                imageButton.getDrawable().clearColorFilter();
                                imageButton.invalidate();
                            }

                            // Returning false leaves the event unconsumed, so the click listener
                            // still fires.
                            return false;
                        }
                    });
                }
            }
        }
    }

    void setPushNotif(){
        //Push
        boolean sentToken = ctx.preferences
                .getBoolean("registrado_fcm", false);
        // Registration runs whenever the preference registrado_fcm is false or absent.
        if( sentToken == false){
            if (checkPlayServices()) {
                subscribe();
                sendRegistrationToServer();
            }else{
                Toast.makeText(this, "Notificaciones no activadas", Toast.LENGTH_LONG).show();
            }
        }
    }

//------------------------------------------------------------------------------------------------------
    private class TokenTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Uploads the body that sendRegistrationToServer filled, and turns a null reply into a
            // placeholder so onPostExecute has text to log.
            String data = ctx.getData("upload_token", jsonObject);
            if (data == null){
                data = "respuesta null";
            }
            return data;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("progressUpdate", ""+values[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            Log.d("result", result);
        }
    }
//------------------------------------------------------------------------------------------------------
}
