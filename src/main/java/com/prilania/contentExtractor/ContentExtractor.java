package com.prilania.contentExtractor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.utils.FileUtils;
import com.prilania.urlchecker_amazon.utils.HtmlUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.util.HttpUtil;

/**
 * Keeps, per URL, the last page's HTML, the current and previous validation text and the page's
 * icon, as files under the app's files folder, and works out the validation text from the HTML.
 */
public class ContentExtractor {
    private static final String HTML = ".html";
    private static final String CURRENT = ".current";
    private static final String PREVIOUS = ".previous";
    private static final String ICON = ".icon";

    private static ContentExtractor instance;

    public static synchronized ContentExtractor getContentExtractor(Context context) {
        if (instance == null) {
            instance = new ContentExtractor();
        }
        return instance;
    }

    /**
     * Downloads the page and stores its HTML. Nothing changes when the download fails.
     *
     * @param keepPrevious whether the current validation text becomes the previous one first.
     */
    public void fetchAndCacheContent(Context context, MonitoredUrl url, boolean keepPrevious)
            throws IOException {
        String html = HttpUtil.download(new URL(url.getUrl()));
        if (keepPrevious) {
            File previous = file(context, url, PREVIOUS);
            previous.delete();
            file(context, url, CURRENT).renameTo(previous);
        }
        write(context, url, HTML, html);
    }

    /**
     * Downloads the image that the stored page's og:image meta names, else the host's favicon.
     *
     * @param onlyIfMissing whether an icon already stored is kept.
     */
    public void fetchAndCacheIcon(Context context, MonitoredUrl url, boolean onlyIfMissing)
            throws IOException {
        File icon = file(context, url, ICON);
        if (onlyIfMissing && icon.exists()) {
            return;
        }
        URL page = new URL(url.getUrl());
        String html = getCurrentHtml(context, url);
        Element meta = html == null ? null : Jsoup.parse(html).selectFirst("meta[property=og:image]");
        URL image = meta == null ? new URL(page, "/favicon.ico") : new URL(page, meta.attr("content"));
        FileUtils.writeFile(HttpUtil.downloadBytes(image), icon.getPath());
    }

    /**
     * Makes the current validation text from the stored HTML: the price sector for
     * OK_IF_SECTOR_CHANGED, the body text for the other rules. When none is found, none is stored.
     */
    public void evaluateRuleResult(Context context, MonitoredUrl url) throws IOException {
        String html = getCurrentHtml(context, url);
        String text = null;
        if (html != null && url.getRule() == MonitoredUrl.ValidationMode.OK_IF_SECTOR_CHANGED) {
            Element sector = Jsoup.parse(html).body().selectFirst("[id*=price], [class*=price]");
            text = sector == null ? null : sector.text();
        } else if (html != null) {
            text = HtmlUtils.extractBody(html);
        }
        if (text == null) {
            file(context, url, CURRENT).delete();
        } else {
            write(context, url, CURRENT, text);
        }
    }

    public String getCurrentHtml(Context context, MonitoredUrl url) {
        return readText(context, url, HTML);
    }

    public String getCurrentValidationText(Context context, MonitoredUrl url) {
        return readText(context, url, CURRENT);
    }

    public String getPreviousValidationText(Context context, MonitoredUrl url) {
        return readText(context, url, PREVIOUS);
    }

    public Bitmap getCurrentIcon(Context context, MonitoredUrl url) {
        byte[] icon = read(context, url, ICON);
        return icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
    }

    public void deleteAllContent(Context context, MonitoredUrl url) {
        for (String kind : new String[] {HTML, CURRENT, PREVIOUS, ICON}) {
            file(context, url, kind).delete();
        }
    }

    /**
     * The file of one kind of content of a URL: content is keyed by the URL, not the check.
     */
    private static File file(Context context, MonitoredUrl url, String kind) {
        File folder = new File(context.getFilesDir(), "content");
        folder.mkdirs();
        String key = UUID.nameUUIDFromBytes(url.getUrl().getBytes(StandardCharsets.UTF_8)).toString();
        return new File(folder, key + kind);
    }

    private static void write(Context context, MonitoredUrl url, String kind, String text)
            throws IOException {
        FileUtils.writeFile(text.getBytes(StandardCharsets.UTF_8), file(context, url, kind).getPath());
    }

    private static String readText(Context context, MonitoredUrl url, String kind) {
        byte[] content = read(context, url, kind);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    /**
     * @return the content, null when none is stored.
     */
    private static byte[] read(Context context, MonitoredUrl url, String kind) {
        File file = file(context, url, kind);
        try {
            return file.exists() ? FileUtils.readFile(file.getPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
