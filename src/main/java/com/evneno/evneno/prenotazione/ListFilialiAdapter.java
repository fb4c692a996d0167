/*
 * Binds Filiale objects to rows of the branch picker, each showing the name, an address-and-city
 * line, a type icon and an optional elefast logo. The icon is chosen in priority order: airport,
 * then virtual, then a name containing STAZIONE, then a plain city icon.
 */
package com.evneno.evneno.prenotazione;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneno.core.Filiale;
import com.evneno.evneno.R;

import java.util.ArrayList;

public class ListFilialiAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<Filiale> listData;
    private boolean hide_logo_elefast;

    /**
     * When hideLogoElefast is true, the Elefast logo is hidden in every row whatever the branch flag says.
     */
    public ListFilialiAdapter(Context context, ArrayList<Filiale> listData, boolean hideLogoElefast) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        hide_logo_elefast = hideLogoElefast;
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
            convertView = layoutInflater.inflate(R.layout.listview_filiali, null);
            holder = new ViewHolder();
            holder.descrizioneFiliale = convertView.findViewById(R.id.txtDescrizioneFiliale);
            holder.descrizione2Filiale = convertView.findViewById(R.id.txtDescrizione2Filiale);
            holder.filialeImgView = convertView.findViewById(R.id.imgFiliale);
            holder.imgElefastFiliale = convertView.findViewById(R.id.imgElefastFiliale);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String descrizione = listData.get(position).getDescrizione();
        // Address and city are joined with " - "; since plain string concatenation is used, an
        // absent value prints as "null".
        String descrizione2 = listData.get(position).getIndirizzo() + " - " + listData.get(position).getCitta();

        holder.descrizioneFiliale.setText(descrizione);
        holder.descrizione2Filiale.setText(descrizione2);
        // The first matching check wins, so an airport branch whose name contains "stazione" still
        // gets the airport icon; the name test is case-insensitive because it is upper-cased
        // first.
        if(listData.get(position).isInAeroporto())
            holder.filialeImgView.setImageResource(R.drawable.b_aeroporto);
        else
        if(listData.get(position).isVirtuale())
            holder.filialeImgView.setImageResource(R.drawable.locationvirtuale);
        else
        if(listData.get(position).getDescrizione().toUpperCase().contains("STAZIONE"))
            holder.filialeImgView.setImageResource(R.drawable.b_stazione);
        else
            holder.filialeImgView.setImageResource(R.drawable.b_citta);
        // Visibility is set on every bind so a recycled row does not keep the previous branch's
        // logo, and the hide flag is applied last so it takes precedence.
        if(listData.get(position).isElefastAbilitato())
            holder.imgElefastFiliale.setVisibility(View.VISIBLE);
        else
            holder.imgElefastFiliale.setVisibility(View.GONE);
        if(this.hide_logo_elefast)
            holder.imgElefastFiliale.setVisibility(View.GONE);
        return convertView;
    }

    static class ViewHolder {
        TextView descrizioneFiliale;
        TextView descrizione2Filiale;
        ImageView filialeImgView;
        ImageView imgElefastFiliale;

    }

}
