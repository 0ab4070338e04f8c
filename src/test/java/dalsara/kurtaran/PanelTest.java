/*
 * Headless tests of the Ders Kurtaran panel and the Uyarı strip's arguments: requests dropped for
 * the service, and refresh() following the service and its event log. dk.run points under target/
 * (pom.xml); status is made the way show() makes it.
 */
package dalsara.kurtaran;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalsara.ui.Kit;

import java.awt.Font;
import java.awt.HeadlessException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The panel's files sit under Panel.RUN: REQ is the request folder, whose presence the panel reads
 * as the service running, and EVENTS is a log with one JSON object per line. Each test starts from
 * an empty run folder and a fresh status label, then calls request() or refresh() and checks the
 * label text and colour and the list model.
 */
class PanelTest {

    final Panel p = new Panel();

    @BeforeEach
    void emptyRunDirectory() throws Exception {
        Files.deleteIfExists(Panel.EVENTS.toPath());
        if (Panel.REQ.isDirectory()) for (File f : Panel.REQ.listFiles()) Files.delete(f.toPath());
        // The folder is deleted only after its files, since Files.delete fails on a non-empty
        // directory.
        Files.deleteIfExists(Panel.REQ.toPath());
        Panel.RUN.mkdirs();
        p.status = Kit.label("", Font.BOLD, 15, Kit.GREEN);
    }

    @Test
    void buttonDropsRequestForTheService() throws Exception {
        Panel.REQ.mkdir();
        // The first argument is the key written into the file name and body; the second is the
        // readable name used in the message.
        p.request("tarayici", "tarayıcı");
        File[] req = Panel.REQ.listFiles();
        assertEquals(1, req.length);
        // The name is exactly 13 digits, a hyphen, the key and .req.
        assertTrue(req[0].getName().matches("\\d{13}-tarayici\\.req"), req[0].getName());
        assertEquals("tarayici", Files.readString(req[0].toPath()));
        String sent = "İstek gönderildi: tarayıcı. Birkaç saniye içinde düzeltilecek.";
        assertEquals(sent, p.status.getText());
        // The confirmation outlives the next refresh.
        p.refresh();
        assertEquals(sent, p.status.getText());
    }

    @Test
    void serviceDownWarnsAndWritesNothing() {
        // The warning dialog cannot open headless, which shows that it was asked for.
        assertThrows(HeadlessException.class, () -> p.request("ses", "ses"));
        // Nothing at all is written under RUN, not even the request folder.
        assertEquals(List.of(), List.of(Panel.RUN.list()));
    }

    @Test
    void refreshFollowsServiceAndEventLog() throws Exception {
        p.refresh();
        assertEquals("Servis çalışmıyor: sudo systemctl start ders-kurtaran", p.status.getText());
        assertEquals(Kit.RED, p.status.getForeground());
        assertEquals(List.of("Henüz bir sorun yaşanmadı."), Collections.list(p.model.elements()));

        Panel.REQ.mkdir();
        // Three events: one complete, one without baslik and one without t.
        Files.writeString(Panel.EVENTS.toPath(),
                "{\"t\": 1700000000, \"baslik\": \"Ses düzeltildi\", \"mesaj\": \"Ses \\\"açık\\\"\"}\n"
                + "{\"t\": 1700000060, \"mesaj\": \"başlıksız\"}\n"
                + "{\"baslik\": \"Dokunmatik düzeltildi\", \"mesaj\": \"tamam\"}\n");
        p.refresh();
        assertEquals("Servis çalışıyor. Sorunlar kendiliğinden düzeltilir.", p.status.getText());
        assertEquals(Kit.GREEN, p.status.getForeground());
        // The expected time is formatted in the JVM's default zone, the same way the panel formats
        // it, rather than written out.
        String when = new SimpleDateFormat("dd.MM HH:mm").format(new Date(1700000000000L));
        // The list is newest first, an event without t gets an empty time column, the event
        // without baslik is left out, and the escaped quotes come back as plain quotes.
        assertEquals(List.of("   Dokunmatik düzeltildi — tamam", when + "   Ses düzeltildi — Ses \"açık\""),
                Collections.list(p.model.elements()));
    }

    @Test
    void listKeepsTheNewestThirty() throws Exception {
        List<String> log = new ArrayList<>();
        for (int i = 1; i <= 40; i++) log.add("{\"baslik\": \"olay " + i + "\", \"mesaj\": \"\"}");
        Files.write(Panel.EVENTS.toPath(), log);
        p.refresh();
        assertEquals(30, p.model.size());
        assertEquals("   olay 40 — ", p.model.get(0));
        // Of 40 lines, only the last 30 remain in reverse order, so olay 40 is first and olay 11
        // is last.
        assertEquals("   olay 11 — ", p.model.get(29));
    }

    @Test
    void stripArgumentsPlainOrBase64() {
        String[] a = { "SES", "b64:" + Base64.getEncoder().encodeToString(
                "İNTERNET YENİLENEMİYOR: ağ kablosu çıkmış".getBytes(StandardCharsets.UTF_8)), "b64:%%" };
        // Plain text is returned as is, b64: text is decoded as UTF-8, undecodable base64 and an
        // index past the end both give the default.
        assertEquals("SES", Uyari.arg(a, 0, "yok"));
        assertEquals("İNTERNET YENİLENEMİYOR: ağ kablosu çıkmış", Uyari.arg(a, 1, "yok"));
        assertEquals("yok", Uyari.arg(a, 2, "yok"));
        assertEquals("yok", Uyari.arg(a, 3, "yok"));
    }
}
