/*
 * Base activity whose initialize builds the shared Ctx and connects its database before subclasses
 * use it.
 */
package py.com.mambo.quimfavademecum;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class MasterClass extends AppCompatActivity{

    Ctx ctx;
    MenuHandling menuHandling;

    public void initialize(Context _context){
        ctx = new Ctx(_context);
        ctx.connectDb();
    }
}
