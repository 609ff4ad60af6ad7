/*
 * Keeps app-wide helpers around one Context: shared preferences, a Room database, the local SQLite
 * database behind DBHandler, and authenticated calls to the vademecum server. The refresh chain
 * starts when updateDB runs DownloadDbTask, which saves the server database into the private file
 * temp_db.sqlite. That task's onPostExecute calls copyServerDatabase, which closes the database,
 * overwrites it with the temp file, reopens it through connectDb and then runs downloadFiles.
 * downloadFiles queues a DownloadFiles task for the image and for the html of each product that is
 * newer than the stored lastUpdate or has no readable image. The html task of the last queued
 * product stores the new lastUpdate and stops the service. Preference maps are kept as JSON
 * strings, and the POST helpers share runHttpRequest, while sendDataJson uses Volley with its own
 * resend loop.
 */
package py.com.mambo.quimfavademecum;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.room.Room;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.quimfavademecum.room.AppDatabase;
import py.com.mambo.quimfavademecum.system.CustomObjectListeners;

public class Ctx {
    /**
     * Base for every server address built here; sendDataJson appends its url with no separator, so
     * that url must start with "/".
     */
    String serverUrl = "https://vademecum-server.example";
    /**
     * Static copy returned by getServerUrl for callers that have no Ctx instance.
     */
    private static String staticServerUrl = "https://vademecum-server.example";

    /**
     * Stays null until connectDb runs. queryList, querySingleton, archiveReport and closeDB all
     * dereference it, so connectDb must be called first.
     */
    DBHandler db;

    /**
     * Built on every construction; fallbackToDestructiveMigration makes Room drop and recreate the
     * tables when the schema version changes without a migration.
     */
    public AppDatabase roomDb;

    /**
     * Used as the initial Volley timeout for each sendDataJson send (120000 ms, two minutes).
     * MAX_RETRY_COUNT caps the manual resends that come on top of Volley's own retries.
     */
    public int MY_SOCKET_TIMEOUT_MS = 120000;
    public int MAX_RETRY_COUNT = 5;

    int screenHeight;

    /**
     * Static one-entry cache shared by all instances: it holds the last font loaded and the asset
     * name it came from.
     */
    static Typeface mFont;
    static String mFontName;

    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateFormat;

    Resources resources;

    Context _context;
    SharedPreferences preferences;
    /**
     * Read by the field initializer of each new DownloadFiles. downloadFiles sets it to true only
     * around the final downloadFileWith call and resets it right after.
     */
    boolean isLast = false;

    /**
     * Set by updateDB. It is stopped either by the task that finishes the final html download or
     * by downloadFiles when nothing needs downloading.
     */
    DownloadDBService downloadService;
    /**
     * Sent as the version query parameter on the database, image and html addresses.
     */
    String mediaVersion = "1";
    /**
     * Created lazily by the first sendDataJson call, then reused for every later send and resend
     * from this instance.
     */
    RequestQueue requestQueue;

    /**
     * Builds preferences, date formats and the Room handle. It does not open the DBHandler
     * database; that waits for connectDb.
     */
    Ctx(Context context) {
        this.preferences = context.getSharedPreferences("quimfavademecum", Context.MODE_MULTI_PROCESS);
        Locale locale = new Locale("es_PY");
        dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", locale);
        this._context = context;

        roomDb = Room.databaseBuilder(_context, AppDatabase.class, "quimfavademecum")
                .fallbackToDestructiveMigration()
                .build();
    }

    /**
     * Mirrors the top-level entries of the APK assets into dataDir/assets. If the folder already
     * exists and remove is false, it returns without copying anything. If remove is true, it
     * deletes the files named like the assets, then the folder, and copies everything again.
     */
    public void copyImagesAndDocs(Boolean remove){
        AssetManager assetManager = _context.getAssets();
        File rootFolder = new File(_context.getApplicationInfo().dataDir + "/assets/");

        if(rootFolder.isDirectory()) {
            if(remove == false){
                Log.d("REMOVEFILE", "Returning....");
                return;
            }

            // remove all files from the directory first
            try {
                // The current asset names decide which files get deleted, so files in the folder
                // with other names are left in place.
                final String[] files = assetManager.list("");
                if(files != null) for(String file : files)
                {
                    Log.d("REMOVEFILE", file);
                    new File(rootFolder, file).delete();
                }
            }
            catch(Exception e)
            {
                Log.d("REMOVEFILE","No se pudo eliminar el archivo");
                e.printStackTrace();
            }

            // delete the directory by itself (not dependent on all commands from before to be run properly)
            rootFolder.delete();

        }

        // File.delete on a directory only succeeds when it is empty. If leftover files kept the
        // folder, mkdirs just returns false and the copies below overwrite in place.
        rootFolder.mkdirs();

        Log.d("FOLDER", rootFolder.getAbsolutePath());

        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }

