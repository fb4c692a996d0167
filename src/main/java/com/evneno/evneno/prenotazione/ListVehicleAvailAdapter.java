/*
 * Adapter that fills one row of the listview_seleziona_auto layout for each VehicleAvail in the
 * list, reusing row views through a ViewHolder kept in the view's tag. Each row's price is the
 * item's rate total plus the per-day amounts of its guaranteed charges that are selected. That
 * price is formatted in euros, or replaced by a secret-rate label when the promotional code asks
 * for it. The car-sharing icon and its label are shown only for vehicles with a telematic box, and
 * the car image comes from the bitmap the item already holds.
 */
package com.evneno.evneno.prenotazione;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evneno.core.CodicePromozionale;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.core.prenotazioni.VehicleAvailCharge;
import com.evneno.evneno.R;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListVehicleAvailAdapter extends BaseAdapter {
    /**
     * The constructor stores the caller's list reference, so row positions are indices into the
     * same list the caller holds.
     */
    private ArrayList<VehicleAvail> listData;

    private LayoutInflater layoutInflater;

    private Context mContext;

    /**
     * May be null, in which case rows show the normal computed price.
     */
    private CodicePromozionale codicePromozionale;

    private ArrayList<Bitmap> imagesCar;

    public ListVehicleAvailAdapter(Context aContext, ArrayList<VehicleAvail> listData,
                                    CodicePromozionale aCodicePromozionale) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
        mContext = aContext;
        this.codicePromozionale = aCodicePromozionale;
        this.imagesCar = imagesCar;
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
        // The id is just the position, so it does not stay with a vehicle if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // reuse the row view and its holder when possible
        if (convertView == null) {
            // Inflated without a parent; the ListView attaches the returned row itself.
            convertView = layoutInflater.inflate(R.layout.listview_seleziona_auto, null);
            holder = new ViewHolder();

            holder.descrizioneCategoriaMezzo = (TextView) convertView.findViewById(R.id.lblDescrizioneCategoriaMezzo);

            holder.importo = (TextView) convertView.findViewById(R.id.txtImporto);
            holder.carImgView = (ImageView) convertView.findViewById(R.id.imgCar);
            holder.categoriaMezzo = (TextView) convertView.findViewById(R.id.lblCatagoria);
            holder.numeroPorte = (TextView) convertView.findViewById(R.id.lblNumeroPorte);
            holder.numeroPasseggeri = (TextView) convertView.findViewById(R.id.lblNumeroPassegeri);
            holder.cambio = (TextView) convertView.findViewById(R.id.lblCambio);
            holder.imgCarSharing = (ImageView) convertView.findViewById(R.id.imgCarSharing);
            holder.lblSoloCon = (TextView) convertView.findViewById(R.id.lblSoloCon);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups on
            // later calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Float importo = listData.get(position).getRateTotalAmount();
        // In an English locale, 1234.5 formats as "1,234.50 €", and the pattern always shows two
        // decimals.
        DecimalFormat df = new DecimalFormat("#,###.00 €");

        // Example: guaranteed and selected at 10, guaranteed but unselected at 5, and not
        // guaranteed at 7 give an additionalCost of 10. Each amount is added once, with no
        // multiplication by a day count here.
        Float additionalCost = 0f;
        for (VehicleAvailCharge c : listData.get(position).getCharges())
        {
            // add the daily amount of guaranteed charges that are selected
            if (c.isGuaranteedInd())
                if (c.isSelezionato())
                    additionalCost += c.getAmountPerDays();
        }

        // Starts false so that a null promotional code falls through to showing the price.
        boolean tariffaSegreta = false;
        if (codicePromozionale != null) {
            tariffaSegreta = codicePromozionale.isTariffaSegreta();
        }
        if (tariffaSegreta) {
            holder.importo.setText(mContext.getString(R.string.tariffa_segreta));
        }
        else {
            holder.importo.setText(df.format(importo + additionalCost));
        }

        holder.numeroPorte.setText(listData.get(position).getDoorCount());
        holder.descrizioneCategoriaMezzo.setText(listData.get(position).getVehMakeModel() + " " + mContext.getString(R.string.o_similare));

        holder.categoriaMezzo.setText(mContext.getString(R.string.gruppo_mezzo) + ": " + listData.get(position).getVendorCarType());
        holder.numeroPasseggeri.setText(listData.get(position).getPassengerQuantity());
        holder.cambio.setText(listData.get(position).getTransmissionType());
        // Both the icon and the label are set on every call, because a recycled row would
        // otherwise keep the previous vehicle's visibility. GONE also removes the space they take.
        if (listData.get(position).getBoxTelematicoPresente()==true){
            holder.imgCarSharing.setVisibility(View.VISIBLE);
            holder.lblSoloCon.setVisibility(View.VISIBLE);
        }
        else {
            holder.imgCarSharing.setVisibility(View.GONE);
            holder.lblSoloCon.setVisibility(View.GONE);
        }

        // Set on every bind, so a recycled row never shows the previous vehicle's picture.
        holder.carImgView.setImageBitmap(listData.get(position).getImageCar());

        return convertView;
    }

    /**
     * Caches the row's child views; one instance lives in each inflated row's tag.
     */
    static class ViewHolder {

        TextView descrizioneCategoriaMezzo;
        TextView importo;
        ImageView carImgView;
        TextView categoriaMezzo;
        TextView numeroPorte;
        TextView numeroPasseggeri;
        TextView cambio;
        ImageView imgCarSharing;
        TextView lblSoloCon;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
