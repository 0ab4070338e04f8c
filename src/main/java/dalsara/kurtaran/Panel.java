/*
 * Builds a Swing window whose buttons ask a background service to fix a problem by dropping a
 * small request file into the service's request directory. The window also lists recent repairs
 * read from the service's event log. show() assembles the window, then runs refresh() once and
 * every three seconds, so the status color and the list follow the service. main() can instead
 * pass its remaining arguments to Uyari, so one entry point serves both the panel and the warning
 * strip.
 */
package dalsara.kurtaran;

import dalsara.ui.Kit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/** Büyük butonlu panel. İstekleri servise dosya olarak bırakır. */
public final class Panel {

    /**
     * The run directory comes from the dk.run system property when it is set, otherwise from the
     * fixed default path; the request directory and the event log both live under it.
     */
    static final File RUN = new File(System.getProperty("dk.run", "/run/ders-kurtaran"));
    static final File REQ = new File(RUN, "istek");
    static final File EVENTS = new File(RUN, "olaylar.jsonl");

    JFrame frame;
    JLabel status;
    DefaultListModel<String> model = new DefaultListModel<>();

    /**
     * Liveness test shared by request() and refresh(): the service counts as up whenever the
     * request directory exists, and no process is contacted.
     */
    boolean serviceUp() {
        return REQ.isDirectory();
    }

