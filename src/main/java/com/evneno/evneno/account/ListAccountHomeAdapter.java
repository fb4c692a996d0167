/*
 * Adapter for the account home list, with six rows fixed by position: access email, personal data,
 * driving licence, documents, billing and payment. The list's strings set only the row count and
 * what getItem returns, and each row's text comes from the user and string resources. An alert
 * icon marks missing data. Rows recycle a shared ViewHolder, so each case resets every field it
 * uses.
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

public class ListAccountHomeAdapter extends BaseAdapter {

    /**
     * Only the size and the position of each entry are used; positions above 5 match no case and
     * keep whatever a recycled view last showed.
     */
    private ArrayList<String> listData;
    private LayoutInflater layoutInflater;
    private Utente utente;
    private Context context;

    public ListAccountHomeAdapter(Context aContext, ArrayList<String> listData, Utente utente) {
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
        // The row id is just its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row does the findViewById lookups; a recycled row gets its
        // cached holder back from the tag.
        if (convertView == null) {

            // With a null parent, the root layout params in the row layout are not applied.
            convertView = layoutInflater.inflate(R.layout.listview_accounthome, null);
            holder = new ViewHolder();
            holder.lblTitolo = (TextView) convertView.findViewById(R.id.lblTitolo);
            holder.imgTitolo = (ImageView) convertView.findViewById(R.id.imgTitolo);
            holder.lblTitoloMain = (TextView) convertView.findViewById(R.id.lblTitoloMain);
            holder.imgAlert = (ImageView) convertView.findViewById(R.id.imgAler);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Maps each position to a fixed row, as described in the overview.
        switch (position) {
            case 5:
                holder.lblTitolo.setText(context.getString(R.string.metodo_pagamento));
                holder.imgTitolo.setImageResource(R.drawable.cartacredito);
                // Cleared explicitly so a recycled view does not keep another row's main text.
                holder.lblTitoloMain.setText("");
                holder.imgAlert.setVisibility(View.GONE);
                holder.lblTitolo.setEnabled(true);
                break;
            case 4:
                holder.lblTitolo.setText(context.getText(R.string.dati_di_fatturazione));
                holder.imgTitolo.setImageResource(R.drawable.fattura);
                holder.lblTitoloMain.setText(context.getText(R.string.dati_di_fatturazione));
                holder.imgAlert.setVisibility(View.GONE);
                holder.lblTitolo.setEnabled(true);
                break;
            case 3:
                // The alert starts out visible. Either car-sharing approval or all five documents
                // being sent hides it.
                holder.imgAlert.setVisibility(View.VISIBLE);
                holder.lblTitolo.setText(context.getString(R.string.invia_foto_documenti));
                holder.imgTitolo.setImageResource(R.drawable.patente);
                holder.lblTitoloMain.setText(context.getString(R.string.invia_i_tuoi_documenti));
                if (utente.getAbilitatoCarSharing()) {
                    holder.imgAlert.setVisibility(View.GONE);
                }
                if (utente.isInviatoDocIdentitaFronte()
                    && utente.isInviatoDocIdentitaRetro()
                    && utente.isInviatoPatenteFronte()
                    && utente.isInviatoPatenteRetro()
                    && utente.isInviatoFotoCliente()) {
                    holder.imgAlert.setVisibility(View.GONE);
                    }
                // The alert's visibility then drives the label. If it is hidden, the row reads
                // "documents sent" with the label disabled. For example, with everything sent but
                // the customer photo and no car-sharing approval, the alert stays visible and the
                // enabled label invites the user to send.
                if (holder.imgAlert.getVisibility() == View.GONE) {
                        holder.lblTitolo.setText(context.getString(R.string.documenti_inviati));
                        holder.lblTitolo.setEnabled(false);
                } else {
                    holder.lblTitolo.setEnabled(true);
                    holder.lblTitolo.setText(context.getString(R.string.invia_foto_documenti));
                }
                break;
            case 2:
                holder.lblTitolo.setText(context.getString(R.string.numero_patente) + " " + utente.getDatiConducente().getNumeroPatente());
                holder.imgTitolo.setImageResource(R.drawable.patente);
                holder.lblTitoloMain.setText(context.getText(R.string.dati_patente));
                // An empty licence number shows the alert.
                if (utente.getDatiConducente().getNumeroPatente().length() == 0) {
                    holder.imgAlert.setVisibility(View.VISIBLE);
                } else {
                    holder.imgAlert.setVisibility(View.GONE);
                }

                holder.lblTitolo.setEnabled(true);
                break;
            case 1:
                holder.lblTitolo.setText(utente.getNome() + " " + utente.getCognome());
                holder.imgTitolo.setImageResource(R.drawable.datipersonali);
                holder.lblTitoloMain.setText(context.getText(R.string.dati_personali));
                // The personal-data alert depends on the driver's address being empty, not on the
                // name shown in the label.
                if (utente.getDatiConducente().getIndirizzo().length() == 0) {
                    holder.imgAlert.setVisibility(View.VISIBLE);
                } else {
                    holder.imgAlert.setVisibility(View.GONE);
                }
                holder.lblTitolo.setEnabled(true);
                break;
            case 0:
                holder.lblTitolo.setText(utente.getEmail());
                holder.imgTitolo.setImageResource(R.drawable.account);
                holder.lblTitoloMain.setText(context.getText(R.string.dati_accesso));
                holder.imgAlert.setVisibility(View.GONE);
                holder.lblTitolo.setEnabled(true);
                break;
        }
        return convertView;
    }

    /**
     * Also used by ListAccountInviaDocumenti, which never fills lblTitoloMain.
     */
    static class ViewHolder {
        TextView lblTitolo;
        ImageView imgTitolo;
        TextView lblTitoloMain;
        ImageView imgAlert;
    }
}
