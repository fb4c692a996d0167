/*
 * Binds a list of VehicleAvailCharge extras to rows showing the description, a selection checkbox,
 * an info icon and the price with its unit. The checkbox and info icon of each row carry the
 * charge itself as their tag, so click handlers can find which charge was touched. A promotional
 * code marked as a secret tariff blanks every price and unit.
 */
package com.evneno.evneno.prenotazione;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneno.core.CodicePromozionale;
import com.evneno.core.prenotazioni.VehicleAvailCharge;
import com.evneno.evneno.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListExtraAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<VehicleAvailCharge> listData;
    private Context context;
    /**
     * When true, guaranteed extras that are not already included in the rate are shown locked.
     */
    private boolean boxTelematicoPresente=false;
    private CodicePromozionale codicePromozionale;

    public ListExtraAdapter(Context aContext, ArrayList<VehicleAvailCharge> listData, boolean boxT, CodicePromozionale codice) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
        context = aContext;
        boxTelematicoPresente=boxT;
        codicePromozionale=codice;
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
            convertView = layoutInflater.inflate(R.layout.listview_extra, null);
            holder = new ViewHolder();
            holder.descrizioneExtra = convertView.findViewById(R.id.lblDescrizioneExtra);
            holder.importoExtra = convertView.findViewById(R.id.lblImportoExtra);
            holder.unitaMisura = convertView.findViewById(R.id.lblUnitaCosto);
            holder.imgInfo = convertView.findViewById(R.id.imgInfo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The checkbox is looked up on each bind, so it is set for both new and recycled rows.
        holder.aSwitch=convertView.findViewById(R.id.switchExta);

        String descrizioneExtra = listData.get(position).getDescrizione();
        holder.aSwitch.setTag(listData.get(position));
        // Extras included in the rate are always locked; the others are locked only when
        // guaranteed and boxTelematicoPresente is true. For example, a guaranteed extra outside
        // the rate is editable without the box and locked with it.
        holder.aSwitch.setEnabled(!listData.get(position).isIncludedInRate());
        if(!listData.get(position).isIncludedInRate()) {
            if (listData.get(position).isGuaranteedInd()) {
                if (boxTelematicoPresente) {
                    holder.aSwitch.setEnabled(false);
                }

            }
        }
        holder.imgInfo.setTag(listData.get(position));
        holder.imgInfo.setImageResource(R.drawable.info);
        // The checked state is reset from isSelezionato on every bind, so a recycled row never
        // keeps the previous row's state.
        holder.aSwitch.setChecked(listData.get(position).isSelezionato());
        holder.descrizioneExtra.setText(descrizioneExtra);
        // Grouping plus exactly two decimals and the euro sign: 1234.5 becomes "1,234.50 €" with
        // English separators, and 0.5 becomes ".50 €" since the pattern has no required integer
        // digit.
        DecimalFormat df=new DecimalFormat("#,###.00 €");
        boolean tariffeSegrete = false;
        if(codicePromozionale!=null && codicePromozionale.isTariffaSegreta())
            tariffeSegrete=true;
        if(tariffeSegrete)
            holder.importoExtra.setText("");
        else
            holder.importoExtra.setText(df.format(listData.get(position).getAmount()));
        // A unit name of "Day", in any case, shows the per-day text; every other unit shows the
        // per-rental text.
        if(tariffeSegrete)
            holder.unitaMisura.setText("");
        else if(listData.get(position).getUnitName().equalsIgnoreCase("Day"))
            holder.unitaMisura.setText(context.getString(R.string.al_giorno));
        else
            holder.unitaMisura.setText(context.getString(R.string.a_noleggio));

        return convertView;
    }

    private static class ViewHolder {
        TextView descrizioneExtra;
        TextView importoExtra;
        TextView unitaMisura;
        ImageView imgInfo;
        CheckBox aSwitch;

    }

}
