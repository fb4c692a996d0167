/*
 * Builds one list row per rental contract from a list kept by reference. Each row shows a prefixed
 * contract number, the pickup and planned return branches, both dates and the vehicle category.
 * Rows are recycled through a ViewHolder kept in the view's tag, so lookups happen only on first
 * inflation. The date pattern comes from the same string resource that the contract detail screen
 * uses, so the list and the detail screen show dates alike. Item ids are positions.
 */
package com.evneno.evneno.contratti;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evneno.core.contratti.Contratto;
import com.evneno.evneno.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ListStoricoContrattiAdapter extends BaseAdapter {

    private ArrayList<Contratto> listData;
    private LayoutInflater layoutInflater;
    /**
     * Used only to resolve the date pattern resource while binding.
     */
    private Context context;

    public ListStoricoContrattiAdapter(Context aContext, ArrayList<Contratto> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
        context = aContext;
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

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Only a brand-new row is inflated here and gets its six TextViews looked up. A
            // recycled row skips this and reuses the holder found in its tag.
            convertView = layoutInflater.inflate(R.layout.listview_contratti, null);
            holder = new ViewHolder();

            holder.lblNumeroContratto = (TextView) convertView.findViewById(R.id.lblNumeroContratto);
            holder.lblFilialeUscita = (TextView) convertView.findViewById(R.id.lblFilialeUscita);
            holder.lblFilialeRientro = (TextView) convertView.findViewById(R.id.lblFilialeRientro);
            holder.lblDataUscita = (TextView) convertView.findViewById(R.id.lblDataUscita);
            holder.lblDataRientro = (TextView) convertView.findViewById(R.id.lblDataRientro);
            holder.lblDescCatMezzo = (TextView) convertView.findViewById(R.id.lblDescrizioneCategoriaMezzo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Branch code and number with an "RA:" prefix, e.g. "RA: MI 1234".
        holder.lblNumeroContratto.setText("RA: " + listData.get(position).getSiglaFilialeUscita() + " " + listData.get(position).getNumeroContratto());
        holder.lblFilialeUscita.setText(listData.get(position).getDescrizioneFilialeUscita());
        // The second branch is the planned return branch, matching the detail screen.
        holder.lblFilialeRientro.setText(listData.get(position).getDescrizioneFilialePrevistoRientro());

        // A fresh formatter is built for every bound row from the current resource pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.formato_data_ora));
        holder.lblDataUscita.setText(sdf.format(listData.get(position).getDataUscita()));
        holder.lblDataRientro.setText(sdf.format(listData.get(position).getDataPrevistoRientro()));

        holder.lblDescCatMezzo.setText(listData.get(position).getDescrizioneCategoriaMezzo());

        return convertView;
    }

    /**
     * Holds the six row labels so recycled rows skip the findViewById calls.
     */
    static class ViewHolder {
        TextView lblNumeroContratto;
        TextView lblFilialeUscita;
        TextView lblFilialeRientro;
        TextView lblDataUscita;
        TextView lblDataRientro;
        TextView lblDescCatMezzo;
    }
}
