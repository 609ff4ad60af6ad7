package py.com.mambo.quimfavademecum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class Splash extends Activity {

	private final int SPLASH_DISPLAY_LENGTH = 1500;

    Ctx ctx;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ctx = new Ctx(this);
        ctx.connectDb();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs in onResume so that returning from the permission prompt checks again and continues
        // once permissions are granted.
        if ( ctx.tienePermisosOtorgados(Splash.this) == false){
            Log.d("denegado", "denegado");
            ctx.pedirTodosLosPermisos(Splash.this);
        }else{
            Log.d("otorgado", "otorgado");
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {

					Intent mainIntent = new Intent(getApplicationContext(),  MainActivity.class);
					Splash.this.startActivity(mainIntent);
                    // Closing the database here keeps Splash's Ctx from holding a connection while
                    // MainActivity opens its own.
                    ctx.closeDB();//cerrar la conexion a la base de datos y asi evitar cualquier error con Ctx del Splash
					Splash.this.finish();
				}
			}, SPLASH_DISPLAY_LENGTH);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume posts the delay again, so a screen left and resumed opens MainActivity once.
        handler.removeCallbacksAndMessages(null);
    }
}
