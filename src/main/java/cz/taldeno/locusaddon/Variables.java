/*
 * Static fields shared across the package: last map view, loader, import and HTTP server handles,
 * live-map flags, a timer, and SQL templates for fetching a cache's logs.
 */
package cz.taldeno.locusaddon;

import java.util.Timer;
import java.util.TimerTask;

import locus.api.objects.extra.Location;

class Variables {
    static int lastMapZoomLevel = 0;
    static Location lastMapCenter = null;
    static LoadCaches loadCaches = null;
    static boolean loadCaches_v2_running = false;
    static Activity_ImportDB.ImportFiles importFiles = null;
    static String folder_databases = "Databases";
    static HTTPD httpd = null;

    static boolean liveMap_forceUpdate = true;
    static int liveMap_lastPackPointID = 3;

    static Timer timer;
    static TimerTask timerTask;

    // log queries; :GCCODE, :FRIENDS and :LIMIT are placeholders replaced before execution
    static String queryLogsDefault = "SELECT type, finder, logtext, dt FROM geolog WHERE id = :GCCODE ORDER BY dt DESC, gs_logid DESC LIMIT :LIMIT";

    /**
     * Unions the newest log of each type, friends' logs and all logs, tagging the first two xx 1
     * so the inner LIMIT keeps them before the rest; the outer GROUP BY collapses rows repeated
     * across branches, then results are re-sorted by date.
     */
    static String queryLogsNalano = "SELECT type, finder, logtext, dt FROM ( " +
            "SELECT 1 xx, a.* FROM geolog a WHERE a.gs_logid IN (SELECT max(gs_logid) FROM geolog WHERE id = :GCCODE group by type) " +
            "UNION SELECT 1 xx, a.* FROM geolog a WHERE id = :GCCODE AND finder IN (:FRIENDS) " +
            "UNION SELECT 3 xx, a.* FROM geolog a WHERE id = :GCCODE ORDER BY xx, dt desc, gs_logid desc " +
            "  LIMIT :LIMIT " +
            ") GROUP BY dt, gs_logid " +
            " ORDER BY dt DESC, gs_logid desc";

    /**
     * Ranks logs per type by recency and scores them: status types 10, friends 5, find types 0,
     * others -1; only the newest log of a score-10 type survives, LIMIT favours higher scores,
     * then rows are re-sorted by date.
     */
    static String queryLogsTarmara = "SELECT type, finder, logtext, dt FROM ( " +
            "SELECT * FROM ( SELECT geolog.*, RANK() OVER (PARTITION BY id, type ORDER BY dt DESC, gs_logid DESC) AS rnk, " +
            " CASE " +
            " WHEN type IN ('Update Coordinates', 'Temporarily Disable Listing', 'Enable Listing', 'Needs Maintenance', 'Announcement') THEN 10 " +
            "WHEN finder IN (:FRIENDS) then 5 " +
            "WHEN type IN ('Didn''t find it', 'Found it', 'Attended', 'Webcam Photo Taken') then 0 " +
            "ELSE -1 " +
            " END AS ord " +
            "FROM geolog WHERE id = :GCCODE ) WHERE ((rnk=1 and ord>5) OR ord<=5) order by ord desc, dt DESC, gs_logid DESC LIMIT :LIMIT) " +
            "ORDER BY dt DESC, gs_logid DESC;";
}
