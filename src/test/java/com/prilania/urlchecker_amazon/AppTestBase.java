package com.prilania.urlchecker_amazon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import com.prilania.urlchecker_amazon.data.UrlDatabase;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.services.CheckerService;
import com.prilania.urlchecker_amazon.utils.HttpUtils;
import com.prilania.urlchecker_amazon.validation.ValidationAgent;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the phone would (the list, then the service it starts), stores checks and
 * serves pages on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected UrlDatabase db;
    protected ServiceController<CheckerService> service;
    /** Pages served by path; a missing path answers 404. */
    protected final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void startApplication() {
        CheckerService.serviceRunning = false;
        CheckerService.checkingEnabled = true;
        app = RuntimeEnvironment.getApplication();
        db = ValidationAgent.getInstance().getDatabase();
    }

    @After
    public void stopAll() {
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        db.close();
    }

    /** The list screen, with the checker service that it starts running. */
    protected ActivityController<ListUrlsActivity> startList() {
        ActivityController<ListUrlsActivity> list = Robolectric.buildActivity(ListUrlsActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(CheckerService.class, started).create().startCommand(0, 1);
        }
        idle();
        return list;
    }

    protected static ListView listOf(ActivityController<ListUrlsActivity> list) {
        return list.get().findViewById(R.id.check_url_list);
    }

    /** Stores a price check, checked a moment ago, that the timer checks whatever the network. */
    protected MonitoredUrl addCheck(String title, String url) {
        MonitoredUrl check = new MonitoredUrl();
        check.setTitle(title);
        check.setUrl(url);
        check.setCategory(HttpUtils.getHost(url));
        check.setRule(MonitoredUrl.ValidationMode.OK_IF_SECTOR_CHANGED);
        check.setRegexp(".");
        check.setOnlyWhenOnline(false);
        check.setLastChecked(Calendar.getInstance());
        db.saveCheck(check);
        return check;
    }

    /** Serves a page, and gives its URL (a URL with "amazon" in it, so the app can check it). */
    protected String serve(String path, String body) throws Exception {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    protected String serve(String path, byte[] body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] page = pages.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
                if (page != null) {
                    exchange.getResponseBody().write(page);
                }
                exchange.close();
            });
            server.start();
        }
        pages.put("/amazon" + path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/amazon" + path;
    }

    protected static String productPage(String price) {
        return "<html><head><meta property=\"og:image\" content=\"/amazon/icon.png\"></head><body><h1>Product</h1>"
                + "<div id=\"corePrice\"><span>" + price + "</span></div><p>Reviews</p></body></html>";
    }

    /** Runs the main thread's work until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps a button of the dialog showing; the dialog hands the tap on through the main thread. */
    protected static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
