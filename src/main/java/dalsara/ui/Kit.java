/*
 * The shared Swing kit of the desktop tools: the colour palette, the screen scale that px() applies
 * to every design size, one font, small icons drawn with Java2D shapes on a 24-unit grid, a rounded
 * card, a rounded button, the panel header band, the window icon and the Esc key. It also gives
 * each program its per-user config folder ($XDG_CONFIG_HOME or ~/.config, plus the app name) and a
 * file lock in that folder that keeps a program to one running instance.
 */
package dalsara.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/** Ortak arayüz parçaları: renkler, yazı tipi, simgeler, kart ve buton. */
public final class Kit {

    public static final Color NAVY = new Color(0x1E2A4A), NAVY2 = new Color(0x34497A),
            BLUE = new Color(0x2563EB), GREEN = new Color(0x15803D), RED = new Color(0xC62828),
            MUTED = new Color(0x64748B), FG = new Color(0x1E293B), PAGE = new Color(0xEEF2F7),
            PAPER2 = new Color(0xE2E8F0);

    public enum Ico { BELL, CLOCK, CLOSE, SHIELD, TOUCH, BROWSER, DESKTOP, SOUND, WIFI, RESET }

    /** Screen pixels per design pixel; stays 1 until init() finds a denser screen. */
    static float scale = 1f;

    /** The held lock of singleInstance(), kept referenced so it lasts until the process ends. */
    static FileLock lock;

    private Kit() { }

    public static void init() {
        // Read when the toolkit starts, so it is set before any window exists.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); }
        catch (Exception ignored) { }
        // 96 dpi is the design density; lower densities are not shrunk, and a UI scale that Java
        // applies itself (GDK_SCALE, sun.java2d.uiScale) is not applied twice.
        if (!GraphicsEnvironment.isHeadless()) {
            double own = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration().getDefaultTransform().getScaleX();
            scale = (float) Math.max(1, Toolkit.getDefaultToolkit().getScreenResolution() / 96.0 / own);
        }
    }

    public static int px(int v) { return Math.round(v * scale); }

    /** The logical sans-serif font maps to installed fonts that hold the Turkish letters. */
    public static Font font(int style, int size) { return new Font(Font.SANS_SERIF, style, px(size)); }

    public static void aa(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** A px(size) square icon; each symbol is drawn on a 24 x 24 grid scaled to that square. */
    public static Icon icon(Ico ico, int size, Color c) {
        int s = px(size);
        return new Icon() {
            public int getIconWidth() { return s; }
            public int getIconHeight() { return s; }
            public void paintIcon(Component cmp, Graphics g0, int x, int y) {
                Graphics2D g = (Graphics2D) g0.create();
                aa(g);
                g.translate(x, y);
                g.scale(s / 24.0, s / 24.0);
                g.setColor(c);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                switch (ico) {
                    case BELL:
                        g.fill(path(4, 17, 6, 14, 6, 10, 8, 6, 12, 4, 16, 6, 18, 10, 18, 14, 20, 17));
                        g.fill(new Ellipse2D.Float(10, 18, 4, 4));
                        break;
                    case CLOCK:
                        g.draw(new Ellipse2D.Float(3, 3, 18, 18));
                        g.draw(path(12, 7, 12, 12, 16, 14));
                        break;
                    case CLOSE:
                        g.draw(new Line2D.Float(6, 6, 18, 18));
                        g.draw(new Line2D.Float(18, 6, 6, 18));
                        break;
                    case SHIELD:
                        g.fill(path(12, 2, 20, 5, 20, 12, 17, 18, 12, 22, 7, 18, 4, 12, 4, 5));
                        break;
                    case TOUCH:
                        g.fill(new RoundRectangle2D.Float(9.5f, 9, 5, 13, 5, 5));
                        g.draw(new Arc2D.Float(6, 3, 12, 12, 20, 140, Arc2D.OPEN));
                        break;
                    case BROWSER:
                        g.draw(new RoundRectangle2D.Float(3, 4, 18, 16, 4, 4));
                        g.draw(new Line2D.Float(3, 9, 21, 9));
                        g.fill(new Ellipse2D.Float(5.5f, 5.5f, 2, 2));
                        g.fill(new Ellipse2D.Float(8.5f, 5.5f, 2, 2));
                        break;
                    case DESKTOP:
                        g.draw(new RoundRectangle2D.Float(2, 4, 20, 13, 3, 3));
                        g.draw(path(12, 17, 12, 20));
                        g.draw(path(8, 20, 16, 20));
                        break;
                    case SOUND:
                        g.fill(path(3, 9, 7, 9, 12, 4, 12, 20, 7, 15, 3, 15));
                        g.draw(new Arc2D.Float(10, 8, 8, 8, -50, 100, Arc2D.OPEN));
                        g.draw(new Arc2D.Float(8, 4, 14, 16, -50, 100, Arc2D.OPEN));
                        break;
                    case WIFI:
                        for (int r = 5; r <= 15; r += 5)
                            g.draw(new Arc2D.Float(12 - r, 20 - r, 2 * r, 2 * r, 45, 90, Arc2D.OPEN));
                        g.fill(new Ellipse2D.Float(10.5f, 18.5f, 3, 3));
                        break;
                    case RESET:
                        g.draw(new Arc2D.Float(4, 4, 16, 16, 60, 270, Arc2D.OPEN));
                        g.fill(path(21.5f, 17.5f, 16.3f, 14.5f, 20.7f, 13));
                        break;
                }
                g.dispose();
            }
        };
    }

    /** A polygon through the given x, y pairs. */
    static Shape path(float... xy) {
        Path2D p = new Path2D.Float();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        if (xy.length > 4) p.closePath();
        return p;
    }

    public static JLabel label(String text, int style, int size, Color fg) {
        JLabel l = new JLabel(text);
        l.setFont(font(style, size));
        l.setForeground(fg);
        return l;
    }

    /** Beyaz, köşeleri yuvarlak kart. */
    public static class Card extends JPanel {
        public Card() {
            setOpaque(false);
            setBorder(new EmptyBorder(px(16), px(18), px(16), px(18)));
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            Shape r = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, px(16), px(16));
            g.setColor(Color.WHITE);
            g.fill(r);
            g.setColor(PAPER2);
            g.draw(r);
            g.dispose();
        }
    }

