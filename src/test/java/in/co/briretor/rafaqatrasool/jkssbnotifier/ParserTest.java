/*
 * Tests Parser.fetchData on a small page parsed with a base URL. Only the list items under the
 * selected section become rows, each row a map with notification text and a link, and a null page
 * gives an empty list.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

/**
 * The rule that turns a section of the home page into rows.
 */
public class ParserTest {

    @Test
    public void fetchDataGivesARowPerListItemOfTheSectionWithAbsoluteLinks() {
        Document page = Jsoup.parse("<div id=\"order\"><ul><li><a href=\"../Docs/a.pdf\">Order A</a></li>"
                + "<li>No link</li></ul></div><div id=\"other\"><ul><li><a href=\"b.pdf\">B</a></li></ul></div>",
                "https://jkssb.nic.in/Static/Home.htm");

        ArrayList<HashMap<String, String>> rows = new Parser().fetchData(page, "#order");

        assertEquals(2, rows.size());
        assertEquals("Order A", rows.get(0).get("notification"));
        // The base URL lets the relative ../Docs/a.pdf climb out of Static to the site root, which
        // gives /Docs/a.pdf.
        assertEquals("https://jkssb.nic.in/Docs/a.pdf", rows.get(0).get("link"));
        assertEquals("", rows.get(1).get("link"));
        assertTrue(new Parser().fetchData(null, "#order").isEmpty());
    }
}
