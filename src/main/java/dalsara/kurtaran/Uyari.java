/*
 * Shows a borderless, always-on-top strip near the top of the screen with a title, a message, an
 * icon and a countdown, then ends the process when the time runs out. main() reads the title,
 * message and seconds from its arguments (optionally Base64-encoded, decoded by arg()) and sizes
 * the window to the text. It then starts a 100 ms timer that repaints the strip and exits once the
 * total time has passed. The painting code reads the start time captured before the strip is
 * built, so the bar, the digit and the exit all follow the same clock.
 */
package dalsara.kurtaran;

import dalsara.ui.Kit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Ekranın üstünde geri sayımlı bir uyarı şeridi gösterir, süre dolunca kapanır. */
public final class Uyari {

    /** b64:... biçimindeki argüman çözülür. */
    static String arg(String[] a, int i, String def) {
        // A missing argument yields def, and an argument with the b64: prefix is decoded from
        // Base64 as UTF-8; malformed Base64 also falls back to def, and anything else is returned
        // unchanged.
        if (a.length <= i) return def;
        String s = a[i];
        if (s.startsWith("b64:")) {
            try {
                return new String(Base64.getDecoder().decode(s.substring(4)),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return def;
            }
        }
        return s;
    }

    public static void main(String[] args) {
        String title = arg(args, 0, "DERS KURTARAN");
        String msg = arg(args, 1, "Sorun düzeltiliyor, lütfen bekleyin…");
        int secs = 5;
        // Seconds are clamped to 2..30, and a non-numeric value keeps 5: "45" gives 30, "1" gives
        // 2, "abc" gives 5.
        try { secs = Math.max(2, Math.min(30, Integer.parseInt(arg(args, 2, "5")))); }
        catch (NumberFormatException ignored) { }
        final int total = secs * 1000;

        Kit.init();
        SwingUtilities.invokeLater(() -> {
            JWindow w = new JWindow();
            w.setAlwaysOnTop(true);
            // The strip never takes focus, so it does not pull keyboard input from the window
            // underneath.
            w.setFocusableWindowState(false);
            long t0 = System.currentTimeMillis();
            // Titles containing any of these words switch the fill from red to an amber color.
            boolean bad = title.contains("YOK") || title.contains("BULUNAMADI")
                    || title.contains("YENİLENEMİYOR");

            JComponent strip = new JComponent() {
                @Override
                protected void paintComponent(Graphics g0) {
                    Graphics2D g = (Graphics2D) g0.create();
                    Kit.aa(g);
                    int w2 = getWidth(), h = getHeight(), arc = Kit.px(20);
                    // A translucent copy offset by px(3), px(5) acts as a shadow; the main shape
                    // is px(6) smaller in both directions, so the shadow shows along the right and
                    // bottom edges.
                    g.setColor(new Color(0, 0, 0, 60));
                    g.fill(new RoundRectangle2D.Float(Kit.px(3), Kit.px(5),
                            w2 - Kit.px(6), h - Kit.px(6), arc * 2, arc * 2));
                    g.setColor(bad ? new Color(0xB45309) : Kit.RED);
                    g.fill(new RoundRectangle2D.Float(0, 0, w2 - Kit.px(6), h - Kit.px(6),
                            arc * 2, arc * 2));

                    int pad = Kit.px(24), is = Kit.px(40);
                    // The icon is chosen by title prefix, and any other title falls back to the
                    // shield.
                    Kit.Ico ic = title.startsWith("DOKUNMATİK") ? Kit.Ico.TOUCH
                            : title.startsWith("TARAYICI") ? Kit.Ico.BROWSER
                            : title.startsWith("MASAÜSTÜ") ? Kit.Ico.DESKTOP
                            : title.startsWith("SES") ? Kit.Ico.SOUND
                            : title.startsWith("İNTERNET") ? Kit.Ico.WIFI : Kit.Ico.SHIELD;
                    Kit.icon(ic, 40, Color.WHITE).paintIcon(this, g, pad,
                            (h - Kit.px(6) - is) / 2 - Kit.px(3));

                    int tx = pad + is + Kit.px(18);
                    g.setColor(Color.WHITE);
                    g.setFont(Kit.font(Font.BOLD, 24));
                    g.drawString(title, tx, Kit.px(42));
                    g.setFont(Kit.font(Font.PLAIN, 18));
                    g.setColor(new Color(255, 255, 255, 225));
                    g.drawString(msg, tx, Kit.px(72));

                    // Geri sayım çubuğu
                    float frac = Math.min(1f, (System.currentTimeMillis() - t0) / (float) total);
                    // The bar runs from the text column to the right padding, and frac, capped at
                    // 1, is its filled share: with 5 s total and 2.5 s elapsed, half the bar is
                    // white.
                    int bw = w2 - Kit.px(6) - tx - pad, by = h - Kit.px(6) - Kit.px(20);
                    g.setColor(new Color(255, 255, 255, 60));
                    g.fill(new RoundRectangle2D.Float(tx, by, bw, Kit.px(6), Kit.px(6), Kit.px(6)));
                    g.setColor(Color.WHITE);
                    g.fill(new RoundRectangle2D.Float(tx, by, bw * frac, Kit.px(6),
                            Kit.px(6), Kit.px(6)));

                    // Remaining whole seconds round up, so with 5000 ms total and 1200 ms elapsed
                    // the digit shows 4; at zero or below no digit is drawn.
                    int left = (int) Math.ceil((total - (System.currentTimeMillis() - t0)) / 1000.0);
                    if (left > 0) {
                        g.setFont(Kit.font(Font.BOLD, 34));
                        String s = String.valueOf(left);
                        g.drawString(s, w2 - Kit.px(6) - pad
                                - g.getFontMetrics().stringWidth(s), Kit.px(52));
                    }
                    g.dispose();
                }
            };

            // metin genişliğine göre boyutla, sonra ekrana sığdır
            FontMetrics fb = strip.getFontMetrics(Kit.font(Font.PLAIN, 18));
            FontMetrics ft = strip.getFontMetrics(Kit.font(Font.BOLD, 24));
            // Width is the wider of the title and the message plus px(166) and the px(6) shadow
            // margin, then capped at the screen width minus px(40) so the strip fits on screen.
            int want = Math.max(fb.stringWidth(msg), ft.stringWidth(title))
                    + Kit.px(166) + Kit.px(6);
            Rectangle scr = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            int width = Math.min(want, scr.width - Kit.px(40));
            strip.setPreferredSize(new Dimension(width, Kit.px(108)));
            w.setContentPane(strip);
            // If the platform rejects a transparent window background, the strip is made opaque
            // instead.
            try {
                w.setBackground(new Color(0, 0, 0, 0));
            } catch (Exception e) {
                strip.setOpaque(true);
            }
            w.pack();
            // The strip is centered horizontally on the default screen and placed px(24) below its
            // top edge.
            w.setLocation(scr.x + (scr.width - w.getWidth()) / 2, scr.y + Kit.px(24));
            w.setVisible(true);

            // Every 100 ms the strip repaints so the bar and the digit advance, and once the
            // elapsed time passes total the process exits.
            new Timer(100, e -> {
                strip.repaint();
                if (System.currentTimeMillis() - t0 > total) System.exit(0);
            }).start();
        });
    }
}
