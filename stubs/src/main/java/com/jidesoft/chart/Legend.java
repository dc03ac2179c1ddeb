/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists a chart's models, apart from excluded ones, in a grid with the given number of columns:
 * each entry is a key drawn in the model's style followed by the model's name. Follows models added
 * to the chart later.
 */
public class Legend extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Chart chart;
    private final Set<ChartModel> excluded = new HashSet<>();
    private int keyLabelGap = 4;

    public Legend(Chart chart, int columns) {
        super(new GridLayout(0, Math.max(1, columns), 12, 2));
        this.chart = chart;
        chart.addPropertyChangeListener(Chart.MODELS_PROPERTY, e -> refresh());
        refresh();
    }

    /** Pixels between an entry's key and its name. */
    public void setKeyLabelGap(int keyLabelGap) {
        this.keyLabelGap = keyLabelGap;
        refresh();
    }

    public void addExcludedModels(ChartModel[] models) {
        excluded.addAll(Arrays.asList(models));
        refresh();
    }

    private void refresh() {
        removeAll();
        List<ChartModel> models = chart.models();
        for (int i = 0; i < models.size(); i++) {
            ChartModel model = models.get(i);
            if (!excluded.contains(model)) {
                JLabel entry = new JLabel(model.getName(), new KeyIcon(chart.styleAt(i)), JLabel.LEADING);
                entry.setIconTextGap(keyLabelGap);
                add(entry);
            }
        }
        revalidate();
        repaint();
    }

    /** A small sample of a model's style. */
    private static final class KeyIcon implements Icon {
        private static final int SIZE = 12;
        private final ChartStyle style;

        KeyIcon(ChartStyle style) {
            this.style = style;
        }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            if (style.isBarsVisible()) {
                g.setColor(style.getColor());
                g.fillRect(x, y, SIZE, SIZE);
                g.setColor(style.getColor().darker());
                g.drawRect(x, y, SIZE - 1, SIZE - 1);
            } else if (style.isLinesVisible()) {
                g.setColor(style.getLineColor());
                g.setStroke(style.getLineStroke());
                g.drawLine(x, y + SIZE / 2, x + SIZE, y + SIZE / 2);
            } else {
                g.setColor(style.getColor());
                g.fillOval(x + 3, y + 3, SIZE - 6, SIZE - 6);
            }
            g.dispose();
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
