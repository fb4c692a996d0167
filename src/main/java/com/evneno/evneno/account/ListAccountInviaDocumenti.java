/*
 * Adapter for the document upload list, with five rows fixed by position: licence front, licence
 * back, ID front, ID back and the customer photo. Each row shows a label, an icon and an indicator
 * whose visibility follows the user's matching "sent" flag. As in the home list, the strings
 * supply only the row count and getItem values.
 */
package com.evneno.evneno.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneno.core.Utente;
import com.evneno.evneno.R;

import java.util.ArrayList;

public class ListAccountInviaDocumenti extends BaseAdapter {

    private ArrayList<String> listData;
    private LayoutInflater layoutInflater;
    private Utente utente;
    private Context context;

    public ListAccountInviaDocumenti(Context aContext, ArrayList<String> listData, Utente utente) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
        this.utente = utente;
        this.context = aContext;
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
        // The holder type is ListAccountHomeAdapter.ViewHolder rather than the nested class below,
        // and its lblTitoloMain stays null here.
        ListAccountHomeAdapter.ViewHolder holder;
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.listview_account_invia_documenti, null);
            holder = new ListAccountHomeAdapter.ViewHolder();
            holder.lblTitolo = (TextView) convertView.findViewById(R.id.lblTitolo);
            holder.imgTitolo = (ImageView) convertView.findViewById(R.id.imgTitolo);
            holder.imgAlert = (ImageView) convertView.findViewById(R.id.imgAler);

            convertView.setTag(holder);
        } else {

            holder = (ListAccountHomeAdapter.ViewHolder) convertView.getTag();
        }

        // Every case sets the label, the icon and the indicator visibility, so recycled rows never
        // keep another row's state.
        switch (position) {
            case 4:
                holder.lblTitolo.setText(context.getString(R.string.la_tua_foto));
                holder.imgTitolo.setImageResource(R.drawable.account);
                // Here the indicator appears when the document has been sent. In the home list,
                // the same view id marks missing data.
                if (this.utente.isInviatoFotoCliente()) {
                    holder.imgAlert.setVisibility(View.VISIBLE);
                } else {
                    holder.imgAlert.setVisibility(View.GONE);
                }
                break;
            case 3:
                holder.lblTitolo.setText(context.getString(R.string.fotografa_il_retro_doc_identita));
                holder.imgTitolo.setImageResource(R.drawable.patente);
                if (this.utente.isInviatoDocIdentitaRetro()) {
                    holder.imgAlert.setVisibility(View.VISIBLE);
                } else {
                    holder.imgAlert.setVisibility(View.GONE);
                }
                break;
            case 2:
                holder.lblTitolo.setText(context.getString(R.string.fotografa_il_fronte_doc_identita));
                holder.imgTitolo.setImageResource(R.drawable.patente);
                if (this.utente.isInviatoDocIdentitaFronte()) {
                    holder.imgAlert.setVisibility(View.VISIBLE);
                } else {
                    holder.imgAlert.setVisibility(View.GONE);
                }
                break;
            case 1:
                holder.lblTitolo.setText(context.getString(R.string.fotografa_retro_patente));
                holder.imgTitolo.setImageResource(R.drawable.patente);
                if (this.utente.isInviatoPatenteRetro()) {
                    holder.imgAlert.setVisibility(View.VISIBLE);
                } else {
                    holder.imgAlert.setVisibility(View.GONE);
                }
                break;
            case 0:
                holder.lblTitolo.setText(context.getString(R.string.fotografa_fronte_patente));
                holder.imgTitolo.setImageResource(R.drawable.patente);
                if (this.utente.isInviatoPatenteFronte()) {
                    holder.imgAlert.setVisibility(View.VISIBLE);
                } else {
                    holder.imgAlert.setVisibility(View.GONE);
                }
                break;
        }
        return convertView;
    }

    /**
     * Its three fields match the ones getView fills; getView itself uses the home adapter's
     * holder.
     */
    static class ViewHolder {
        TextView lblTitolo;
        ImageView imgTitolo;
        ImageView imgAlert;
    }
}
