/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

/** Paints a chart bar as a box: a front face plus a lighter top and a darker side face. */
public class Bar3DRenderer {

    public Bar3DRenderer() {
    }

    /** Paints one bar whose front face is {@code bar}. */
    public void paintBar(Graphics2D g, Rectangle bar, Color color) {
        int depth = Math.max(2, Math.min(10, bar.width / 4));
        int x = bar.x;
        int y = bar.y;
        int w = bar.width;
        int h = bar.height;
        Polygon top = new Polygon(new int[] {x, x + depth, x + w + depth, x + w},
            new int[] {y, y - depth, y - depth, y}, 4);
        Polygon side = new Polygon(new int[] {x + w, x + w + depth, x + w + depth, x + w},
            new int[] {y, y - depth, y + h - depth, y + h}, 4);
        g.setColor(color.brighter());
        g.fill(top);
        g.setColor(color.darker());
        g.fill(side);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(color.darker().darker());
        g.draw(top);
        g.draw(side);
        g.drawRect(x, y, w, h);
    }
}
