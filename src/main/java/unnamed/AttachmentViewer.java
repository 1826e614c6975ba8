package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/** Attachment viewer (screen 9): the server's rendition of an attachment, an image fitted to the width and/or text with links. */
public final class AttachmentViewer extends BaseScreen implements CommandListener {
    private boolean full;

    public AttachmentViewer() {
        super("");
        color = 0xFFFFFF;
        setPadding(4);
        scrollOnKeys = true;
        smoothScroll = true;
        leftCommand = AppCanvas.getCommand(1);
        commandListener = this;
    }

    /** Shows the attachment's name and requests its rendition ("view=att&..."; "&trc=0" for the full version). */
    public void open(String name, String query) {
        title = name;
        full = query.endsWith("&trc=0");
        clearItems();
        resetViewportY();
        canvas.showScreen(9);
        HttpClient.send(query, this, Config.getText(259));
    }

    /** Reads "I" and the image bytes, or "X" and the text as UTF-8 bytes; offers the "fetchall" link unless already full. */
    public synchronized void onResponse(HttpClient r) {
        int width = canvas.getWidth() - scrollBar.getScrollWidth() - 8;
        try {
            String text = "";
            if ("I".equals(UiUtils.readString(r))) {
                IconItem image = new IconItem(fitToWidth(UiUtils.loadIcon(r.getBody()), width));
                image.align = 1;
                image.fixedWidth = width;
                addWidget(image, 32);
            } else {
                text = new String(r.getBody(), "UTF-8") + "\n";
            }
            if (!full) {
                text += "<a href=\"fetchall\">" + Config.getText(260) + "</a>";
            }
            if (text.length() > 0) {
                addItem(new LinkItem(this, text, width));
            }
        } catch (Exception e) {
            UiUtils.showError(DrawSurface.getHost(), UiUtils.title, e);
        }
        markDirty();
        canvas.repaint();
    }

    private static DrawSurface fitToWidth(DrawSurface s, int w) {
        Image src = s.image;
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (sw <= w) {
            return s;
        }
        int h = Math.max(1, sh * w / sw);
        int[] in = new int[sw * sh];
        int[] out = new int[w * h];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[(y * sh / h) * sw + x * sw / w];
            }
        }
        return new DrawSurface(Image.createRGBImage(out, w, h, true));
    }
}
