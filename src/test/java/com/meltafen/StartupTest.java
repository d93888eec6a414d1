/*
 * Tests AppConfig's start-up work: storing the remote config, picking API and pay nodes, and
 * sending the one-time activation. Each test gets its own StubServer serving files from a fresh
 * temp directory, so version and config files can be written, altered or deleted per case.
 * checkVersion calls CheckVersion with a "|"-separated list of config URLs and waits for either
 * callback. Results show which server was used, whether a version was stored or kept, and how
 * often activation was recorded.
 */
package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltafen.utils.APINodeTools;
import com.meltafen.utils.AnalyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends SdkTestBase {
    /**
     * Root directory the StubServer serves files from.
     */
    private Path data;
    private StubServer server;
    /**
     * Written by the CheckVersion callback; null means neither callback has run yet.
     */
    private String result;

    @Before
    public void startOwnConfigServer() throws Exception {
        data = Files.createTempDirectory("config");
        // Port 0 lets the server take any free port; getPort then tells the tests which one.
        server = new StubServer(0, data);
        server.start();
    }

    @After
    public void stopOwnConfigServer() {
        server.stop();
    }

    private void serve(String version, String json) throws Exception {
        // The version file and its config share the game id 1001 and channel googleplay in their
        // paths; the config name adds the version, such as googleplay_2.json.
        Path versionFile = data.resolve("Android/Version/1001/googleplay.txt");
        Files.createDirectories(versionFile.getParent());
        Files.writeString(versionFile, version);
        Path configFile = data.resolve("Android/Config/1001/googleplay_" + version + ".json");
        Files.createDirectories(configFile.getParent());
        // A null json writes only the version file, leaving that version's config missing.
        if (json != null)
            Files.writeString(configFile, json);
    }

    private String checkVersion(String configUrls) {
        // Cleared first so the wait cannot end on a previous call's result.
        result = null;
        AppConfig.init().CheckVersion("1001", "googleplay", configUrls, new GMInterface.AppConfigCallback() {
            @Override
            public void OnSuccess() {
                result = "OnSuccess";
            }

            @Override
            public void OnError() {
                result = "OnError";
            }
        });
        waitFor("the config check", () -> result != null);
        return result;
    }

    @Test
    public void startUpStoresConfigChoosesNodesAndActivates() {
        waitForConfig();
        AppConfig config = AppConfig.init();
        assertEquals("1", config.get("Version"));
        assertEquals("http://localhost", config.get("ConfigURI"));
        assertEquals("http://localhost/user", config.get("AppUserDomain"));
        assertEquals("1", config.get("OpenFloatMenu"));
        // The nodes are chosen after the config arrives, so they are waited for rather than read
        // at once.
        waitFor("the API node", () -> config.get("APIDomain").equals("http://localhost/api"));
        waitFor("the pay node", () -> config.get("PayAPIURL").equals("http://localhost/pay"));
        waitFor("the activation", () -> AppData.init().get("Analy_Activate").equals("1"));
    }

    @Test
    public void newVersionIsStoredAndSameVersionIsNotDownloadedAgain() throws Exception {
        waitForConfig();
        String local = "http://localhost:" + server.getPort();
        serve("2", "{\"Task_ShareEventId\":\"share_2\"}");
        // Port 1 refuses connections, so the second URL answers; it is then stored as ConfigURI
        // with version 2 and its settings.
        assertEquals("OnSuccess", checkVersion("http://localhost:1|" + local));
        assertEquals("2", AppConfig.init().get("Version"));
        assertEquals("share_2", AppConfig.init().get("Task_ShareEventId"));
        assertEquals(local, AppConfig.init().get("ConfigURI"));

        // With the config file gone, success can only come from not downloading version 2 again.
        Files.delete(data.resolve("Android/Config/1001/googleplay_2.json"));
        assertEquals("OnSuccess", checkVersion(local));
        assertEquals("2", AppConfig.init().get("Version"));
    }

    @Test
    public void malformedConfigOrEveryServerDownGivesOnError() throws Exception {
        waitForConfig();
        // The JSON is cut off, so parsing fails; OnError is reported and version 1 is kept.
        serve("3", "{\"Task_ShareEventId\":");
        assertEquals("OnError", checkVersion("http://localhost:" + server.getPort()));
        assertEquals("1", AppConfig.init().get("Version"));
        // Both ports refuse, so every URL in the list fails.
        assertEquals("OnError", checkVersion("http://localhost:1|http://localhost:2"));
        assertEquals("1", AppConfig.init().get("Version"));
    }

    @Test
    public void activationIsSentOnce() throws Exception {
        waitFor("the activation", () -> AppData.init().get("Analy_Activate").equals("1"));
        String local = "http://localhost:" + server.getPort();
        // The analysis URL is pointed at this test's server; the static String field, which
        // SdkTestBase resets as a cache, is emptied so the next read sees the stored value.
        AppConfig.init().set("AnalysisURL", local + "/api/Analysis/Log?Action=[Action]&GameId=[GameId]");
        setStatic(AppConfig.class, "AnalysisURL", "");
        // The flag is already "1", so this call is expected to send nothing.
        AnalyUtil.init(null).Activate();
        AppData.init().set("Analy_Activate", "");
        // With the flag cleared, two quick calls plus one after the flag returns to "1" must still
        // produce a single recorded activation.
        AnalyUtil.init(null).Activate();
        AnalyUtil.init(null).Activate();
        waitFor("the activation", () -> AppData.init().get("Analy_Activate").equals("1"));
        AnalyUtil.init(null).Activate();
        try (InputStream in = new URL(local + "/api/Analysis/Records?Action=Activate").openStream()) {
            String records = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Splitting on the quoted key counts one piece more than occurrences; one record gives
            // two pieces, so the check is 1.
            assertEquals(records, 1, records.split("\"Action\"").length - 1);
        }
    }

    @Test
    public void regionNodeWithSchemeReplacesOnlyTheHost() throws Exception {
        waitForConfig();
        // The start-up's own node checks must finish first so they cannot overwrite the values set
        // below.
        waitFor("the start-up's node checks", () -> AppData.init().getLong("DynamicDomainLastTime", 0) != 0
                && AppData.init().getLong("DynamicPayDomainLastTime", 0) != 0);
        // Zeroing the last-check times makes the following setBest calls check the nodes again.
        AppData.init().set("DynamicDomainLastTime", "0");
        AppData.init().set("DynamicPayDomainLastTime", "0");
        // The .invalid domain never resolves, and the host carries the device's country code.
        String host = "node-" + Locale.getDefault().getCountry().toLowerCase() + ".invalid";
        AppConfig.init().set("APIDomains", "https://" + host);
        AppConfig.init().set("PayAPIDomains", "https://" + host);
        setStatic(AppConfig.class, "APIDomains", "");
        setStatic(AppConfig.class, "PayAPIDomains", "");
        APINodeTools.setBestAPINode();
        APINodeTools.setBestPayAPINode();
        // Only the host is taken from the https node; the http scheme and the /api and /pay paths
        // stay.
        assertEquals("http://" + host + "/api", AppConfig.init().getAPIDomain());
        assertEquals("http://" + host + "/pay", AppConfig.init().getPayAPIURL());
    }
}
