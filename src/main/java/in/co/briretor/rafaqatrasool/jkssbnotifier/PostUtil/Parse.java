/*
 * Gathers the state an ASP.NET form post needs. A cookie manager that accepts all cookies becomes
 * the process-wide default, and the site root is fetched once so it can set a session cookie. The
 * given page is then read with Jsoup for its hidden postback fields and its captcha image address.
 * RequestUtil's argument builders read this map back by the same keys.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier.PostUtil;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Parse {
    public HashMap<String, String> getValidationData(String url) throws IOException {
        HashMap<String, String> map = new HashMap<>();
        String cookieName = null;
        try {
            CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(manager);
            URL cookieURL = new URL("http://www.jkssb.nic.in/");
            URLConnection yc = cookieURL.openConnection();
            yc.getInputStream().close();
            CookieStore cookieJar = manager.getCookieStore();
            List<HttpCookie> cookies = cookieJar.getCookies();
            // Only the first stored cookie is kept, in its name=value text form; with no cookie,
            // get(0) throws, the catch swallows it and COOKIE maps to null.
            cookieName = cookies.get(0).toString();
        } catch (Exception e) {e.printStackTrace();}
        Document doc = Jsoup.connect(url).get();
        Elements eventVal = doc.select("#__EVENTVALIDATION");
        Elements viewState = doc.select("#__VIEWSTATE");
        Elements viewStateGen = doc.select("#__VIEWSTATEGENERATOR");
        Elements previousPage = doc.select("#__PREVIOUSPAGE");
        Elements captchaUrl = doc.select("img[src*=CaptchaImage.axd?guid=]");
        // val() gives the value attribute of the first matched element, or an empty string when
        // the selector finds nothing, so these keys are never null.
        map.put("__EVENTVALIDATION", eventVal.val());
        map.put("__PREVIOUSPAGE", previousPage.val());
        map.put("__VIEWSTATE", viewState.val());
        map.put("__VIEWSTATEGENERATOR", viewStateGen.val());
        map.put("COOKIE", cookieName);
        map.put("CAPTCHAURL", captchaUrl.attr("abs:src"));
        return map;
    }
}
