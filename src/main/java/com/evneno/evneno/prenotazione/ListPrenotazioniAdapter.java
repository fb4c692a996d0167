/*
 * Binds Prenotazione bookings to rows of a bookings list: number, pickup and return branch, pickup
 * and expected return times, vehicle category, a car-sharing or regular car icon, and the
 * promotional code when one is attached. Each value comes straight from the booking's getters,
 * while the date pattern and the category suffix come from string resources, so they follow the
 * app's localized text.
 */
package com.evneno.evneno.prenotazione;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.evneno.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ListPrenotazioniAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<Prenotazione> listData;
    /**
     * Kept to read string resources while binding each row.
     */
    private Context context;

    public ListPrenotazioniAdapter(Context aContext, ArrayList<Prenotazione> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
        context=aContext;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_prenotazioni, null);
            holder = new ViewHolder();
            holder.lblNumeroPrenotazione = convertView.findViewById(R.id.lblNumeroPrenotazione);
            holder.lblFilialeUscita = convertView.findViewById(R.id.lblFilialeUscita);
            holder.lblFilialeRientro = convertView.findViewById(R.id.lblFilialeRientro);
            holder.lblDataUscita = convertView.findViewById(R.id.lblDataUscita);
            holder.lblDataRientro = convertView.findViewById(R.id.lblDataRientro);
            holder.lblDescCatMezzo = convertView.findViewById(R.id.lblDescrizioneCategoriaMezzo);
            holder.imgPrenotazione = convertView.findViewById(R.id.imgPrenotazione);
            holder.lblCodicePromozionale = convertView.findViewById(R.id.lblCodicePromozionale);
            holder.imgCodicePromozionale = convertView.findViewById(R.id.imgCodicePromo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The booking number gets an "Nr " prefix, so 1234 shows as "Nr 1234".
        holder.lblNumeroPrenotazione.setText("Nr "+listData.get(position).getNumeroPrenotazione());
        holder.lblFilialeUscita.setText(listData.get(position).getDescrizioneFilialeUscita());
        holder.lblFilialeRientro.setText(listData.get(position).getDescrizioneFilialeRientro());
        // A new formatter is built per row from the resource pattern in the default locale; both
        // dates use the same pattern.
        SimpleDateFormat sdf=new SimpleDateFormat(context.getString(R.string.formato_data_ora));
        holder.lblDataUscita.setText(sdf.format(listData.get(position).getDataUscita()));
        holder.lblDataRientro.setText(sdf.format(listData.get(position).getDataPrevistoRientro()));
        // Category code and description are joined with " - " and followed by the localized
        // o_similare text.
        holder.lblDescCatMezzo.setText(listData.get(position).getCategoria()+" - "+listData.get(position).getDescrizioneCategoria()+" "+context.getString(R.string.o_similare));
        // Car-sharing bookings get the car-sharing icon, all others the regular car icon.
        if(listData.get(position).isPrenotazioneCarSharing())
            holder.imgPrenotazione.setImageResource(R.drawable.macchina_elefast);
        else
            holder.imgPrenotazione.setImageResource(R.drawable.macchina);
        // Both branches set the label and the icon visibility, so a recycled row never shows a
        // previous booking's code; a present code shows as "LRC " followed by its key.
        if(listData.get(position).getCodicePromozionale()!=null) {
            holder.lblCodicePromozionale.setText("LRC "+listData.get(position).getCodicePromozionale().getKey());
            holder.imgCodicePromozionale.setVisibility(View.VISIBLE);
        }
        else {
            holder.lblCodicePromozionale.setText("");
            holder.imgCodicePromozionale.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView lblNumeroPrenotazione;
        TextView lblFilialeUscita;
        TextView lblFilialeRientro;
        TextView lblDataUscita;
        TextView lblDataRientro;
        TextView lblDescCatMezzo;
        ImageView imgPrenotazione;
        TextView lblCodicePromozionale;
        ImageView imgCodicePromozionale;
    }

}
