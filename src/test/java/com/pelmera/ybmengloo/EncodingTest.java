package com.pelmera.ybmengloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Stored values and request parameters are encoded so that they come through. */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest {
    @Test
    public void storedValuesReadBackButAreNotStoredPlain() throws Exception {
        Harness.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        YBMEnglooPreference.putValue(app, "phone_number", "01012345678");
        YBMEnglooPreference.putValue(app, "child_name_key", "김하늘");
        assertEquals("01012345678", YBMEnglooPreference.getValue(app, "phone_number"));
        assertEquals("김하늘", YBMEnglooPreference.getValue(app, "child_name_key"));
        assertEquals("", YBMEnglooPreference.getValue(app, "manager_id_save"));
        String stored = app.getSharedPreferences(PreferencesValues.PREFERENCES_NAME, Context.MODE_PRIVATE).getString("child_name_key", "");
        assertFalse(stored.isEmpty() || stored.contains("김하늘"));
    }

    @Test
    public void encryptedParametersReachTheStandIn() throws Exception {
        Harness.awaitStandIn();
        WebUtil web = new WebUtil(RuntimeEnvironment.getApplication());
        web.setParam("type", "1");
        web.setParam("phone", "01087654321");
        web.setParam("encrypt", "1");
        assertFalse(web.getParam().get("phone").contains("01087654321"));
        Object[] answer = XmlParser.post(RuntimeEnvironment.getApplication(),
                "https://www.login-server.example/mobile/engloo/App_PIN.asp", web.getParam(), 0);
        assertEquals("1", answer[0]);
        List<String> received = Harness.requests("App_PIN.asp");
        assertTrue(received.get(received.size() - 1).contains("phone=01087654321"));
    }

    @Test
    public void aGetAnswerWhoseTypeNamesNoCharsetIsReadAsUtf8() throws Exception {
        byte[] xml = ("<?xml version='1.0' encoding='utf-8'?>\n<server isok='0' androidVer='30' pad='0' todate='20250301'>\n"
                + "<errorcode>1</errorcode> <errordesc>학생 정보를 찾을 수 없습니다.</errordesc> </server>\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        server.start();
        try {
            Object[] answer = XmlParser.get("http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/engloo/App_check.asp", XmlParser.BASIC_PARSER);
            assertEquals("0", answer[0]);
            assertEquals("학생 정보를 찾을 수 없습니다.", answer[2]);
        } finally {
            server.stop(0);
        }
    }
}
