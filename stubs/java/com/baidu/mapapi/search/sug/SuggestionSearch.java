// Plain stand-in for the Baidu Map search SDK: answers, on the main thread, with the places of the small list
// below whose name contains the keyword (any case),
// in any city (the city is a hint only).
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;
import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private static final Object[][] PLACES = {
            {"Fuwai Hospital", "Beijing", 39.9339, 116.3452},
            {"Beijing Anzhen Hospital", "Beijing", 39.9737, 116.4032},
            {"Peking Union Medical College Hospital", "Beijing", 39.9125, 116.4168},
            {"Peking University First Hospital", "Beijing", 39.9316, 116.3801},
            {"Beijing Chaoyang Hospital", "Beijing", 39.9232, 116.4556},
            {"Beijing Railway Station", "Beijing", 39.9029, 116.4271},
            {"Beijing Capital International Airport", "Beijing", 40.0799, 116.6031},
            {"Tiananmen Square", "Beijing", 39.9055, 116.3976},
            {"Shanghai Chest Hospital", "Shanghai", 31.2003, 121.4452},
    };
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        String keyword = option.keyword == null ? "" : option.keyword.trim().toLowerCase();
        List<SuggestionResult.SuggestionInfo> found = new ArrayList<>();
        if (!keyword.isEmpty()) {
            for (Object[] p : PLACES) {
                if (!((String) p[0]).toLowerCase().contains(keyword)) continue;
                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                info.key = (String) p[0];
                info.city = (String) p[1];
                info.pt = new LatLng((Double) p[2], (Double) p[3]);
                found.add(info);
            }
        }
        SuggestionResult result = new SuggestionResult(found);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onGetSuggestionResult(result);
        });
        // Always returns true, whereas the SDK's return value tells whether the request could be
        // sent.
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
