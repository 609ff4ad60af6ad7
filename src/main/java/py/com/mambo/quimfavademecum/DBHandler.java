/*
 * Keeps the app's SQLite database as a byte copy of the bundled db.sqlite asset and runs queries
 * against it. createDataBase copies the asset only when the file at DB_PATH plus DB_NAME cannot be
 * opened, while forceCreateDataBase always recopies it. Two connections exist. queryList and
 * querySingleton go through the helper's readable database. executeQuery and insertQuery use
 * myDataBase, which openDataBase or mainIsOpen must set first. close shuts both, and the copy
 * methods call it before overwriting the file.
 */
package py.com.mambo.quimfavademecum;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBHandler extends SQLiteOpenHelper {
    public static String DB_NAME        = "db.sqlite";
    public static String   DB_PATH  = "/data/data/py.com.mambo.quimfavademecum/databases/";
    private final Context  myContext;
    /**
     * Null until openDataBase runs; executeQuery and insertQuery dereference it directly, so one
     * of openDataBase or mainIsOpen has to be called before them.
     */
    private SQLiteDatabase myDataBase;

    public DBHandler(Context context) {
        // Version 1 is passed and onUpgrade is empty, so a version bump would not change the
        // schema here.
        super(context, DB_NAME, null, 1);
        this.myContext = context;
    }

    /**
     * Checked by opening the file directly; an IOException from the copy is rethrown with the
     * original as cause, so callers must handle the checked exception.
     */
    public void createDataBase() throws IOException{
        boolean dbExist = checkDataBase();
        if (dbExist)
            Log.d("db check","existe");
        else {
            // Opening through the helper makes the databases folder and an empty file exist, so
            // the FileOutputStream in copyDataBase has a directory to write into.
            getWritableDatabase(); // ver si es necesario
            // The copy replaces the file, so no connection may stay open on the empty one.
            close();
            try
                {copyDataBase();}
            catch (IOException e)
                {throw new IOException("No se pudo copiar la base de datos", e);}
            Log.d("db","db copiada");
        }
    }

    /**
     * Unlike createDataBase, this wraps the IOException in the unchecked SQLException, so callers
     * need no throws clause but may still see the failure at runtime.
     */
    public void forceCreateDataBase(){
        getWritableDatabase(); // ver si es necesario
        // The copy replaces the file, so no connection may stay open on the old one.
        close();
        try
        {
            copyDataBase();
            Log.d("db","db copiada forzosamente");
        }
        catch (IOException e)
        {throw new SQLException("No se pudo copiar la base de datos", e);}
    }


    /**
     * Any SQLiteException, for a missing or unreadable file, is swallowed and counted as absent. A
     * successful handle is closed at once, because only its existence matters.
     */
    private boolean checkDataBase(){
        SQLiteDatabase checkDB = null;
        try
        {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch(SQLiteException e){}
        if(checkDB != null){
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Overwrites whatever file is at DB_PATH plus DB_NAME, copying the asset in 1024-byte chunks
     * until read returns -1 at end of stream.
     */
    public void copyDataBase() throws IOException{

        InputStream externalDbStream = myContext.getAssets().open(DB_NAME);
        String outFileName   = DB_PATH + DB_NAME;
        OutputStream localDbStream = new FileOutputStream(outFileName);

        int bytesRead;
        byte[] buffer = new byte[1024];

        while ((bytesRead = externalDbStream.read(buffer)) > 0) {
            localDbStream.write(buffer, 0, bytesRead);
        }

        localDbStream.flush();
        localDbStream.close();
        externalDbStream.close();
    }

    /**
     * Throws SQLException if the file cannot be opened, for example before createDataBase has
     * copied it.
     */
    public void openDataBase() throws SQLException {
        String myPath = DB_PATH + DB_NAME;
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * Closes the connection from openDataBase first, then the helper's own connection used by
     * queryList and querySingleton.
     */
    @Override
    public synchronized void close() {
        if(myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {     }

    /**
     * Runs the raw SQL with no bind arguments and turns each row into a map from column name to
     * getString value. A NULL column maps to null, a query with no rows returns an empty list, and
     * map key order is not kept.
     */
    public ArrayList<Map<String,String>> queryList(String query)
    {
        ArrayList<Map<String,String>> array = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);

        String[] columnas = cursor.getColumnNames();
        Map<String, String> itemMap;
        cursor.moveToFirst();

        while (! cursor.isAfterLast())
        {
            itemMap = new HashMap<>();
            for(String columna : columnas)
                itemMap.put(columna, cursor.getString(cursor.getColumnIndex(columna)));

            array.add(itemMap);
            cursor.moveToNext();
        }
        cursor.close();
        return(array);

    }

    /**
     * Same row-to-map conversion as queryList but for the first row only; further rows are ignored
     * and no rows gives an empty map.
     */
    public Map<String,String> querySingleton(String query)
    {
        Map<String, String> itemMap = new HashMap<>();
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
        String[] columnas = cursor.getColumnNames();
        cursor.moveToFirst();

        if (!cursor.isAfterLast())
        {
            for(String columna : columnas)
                itemMap.put(columna, cursor.getString(cursor.getColumnIndex(columna)));

            cursor.moveToNext();
        }

        cursor.close();
        return(itemMap);

    }

    public void executeQuery(String query)
    {
        myDataBase.execSQL(query);
    }

    /**
     * Returns the new row id; insertOrThrow raises SQLException on a failed insert rather than
     * returning -1.
     */
    public long insertQuery(String table, ContentValues values)
    {
        return myDataBase.insertOrThrow(table,null,values);
    }

    /**
     * Opens myDataBase lazily on the first call, so calling it is also a way to prepare
     * executeQuery and insertQuery.
     */
    public boolean mainIsOpen(){
        if (myDataBase==null) openDataBase();
        return(myDataBase.isOpen());
    }
}
