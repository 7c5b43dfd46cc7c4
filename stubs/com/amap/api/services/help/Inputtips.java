// Stand-in for Amap's com.amap.api.services.help.Inputtips: a small working replacement of Amap's
// input suggestions over the stand-in place data (places.tsv), because Amap's servers cannot be
// reached here. Answers on the main looper with code 1000.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /**
     * Tips are the places whose name/address/district/city contains the keyword (so a city name
     * lists that city's places), in data order, only in the query's city when cityLimit is set.
     */
    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<>();
        for (PlaceData.Place p : PlaceData.places()) {
            if (p.matches(query.keyword) && (!query.cityLimit || p.inCity(query.city))) {
                tips.add(new Tip(p.id, p.name, new LatLonPoint(p.latitude, p.longitude), p.address));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                // Always 1000 in this stub, even offline; Amap's Inputtips gives an error code
                // when its servers can't be reached.
                listener.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> list, int rCode);
    }
}
