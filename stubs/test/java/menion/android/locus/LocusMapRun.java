/*
 * The start: runs the add-on as Locus Map would, under Robolectric with the Locus Map stand-in,
 * one step for each line of the file named by -Dlocus.run (run.sh writes its arguments there).
 * After each step it prints what the stand-in saw (LocusMap.report).
 */
package menion.android.locus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import locus.api.objects.geoData.Point;

@RunWith(RobolectricTestRunner.class)
public class LocusMapRun {

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        LocusMap locus = new LocusMap();
        for (String arg : Files.readAllLines(Paths.get(System.getProperty("locus.run")))) {
            out.println("> " + arg);
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.equals("open")) {
                locus.open();
            } else if (arg.equals("apps")) {
                locus.openFromAppList();
            } else if (arg.equals("update")) {
                locus.update();
            } else if (arg.startsWith("map=")) {
                String[] v = value.split(",");
                locus.map(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Integer.parseInt(v[2]));
            } else if (arg.startsWith("tap=")) {
                locus.tap(value);
            } else if (arg.startsWith("notification=")) {
                locus.tapNotification(value);
            } else if (arg.startsWith("detail=")) {
                Point point = locus.detail(value);
                out.println("detail returned: " + (point == null ? "nothing" : LocusMap.describe(point)));
            } else if (arg.startsWith("pickFolder=")) {
                locus.folder = new File(value);
            } else if (arg.startsWith("pickDocument=")) {
                locus.document = new File(value);
            } else if (arg.startsWith("fetch=")) {
                // as Locus loads a description's image
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(value).openConnection();
                out.println("fetched: " + c.getResponseCode() + " " + c.getContentType() + " "
                        + (c.getResponseCode() == 200 ? c.getInputStream().readAllBytes().length + " bytes" : ""));
            } else if (arg.startsWith("wait=")) {
                Thread.sleep((long) (Double.parseDouble(value) * 1000));
                locus.settle();
            } else if (arg.contains("=")) {
                locus.set(arg.substring(0, arg.indexOf('=')), value);
            } else {
                throw new IllegalArgumentException("unknown step: " + arg);
            }
            locus.report(out);
        }
    }
}
