/* Stand-in for the JIDE tooltip library (not served by any registry): only the members this program calls. */
package com.jidesoft.tooltip;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shows a content component inside a balloon-shaped popup whose arrow points at a spot of an owner
 * component. The popup is a jide-oss {@link JidePopup}; subclasses may adjust it in
 * {@link #customizePopup(JidePopup)} before it is shown.
 */
public class BalloonTip {

    private static final int SHADOW_OFFSET = 3;

    private final JComponent content;
    private final ShadowSettings shadowSettings = new ShadowSettings();
    private RoundedRectangularBalloonShape balloonShape = new RoundedRectangularBalloonShape();
    private JidePopup popup;

    public BalloonTip(JComponent content) {
        this.content = content;
    }

    public ShadowSettings getShadowSettings() {
        return shadowSettings;
    }

    public void setBalloonShape(RoundedRectangularBalloonShape balloonShape) {
        this.balloonShape = balloonShape;
    }

    /** Called on each new popup before it is shown; the default makes it close on outside clicks. */
    protected void customizePopup(JidePopup popup) {
        popup.setTransient(true);
        popup.setMovable(false);
        popup.setResizable(false);
    }

    /** Shows the balloon with its arrow tip at (x, y) in the owner's coordinates. */
    public void show(Component owner, int x, int y) {
        hide();
        BalloonPanel panel = new BalloonPanel();
        JidePopup newPopup = new JidePopup();
        newPopup.setOwner(owner);
        newPopup.setPopupBorder(BorderFactory.createEmptyBorder());
        newPopup.getContentPane().setLayout(new BorderLayout());
        newPopup.getContentPane().add(panel, BorderLayout.CENTER);
        customizePopup(newPopup);
        Point tip = new Point(x, y);
        SwingUtilities.convertPointToScreen(tip, owner);
        Point vertex = panel.vertex();
        popup = newPopup;
        newPopup.showPopup(tip.x - vertex.x, tip.y - vertex.y, owner);
    }

    public void hide() {
        if (popup != null) {
            popup.hidePopup();
            popup = null;
        }
    }

    /** Paints the balloon and its shadow behind the content. */
    private final class BalloonPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        BalloonPanel() {
            super(new BorderLayout());
            Insets in = balloonShape.getContentInsets();
            setBorder(BorderFactory.createEmptyBorder(in.top, in.left, in.bottom + SHADOW_OFFSET,
                in.right + SHADOW_OFFSET));
            add(content, BorderLayout.CENTER);
            setSize(getPreferredSize());
        }

        Point vertex() {
            return balloonShape.getVertex(getWidth() - SHADOW_OFFSET, getHeight() - SHADOW_OFFSET);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(getParent() != null ? getParent().getBackground() : getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            Shape balloon = balloonShape.createShape(getWidth() - SHADOW_OFFSET - 1, getHeight() - SHADOW_OFFSET - 1);
            g.translate(SHADOW_OFFSET, SHADOW_OFFSET);
            g.setColor(shadowSettings.getShadowColor());
            g.fill(balloon);
            g.translate(-SHADOW_OFFSET, -SHADOW_OFFSET);
            Color fill = UIManager.getColor("ToolTip.background");
            g.setColor(fill != null ? fill : Color.WHITE);
            g.fill(balloon);
            g.setColor(Color.GRAY);
            g.draw(balloon);
            g.dispose();
        }
    }
}
