/*
 * Lists the vehicle upgrades available for one booking. Each row shows the model, the extra cost
 * and a choose button. Pressing the button starts ConfermaCambioAutoActivity for a result with
 * request code 71, passing the booking shared by every row together with the upgrade chosen in
 * that row. Because the start goes through the context, that context must be an Activity, and the
 * result comes back to that activity's onActivityResult. Rows are recycled through a ViewHolder
 * kept in the view's tag.
 */
package com.evneno.evneno.contratti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.PrenotazioneUpgradeMezzo;
import com.evneno.evneno.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListUpgradesDisponibiliAdapter extends BaseAdapter {

    private ArrayList<PrenotazioneUpgradeMezzo> listData;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * The same booking for every row, fixed at construction.
     */
    private final Prenotazione prenotazione;

    public ListUpgradesDisponibiliAdapter(Context aContext, ArrayList<PrenotazioneUpgradeMezzo> listData, Prenotazione prenotazione) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
        context = aContext;
        this.prenotazione = prenotazione;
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

    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_upgrades_disponibili, null);
            holder = new ViewHolder();

            holder.descrizioneModello = (TextView) convertView.findViewById(R.id.txtModelloVeicolo);
            holder.importoUpgrade = (TextView) convertView.findViewById(R.id.txtImporto);
            holder.btnScegliAuto = (Button) convertView.findViewById(R.id.btnSegliAuto);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // String.valueOf turns a null description into the text "null" rather than throwing.
        holder.descrizioneModello.setText(String.valueOf(listData.get(position).getDescrizioneModelloMezzo()));

        DecimalFormat decimalFormat = new DecimalFormat("#,###.00 €");
        // Extra cost shown with two decimals, e.g. 15 becomes "15.00 €" or "15,00 €" depending on
        // the locale.
        holder.importoUpgrade.setText(decimalFormat.format(listData.get(position).getImportoAddizionale()));

        // A new listener is set on every bind and replaces the one on a recycled button, so a
        // click always uses the position this row was last bound to.
        holder.btnScegliAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Record di prenotazione del veicolo scelto
                PrenotazioneUpgradeMezzo upgradeMezzoScelto = listData.get(position);

                //Intent di conferma cambio auto
                Intent intentConfermaCambioAuto = new Intent(context, ConfermaCambioAutoActivity.class);
                // The cast to Activity needs the context to be an Activity, and the host must
                // match request code 71 to read the confirmation result.
                intentConfermaCambioAuto.putExtra("prenotazione", prenotazione);
                intentConfermaCambioAuto.putExtra("prenotazioneUpgrade", upgradeMezzoScelto);
                ((Activity)context).startActivityForResult(intentConfermaCambioAuto, 71);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView descrizioneModello;
        TextView importoUpgrade;
        Button btnScegliAuto;

    }
}