    /**
     * kind becomes both the file name suffix and the file content, while label appears in the
     * status message; for example, kind ses at millis 1000 writes 1000-ses.req containing ses.
     */
    void request(String kind, String label) {
        // Without the directory there is nowhere to drop the request, so the user gets a dialog
        // with the start command and nothing is written.
        if (!serviceUp()) {
            JOptionPane.showMessageDialog(frame,
                    "Ders Kurtaran servisi çalışmıyor.\nTerminalde: sudo systemctl start ders-kurtaran",
                    "Ders Kurtaran", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            Files.write(new File(REQ, System.currentTimeMillis() + "-" + kind + ".req")
                    .toPath(), kind.getBytes(StandardCharsets.UTF_8));
            status.setText("İstek gönderildi: " + label + ". Birkaç saniye içinde düzeltilecek.");
        } catch (Exception e) {
            // A write failure goes to the status line rather than a dialog; like the success text,
            // it does not start with Servis, so refresh() leaves it in place.
            status.setText("İstek gönderilemedi: " + e.getMessage());
        }
    }

    /**
     * Pulls the t, baslik and mesaj fields out of one JSON line without a parser: group 1 is the
     * key, group 3 a quoted string value that may contain backslash escapes, and group 4 a run of
     * digits.
     */
    static final Pattern FIELD = Pattern.compile(
            "\"(t|baslik|mesaj)\":\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(\\d+))");

    void refresh() {
        boolean up = serviceUp();
        // The text is replaced only when it is empty or still shows a service message, so a
        // request confirmation survives the periodic refreshes while the color below still tracks
        // the service.
        if (status.getText().isEmpty() || status.getText().startsWith("Servis"))
            status.setText(up ? "Servis çalışıyor. Sorunlar kendiliğinden düzeltilir."
                              : "Servis çalışmıyor: sudo systemctl start ders-kurtaran");
        status.setForeground(up ? Kit.GREEN : Kit.RED);

        List<String> lines = new ArrayList<>();
        try {
            // Bytes that are not UTF-8 are read as U+FFFD, so they spoil only their own line.
            List<String> raw = new String(Files.readAllBytes(EVENTS.toPath()), StandardCharsets.UTF_8)
                    .lines().toList();
            SimpleDateFormat fmt = new SimpleDateFormat("dd.MM HH:mm");
            // Walks the log from its last line backwards so the newest events come first, and
            // stops after 30 shown entries.
            for (int i = raw.size() - 1; i >= 0 && lines.size() < 30; i--) {
                Matcher m = FIELD.matcher(raw.get(i));
                String t = "", ba = "", me = "";
                while (m.find()) {
                    // Quoted values have escaped quotes turned back into plain quotes; numeric
                    // values are taken as they are.
                    String v = m.group(3) != null ? m.group(3).replace("\\\"", "\"") : m.group(4);
                    switch (m.group(1)) {
                        case "t": t = v; break;
                        case "baslik": ba = v; break;
                        case "mesaj": me = v; break;
                    }
                }
                // Lines without a title are skipped; t is in seconds and is multiplied by 1000 for
                // Date, and a t that is missing or not up to 15 digits leaves the time column blank.
                if (!ba.isEmpty())
                    lines.add((t.matches("\\d{1,15}") ? fmt.format(new Date(Long.parseLong(t) * 1000)) : "") + "   " + ba + " — " + me);
            }
        } catch (NoSuchFileException ignored) {
            // No log yet: nothing has been repaired.
        } catch (Exception e) {
            lines.add("Olay kaydı okunamadı: " + e.getMessage());
        }
        if (lines.isEmpty()) lines.add("Henüz bir sorun yaşanmadı.");
        // The model is cleared and refilled on every call, so the list mirrors the latest read.
        model.clear();
        for (String l : lines) model.addElement(l);
    }

    Kit.Btn bigButton(Kit.Ico ic, String text, Color bg, Runnable a) {
        Kit.Btn b = new Kit.Btn(text, ic, bg, Color.WHITE, 14);
        b.setFont(Kit.font(Font.BOLD, 17));
        b.setIcon(Kit.icon(ic, 30, Color.WHITE));
        b.setHorizontalAlignment(SwingConstants.LEFT);
        b.setBorder(new EmptyBorder(Kit.px(18), Kit.px(20), Kit.px(18), Kit.px(20)));
        b.addActionListener(e -> a.run());
        return b;
    }

    void show() {
        frame = new JFrame("Ders Kurtaran");
        Kit.decorate(frame, Kit.Ico.SHIELD);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Kit.PAGE);
        root.add(Kit.header("Ders Kurtaran", "Tahta sorunlarını dersi bölmeden düzeltir",
                Kit.Ico.SHIELD), BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(0, Kit.px(16)));
        body.setOpaque(false);
        body.setBorder(new EmptyBorder(Kit.px(18), Kit.px(22), Kit.px(18), Kit.px(22)));

        status = Kit.label("", Font.BOLD, 15, Kit.GREEN);
        body.add(status, BorderLayout.NORTH);

        // Zero rows with two columns lets GridLayout add rows as needed, so the six buttons form
        // three rows.
        JPanel grid = new JPanel(new GridLayout(0, 2, Kit.px(12), Kit.px(12)));
        grid.setOpaque(false);
        grid.add(bigButton(Kit.Ico.TOUCH, "Dokunmatiği düzelt", Kit.RED,
                () -> request("dokunmatik", "dokunmatik")));
        grid.add(bigButton(Kit.Ico.BROWSER, "Tarayıcıyı hızlandır", Kit.BLUE,
                () -> request("tarayici", "tarayıcı")));
        grid.add(bigButton(Kit.Ico.DESKTOP, "Masaüstünü yenile", Kit.NAVY2,
                () -> request("masaustu", "masaüstü")));
        grid.add(bigButton(Kit.Ico.SOUND, "Sesi düzelt", new Color(0x7B3AA6),
                () -> request("ses", "ses")));
        grid.add(bigButton(Kit.Ico.WIFI, "İnterneti yenile", new Color(0x0E7490),
                () -> request("internet", "internet")));
        grid.add(bigButton(Kit.Ico.RESET, "Belleği boşalt", Kit.GREEN,
                () -> request("bellek", "bellek")));
        body.add(grid, BorderLayout.CENTER);

        Kit.Card log = new Kit.Card();
        log.setLayout(new BorderLayout(0, Kit.px(8)));
        log.add(Kit.label("Son işlemler", Font.BOLD, 16, Kit.FG), BorderLayout.NORTH);
        JList<String> list = new JList<>(model);
        list.setFont(Kit.font(Font.PLAIN, 14));
        list.setForeground(Kit.MUTED);
        list.setOpaque(false);
        list.setFixedCellHeight(Kit.px(28));
        JScrollPane sp = new JScrollPane(list);
        sp.setBorder(null);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setPreferredSize(new Dimension(Kit.px(560), Kit.px(170)));
        log.add(sp, BorderLayout.CENTER);
        body.add(log, BorderLayout.SOUTH);

        root.add(body, BorderLayout.CENTER);
        frame.setContentPane(root);
        frame.pack();
        frame.setLocationRelativeTo(null);

        // One immediate refresh fills the status and the list before the window appears; the timer
        // then repeats it every 3000 ms on the event thread.
        refresh();
        new Timer(3000, e -> refresh()).start();
        Kit.escCloses(frame.getRootPane(), () -> System.exit(0));
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        Kit.init();
        // With --uyari as the first argument, the other arguments are shifted down one place and
        // passed to Uyari, and no panel is shown.
        if (args.length > 0 && args[0].equals("--uyari")) {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            Uyari.main(rest);
            return;
        }
        SwingUtilities.invokeLater(() -> new Panel().show());
    }
}
