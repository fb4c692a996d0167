package com.evneno.evneno.codiciPromozionali;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evneno.core.CodicePromozionale;
import com.evneno.evneno.R;

import java.util.ArrayList;

/**
 * Lists the customer's promo codes, one row per code with its key and its description.
 */
public class ListCodiciPromozionaliAdapter extends BaseAdapter {

    private ArrayList<CodicePromozionale> listData;
    private LayoutInflater layoutInflater;

    public ListCodiciPromozionaliAdapter(ArrayList<CodicePromozionale> listData, Context aContext) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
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
            convertView = layoutInflater.inflate(R.layout.listview_codici_promozionali, null);
            holder = new ViewHolder();
            holder.lblKey = (TextView) convertView.findViewById(R.id.lblKeyCodicePromozionale);
            holder.lblDescrizione = (TextView) convertView.findViewById(R.id.lblDescrizioneCodicePromozionale);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CodicePromozionale codice = listData.get(position);
        holder.lblKey.setText(codice.getKey());
        holder.lblDescrizione.setText(codice.getDescrizione());
        return convertView;
    }

    private static class ViewHolder {
        TextView lblKey;
        TextView lblDescrizione;
    }
}
