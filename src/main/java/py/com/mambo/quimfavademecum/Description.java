/*
 * Product detail screen. onCreate takes the product id from the intent extra elementTag and calls
 * loadProductoDB. On a background thread that loads producto from the Room DAO and fetches its
 * HTML leaflet into textContent, then loadTabs switches to the UI thread to build a two-tab
 * ViewPager and hide the loading overlay. Each PlaceholderFragment reads producto and textContent
 * from the host activity, so the tabs must only be created after both are set. Tab one shows name,
 * therapeutic action, HTML and an image that enlarges in a dialog. Tab two lists products sharing
 * the first word of the name.
 */
package py.com.mambo.quimfavademecum;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import py.com.mambo.quimfavademecum.room.entities.Producto;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class Description extends MasterClass
{
    /**
     * HTML shown in the PROSPECTO tab; filled by loadProductoDB before loadTabs runs and read by
     * PlaceholderFragment section 1.
     */
    String textContent;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Covers the screen from onCreate until loadTabs hides it once the product and its HTML are
     * ready.
     */
    RelativeLayout overlay ;
    List<String> groupList;
    Map<String, String> contentCollection;
    ExpandableListView expListView;
    /**
     * Null until the background lookup in loadProductoDB finishes; readTxt, setImage,
     * onPostExecute and both tab fragments dereference it.
     */
    Producto producto;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // No saved tab fragments are restored: they need producto, which loads again below.
        super.onCreate(null);
        setContentView(R.layout.activity_description);
        super.initialize(this);
        overlay = findViewById(R.id.overlay);
        // Shown first so the user sees the loading layer while the database and network work runs.
        overlay.setVisibility(View.VISIBLE);

        final Intent intent  = getIntent();
        String elementTag = intent.getStringExtra("elementTag");
        Log.e("elementTag",elementTag);

        // Returns at once; the rest of the setup continues on a background thread and ends in
        // loadTabs.
        loadProductoDB(elementTag);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_description, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The settings item is consumed with no action; any other item goes to the superclass.
        if (id == R.id.action_settings) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a file saved under dataDir/assets byte by byte and returns it as a string in the
     * platform charset. On an IOException the bytes read so far are returned, which is an empty
     * string if the file could not be opened.
     */
    private String readTxtOld(String filename)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream;
        try
        {
            getAssets();
            File infile= new File(getApplicationInfo().dataDir +"/assets/"+filename);
            inputStream = new FileInputStream(infile);
            System.out.println(inputStream);
            int i = inputStream.read();
            while (i != -1)
            {
                outputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        }
        catch (IOException e)
        {e.printStackTrace();}
        return outputStream.toString();
    }

    /**
     * Places the expand indicator between 35 dp and 5 dp from the right edge. For example, with a
     * width of 1080 px at density 3, the bounds are 1080-105=975 and 1080-15=1065.
     */
    private void setGroupIndicatorToRight()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        expListView.setIndicatorBounds(width - getPixelsFromDips(35), width - getPixelsFromDips(5));
    }

    /**
     * Converts dp to pixels, rounded to nearest; for example 35 at density 3 gives 105.
     */
    public int getPixelsFromDips(float dips)
    {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Opens an SMS app through ACTION_VIEW on an sms: URI only when SEND_SMS is granted; otherwise
     * it only logs. If no app can handle the intent, the ActivityNotFoundException is logged.
     */
    public void sms(View view)
    {
        try
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
            {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:"+"+595000000000"));
                startActivity(smsIntent);
            }
            else
                Log.d("persmision", "no permision");
        }
        catch
                (ActivityNotFoundException e) {Log.e("Calling a Phone Number", "Call failed", e);}

    }

    /**
     * Starts MainActivity and finishes this screen, so going back from home does not return here.
     */
    public void backHomeButtonDescripcion(View view)
    {
        Intent intent = new Intent( getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }
    public void backButtonDescripcion(View view)
    {onBackPressed();}

    /**
     * Starts two independent DownloadFiles tasks, one for the image and one for the HTML. The
     * mediaVersion query is dropped when the file is named, so they are saved as productID.png and
     * productID.html.
     */
    private void downloadFileWith(String productID)
    {
        new DownloadFiles().execute(ctx.serverUrl+"/uploads/images/"+productID+ ".png?version="+ctx.mediaVersion);
        new DownloadFiles().execute(ctx.serverUrl+"/uploads/htmls/"+productID+ ".html?version="+ctx.mediaVersion);

    }

    /**
     * Downloads a URL into dataDir/assets, the same folder readTxtOld and onPostExecute read from,
     * retrying on IOException or on an image that does not decode.
     */
    class DownloadFiles extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {super.onPreExecute();}

        @Override
        protected String doInBackground(String... f_url)
        {
            int count;
            // up to 5 attempts; a downloaded image stops the retries once it decodes
            for(int i =0 ; i<5 ;i++)
            {
                try
                {
                    Log.d("URL",f_url[0]);
                    URL url = new URL(f_url[0]);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    connection.getContentLength();
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // The last path segment excludes the query, so for example
                    // .../images/12.png?version=3 is saved as 12.png.
                    String filename = Uri.parse(f_url[0]).getLastPathSegment();
                    Log.d("FILENAME",filename);
                    String path = getApplicationInfo().dataDir +"/assets/" + filename;
                    OutputStream output = new FileOutputStream(path);
                    byte data[] = new byte[1024];
                    while ((count = input.read(data)) != -1)
                    {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    // Only a .png name can end the retries early; an .html download is repeated on
                    // each of the five passes, each one overwriting the file.
                    if(filename.contains(".png"))
                    {
                        BitmapFactory.Options options = new  BitmapFactory.Options();
                        boolean isImage = true;
                        // inJustDecodeBounds reads only the header, and an outWidth or outHeight
                        // of -1 means the bytes could not be decoded as an image.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path,options);
                        if (options.outWidth == -1 || options.outHeight == -1) isImage = false;
                        if (isImage)
                        {
                            Log.d("RETRY", "The file " + filename + " is an image file!");
                            break;
                        }
                        else Log.d("RETRY","Contador de reintentos: "+i);
                    }

                }
                catch(IOException e) {Log.e("ERROR DOWNLOAD: ","Retry count: "+i+". Mensaje: "+e.getMessage());}
            }
            // The URL is returned whether or not any attempt succeeded, so onPostExecute cannot
            // tell failure from success by this value.
            return f_url[0];
        }

        @Override
        protected void onProgressUpdate(String... progress){}

        @Override
        protected void onPostExecute(String file_url)
        {
            Log.e("DOWNLOAD","Downloaded: "+file_url);
            // Only the image download updates the view. It reads the file named after producto.id,
            // so it shows the result only when that id matches the one passed to downloadFileWith.
            if(file_url.contains(".png")) {
                ImageView image = findViewById(R.id.infoProductImage);
                String imgUrl = producto.id+".png";
                try
                {
                    String path = getApplicationInfo().dataDir +"/assets/" + imgUrl;
                    File imageFile = new File(path);

                    Log.d("DOWNLOAD",path );
                    Drawable drb = Drawable.createFromStream(new FileInputStream(imageFile), null);
                    image.setImageDrawable(drb);
                    BitmapFactory.Options options = new  BitmapFactory.Options();
                    boolean isImage = true;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path,options);
                    // The drawable is already set, so a file that fails to decode is swapped for
                    // the not-available placeholder afterwards.
                    if (options.outWidth == -1 || options.outHeight == -1) isImage = false;

                    if(!isImage)
                        image.setImageResource(R.drawable.imagen_no_disponible);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    image.setImageResource(R.drawable.imagen_no_disponible);
                }
                catch(NullPointerException e){e.printStackTrace();}
            }
        }
    }

    /**
     * Fetches /uploads/htmls/filename; updated_at is appended as a query so a new product version
     * gets a fresh copy.
     */
    private String readTxt(String filename)
    {
        OkHttpClient client     = new OkHttpClient();
        String filePath         = filename+"?"+producto.updated_at;
        String url              = Ctx.getServerUrl() + "/uploads/htmls/" + filePath;
        Request request         = new Request.Builder().url(url).build();
        String responseData     = "";
        try (Response response = client.newCall(request).execute())
        {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            Headers responseHeaders = response.headers();
            for (int i = 0; i < responseHeaders.size(); i++)
            {
                System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
            }
            // Reads the whole body into memory; the try-with-resources closes the response either
            // way.
            responseData = response.body().string();
        }
        catch(IOException e) {e.printStackTrace();}
        return responseData;
    }

    /**
     * Picasso loads asynchronously into the view, showing the not-available drawable while loading
     * and on error. It uses the same updated_at query pattern as readTxt.
     */
    void setImage(final ImageView imgView)
    {
        final String imgUrl = producto.id+".png"+"?"+producto.updated_at;
        final String url = Ctx.getServerUrl() + "/uploads/images/"+imgUrl;
        Log.e("link",url);
        Picasso.get()
                .load(url)
            .placeholder(R.drawable.imagen_no_disponible)
            .error(R.drawable.imagen_no_disponible)
            .into(imgView);
    }

    /**
     * Serves exactly two pages; page position p gets section number p+1, so section 1 is PROSPECTO
     * and section 2 is FAMILIA.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        public SectionsPagerAdapter(FragmentManager fm){super(fm);}
        @Override
        public Fragment getItem(int position){ return PlaceholderFragment.newInstance(position + 1);}
        @Override
        public int getCount(){return 2;}
        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0: return "PROSPECTO";
                case 1: return "FAMILIA";
            }
            // Only reached for positions outside 0 and 1, which getCount never produces.
            return null;
        }
    }

    /**
     * Builds one tab from the section number stored in its arguments, pulling producto and
     * textContent from the host Description rather than from its own state.
     */
    public static class PlaceholderFragment extends Fragment
    {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber)
        {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_description, container, false);
            Description desc = (Description) getActivity();

            // Uses only the first word of the product name. For example, "Ibuprofeno 400 mg"
            // searches for names containing "Ibuprofeno", and the list fills in later from a
            // background thread.
            if(getArguments().getInt(ARG_SECTION_NUMBER) == 2)
            {
                LinearLayout familiaLayout = rootView.findViewById(R.id.familiaLayout);
                familiaLayout.setVisibility(View.VISIBLE);

                String [] nombreSplit= desc.producto.nombre.split(" ");
                StickyListHeadersListView stickyLayout = rootView.findViewById(R.id.list);
                desc.loadFamiliaListProd(nombreSplit[0],stickyLayout);
            }

            if(getArguments().getInt(ARG_SECTION_NUMBER) == 1)
            {
                LinearLayout informationLayout = rootView.findViewById(R.id.prospectoLayout);
                ImageView infoImage = rootView.findViewById(R.id.infoIcon);
                TextView infoText = rootView.findViewById(R.id.infoTitle);
                TextView infoDescription = rootView.findViewById(R.id.infoDescription);
                WebView infoWebView = rootView.findViewById(R.id.infoWebView);
                ImageButton infoProductImage = rootView.findViewById(R.id.infoProductImage);

                informationLayout.setVisibility(View.VISIBLE);

                infoImage.setImageResource(R.drawable.logo_lista);
                infoText.setText(desc.producto.nombre);
                infoDescription.setText(desc.producto.accion_terapeutica);

                String summary = desc.textContent;
                String mimeType = "text/html";
                String encoding = "base64";
                // The HTML is base64-encoded, using the platform charset, and passed with the
                // "base64" encoding so that loadData does not misread characters such as # or %.
                infoWebView.loadData(Base64.encodeToString(summary.getBytes(), Base64.NO_PADDING), mimeType, encoding);

                // Builds the enlarged-image dialog once per view creation; the blank-labelled
                // negative button and the close button both dismiss it.
                final AlertDialog.Builder imageDialog = new AlertDialog.Builder(desc);

                desc.setImage(infoProductImage);

                imageDialog.setNegativeButton(" ", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                // setImage is called twice, once for the thumbnail on the page and once for this
                // enlarged copy inside the dialog.
                ImageView imageBox = new ImageView(desc);

                desc.setImage(imageBox);

                final RelativeLayout imageDialogBoxLayout = new RelativeLayout(desc);
                imageDialogBoxLayout.setPadding(10,10,10,10);
                RelativeLayout.LayoutParams imageDialogParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                imageDialogParam.setMargins(10,10,10,10);
                imageDialogBoxLayout.setLayoutParams(imageDialogParam);

                RelativeLayout.LayoutParams imageBoxLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT); //set the layout params
                imageBoxLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                imageBox.setLayoutParams(imageBoxLayoutParams);
                imageBox.setScaleType(ImageView.ScaleType.FIT_CENTER);

                imageDialogBoxLayout.addView(imageBox);

                // Added after the image with no layout rules, so it sits at the top-left corner of
                // the RelativeLayout, drawn over the image.
                ImageButton  closeButton = new ImageButton(getContext());
                closeButton.setImageResource(R.drawable.close_button);
                closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageDialogBoxLayout.addView(closeButton);

                imageDialog.setView(imageDialogBoxLayout);
                final AlertDialog dialog = imageDialog.create();
                // The window exists only after create(), so the rounded transparent background is
                // applied here rather than on the builder.
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_white_rounded_corners_transparent);

                // Tapping the product image on the page opens the enlarged view.
                infoProductImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.show();
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                });

            }
            return rootView;
        }
    }

    /**
     * Expects a product row for productoId, since producto.id is used right after the lookup. If
     * the product's own HTML comes back empty, no_disponible.html is tried; if that also fails,
     * textContent stays empty. loadTabs is called only after textContent is set, which the
     * fragments depend on.
     */
    void loadProductoDB (final String productoId)
    {
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                producto = ctx.roomDb.productoDao().getWhereId(productoId);

                textContent = readTxt(producto.id+".html");
                if (textContent.isEmpty())
                    textContent = readTxt("no_disponible.html");

                loadTabs();
            }
        });
    }

    /**
     * The LIKE pattern %nombre% matches the word anywhere in a name. The query and the adapter run
     * on a background thread, and only setAdapter is posted to the UI thread, where views must be
     * touched.
     */
    void loadFamiliaListProd (final String nombre, final StickyListHeadersListView stickyListHeadersListView)
    {
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                List<Producto> collection = ctx.roomDb.productoDao().getWhereNombreLike("%"+nombre+"%");
                final StickyAdapter stickyAdapt = new StickyAdapter(Description.this,collection,"nombre");

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        stickyListHeadersListView.setAdapter(stickyAdapt);
                    }
                });
            }
        });
    }

    /**
     * Called from the background thread, so all view work is posted to the UI thread. Setting the
     * adapter creates the fragments, which is why this runs only after producto and textContent
     * are loaded. The overlay is hidden afterwards.
     */
    void loadTabs()
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                groupList = new ArrayList<>();
                contentCollection = new LinkedHashMap<>();

                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
                mViewPager = findViewById(R.id.container);
                mViewPager.setAdapter(mSectionsPagerAdapter);

                TabLayout tabLayout = findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(mViewPager);
                overlay.setVisibility(View.GONE);
            }
        });
    }



}
