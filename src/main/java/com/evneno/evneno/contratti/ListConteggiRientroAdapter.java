/*
 * Turns a list of return charge entries into list rows, each showing a description and an amount
 * formatted in euro. Recycled rows keep their TextViews in a ViewHolder stored as the view's tag,
 * so findViewById runs only when a row is first inflated. The item id is simply the position, and
 * the list is kept by reference, not copied.
 */
package com.evneno.evneno.contratti;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evneno.core.contratti.ContrattoConteggioRientro;
import com.evneno.evneno.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListConteggiRientroAdapter extends BaseAdapter {

    private ArrayList<ContrattoConteggioRientro> listData;
    private LayoutInflater layoutInflater;
    private Context context;

    public ListConteggiRientroAdapter(Context aContext, ArrayList<ContrattoConteggioRientro> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
        context = aContext;
    }

    @Override
    public int getCount() {
        // Reads the list passed to the constructor directly, so changes to it show up after the
        // adapter is notified.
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

            convertView = layoutInflater.inflate(R.layout.listview_conteggi_contratto, null);
            holder = new ViewHolder();
            holder.descrizioneConteggio = (TextView) convertView.findViewById(R.id.lblDescrizioneConteggio);
            holder.importoConteggio = (TextView) convertView.findViewById(R.id.lblImportoConteggio);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so only the text needs rebinding below.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.descrizioneConteggio.setText(listData.get(position).getDescrizione());
        // Grouping plus exactly two decimals, e.g. 1234.5 becomes "1,234.50 €" with English
        // symbols or "1.234,50 €" with Italian ones.
        DecimalFormat decimalFormat = new DecimalFormat("#,###.00 €");
        holder.importoConteggio.setText(decimalFormat.format(listData.get(position).getImporto()));
        return convertView;
    }

    private static class ViewHolder {
        TextView descrizioneConteggio;
        TextView importoConteggio;
    }

}
