/*
 * A desktop bell-schedule indicator: it reads lesson start and end times from a text file, falling
 * back to the built-in list, and every second works out whether the current moment is in a lesson,
 * a break, before school, after school or the weekend. compute() turns that into the status,
 * detail, colour and progress fields, and the small always-on-top pill window paints them.
 * Clicking the pill toggles a panel that lists today's lessons, with buttons to edit the times or
 * exit; dragging moves the pill and closes the panel. Edits are written back to the file and
 * reloaded, and three beeps mark each lesson boundary unless a "zil=kapali" line turns them off.
 * load() must run before compute(), which reads bells.
 */
package dalsara.derssaati;

import dalsara.ui.Kit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Ders Saati — zil göstergesi: şu an ne olduğu ve ne kadar kaldığı.
 */
public final class DersSaati {

    /**
     * Used when the file cannot be read or yields no valid line; entries have no spaces around the
     * dash because the fallback in load splits on a bare "-".
     */
    static final String[] DEFAULT = {
        "08:30-09:10", "09:20-10:00", "10:10-10:50", "11:00-11:40",
        "11:50-12:30", "13:10-13:50", "14:00-14:40", "14:50-15:30"
    };

    final File store = new File(Kit.configDir("ders-saati"), "zil.txt");
    /**
     * Each element is {start, end}. Entries keep file order and are not sorted, and compute treats
     * that order as chronological.
     */
    final List<LocalTime[]> bells = new ArrayList<>();
    JWindow pill, panel;
    boolean chime = true;
    /**
     * Boundary of the last chime: 2i+1 for the end of lesson i, 2i for its start. This stops
     * repeat beeps when two timer ticks land in the same final second.
     */
    int lastChimeKey = -1;

    String status = "", detail = "";
    Color tone = Kit.NAVY;
    float progress = 0f;

