/*
 * Builds and sends form-encoded ASP.NET asynchronous postbacks. Each argument builder turns the
 * map from Parse.getValidationData plus user input into the field set of one form action: the
 * search button, the page-size dropdown or the fee-status submit. Post then URL-encodes those
 * fields and sends them with browser-like headers. It returns the decompressed response body as
 * text, or an empty string when an I/O error is caught.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier.PostUtil;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class RequestUtil {
    /**
     * Returns "" when the URL is malformed or any I/O step fails, since string starts empty and
     * both exceptions are caught; a null key or value in args makes URLEncoder throw
     * NullPointerException, which is not caught here.
     */
    public String Post(HashMap<String, String> map, Map<String, String> args, String url) {
        String string = "";
        String USER_AGENT = System.getProperty("http.agent");
        try {
            HttpURLConnection urlConnection =
                    (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            urlConnection.setRequestProperty("DNT", "1");
            urlConnection.setRequestProperty("Host", "www.jkssb.nic.in");
            urlConnection.setRequestProperty("Referer", url);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:46.0) Gecko/20100101 Firefox/46.0");
            // These two headers mark the request as an ASP.NET AJAX partial postback, so the
            // server replies with an update-panel delta rather than a full page.
            urlConnection.setRequestProperty("X-MicrosoftAjax", "Delta=true");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        StringBuilder postData = new StringBuilder();
            for (Iterator<Map.Entry<String, String>> iterator = args.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> param = iterator.next();
            // A separator goes only before the second and later pairs, e.g. a=1 and b="x y" give
            // "a=1&b=x+y" or "b=x+y&a=1", since pair order follows HashMap iteration.
            if (postData.length() != 0) postData.append('&');
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

            // The fixed length must be a byte count; after URL encoding every char is ASCII, so
            // here it equals the string length.
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");
            int postDataLength = postDataBytes.length;
            Log.d("POST DATA", postData.toString());
            // Fixed-length mode has to be set before the connection opens; it sends Content-Length
            // and streams the body unbuffered, and writing more or fewer bytes than declared
            // fails.
            urlConnection.setFixedLengthStreamingMode(postDataLength);
            Log.d("HTTP REQUEST PROP", urlConnection.getRequestProperties().toString());
        urlConnection.connect();
        OutputStream os = urlConnection.getOutputStream();
        os.write(postDataBytes);
        os.flush();
        os.close();

        // For an HTTP error status getInputStream throws IOException, so the caller gets ""
        // instead of the error page.
        InputStream is = urlConnection.getInputStream();
        // Asking for Accept-Encoding by hand turns off transparent decompression, so a compressed
        // body is unpacked here.
        if ("gzip".equals(urlConnection.getContentEncoding())) is = new GZIPInputStream(is);
        else if ("deflate".equals(urlConnection.getContentEncoding())) is = new InflaterInputStream(is);
        Scanner s = new Scanner(is);
        // The "\A" delimiter makes the whole stream a single token, so the full body is read at
        // once; an empty body has no token and gives "".
        string = s.useDelimiter("\\A").hasNext() ? s.next() : "";
        s.close();
        Log.d("RESPONSE CODE", String.valueOf(urlConnection.getResponseCode()));
        urlConnection.disconnect();
        is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Fields for pressing the search button: ScriptManager1 names the update panel and the
     * triggering control as panel|control, and the postback state is copied unchanged from the
     * parsed map.
     */
    public Map<String, String> getPostArgs10results(HashMap<String, String> map, String notification, String title, String fromDate, String toDate) {
        Map<String, String> args = new HashMap<>();
        args.put("__ASYNCPOST", "true");
        args.put("__EVENTARGUMENT", "");
        args.put("__EVENTTARGET", "");
        args.put("__EVENTVALIDATION", map.get("__EVENTVALIDATION"));
        args.put("__PREVIOUSPAGE", map.get("__PREVIOUSPAGE"));
        args.put("__VIEWSTATE", map.get("__VIEWSTATE"));
        args.put("__VIEWSTATEENCRYPTED", "");
        args.put("__VIEWSTATEGENERATOR", map.get("__VIEWSTATEGENERATOR"));
        args.put("ctl00$ContentPlaceHolder1$btnSubmit", "Search");
        args.put("ctl00$ContentPlaceHolder1$notification", notification);
        args.put("ctl00$ContentPlaceHolder1$txtFromDate", fromDate);
        args.put("ctl00$ContentPlaceHolder1$txtTitle", title);
        args.put("ctl00$ContentPlaceHolder1$txtToDate", toDate);
        args.put("ctl00$ScriptManager1", "ctl00$ContentPlaceHolder1$UpdatePanel1|ctl00$ContentPlaceHolder1$btnSubmit");
        return args;
    }

    /**
     * Fields for changing the page-size dropdown to 100 rows, showing page 1. __EVENTTARGET names
     * the dropdown. View state and event validation come as arguments rather than from map, so
     * values newer than those on the first parsed page can be sent; previous page and generator
     * still come from map.
     */
    public Map<String, String> getPostArgs100results(HashMap<String, String> map, String viewstate, String eventvalidation, String notification, String title, String fromDate, String toDate) {
        Map<String, String> args = new HashMap<>();
        args.put("__ASYNCPOST", "true");
        args.put("__EVENTARGUMENT", "");
        args.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$ddlPageSize");
        args.put("__EVENTVALIDATION", eventvalidation);
        args.put("__LASTFOCUS", "");
        args.put("__PREVIOUSPAGE", map.get("__PREVIOUSPAGE"));
        args.put("__VIEWSTATE", viewstate);
        args.put("__VIEWSTATEENCRYPTED", "");
        args.put("__VIEWSTATEGENERATOR", map.get("__VIEWSTATEGENERATOR"));
        args.put("ctl00$ContentPlaceHolder1$ddlGotoPage", "1");
        args.put("ctl00$ContentPlaceHolder1$ddlPageSize", "100");
        args.put("ctl00$ContentPlaceHolder1$notification", notification);
        args.put("ctl00$ContentPlaceHolder1$txtFromDate", fromDate);
        args.put("ctl00$ContentPlaceHolder1$txtTitle", title);
        args.put("ctl00$ContentPlaceHolder1$txtToDate", toDate);
        args.put("ctl00$ScriptManager1", "ctl00$ContentPlaceHolder1$UpdatePanel1|ctl00$ContentPlaceHolder1$ddlPageSize");
        return args;
    }

    /**
     * Fields for the fee-status submit: application number, the captcha answer, and the date of
     * birth split across the day, month and year dropdowns, all sent as given with no checking
     * here.
     */
    public Map<String, String> getFeeStatusPostArgs(HashMap<String, String> map, String appNo, String captcha, String day, String month, String year) {
        Map<String, String> args = new HashMap<>();
        args.put("__ASYNCPOST", "true");
        args.put("__EVENTARGUMENT", "");
        args.put("__EVENTTARGET", "");
        args.put("__EVENTVALIDATION", map.get("__EVENTVALIDATION"));
        args.put("__PREVIOUSPAGE", map.get("__PREVIOUSPAGE"));
        args.put("__VIEWSTATE", map.get("__VIEWSTATE"));
        args.put("__VIEWSTATEENCRYPTED", "");
        args.put("__VIEWSTATEGENERATOR", map.get("__VIEWSTATEGENERATOR"));
        args.put("ctl00$ContentPlaceHolder1$ValidatorCalloutExtender8_ClientState", "");
        args.put("ctl00$ContentPlaceHolder1$btnSubmit", "Submit");
        args.put("ctl00$ContentPlaceHolder1$txtApplicationNo", appNo);
        args.put("ctl00$ContentPlaceHolder1$txtCaptcha", captcha);
        args.put("ctl00$ContentPlaceHolder1$userDOB$ddlDay", day);
        args.put("ctl00$ContentPlaceHolder1$userDOB$ddlMonth", month);
        args.put("ctl00$ContentPlaceHolder1$userDOB$ddlYear", year);
        args.put("ctl00$ScriptManager1", "ctl00$ContentPlaceHolder1$UpdatePanel1|ctl00$ContentPlaceHolder1$btnSubmit");
        return args;
    }
}
