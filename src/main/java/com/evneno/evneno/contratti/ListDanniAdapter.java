package com.evneno.evneno.contratti;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evneno.core.mezzi.MezzoDanno;
import com.evneno.evneno.R;

import java.util.ArrayList;

/**
 * Lists the known damage of a vehicle, one row per damage with its position and its note. The
 * callers pass getBaseContext(), so the context is used only to inflate and read strings.
 */
public class ListDanniAdapter extends BaseAdapter {

    private ArrayList<MezzoDanno> listData;
    private LayoutInflater layoutInflater;
    private Context context;

    public ListDanniAdapter(Context aContext, ArrayList<MezzoDanno> listData) {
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
            convertView = layoutInflater.inflate(R.layout.listview_danni, null);
            holder = new ViewHolder();
            holder.posizioneDanno = (TextView) convertView.findViewById(R.id.lblPosizioneDanno);
            holder.noteDanno = (TextView) convertView.findViewById(R.id.lblNoteDanno);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.posizioneDanno.setText(context.getString(R.string.danno_posizione) + " " + listData.get(position).getPosizione());
        holder.noteDanno.setText(listData.get(position).getNote());
        return convertView;
    }

    private static class ViewHolder {
        TextView posizioneDanno;
        TextView noteDanno;
    }

}