        // AssetManager.list also returns subfolder names; opening those as files throws
        // IOException. Each failure is logged, and the loop moves on to the next name.
        if(files != null) for(String filename : files) {
            Log.d("CURFILE", filename);
            try
            {
                copyFileTo(filename);
            } catch (final IOException ioe) {
                Log.e("ASSETS CP", "Failed to copy asset file: " + filename, ioe);
            }
        }
    }

    /**
     * Copies one named asset to the same name under dataDir/assets, replacing any existing file.
     * The folder must already exist, as copyImagesAndDocs ensures, or FileOutputStream throws
     * FileNotFoundException.
     */
    public void copyFileTo(String filename) throws IOException {
        InputStream in = _context.getAssets().open(filename);

        // Path of the copy inside the app's assets folder
        String outFileName = _context.getApplicationInfo().dataDir + "/assets/" + filename;

        OutputStream out = new FileOutputStream(outFileName);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        //Close the streams
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Can be called repeatedly. The handler is created, and createDataBase run, only once per Ctx;
     * later calls just reopen a closed database, which is how copyServerDatabase gets it back
     * after closeDB.
     */
    public void connectDb() {
        if (db == null) {
            db = new DBHandler(_context);
            try {
                db.createDataBase();
            } catch (IOException e) {
                // android.database.SQLException is unchecked, so a failed creation reaches the
                // caller without a throws clause.
                throw new SQLException("No se pudo crear la base de datos", e);
            }
        }
        if (!db.mainIsOpen()) {
            try {
                db.openDataBase();
            } catch (SQLException sqle) {
                throw sqle;
            }
        }
    }

    /**
     * Only closes; db keeps its handler, so the next connectDb reopens the database without
     * creating it again.
     */
    public void closeDB() {
        db.close();
    }

    /**
     * Remembers the service so the end of the chain can stop it, then starts the download
     * asynchronously and returns at once.
     */
    public void updateDB(final int retryCount, DownloadDBService downloadDBService) {
        Log.d("DBUPDATE", "Corriendo..");
        downloadService = downloadDBService;
        new DownloadDbTask().execute();
    }

    /**
     * Queues the image and the html named by a product id. For id 42 with mediaVersion "1", the
     * image comes from serverUrl + "/uploads/images/42.png?version=1". AsyncTask.execute runs
     * tasks one at a time on a shared background thread, so the two files of one product arrive in
     * order, image first.
     */
    private void downloadFileWith(String filename) {

        // Descargo la imagen
        DownloadFiles download = new DownloadFiles();
        download.execute(serverUrl + "/uploads/images/" + filename + ".png?version="+mediaVersion);

        // Descargo el archivo html
        DownloadFiles download2 = new DownloadFiles();
        download2.execute(serverUrl + "/uploads/htmls/" + filename + ".html?version="+mediaVersion);

    }


    private void downloadFiles() {

        // Obtener la fecha de última actualización.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String lastUpdatedDate = preferences.getString("lastUpdate", "2021-06-17 00:00:00");
        // If parsing fails, the reference stays at the current time. Then only products with a
        // missing or unreadable image, or an updated_at in the future, get downloaded.
        Date lastUpdateDate = new Date();
        try {
            lastUpdateDate = formatter.parse(lastUpdatedDate);
        } catch (Exception e) {
            Log.e("DATEFORMAT", "Error al parsear fecha", e);
        }

        String query = "SELECT * FROM productos";
        Log.d("sql", query);
        // Reads from the database that copyServerDatabase has just replaced and reopened.
        ArrayList<Map<String, String>> products = queryList(query);

        // The last product to download is only known after the loop, so each download waits for the next.
        String pendingId = null;
        if (products.size() > 0) {
            // Verifica todos los updates_date en los productos para ver cuales se va o no a descargar la imagen.
            for (int i = 0; i < products.size(); i++) {
                Map<String, String> p = products.get(i);
                try {

                    // A missing or differently formatted updated_at throws here. The catch below
                    // skips that product, which is neither queued nor made pending.
                    Date date = formatter.parse(p.get("updated_at"));

                    String imageFile = _context.getApplicationInfo().dataDir + "/assets/" + p.get("id")+".png";
                    // Decoding bounds only reads the header; outWidth and outHeight stay -1 when
                    // the file is absent or is not a decodable image.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageFile, options);
                    boolean isImageFile = options.outWidth != -1 && options.outHeight != -1;

                    if (date.after(lastUpdateDate) || !isImageFile) {
                        if (pendingId != null) downloadFileWith(pendingId);
                        pendingId = p.get("id");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Example with products A, B and C all needing files: A is queued when B is found, and B
        // when C is found. C is queued here with isLast true, so only C's two tasks capture last
        // as true. Resetting the flag right after does not change those tasks.
        if (pendingId != null) {
            isLast = true;
            Log.d("isLast", "" + isLast);
            downloadFileWith(pendingId);
            isLast = false;
        } else {
            // Si no hay ningún producto que actualizar lo menos que se debe hacer es parar el servicio.
            if (downloadService != null) downloadService.stopSelf();
            isLast = false;
        }
    }

    /**
     * Downloads the whole server database into temp_db.sqlite, then hands over to
     * copyServerDatabase. On any failure it calls cancel(true), which makes AsyncTask run
     * onCancelled instead of onPostExecute. In that case neither the copy nor the media step runs.
     */
    class DownloadDbTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {

            try {
                Log.d("DBUPDATE", "downloading database");
                URL url = new URL(serverUrl + "/database/db.sqlite?version=" + mediaVersion);

                Log.d("VERSIONING", url.toString());

                URLConnection localURLConnection = url.openConnection();
                localURLConnection.getContentLength();
                InputStream is = localURLConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                // The whole body is buffered in memory before anything is written. A download that
                // breaks partway leaves the previous temp_db.sqlite untouched.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                bis.close();


                // MODE_PRIVATE replaces any earlier temp file instead of appending to it.
                FileOutputStream fos = _context.openFileOutput("temp_db.sqlite", Context.MODE_PRIVATE);
                try {
                    fos.write(baf.toByteArray());
                } finally {
                    fos.close();
                }

            } catch (final IOException e) {

                Log.e("DBDOWNLOAD", "downloadDatabase Error: ", e);
                DownloadDbTask.this.cancel(true);

            } catch (final NullPointerException e) {

                Log.e("DBDOWNLOAD", "downloadDatabase Error: ", e);
                DownloadDbTask.this.cancel(true);

            } catch (final Exception e) {

                Log.e("DBDOWNLOAD", "downloadDatabase Error: ", e);
                DownloadDbTask.this.cancel(true);
            }
            // The result only reaches onPostExecute, which ignores it.
            return "listo";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            Log.d("progressUpdate", "" + progress[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the database copy, the reopen and the
            // product query in downloadFiles all run there.
            copyServerDatabase();
        }
    }

    /**
     * Saves one address into dataDir/assets under its last path segment. It reports "isLast" only
     * for the html of the product queued last, which lets onPostExecute finish the refresh.
     */
    class DownloadFiles extends AsyncTask<String, String, String> {

        // Taken when the download is queued: isLast changes before the download ends.
        private final boolean last = isLast;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {

            int count;

            // Makes up to five attempts. An image attempt ends the loop early once the saved file
            // decodes as an image; for any other file the loop has no break, so all five passes
            // run.
            for(int i = 0; i < 5; i++) {
                try {
                    Log.d("URL", f_url[0]);
                    URL url = new URL(f_url[0]);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    connection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // getLastPathSegment drops the query part, so ".../images/42.png?version=1" is
                    // saved as 42.png, the same name downloadFiles checks.
                    String fileName = Uri.parse(f_url[0]).getLastPathSegment();
                    Log.d("FILENAME", fileName);

                    // Output stream
                    String imagePath = _context.getApplicationInfo().dataDir + "/assets/" + fileName;
                    Log.d("imagePath", imagePath);

                    // Replaces the file from the previous attempt or an earlier refresh.
                    OutputStream output = new FileOutputStream(imagePath);

                    byte data[] = new byte[1024];

                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    if (fileName.contains(".png")) {

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);
                        boolean isImageFile = options.outWidth != -1 && options.outHeight != -1;

                        if(isImageFile) {
                            Log.d("RETRY", "The file " + fileName + " is an image file!");
                            break;
                        }

                        Log.d("RETRY", "Contador de reintentos: " + i);
                    }

                } catch (IOException e) {
                    // A failed attempt is logged, and the loop goes on to the next pass.
                    Log.e("ERROR DOWNLOAD: ", "Retry count: " + i + ". Mensaje: " + e.getMessage());
                }
            }

            String lastOrNo = "noLast";
            // Both tasks of the last product carry last, so the html check picks the later of the
            // two. Serial execution means the image and every earlier file have already been
            // processed by then.
            if (last && f_url[0].contains(".html")) {
                lastOrNo = "isLast";
            }

            return lastOrNo;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After completing background task
         * Stores the update date once the last file was downloaded.
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Verificación del término de la descarga.
            Log.e("DOWNLOAD", "Downloaded: "+file_url);
            Log.e("DOWNLOAD", "isLast: "+last);
            // Runs on the main thread. commit writes the device's current time synchronously, and
            // the next downloadFiles compares each updated_at against it.
            if (file_url.equals("isLast")){

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Pone la fecha (formato text en el formato especificado) de última actualización.
                preferences.edit().putString("lastUpdate", formatter.format(new Date())).commit();
                if (downloadService!=null) downloadService.stopSelf();
            }
        }
    }

    /**
     * Scales by densityDpi / 160, the dp baseline: 16 dp on a 480 dpi screen gives 16 * 3 = 48 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel, rounded to the nearest int: 50 px at 480 dpi is 16.67, which
     * returns 17.
     */
    public static int convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = Math.round(px / (metrics.densityDpi / 160f));
        return dp;
    }

    public int getScreenHeight(){
        return screenHeight;
    }

    public Resources getResources(){
        return resources;
    }

    // Cambia el formato de la fecha
    public String changeDateFormat(String inFormat, String outFormat, String inputDate) {
        SimpleDateFormat iSDF = new SimpleDateFormat(inFormat);
        SimpleDateFormat ouSDF = new SimpleDateFormat(outFormat);
        String outputDate = null;
        try {
            Date oneWayTripDate = iSDF.parse(inputDate); // parse input
            outputDate = ouSDF.format(oneWayTripDate); // format output
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return outputDate;
    }

    /**
     * Reloads whenever a different asset name is requested, so alternating between two fonts loads
     * from assets on every call. font must not be null.
     */
    public static Typeface getTypeface(Context ctx, String font) {
        if (mFont == null || !font.equals(mFontName)) {
            mFont = Typeface.createFromAsset(ctx.getAssets(), font);
            mFontName = font;
        }
        return mFont;
    }

    /**
     * inputMap must hold alarmIDcounter as an integer text, or this throws. With a counter of 4,
     * it removes the keys "3", "2" and "1" and "tomado_3" to "tomado_1" from the caller's map; key
     * "4" and above stay. The rest is stored as one JSON string under key.
     */
    public void saveMap(Map<String, ?> inputMap, String key) {
        // Quita las entradas de alarmas con id menor al contador
        int idCount = Integer.parseInt(inputMap.get("alarmIDcounter").toString());
        Log.d("idcounter", "" + idCount);
        while (idCount > 1) {
            idCount -= 1;
            if (inputMap.get("" + idCount) != null) {
                inputMap.remove("" + idCount);
            }

            if (inputMap.get("tomado_" + idCount) != null) {
                inputMap.remove("tomado_" + idCount);
            }
        }
        if (preferences != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = preferences.edit();
            // The removal is committed on its own before the new value is put and committed again.
            editor.remove(key).commit();
            editor.putString(key, jsonString);
            editor.commit();
        }
    }

    /**
     * Same storage as saveMap, but pruning only happens when key does not contain "tomado", and
     * only the numeric keys are pruned. The tomado_ entries are never removed here.
     */
    public void modifyMap(Map<String, Object> inputMap, String key) {

        if (!key.contains("tomado")) {
            // Quita las entradas de alarmas con id menor al contador
            int idCount = Integer.parseInt(inputMap.get("alarmIDcounter").toString());
            Log.d("idcounter", "" + idCount);
            while (idCount > 1) {
                idCount -= 1;
                if (inputMap.get("" + idCount) != null) {
                    inputMap.remove("" + idCount);
                }
            }
        }
        if (preferences != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key).commit();
            editor.putString(key, jsonString);
            editor.commit();
        } else {
            Log.d("prefernces null", "no se pudo guardar nada en preferences porque es null");
        }
    }

    /**
     * A missing key reads as "{}" and yields an empty map. Values keep the types org.json parsed,
     * so nested objects stay JSONObject. Any error is printed, and whatever was read so far is
     * returned.
     */
    public Map<String, Object> loadMap(final String key) {
        Map<String, Object> outputMap = new HashMap<>();
        try {
            if (preferences != null) {
                String jsonString = preferences.getString(key, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String tmpkey = keysItr.next();
                    Object value = jsonObject.get(tmpkey);
                    outputMap.put(tmpkey, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    // SELECT
    public ArrayList<Map<String, String>> queryList(@NonNull String query) {
        return db.queryList(query);
    }

    // SELECT RESPONSE
    public Map<String, String> querySingleton(@NonNull String query) {
        return db.querySingleton(query);
    }

    // SIMPLE INSERT
    public void archiveReport(@NonNull Map<String, String> columns, @NonNull String table) {

        Set<String> keys = columns.keySet();

        ArrayList<String> listCols = new ArrayList<>();
        ArrayList<String> listVals = new ArrayList<>();

        for (String key : keys) {
            String value = columns.get(key);
            listCols.add(key);
            // Escapa las comillas simples del valor
            listVals.add(value == null ? "null" : "'" + value.replace("'", "''") + "'");
        }

        String colsString = implode(listCols);
        String valsString = implode(listVals);

        String query = "insert into " + table + " (" + colsString + ") values (" + valsString + ")";
        db.executeQuery(query);
    }

    // INSERT RESPONSE
    public int executeQueryWithMap(@NonNull Map<String, String> columns, @NonNull String table) {

        Set<String> keys = columns.keySet();

        ArrayList<String> listCols = new ArrayList<>();
        ArrayList<String> listVals = new ArrayList<>();

        for (String key : keys) {
            String value = columns.get(key);
            listCols.add(key);
            listVals.add("'" + value + "'");
        }

        String colsString = implode(listCols);
        String valsString = implode(listVals);

        String query = "insert into " + table + " (" + colsString + ") values (" + valsString + ")";

        int responseCode = 1;

        return responseCode;
    }

    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * Mutates the caller's list: empty and null entries are removed, and so is the first element.
     * ["a", "", "b"] returns "a, b" and leaves the list as ["b"]; a list left empty returns "".
     */
    public static String implode(ArrayList<String> array) {
        // Remove empty strings and null from passed array
        array.removeAll(Arrays.asList("", null));

        // If no element is left in array, return an empty string
        if (array.isEmpty()) return "";

        // Get array's first element
        StringBuilder imploded = new StringBuilder();
        imploded.append(array.remove(0));

        // Loop through array and append its element to end of imploded string ("string, string, string")
        for (String element : array) imploded.append(", ").append(element);

        return imploded.toString();
    }


    /**
     * Posts obj as a JSON body to serverUrl/q, or an empty request when obj is null. On any
     * exception it returns null. The registrado_fcm flag is only set after runHttpRequest returns
     * a response.
     */
    public String getData(String q, JSONObject obj) {

        String url = serverUrl + "/" + q;
        Log.d("url getdata", url);
        Log.d("url", url);
        Log.d("obj", String.valueOf(obj));

        String response = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            String authString = "api-user@example.com" + ":"
                    + "API_PASSWORD"; // TODO replace with properties basic_auth

            // NO_WRAP keeps the Base64 text on one line with no trailing newline, as an HTTP
            // header value needs.
            byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);

            String authStringBase64 = new String(authEncBytes);

            // Post header
            httpPost.setHeader("Authorization", "Basic " + authStringBase64);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            if (obj != null) {
                Log.d("objet", obj.toString());
                StringEntity apiEntity = new StringEntity(obj.toString(), HTTP.UTF_8);
                httpPost.setEntity(apiEntity);
            }

            // sent to the server
            response = runHttpRequest(httpPost);

            Log.d("getData response", response);

            // Notifica que se registrat
            preferences.edit().putBoolean("registrado_fcm", true).commit();

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return response;
    }

    /**
     * Sends {"email", "pass"} to serverUrl/q through runHttpRequest. Any failure is printed and
     * returns null.
     */
    public String login(String q, String email, String pass) {

        String url = serverUrl + "/" + q;

        String response = null;


        // THIS JSON IS ONLY FOR LOGIN (TEMPORAL)
        JSONObject json1 = new JSONObject();
        try {
            json1.put("email", email);
            json1.put("pass", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            HttpPost httpPost = new HttpPost(url);
            // TODO replace with properties basic_auth
            String authString = "admin-user@example.com" + ":"
                    + "ADMIN_PASSWORD";

            byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);

            String authStringBase64 = new String(authEncBytes);

            // Post header
            httpPost.setHeader("Authorization", "Basic " + authStringBase64);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            StringEntity apiEntity = new StringEntity(json1.toString(), HTTP.UTF_8);

            httpPost.setEntity(apiEntity);

            // sent to the server
            response = runHttpRequest(httpPost);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Up to three attempts, each with 30 s connect and read timeouts, on one client that is shut
     * down before returning or throwing. BasicResponseHandler throws an IOException subclass for
     * statuses of 300 and above, so those attempts land in the catch and retry. After the last
     * attempt, the last IOException is rethrown.
     */
    public String runHttpRequest(HttpPost mainHttpPost) throws IOException {


        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        //  Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        IOException exception = null;
        int iteration = 3;
        for (int repeat = 0; repeat < iteration; repeat++) {

            try {

                // Each attempt sends a clone, so the caller's request and its headers are reused
                // unchanged on the next pass.
                HttpPost httpPost = (HttpPost) mainHttpPost.clone();
                HttpResponse response = httpclient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.e("statusCode", "" + statusCode);

                // Checked first: the handler throws on any error status.
                if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    ((Activity) _context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(_context, "Error interno de servidor", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                ResponseHandler<String> jsonHandler = new BasicResponseHandler();
                String results = jsonHandler.handleResponse(response);

                if (statusCode == HttpStatus.SC_OK) {
                    // Only status 200 returns. Other 2xx codes pass the handler but fall through
                    // to abort and another attempt.
                    httpclient.getConnectionManager().shutdown();
                    return results;
                }

                // Releases the connection before the next attempt reuses the client.
                httpPost.abort();

            } catch (IOException e) {
                exception = e;

                Log.d("error request", exception.toString());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        httpclient.getConnectionManager().shutdown();
        throw exception;
    }

    /**
     * Same POST path as login, with a {"cliente_id", "sucursal_id"} body; failures return null.
     */
    public String changeSucursal(String q, String id_cliente, String id_sucursal) {

        String url = serverUrl + "/" + q;


        JSONObject json1 = new JSONObject();
        try {
            json1.put("cliente_id", id_cliente);
            json1.put("sucursal_id", id_sucursal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            // TODO replace with properties basic_auth
            String authString = "admin-user@example.com" + ":"
                    + "ADMIN_PASSWORD";

            byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);

            String authStringBase64 = new String(authEncBytes);

            // Post header
            httpPost.setHeader("Authorization", "Basic " + authStringBase64);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            StringEntity apiEntity = new StringEntity(json1.toString(), HTTP.UTF_8);

            httpPost.setEntity(apiEntity);

            // sent to the server
            response = runHttpRequest(httpPost);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Unlike getData, obj must not be null. Its toString would throw, and the catch turns that
     * into a null return.
     */
    public String changeDatos(String q, JSONObject obj) {

        String url = serverUrl + "/" + q;

        String response = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            // TODO replace with properties basic_auth
            String authString = "admin-user@example.com" + ":"
                    + "ADMIN_PASSWORD";

            byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);

            String authStringBase64 = new String(authEncBytes);

            // Post header
            httpPost.setHeader("Authorization", "Basic " + authStringBase64);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            StringEntity apiEntity = new StringEntity(obj.toString(), HTTP.UTF_8);

            httpPost.setEntity(apiEntity);

            // sent to the server
            response = runHttpRequest(httpPost);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Same shape as changeDatos: obj is required, and any failure returns null.
     */
    public String sendAutorizacion(String q, JSONObject obj) {

        String url = serverUrl + "/" + q;

        String response = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            // TODO replace with properties basic_auth
            String authString = "admin-user@example.com" + ":"
                    + "ADMIN_PASSWORD";

            byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);

            String authStringBase64 = new String(authEncBytes);

            // Post header
            httpPost.setHeader("Authorization", "Basic " + authStringBase64);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            StringEntity apiEntity = new StringEntity(obj.toString(), HTTP.UTF_8);

            httpPost.setEntity(apiEntity);

            // sent to the server
            response = runHttpRequest(httpPost);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    // Copia la base de datos.
    public void copyServerDatabase() {

        // Cerrar la base de datos
        closeDB();

        InputStream in = null;
        OutputStream out = null;

        // The temp file is opened before the target, so a missing download throws before
        // FileOutputStream truncates the live database.
        try {
            in = _context.openFileInput("temp_db.sqlite");
            out = new FileOutputStream(DBHandler.DB_PATH + DBHandler.DB_NAME);
            copyFile(out, in);

        } catch (Exception e) {
            Log.e("UPDATEDB", "Server Database was not found - did it download correctly?", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("UPDATEDB", "failed to close databases");
            }
        }

        // The chain goes on even if the copy failed, reopening and scanning whatever database file
        // is in place.
        Log.d("COPIA DB", "Terminó de copiar, loadList now()");

        // Reabrir la base de datos
        connectDb();

        downloadFiles();
    }

    /**
     * Does not close either stream; copyServerDatabase closes both in its finally block.
     */
    public void copyFile(OutputStream out, InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) > 0) {
            out.write(buffer, 0, bytesRead);
        }

        out.flush();
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true; it also returns true
     * for a null context or permission list. Otherwise it returns false as soon as one permission
     * is not granted.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Request code 1 comes back in the activity's onRequestPermissionsResult. Both permissions are
     * normal ones granted at install, so the request is normally skipped.
     */
    public void pedirTodosLosPermisos(Activity activity) {
        String[] PERMISSIONS = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE
        };

        if (!hasPermissions(activity, PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
        }
    }

    public boolean tienePermisosOtorgados(Activity activity) {
        if (hasPermissions(activity, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return true;
        }
        return false;
    }

    static String getServerUrl() {
        return staticServerUrl;
    }

    /**
     * params must not be null, because it is logged with toString. Each send first uses Volley's
     * own retries under the policy below. If it still fails, a resend follows one second later
     * with retryCount + 1, and errListener is told once retryCount reaches MAX_RETRY_COUNT.
     * Starting from 0, that allows six sends in all.
     */
    public void sendDataJson(final String url, final int method, final JSONObject params, Response.Listener<JSONObject> listener, final CustomObjectListeners errListener, final int retryCount) {

        // preparing the http request queue, one for this Ctx and its retries
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(_context);

        String finalUrl = serverUrl + url;
        Log.d("sendDataJson url", finalUrl);
        Log.d("sendDataJson paramas", params.toString());

        Response.Listener successListener;

        if(listener == null) {
            successListener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("ctx send data", response.toString());
                }
            };
        } else {
            successListener = listener;
        }


        // Resends reuse the listener already chosen, so the default logging listener is not
        // rebuilt and the caller's listener carries over to every retry.
        final Response.Listener finalSuccessListener = successListener;
        final JsonObjectRequest objectRequest = new JsonObjectRequest(method, finalUrl, params, successListener, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("send data json", "Error: " + error.getMessage());

                // If request didn't get a response from server, try it again by the max count.
                if(retryCount < MAX_RETRY_COUNT) {
                    // Volley delivers errors on the main thread, which gives CountDownTimer the
                    // Looper it needs. Only onFinish does any work, once after 1000 ms.
                    new CountDownTimer(1000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            // not used
                        }

                        public void onFinish() {
                            sendDataJson(url, method, params, finalSuccessListener, errListener, retryCount + 1);
                        }
                    }.start();
                } else   {
                    // If there is any listener for no more retries, let's run it.
                    if (errListener!= null) errListener.volleyListener.onRetryLimitReached();
                    else {
                        // No hay listener ni tampoco respuesta, por lo tanto no hay internet...
                        Log.d("ctx send data", "sin internet");
                    }
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String credentials = "API_USER:API_PASSWORD";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // DEFAULT_MAX_RETRIES and DEFAULT_BACKOFF_MULT control Volley's internal retries, which
        // all run before onErrorResponse starts the manual resend.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(objectRequest);
    }

    public void deleteFilesForDeletedProducts() {
    }
}
