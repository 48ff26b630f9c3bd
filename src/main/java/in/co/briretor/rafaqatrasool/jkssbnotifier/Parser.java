/*
 * Downloads a page with Jsoup and turns its links into rows of notification text and absolute URL.
 * The rows come either from the list items inside one selected section or from every link on the
 * page.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Parser {

    Context context;

    public Parser(Context context){
        this.context=context;
    }
    public Parser() {

    }

    /**
     * Blocking HTTP GET that parses the response as HTML, so it must run off the main thread as
     * ReadTask does; network and HTTP errors come out as IOException.
     */
    public org.jsoup.nodes.Document getDoc(String url) throws IOException {
        return Jsoup.connect(url).get();
    }

    public ArrayList<HashMap<String, String>> fetchData(Document document, String div_id) {
        ArrayList<HashMap<String, String>> listViewData = new ArrayList<>();

        try {
            // Each li under the selected block gives one row. text joins the text of every anchor
            // in the item, and attr takes the first anchor's href resolved against the page URL;
            // an item with no anchor gives two empty strings. A null document throws here and
            // yields an empty list.
            Elements elem = document.select(div_id).select("li");

            // Iterate over every tag
            for (Element text : elem) {

                Elements link = text.select("a[href]");

                //----------------------------------------------------------
                HashMap<String, String> listViewRow = new HashMap<>();
                listViewRow.put("notification", link.text());
                listViewRow.put("link", link.attr("abs:href"));
                listViewData.add(listViewRow);
                //----------------------------------------------------------
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return listViewData;
    }

    public ArrayList<HashMap<String, String>> fetchSyllabus(Document document) {
        ArrayList<HashMap<String, String>> listViewData = new ArrayList<>();
        Elements elem = document.select("a[href]");
        for (Element link : elem) {
            HashMap<String, String> listViewRow = new HashMap<>();
            listViewRow.put("notification", link.text());
            listViewRow.put("link", link.attr("abs:href"));
            listViewData.add(listViewRow);
        }

        try {
            // An empty result makes get(0) throw; the catch stops that from failing the call.
            Log.d("CHECKING FETCH--", listViewData.get(0).get("notification"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listViewData;
    }

    static {
        // Disable SNI for HTTPS connections
        System.setProperty("jsse.enableSNIExtension", "false");
    }
}
