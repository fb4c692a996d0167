package com.evneno.evneno.altro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evneno.core.contratti.ContrattoPagamento;
import com.evneno.core.prenotazioni.PrenotazionePagamento;
import com.evneno.evneno.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the payments of a booking or of a contract: the caller passes one of the two lists and
 * null for the other. A row shows the date, the description and the amount of a payment; a null
 * list gives no rows.
 */
public class ListPagamentiAdapter extends BaseAdapter {

    private ArrayList<PrenotazionePagamento> pagamentiPrenotazione;
    private ArrayList<ContrattoPagamento> pagamentiContratto;
    private LayoutInflater layoutInflater;
    private Context context;

    public ListPagamentiAdapter(Context aContext, ArrayList<PrenotazionePagamento> pagamentiPrenotazione, ArrayList<ContrattoPagamento> pagamentiContratto) {
        this.pagamentiPrenotazione = pagamentiPrenotazione;
        this.pagamentiContratto = pagamentiContratto;
        layoutInflater = LayoutInflater.from(aContext);
        context = aContext;
    }

    @Override
    public int getCount() {
        if (pagamentiPrenotazione != null)
            return pagamentiPrenotazione.size();
        if (pagamentiContratto != null)
            return pagamentiContratto.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (pagamentiPrenotazione != null)
            return pagamentiPrenotazione.get(position);
        return pagamentiContratto.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_pagamenti, null);
            holder = new ViewHolder();
            holder.lblDataPagamento = (TextView) convertView.findViewById(R.id.lblDataPagamento);
            holder.lblDescrizionePagamento = (TextView) convertView.findViewById(R.id.lblDescrizionePagamento);
            holder.lblImportoPagamento = (TextView) convertView.findViewById(R.id.lblImportoPagamento);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Date data;
        String descrizione;
        double importo;
        if (pagamentiPrenotazione != null) {
            PrenotazionePagamento pagamento = pagamentiPrenotazione.get(position);
            data = pagamento.getDataPagamento();
            descrizione = pagamento.getDescrizione();
            importo = pagamento.getImportoPagamento();
        } else {
            ContrattoPagamento pagamento = pagamentiContratto.get(position);
            data = pagamento.getDataPagamento();
            descrizione = pagamento.getDescrizionePagamento();
            importo = pagamento.getImportoPagamento();
        }

        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.formato_data_ora));
        holder.lblDataPagamento.setText(data != null ? sdf.format(data) : "");
        holder.lblDescrizionePagamento.setText(descrizione);
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00 €");
        holder.lblImportoPagamento.setText(decimalFormat.format(importo));

        return convertView;
    }

    static class ViewHolder {
        TextView lblDataPagamento;
        TextView lblDescrizionePagamento;
        TextView lblImportoPagamento;
    }
}
