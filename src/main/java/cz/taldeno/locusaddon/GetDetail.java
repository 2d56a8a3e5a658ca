package cz.taldeno.locusaddon;

import android.os.Bundle;

import locus.api.android.objects.PackPoints;
import locus.api.android.utils.LocusUtils;

/**
 * Started by Locus from the detail button of a cache loaded without full data, with the extra
 * "GCCODE@DB" = "code@file". Loads that one cache with all data and gives it back to Locus.
 */
public class GetDetail extends Activity_Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the code is before the last "@", the database file after it
        String codeAtDb = getIntent().getStringExtra("GCCODE@DB");
        int at = codeAtDb.lastIndexOf('@');

        LoadCaches loadCaches = new LoadCaches(this, null, codeAtDb.substring(at + 1), true, false, false, true, null, null, null);
        loadCaches.detailCode = codeAtDb.substring(0, at);
        loadCaches.execute();
    }

    /**
     * Called by LoadCaches when the cache is loaded. An empty pack (the code is not in the file)
     * closes with no result.
     */
    void returnCache(PackPoints packPoints) {
        if (packPoints.getPoints().length > 0)
            setResult(RESULT_OK, LocusUtils.INSTANCE.prepareResultExtraOnDisplayIntent(packPoints.getPoints()[0], true));
        finish();
    }
}
