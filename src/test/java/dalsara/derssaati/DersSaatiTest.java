/*
 * Headless tests of Ders Saati: one instance only, zil.txt read and written, the status compute()
 * derives from the bells and the clock, and the chime at lesson boundaries. The config folder lies
 * under target/ (pom.xml sets XDG_CONFIG_HOME for the tests).
 */
package dalsara.derssaati;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dalsara.ui.Kit;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Each test works on one DersSaati and reads its bells, chime, status, detail, tone and progress
 * fields after load() or compute(). file() replaces the store file and reloads, and at() rebuilds
 * the bells around the current clock before computing. The clock-bound tests skip themselves late
 * in the day, and the chime test also skips on weekends. The single-instance test takes the lock
 * in this JVM first, then starts a second JVM on the same class path and expects it to end within
 * 30 seconds having printed nothing.
 */
class DersSaatiTest {

    final DersSaati d = new DersSaati();

    void file(String text) throws Exception {
        // The whole file is replaced before reloading, so each call sees only the given text.
        Files.writeString(d.store.toPath(), text);
        d.load();
    }

    /** Lessons from minute offsets around now (start, end, start, end, ...), then compute(). */
    String at(int... min) {
        // One clock reading serves every pair, so each start and end keep their exact distance;
        // at(-10, 30) is a lesson that began 10 minutes ago and ends in 30.
        LocalTime now = LocalTime.now();
        d.bells.clear();
        for (int i = 0; i < min.length; i += 2)
            d.bells.add(new LocalTime[] { now.plusMinutes(min[i]), now.plusMinutes(min[i + 1]) });
        d.compute();
        return d.status + " | " + d.detail;
    }

    @Test
    void secondStartExitsWhileFirstRuns() throws Exception {
        // The lock stays held for the rest of this JVM, because Kit keeps it in a static field.
        assertTrue(Kit.singleInstance("ders-saati"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), DersSaati.class.getName())
                .redirectErrorStream(true).start();
        // waitFor gives false on timeout, so a second start that keeps running fails here.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // A start that got past the lock would fail to open its window here and print that.
        assertEquals("", new String(p.getInputStream().readAllBytes()));
    }

    @Test
    void scheduleFromFile() throws Exception {
        // The comment, the blank line and the unparsable line give no lesson, spaces around the
        // dash are accepted, and zil=kapali turns the chime off.
        file("# yorum\n\n8:30 - 9:10\nbozuk satır\n10:00-10:40\nzil=kapali\n");
        assertEquals(2, d.bells.size());
        assertArrayEquals(new LocalTime[] { LocalTime.of(8, 30), LocalTime.of(9, 10) }, d.bells.get(0));
        assertArrayEquals(new LocalTime[] { LocalTime.of(10, 0), LocalTime.of(10, 40) }, d.bells.get(1));
        assertFalse(d.chime);
        // A file without zil=kapali turns the chime back on, so load() does not carry over the
        // earlier setting.
        file("9:00-9:40\n");
        assertTrue(d.chime);
    }

    @Test
    void defaultsWhenFileMissingOrAllBad() throws Exception {
        Files.deleteIfExists(d.store.toPath());
        d.load();
        assertEquals(8, d.bells.size());
        assertArrayEquals(new LocalTime[] { LocalTime.of(14, 50), LocalTime.of(15, 30) }, d.bells.get(7));
        // Hour 25 cannot be parsed, so no line is valid and the eight defaults come back.
        file("# yorum\nbozuk\n25:00-26:00\n");
        assertEquals(8, d.bells.size());
    }

    @Test
    void savedTextIsTheScheduleInForce() {
        d.saveText("7:50 - 8:30\nzil=kapali\n");
        // A second instance reading the disk must agree with d, so saveText() both writes the
        // store and applies it.
        DersSaati again = new DersSaati();
        again.load();
        for (DersSaati x : new DersSaati[] { d, again }) {
            assertEquals(1, x.bells.size());
            assertArrayEquals(new LocalTime[] { LocalTime.of(7, 50), LocalTime.of(8, 30) }, x.bells.get(0));
            assertFalse(x.chime);
        }
    }

    @Test
    void statusOfTheMoment() {
        LocalTime now = LocalTime.now();
        // Offsets of up to 90 minutes must stay within today.
        assumeTrue(now.isAfter(LocalTime.of(2, 0)) && now.isBefore(LocalTime.of(22, 0)));
        DayOfWeek dw = LocalDate.now().getDayOfWeek();
        if (dw == DayOfWeek.SATURDAY || dw == DayOfWeek.SUNDAY) {
            assertEquals("Hafta sonu | İyi dinlenmeler", at(-10, 30));
            assertEquals(Kit.MUTED, d.tone);
            return;
        }
        // Progress is 10 of 40 minutes elapsed, 0.25.
        assertEquals("1. ders | 30 dk kaldı", at(-10, 30));
        assertEquals(Kit.NAVY, d.tone);
        assertEquals(0.25f, d.progress, 0.01f);
        assertEquals("1. ders | 1 dk kaldı", at(-10, 1));
        assertEquals(new Color(0xD97706), d.tone);
        assertEquals("Okul başlamadı | 1. ders 10 dk sonra", at(10, 50));
        assertEquals(Kit.BLUE, d.tone);
        // The break runs 10 minutes with 5 left, so progress is 0.5.
        assertEquals("Teneffüs | 2. ders 5 dk sonra", at(-50, -5, 5, 45));
        assertEquals(Kit.GREEN, d.tone);
        assertEquals(0.5f, d.progress, 0.01f);
        // A 30-minute gap is named differently from the 10-minute gap above.
        assertEquals("Öğle arası | 2. ders 15 dk sonra", at(-90, -15, 15, 55));
        assertEquals("Dersler bitti | Yarın görüşmek üzere", at(-50, -10));
    }

    @Test
    void chimesOncePerBoundaryAndNeverWhenOff() throws Exception {
        // compute() gives no lessons, and so no chime, on the weekend.
        assumeTrue(LocalDate.now().getDayOfWeek().getValue() < 6 && LocalTime.now().isBefore(LocalTime.of(23, 0)));
        // The headless toolkit beeps by writing BEL to System.out.
        PrintStream out = System.out;
        ByteArrayOutputStream beeps = new ByteArrayOutputStream();
        System.setOut(new PrintStream(beeps, true));
        try {
            LocalTime now = LocalTime.now();
            // The lesson ends one second after now, inside the sleep below.
            d.bells.add(new LocalTime[] { now.minusMinutes(10), now.plusSeconds(1) });
            d.compute();
            d.compute();
            Thread.sleep(1500);
            // The test fixes a total of three BEL bytes from two back-to-back compute() calls and
            // the end passing, not which call makes each one.
            assertEquals(3, count(beeps));
            file("zil=kapali\n");
            // set(0) relies on the reload above leaving at least one lesson.
            d.bells.set(0, new LocalTime[] { now.plusSeconds(1), now.plusMinutes(40) });
            d.compute();
            Thread.sleep(1500);
            assertEquals(3, count(beeps));
        } finally {
            // System.out is restored even when an assertion fails.
            System.setOut(out);
        }
    }

    static int count(ByteArrayOutputStream b) {
        int n = 0;
        for (byte x : b.toByteArray()) if (x == 7) n++;
        return n;
    }
}