    void load() {
        List<String> lines;
        // Any read failure, including a missing file on first run, substitutes the default lines,
        // which then pass through the same parsing below. Bytes that are not UTF-8 are read as
        // U+FFFD, so they spoil only their own line.
        try { lines = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8)
                .lines().toList(); }
        catch (Exception e) { lines = Arrays.asList(DEFAULT); }
        bells.clear();
        // Reset on every load, so deleting the "zil=kapali" line turns the chime back on.
        chime = true;
        for (String ln : lines) {
            String t = ln.trim();
            if (t.startsWith("#") || t.isEmpty()) continue;
            if (t.equals("zil=kapali")) { chime = false; continue; }
            // Tolerates spaces around the dash: "8:30 - 9:10" gives {"8:30", "9:10"}. A line
            // without a dash gives one part, so p[1] throws and the catch skips the line.
            String[] p = t.split("\\s*-\\s*");
            try {
                bells.add(new LocalTime[] { LocalTime.parse(pad(p[0])), LocalTime.parse(pad(p[1])) });
            } catch (Exception ignored) { /* hatalı satır atlanır */ }
        }
        // If every line was a comment or invalid, the defaults are restored, so bells is never
        // empty after load.
        if (bells.isEmpty())
            for (String d : DEFAULT) {
                String[] p = d.split("-");
                bells.add(new LocalTime[] { LocalTime.parse(p[0]), LocalTime.parse(p[1]) });
            }
    }

    /**
     * Adds a leading zero to a one-digit hour, e.g. "8:30" becomes "08:30", because
     * LocalTime.parse needs two hour digits; other lengths pass through unchanged.
     */
    static String pad(String s) { return s.length() == 4 ? "0" + s : s; }

    /**
     * A write error is shown in a dialog, and load rereads the file, so a failed write leaves the
     * previous schedule in force.
     */
    void saveText(String text) {
        try { Files.write(store.toPath(), text.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Zil saatleri kaydedilemedi: " + e.getMessage(),
                "Zil saatleri", JOptionPane.WARNING_MESSAGE);
        }
        load();
    }

    /**
     * Rounds seconds up to whole minutes: 61 s gives "2 dk", 3600 s gives "1 sa 0 dk", 3660 s
     * gives "1 sa 1 dk".
     */
    static String mins(long sec) {
        long m = (sec + 59) / 60;
        return m >= 60 ? (m / 60) + " sa " + (m % 60) + " dk" : m + " dk";
    }

    void compute() {
        LocalDateTime now = LocalDateTime.now();
        LocalTime t = now.toLocalTime();
        DayOfWeek dw = now.getDayOfWeek();

        // Weekends return early, so no chime happens on those days.
        if (dw == DayOfWeek.SATURDAY || dw == DayOfWeek.SUNDAY) {
            status = "Hafta sonu"; detail = "İyi dinlenmeler";
            tone = Kit.MUTED; progress = 0; return;
        }

        for (int i = 0; i < bells.size(); i++) {
            LocalTime s = bells.get(i)[0], e = bells.get(i)[1];
            // Start is inclusive and end exclusive, so at exactly 09:10 the first default lesson
            // has ended and the loop moves on.
            if (!t.isBefore(s) && t.isBefore(e)) {
                long rem = Duration.between(t, e).getSeconds();
                long total = Duration.between(s, e).getSeconds();
                // Fraction elapsed: at 08:50 in 08:30-09:10, rem is 1200 and total is 2400, giving
                // 0.5. The containment test guarantees total is positive.
                progress = 1f - (float) rem / total;
                status = (i + 1) + ". ders";
                detail = mins(rem) + " kaldı";
                // The last two minutes of a lesson turn the pill amber.
                tone = rem <= 120 ? new Color(0xD97706) : Kit.NAVY;
                chimeIfNeeded(i * 2 + 1, rem);
                return;
            }
            // Earlier entries have already ended, so t falls before school or in the break ahead
            // of lesson i.
            if (t.isBefore(s)) {
                long rem = Duration.between(t, s).getSeconds();
                LocalTime prevEnd = i > 0 ? bells.get(i - 1)[1] : null;
                if (prevEnd == null) {
                    status = "Okul başlamadı"; detail = "1. ders " + mins(rem) + " sonra";
                    tone = Kit.BLUE; progress = 0f;
                } else {
                    long gap = Duration.between(prevEnd, s).getSeconds();
                    // Math.max(1, gap) avoids division by zero when lessons touch. Example: break
                    // 09:10-09:20 at 09:15 gives rem 300 and gap 600, so progress is 0.5.
                    progress = 1f - (float) rem / Math.max(1, gap);
                    // Gaps over 25 minutes count as lunch; the default 12:30-13:10 gap is 2400 s.
                    status = gap > 1500 ? "Öğle arası" : "Teneffüs";
                    detail = (i + 1) + ". ders " + mins(rem) + " sonra";
                    tone = Kit.GREEN;
                }
                // Key 2i marks the start of lesson i, so the first lesson's start also chimes.
                chimeIfNeeded(i * 2, rem);
                return;
            }
        }
        // Reached only when no remaining lesson starts or runs after now.
        status = "Dersler bitti"; detail = "Yarın görüşmek üzere";
        tone = Kit.MUTED; progress = 1f;
    }

    void chimeIfNeeded(int key, long rem) {
        if (!chime) return;
        // rem ≤ 1 catches the last second before a boundary on a one-second timer; the key check
        // keeps it to one chime per boundary.
        if (rem <= 1 && lastChimeKey != key) {
            lastChimeKey = key;
            // Beeps run on their own thread, so the 300 ms sleeps do not block the event thread
            // that runs compute and painting.
            new Thread(() -> {
                for (int k = 0; k < 3; k++) {
                    Toolkit.getDefaultToolkit().beep();
                    try { Thread.sleep(300); } catch (InterruptedException ignored) { }
                }
            }).start();
        }
    }

    /* ── Hap: ilerleme dolgusu + durum ── */
    JComponent pillView() {
        // Paints the fields at paint time, so a repaint after compute always shows current state:
        // an offset translucent shadow, the body in tone, a faint bar scaled by progress, a bell
        // icon and two text lines.
        JComponent c = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                Kit.aa(g2);
                int W = getWidth(), H = getHeight();
                g2.setColor(new Color(0, 0, 0, 45));
                g2.fill(new RoundRectangle2D.Float(Kit.px(2), Kit.px(3), W - Kit.px(4), H - Kit.px(4), H, H));
                g2.setColor(tone);
                g2.fill(new RoundRectangle2D.Float(0, 0, W - Kit.px(4), H - Kit.px(4), H, H));
                // doluluk yolu
                g2.setColor(new Color(255, 255, 255, 50));
                // Clamped because break progress can fall outside 0..1, for example when a
                // previous end is later than the next start.
                float p = Math.max(0, Math.min(1, progress));
                g2.fill(new RoundRectangle2D.Float(Kit.px(14), H - Kit.px(14),
                    (W - Kit.px(32)) * p, Kit.px(4), Kit.px(4), Kit.px(4)));
                Kit.icon(Kit.Ico.BELL, 22, Color.WHITE).paintIcon(this, g2, Kit.px(16), (H - Kit.px(4) - Kit.px(22)) / 2);
                g2.setColor(Color.WHITE);
                g2.setFont(Kit.font(Font.BOLD, 17));
                g2.drawString(status, Kit.px(48), Kit.px(26));
                g2.setFont(Kit.font(Font.PLAIN, 14));
                g2.setColor(new Color(255, 255, 255, 220));
                g2.drawString(detail, Kit.px(48), Kit.px(45));
                g2.dispose();
            }
        };
        c.setPreferredSize(new Dimension(Kit.px(250), Kit.px(64)));
        return c;
    }

    /**
     * A second click while the panel is showing closes it. Otherwise the panel is rebuilt from the
     * current bells each time.
     */
    void togglePanel() {
        if (panel != null && panel.isVisible()) { panel.dispose(); panel = null; return; }
        panel = new JWindow();
        panel.setAlwaysOnTop(true);
        Kit.Card card = new Kit.Card();
        card.setLayout(new BorderLayout(0, Kit.px(10)));

        card.add(Kit.label("Bugünün zil çizelgesi", Font.BOLD, 17, Kit.FG), BorderLayout.NORTH);
        JPanel rows = new JPanel(new GridLayout(0, 1, 0, Kit.px(4)));
        rows.setOpaque(false);
        LocalTime now = LocalTime.now();
        for (int i = 0; i < bells.size(); i++) {
            LocalTime s = bells.get(i)[0], e = bells.get(i)[1];
            boolean cur = !now.isBefore(s) && now.isBefore(e);
            boolean done = !now.isBefore(e);
            String row = String.format("%d. ders     %s – %s", i + 1, s, e);
            // The running lesson is bold red, finished lessons grey and later ones in the normal
            // colour.
            rows.add(Kit.label(row, cur ? Font.BOLD : Font.PLAIN, 16,
                cur ? Kit.RED : (done ? new Color(0x9AA5B8) : Kit.FG)));
        }
        card.add(rows, BorderLayout.CENTER);

        JPanel foot = new JPanel(new FlowLayout(FlowLayout.LEFT, Kit.px(6), 0));
        foot.setOpaque(false);
        Kit.Btn edit = new Kit.Btn("Saatleri değiştir", Kit.Ico.CLOCK, Kit.PAPER2, Kit.NAVY);
        edit.addActionListener(e -> editBells());
        Kit.Btn close = new Kit.Btn("Kapat", Kit.Ico.CLOSE, Kit.PAPER2, Kit.NAVY);
        // Exits the whole application, not just the panel.
        close.addActionListener(e -> System.exit(0));
        foot.add(edit); foot.add(close);
        card.add(foot, BorderLayout.SOUTH);

        panel.setContentPane(card);
        // Per-pixel transparency may be unsupported; the exception is ignored and the default
        // background stays.
        try { panel.setBackground(new Color(0, 0, 0, 0)); } catch (Exception ex) { /* desteklenmiyor */ }
        panel.pack();
        Point p = pill.getLocation();
        Rectangle vb = pill.getGraphicsConfiguration().getBounds();
        int y = p.y + pill.getHeight() + Kit.px(8);
        // The panel opens below the pill, or above it if it would run past the bottom of the
        // pill's screen.
        if (y + panel.getHeight() > vb.y + vb.height) y = p.y - panel.getHeight() - Kit.px(8);
        // x is limited so the panel's right edge stays a scaled 10 px inside the screen.
        panel.setLocation(Math.min(p.x, vb.x + vb.width - panel.getWidth() - Kit.px(10)), y);
        panel.setVisible(true);
    }

    void editBells() {
        StringBuilder sb = new StringBuilder();
        // The text is rebuilt from the parsed list, so comments and invalid lines in the file are
        // lost on save.
        for (LocalTime[] x : bells) sb.append(x[0]).append(" - ").append(x[1]).append('\n');
        if (!chime) sb.append("zil=kapali\n");
        JTextArea area = new JTextArea(sb.toString(), 12, 18);
        area.setFont(Kit.font(Font.PLAIN, 16));
        JPanel box = new JPanel(new BorderLayout(0, Kit.px(6)));
        box.add(Kit.label("<html>Her satıra bir ders: <b>08:30 - 09:10</b><br>"
            + "Zil sesini kapatmak için son satıra <b>zil=kapali</b> yazın.</html>",
            Font.PLAIN, 14, Kit.MUTED), BorderLayout.NORTH);
        box.add(new JScrollPane(area), BorderLayout.CENTER);
        // Drops always-on-top so the dialog is not covered by the panel.
        if (panel != null) panel.setAlwaysOnTop(false);
        int r = JOptionPane.showConfirmDialog(null, box, "Zil saatleri",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r == JOptionPane.OK_OPTION) saveText(area.getText());
        // The panel closes after OK or Cancel, so its rows never show the schedule from before the
        // edit.
        if (panel != null) { panel.dispose(); panel = null; }
        // Updates the pill at once instead of waiting for the next tick.
        compute(); pill.repaint();
    }

    void show() {
        load();
        compute();
        pill = new JWindow();
        pill.setAlwaysOnTop(true);
        // Not focusable, so clicking the pill does not take focus from other windows.
        pill.setFocusableWindowState(false);
        JComponent pv = pillView();
        pill.setContentPane(pv);
        try { pill.setBackground(new Color(0, 0, 0, 0)); } catch (Exception ex) { /* desteklenmiyor */ }
        pill.pack();

        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        // Starts in the top-right corner of the default screen with scaled 20 px margins.
        pill.setLocation(bounds.x + bounds.width - pill.getWidth() - Kit.px(20), bounds.y + Kit.px(20));

        // sürükle veya tıkla
        MouseAdapter ma = new MouseAdapter() {
            Point start, origin; boolean dragged;
            public void mousePressed(MouseEvent e) {
                start = e.getLocationOnScreen(); origin = pill.getLocation(); dragged = false;
            }
            public void mouseDragged(MouseEvent e) {
                Point q = e.getLocationOnScreen();
                // A total x+y movement over 6 px turns a press into a drag; dragged stays true
                // until the next press.
                if (Math.abs(q.x - start.x) + Math.abs(q.y - start.y) > 6) dragged = true;
                if (dragged) {
                    pill.setLocation(origin.x + q.x - start.x, origin.y + q.y - start.y);
                    if (panel != null) { panel.dispose(); panel = null; }
                }
            }
            // A release with no drag counts as a click.
            public void mouseReleased(MouseEvent e) { if (!dragged) togglePanel(); }
        };
        pv.addMouseListener(ma);
        pv.addMouseMotionListener(ma);

        pill.setVisible(true);
        // The Swing timer fires on the event thread, so compute and painting share the fields
        // without extra synchronisation.
        new Timer(1000, e -> { compute(); pv.repaint(); }).start();
    }

    public static void main(String[] args) {
        Kit.init();
        if (!Kit.singleInstance("ders-saati")) return;
        // The window is built on the Swing event thread.
        SwingUtilities.invokeLater(() -> new DersSaati().show());
    }
}
