/*
 * Binds a list of Producto rows to a sticky-header list. getView fills each row with two texts and
 * a remote thumbnail, while getHeaderView and getHeaderId group rows under the first character of
 * the product name. The main text depends on indexField: it is either the name or any other field,
 * read by its name from the product's Gson JSON form. Each row stores its product id as a tag on
 * its text view, so a tap can open Description with that id as the "elementTag" extra.
 */
package py.com.mambo.quimfavademecum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.List;

import py.com.mambo.quimfavademecum.room.entities.Producto;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    private Context currentContext;
    private List<Producto> productoList;
    /**
     * Name of the Producto field used as the row's main text. With "nombre", the name is shown
     * over the therapeutic action; with any other value, that field is shown over the name.
     */
    private String indexField;
    Ctx ctx;

    public StickyAdapter(Context context, List<Producto> array, final String indexString) {
        inflater = LayoutInflater.from(context);
        this.currentContext = context;
        this.productoList = array;
        this.indexField = indexString;
    }

    @Override
    public int getCount() {
        return productoList.size();
    }

    @Override
    public Object getItem(int position) {
        return productoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only freshly inflated rows look up their child views; recycled rows reuse the ViewHolder
        // kept in the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.test_list_item_layout, parent, false);
            holder.text = convertView.findViewById(R.id.text);
            holder.description = convertView.findViewById(R.id.descripcion);
            holder.listIcon = convertView.findViewById(R.id.iconList);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener reads the tags at tap time, so it sees the id written at the end of this
        // call even though it is attached first.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holderInner = (ViewHolder) v.getTag();
                String elementTag = holderInner.text.getTag().toString();

                Intent intent = new Intent(currentContext, Description.class);
                intent.putExtra("elementTag", elementTag);
                currentContext.startActivity(intent);
            }
        });

        Producto producto = productoList.get(position);

        String nombre = producto.nombre;
        String accion = producto.accion_terapeutica;

        Gson gson = new Gson();

        // Round-tripping through JSON lets indexField pick any serialized Producto field by its
        // JSON name, with no switch over the fields.
        String jsonString = gson.toJson(producto);
        JsonElement elem = gson.fromJson(jsonString, JsonElement.class);
        JsonObject jsonObject = elem.getAsJsonObject();

        if ("nombre".equals(indexField)) {
            holder.text.setText(nombre);
            holder.description.setText(accion);
        } else {
            holder.text.setText(jsonObject.get(indexField).getAsString());
            holder.description.setText(nombre);
        }


        // For id 42 and an updated_at value U this yields "42.png?U", so a changed timestamp
        // produces a different image URL.
        String imageUrl = "" + producto.id + ".png?" + producto.updated_at;

        //logo
        try {
            String realImageUrl = Ctx.getServerUrl() + "/uploads/images/" + imageUrl;
            // Picasso shows the same fallback drawable while loading and on load failure, fitting
            // the image into 100x100. The catch only covers errors thrown while building the
            // request.
            Picasso.get()
                    .load(realImageUrl)
                    .placeholder(R.drawable.imagen_no_disponible)
                    .error(R.drawable.imagen_no_disponible)
                    .resize(100, 100)
                    .centerInside()
                    .into(holder.listIcon);
        } catch (Exception e) {
            e.printStackTrace();
            holder.listIcon.setImageResource(R.drawable.imagen_no_disponible);
        }

        String valueToPass = producto.id + "";
        // The click listener above reads this id back to pass it to Description.
        holder.text.setTag(valueToPass);

        return convertView;
        
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.text = convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        //set header text as first char in name
        String nombre = productoList.get(position).nombre;
        // The header shows the first character of the name. An empty name falls back to "sin
        // datos", so that row sits under "s".
        String headerText = "" + (nombre.isEmpty() ? "sin datos" : nombre).charAt(0);
        holder.text.setText(headerText);

        //CUSTOM FONT
        Typeface BIG_NOODLE_TITLING = Typeface.createFromAsset(currentContext.getAssets(), "fonts/BIG_NOODLE_TITLING_1-1.ttf");
        holder.text.setTypeface(BIG_NOODLE_TITLING);


        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        //return the first character of the name as ID because this is what headers are based upon
        String nombre = productoList.get(position).nombre;
        // The char widens to its code: "Aspirina" gives 65 ('A') and "aspirina" gives 97, so case
        // splits headers. Empty names give 115 ('s'). Rows with equal codes share one header.
        return (nombre.isEmpty() ? "sin datos" : nombre).charAt(0);
    }

    class HeaderViewHolder {
        TextView text;
    }

    class ViewHolder {
        TextView text;
        TextView description;
        ImageView listIcon;
    }

}