    /** Zemini bg ile boyanan, köşeleri yuvarlak buton; basılıyken koyulaşır. */
    public static class Btn extends JButton {
        final Color bg;
        final int radius;

        public Btn(String text, Ico ico, Color bg, Color fg) { this(text, ico, bg, fg, 10); }

        public Btn(String text, Ico ico, Color bg, Color fg, int radius) {
            super(text, icon(ico, 18, fg));
            this.bg = bg;
            this.radius = radius;
            setForeground(fg);
            setFont(font(Font.BOLD, 14));
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorder(new EmptyBorder(px(8), px(14), px(8), px(14)));
            setIconTextGap(px(10));
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            g.setColor(getModel().isPressed() ? bg.darker() : bg);
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), px(radius) * 2, px(radius) * 2));
            g.dispose();
            super.paintComponent(g0);
        }
    }

    /** Lacivert başlık bandı: simge, başlık ve alt başlık. */
    public static JComponent header(String title, String subtitle, Ico ico) {
        JPanel h = new JPanel(new BorderLayout(px(16), 0));
        h.setBackground(NAVY);
        h.setBorder(new EmptyBorder(px(16), px(22), px(16), px(22)));
        h.add(new JLabel(icon(ico, 40, Color.WHITE)), BorderLayout.WEST);
        JPanel text = new JPanel(new GridLayout(0, 1));
        text.setOpaque(false);
        text.add(label(title, Font.BOLD, 22, Color.WHITE));
        text.add(label(subtitle, Font.PLAIN, 14, new Color(0xC7D2E8)));
        h.add(text, BorderLayout.CENTER);
        return h;
    }

    public static void decorate(JFrame f, Ico ico) {
        Icon i = icon(ico, 48, NAVY);
        BufferedImage im = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        i.paintIcon(f, g, 0, 0);
        g.dispose();
        f.setIconImage(im);
    }

    public static void escCloses(JRootPane root, Runnable action) {
        root.registerKeyboardAction(e -> action.run(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /** $XDG_CONFIG_HOME/app, or ~/.config/app when it is not set; created when missing. */
    public static File configDir(String app) {
        String base = System.getenv("XDG_CONFIG_HOME");
        File d = new File(base == null || base.isEmpty() ? System.getProperty("user.home") + "/.config" : base, app);
        d.mkdirs();
        return d;
    }

    /**
     * True when this process holds the app's lock file, which the system frees when the process
     * ends; false while another process, or an earlier call here, holds it. A folder that cannot
     * hold the file does not stop the program.
     */
    public static boolean singleInstance(String app) {
        try {
            lock = FileChannel.open(new File(configDir(app), "kilit").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).tryLock();
            return lock != null;
        } catch (OverlappingFileLockException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
