/*
 * Empty activity screen that only inflates the activity_accion_terapeutica layout and adds no
 * behaviour of its own.
 */
package py.com.mambo.quimfavademecum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AccionTerapeutica extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accion_terapeutica);
    }
}
