package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.MainMenuTabs;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.UIProperties;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.HeaderRenderer;
import com.telvizo.database.connection.NewDatabaseConnectionManager;
import com.telvizo.snp.gcCorrection.workflow.ui.PlotGCCorrection;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.smoothing.workflow.SmoothingParams;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class CytoManualReassignPeakDialog extends CGHDialog {

    private static Logger objLogger = Logger.getLogger(CytoManualReassignPeakDialog.class.getName());
    private com.telvizo.cgh.dal.entity.Record record = null;
    private boolean isRecordCheckOutByCurrentUser = false;
    private boolean isRecordSigendOff = false;
    private boolean isCytoV1Record = false;
    private JTable table = null;
    private CGHPanel leftChart = null;
    private CGHPanel rightChart = null;
    private CGHPanel snpFitPanel = null;
    JLabel refLabel = null;
    /**
     * The order fixes the column positions used by getValueAt, getNonLocalizedColumnName, the
     * preferred widths and the highlight loop.
     */
    private String[] metricNames = {"DerivativeLR_Spread",
                                    "RestrictionControl",
                                    "Reference Correct",
                                    "SNP Call Rate",
                                    "Heterozygosity",
                                    "Goodness of Fit (Diploid Region)",
                                    "Separability", "Call Ambiguity",
                                    "Clonal Fraction",
                                    "cnLOH Fraction"
    };
    /**
     * Static, so this map is shared by every dialog instance.
     */
    public static HashMap<String, Boolean> CGHSNPAttributeMap = new HashMap<>();
    public boolean isMetricSetNameFound = false;

    private RecordQCMetrics recordQCMetrics = null;

    /**
     * The English locale fixes the decimal separator as a period whatever the default locale is.
     * The default instance groups thousands and keeps at most three fraction digits, so 1234.5678
     * shows as "1,234.568".
     */
    private static NumberFormat numFormat = NumberFormat.getInstance(Locale.ENGLISH);

    private JTable qcMetricsTable;
    private boolean isCalculatePloidyOn = false;

    /**
     * Renderer that paints a whole metric column red. It is assigned per column only when that
     * metric's attribute flag is false.
     */
    public static class snpQCMetricCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = -3740251214531729319L;

        @Override
        public Component getTableCellRendererComponent(JTable p_objTable, Object p_objValue,
                                                       boolean p_bIsSelected, boolean p_bHasFocus,
                                                       int p_iRow, int p_iColumn) {

            super.getTableCellRendererComponent(p_objTable, p_objValue, p_bIsSelected,
                    p_bHasFocus, p_iRow, p_iColumn);

            // Highlight cells of failed metrics
            this.setBackground(new Color(255, 132, 132));

            return this;
        }
    }


    public void showDisclaimer(boolean visible) {
        refLabel.setVisible(visible);
        if (visible) {
            // The disclaimer text is set only when the genotype reference is present, is neither
            // of the two dbSNP141 references named here, and the design's annotate_to_snpversion
            // property equals "v141", ignoring case. Every other path clears it.
            GenotypeReference genotypeReference = record.getMicroArray().getGenotypeReference();

            if (genotypeReference == null) {
                refLabel.setText("");
            } else if ("Agilent Female_dbSNP141".equals(genotypeReference.getName())
                    || "Agilent Male_dbSNP141".equals(genotypeReference.getName())) {

                refLabel.setText("");
            } else {
                String designID = record.getMicroArray().getDesignIdentifier();
                if (designID != null) {
                    // The design ID is bound as a parameter. The #>> operator extracts the nested
                    // key as text, yielding null when the key is absent.
                    String sqlQuery = "select generalinfo#>>'{annotate_to_snpversion}' from cyto_design_properties where designid= ?";
                    // With Spring's JdbcTemplate, queryForObject throws when no row matches
                    // instead of returning null.
                    String generalinfo = (String) NewDatabaseConnectionManager.getJDBCTemplate().queryForObject(sqlQuery, new Object[]{designID}, String.class);
                    if (generalinfo != null && generalinfo.equalsIgnoreCase("v141")) {
                        refLabel.setText(CGHMessages.getMessage(84108));
                    } else {
                        refLabel.setText("");
                    }
                } else {
                    refLabel.setText("");
                }
            }
        } else {
            refLabel.setText("");
        }
    }

    private Component getSNPQCMetricTablePane() {
        JPanel tablepanel = new JPanel(new BorderLayout(5, 5));
        final JTable table = new JTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.setModel(new DefaultTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getRowCount() {
                // Always one row, holding this record's metric values.
                return 1;
            }

            @Override
            public Class getColumnClass(int iCol) {
                return Object.class;

            }

            @Override
            public Object getValueAt(int row, int col) {

                try {

                    // QC metrics are loaded once and cached in the field. createNormalizationPanel
                    // and createPloidyScorePlotsPanel reuse the same cache.
                    if (recordQCMetrics == null) {
                        recordQCMetrics = record.getQCMetrics();
                    }

                    // The column index selects the metric by position in metricNames. Any
                    // exception here, such as a missing or non-Float value, is printed and falls
                    // through to the placeholder message 10024, as does NaN.
                    Float d = ((Float) recordQCMetrics.getMetricValue(metricNames[col])).floatValue();
                    Float tmpd = Float.NaN;
                    if (d != null) {
                        tmpd = d;
                    }
                    if (!Float.isNaN(tmpd)) {
                        // Zero is built by string concatenation, so it shows as "0.0", while
                        // numFormat would show "0".
                        if (tmpd == 0) {
                            return "" + tmpd;
                        } else {
                            return numFormat.format(tmpd);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return CGHMessages.getMessage(10024);
            }

            @Override
            public String getColumnName(int col) {
                return metricDisplayNames[col];
            }

            @Override
            public int getColumnCount() {
                return metricDisplayNames.length;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int colIndex) {
                return false;    // Disallow the editing of any cell
            }
        });
        JScrollPane jScrollPaneForTable = new JScrollPane(table);
        // The 55 px height is meant to hold the header plus the single 25 px row set below.
        int width = (int) getDialogSize().getWidth();
        jScrollPaneForTable.setSize(width, 55);
        jScrollPaneForTable.setPreferredSize(new Dimension(width, 55));

        tablepanel.add(jScrollPaneForTable, BorderLayout.NORTH);
        tablepanel.setBorder(new TitledBorder(CGHMessages.getMessage(31677)));
        CGHUtil.setCytoHeaderRendererForTable(table, true);

        table.setRowHeight(25);

        TableColumnModel columnModel = table.getColumnModel();

        // Preferred widths are set for the first nine columns only; getColumn fails if the model
        // has fewer columns.
        columnModel.getColumn(0).setPreferredWidth(80);
        columnModel.getColumn(1).setPreferredWidth(70);
        columnModel.getColumn(2).setPreferredWidth(70);
        columnModel.getColumn(3).setPreferredWidth(50);
        columnModel.getColumn(4).setPreferredWidth(60);
        columnModel.getColumn(5).setPreferredWidth(145);
        columnModel.getColumn(6).setPreferredWidth(50);
        columnModel.getColumn(7).setPreferredWidth(50);
        columnModel.getColumn(8).setPreferredWidth(50);

        // The list is split on bare commas with no trimming, so a configured name with surrounding
        // spaces never matches a column. Names are matched case-insensitively.
        String manual_dialog_metrics = SNPConfig.getProperty("MANUAL_DIALOG_QC_METRICS_NAMES", "IsGoodGrid,AnyColorPrcntFeatNonUnifOL,DerivativeLR_Spread,gRepro,g_BGNoise,g_Signal2Noise,g_SignalIntensity,rRepro,r_BGNoise,r_Signal2Noise,r_SignalIntensity,RestrictionControl,Reference Correct,SNP Call Rate,Heterozygosity,Goodness of Fit (Diploid Region),Separability,Call Ambiguity,Clonal Fraction,Call Accuracy");
        String[] CellWiseColor = manual_dialog_metrics.split(",");


        int count = table.getColumnCount();
        // The last column is excluded from this loop, so it always keeps the default renderer.
        for (int cellCounter = 0; cellCounter < (count - 1); cellCounter++) {
            TableColumn column = columnModel.getColumn(cellCounter);
            String strColName = getNonLocalizedColumnName(cellCounter);
            for (int cellColorIndex = 0; cellColorIndex < CellWiseColor.length; cellColorIndex++) {
                if (strColName.equalsIgnoreCase(CellWiseColor[cellColorIndex])) {
                    // Falls back to the QC metrics model's map when the local one is null or
                    // empty. After the assignment both names refer to the same map object.
                    if (CGHSNPAttributeMap == null || CGHSNPAttributeMap.isEmpty())
                        CGHSNPAttributeMap = com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap;
                    // isMetricSetNameFound is set by createQCMetricsPanel, so that panel must be
                    // built first for this branch to apply. A metric mapped to false gets the red
                    // renderer. A metric missing from the map keeps the default renderer.
                    if (isMetricSetNameFound
                            && com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap.get(strColName) != null
                            && !(Boolean) com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap.get(strColName)) {

                        column.setCellRenderer(new snpQCMetricCellRenderer());
                        // Once a column is highlighted, no other configured name is checked for
                        // it.
                        break;
                    }
                    if (CGHSNPAttributeMap.get(strColName) != null
                            && !CGHSNPAttributeMap.get(strColName).booleanValue()) {

                        column.setCellRenderer(new snpQCMetricCellRenderer());
                        break;
                    }
                }
            }
        }

        table.getTableHeader().setResizingAllowed(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        return tablepanel;
    }

    public String getNonLocalizedColumnName(int iIndex) {
        return metricNames[iIndex];
    }

    public CGHPanel createManualReassignPeakPanel() {

        CGHPanel dataPanel = CGHPanel.createNewPanel();

        dataPanel.setDoubleBuffered(true);
        dataPanel.setLayout(new GridBagLayout());

        // Both charts span grid rows 0 and 1 side by side. The table fills row 2 across both
        // columns with vertical weight 0.3, and the SNP fit graph fills row 3 with weight 0.8.
        dataPanel.add(getLeftGraphPane(),
                new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(1, 0, 1, 0), 0, 0));
        dataPanel.add(getRightGraphPane(),
                new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(1, 0, 1, 0), 0, 0));


        dataPanel.add(getTablePane(),
                new GridBagConstraints(0, 2, 2, 1, 1.0, .3, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(1, 2, 0, 2), 0, 0));

        Component snpPanel = getSNPFitGraph();
        // The SNP fit graph is always built, so snpFitPanel is set, but it is laid out only when
        // ploidy calculation is off.
        if (!isCalculatePloidyOn)
            dataPanel.add(snpPanel,
                    new GridBagConstraints(0, 3, 2, 1, 1.0, 0.8, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(3, 2, 0, 2), 0, 0));

        CGHPanel parentPanel = CGHPanel.createNewPanel();
        parentPanel.setLayout(new BorderLayout());
        parentPanel.add(dataPanel, BorderLayout.CENTER);

        return parentPanel;

    }


    public CGHPanel createNormalizationPanel() {
        CGHPanel parentPanel = CGHPanel.createNewPanel();
        parentPanel.setLayout(new BorderLayout());
        CGHPanel normalizedLogRatioDistributionPanel = CGHPanel.createNewPanel();
        normalizedLogRatioDistributionPanel.setLayout(new BorderLayout());

        ChartPanel leftChart = PlotGCCorrection.getGCFitChart(record);

        // An empty plot stands in when no GC fit chart is returned, so the panel always has a
        // chart component.
        if (leftChart == null) {
            XYPlot plot = new XYPlot();
            JFreeChart chart = new JFreeChart(plot);
            leftChart = new ChartPanel(chart);
        }
        leftChart.setBorder(MainMenuTabs.Panel_Rounded_Border);
        normalizedLogRatioDistributionPanel.add(leftChart, BorderLayout.CENTER);

        if (recordQCMetrics == null) {
            recordQCMetrics = record.getQCMetrics();
        }
        float deviation = (float) recordQCMetrics.getDerivative_LRSpread_Norm();
        int smoothWidth = SmoothingParams.SMOOTH_WIDTH;
        if (smoothWidth == -1) {
            // When SMOOTH_WIDTH is -1 the width is derived from the normalized derivative
            // log-ratio spread as floor((deviation / 0.025)^2), capped at 100. For example, a
            // deviation of 0.1 gives 4^2 = 16, a deviation of 0.3 gives 12^2 = 144, which is
            // capped to 100, and a deviation of 0 gives 0.
            smoothWidth = Math.min(100, (int) Math.floor((deviation / 0.025) * (deviation / 0.025)));
        }
        String smoothingWidthLabelStr = CGHMessages.getMessage(31901) + smoothWidth;

        JLabel smoothingWidthLabel = new JLabel(smoothingWidthLabelStr);
        smoothingWidthLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        normalizedLogRatioDistributionPanel.add(smoothingWidthLabel, BorderLayout.NORTH);
        normalizedLogRatioDistributionPanel.setBorder(new TitledBorder(PlotGCCorrection.NORMALIZED_LOG_RATIO_DISTRIBUTION));
        CGHPanel chart2pan = CGHPanel.createNewPanel();
        chart2pan.setLayout(new BorderLayout());
        ChartPanel rightChart = PlotGCCorrection.getCghFitChart(record);
        if (rightChart == null) {
            XYPlot plot = new XYPlot();
            JFreeChart chart1 = new JFreeChart(plot);
            rightChart = new ChartPanel(chart1);
        }
        rightChart.setBorder(MainMenuTabs.Panel_Rounded_Border);

        JLabel jempty = new JLabel(" ");
        jempty.setHorizontalAlignment(SwingConstants.RIGHT);
        chart2pan.add(jempty, BorderLayout.NORTH);
        chart2pan.add(rightChart, BorderLayout.CENTER);
        chart2pan.setBorder(new TitledBorder(PlotGCCorrection.CGH_FIT_CHART));
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, normalizedLogRatioDistributionPanel, chart2pan);
        jSplitPane.setOneTouchExpandable(true);

        jSplitPane.setDividerSize(7);
        jSplitPane.setContinuousLayout(false);
        jSplitPane.setDoubleBuffered(true);
        // The left pane receives 45 percent of any extra width.
        jSplitPane.setResizeWeight(0.45);
        parentPanel.add(jSplitPane, BorderLayout.CENTER);
        return parentPanel;
    }

    private JPanel createPloidyScorePlotsPanel() {
        if (recordQCMetrics == null) {
            recordQCMetrics = record.getQCMetrics();
        }
        // A null metrics object is passed on as a null ploidy score map.
        return new PloidyScorePlotsTabPanel(recordQCMetrics != null ? recordQCMetrics.getPloidyScoresMap() : null);

    }

    public CGHPanel createQCMetricsPanel() {
        CGHPanel parentPanel1 = CGHPanel.createNewPanel();
        parentPanel1.setLayout(new BorderLayout());
        qcMetricsTable = new JTable();
        qcMetricsTable.setRowHeight(24);
        qcMetricsTable.getTableHeader().setResizingAllowed(false);
        qcMetricsTable.getTableHeader().setReorderingAllowed(false);
        qcMetricsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        qcMetricsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                int row = qcMetricsTable.rowAtPoint(p);
                int col = qcMetricsTable.columnAtPoint(p);
                showChromosomeAOHPercentageToolTip(p, row, col);
            }
        });
        JPanel snpQCMetricVersionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        try {
            // A false result uses this package's QCMetricsTableModel. A true result uses the
            // framework model and its selected metric set. If an exception is thrown, the flag
            // keeps its earlier value and the model set before the failure, if any, stays.
            if (!Boolean.valueOf(CGHUtil.checkMetricSetNameAndProtocolNameInRecordProperties(this.record))) {

                isMetricSetNameFound = false;
                qcMetricsTable.setModel(new QCMetricsTableModel(record));
                String protocolName = (String) (this.record.getProperties().get("Protocol"));
                String infoMessage = CGHMessages.getPattern(83817, new String[]{protocolName});
                snpQCMetricVersionPanel.add(new JLabel(infoMessage));

            } else {

                isMetricSetNameFound = true;
                com.telvizo.cgh.ui.components.QCMetricsTableModel qcTableModel = CGHUtil.getModelForCGHSNPFitDialog(record);
                qcMetricsTable.setModel(qcTableModel);
                String metricSetName = qcTableModel.getSelectedMetricSet();
                String infoMessage = CGHMessages.getPattern(83817, new String[]{metricSetName});
                snpQCMetricVersionPanel.add(new JLabel(infoMessage));
            }
        } catch (Exception e) {

            e.printStackTrace();
            objLogger.error(new CGHException(1000, e));
        }

        TableColumnModel columnModel = qcMetricsTable.getColumnModel();

        int count = qcMetricsTable.getColumnCount();

        for (int cellCounter = 0; cellCounter < count; cellCounter++) {
            TableColumn column = columnModel.getColumn(cellCounter);
            column.sizeWidthToFit();
            column.setHeaderRenderer(new HeaderRenderer());
            // Each column's renderer receives the metric-set flag and whether SNP results exist
            // for the record.
            column.setCellRenderer(new QCMetricCellRenderer(isMetricSetNameFound, this.record.isSNPResultAvailable()));
        }

        JScrollPane qcScrollPane = new JScrollPane(qcMetricsTable);
        UIProperties.setProperties(qcScrollPane);
        qcScrollPane.setBorder(MainMenuTabs.Panel_Rounded_Border);

        parentPanel1.setBorder(new TitledBorder(CGHMessages.getMessage(10020)));
        // The version label is shown only when a metric set was found.
        if (isMetricSetNameFound)
            parentPanel1.add(snpQCMetricVersionPanel, BorderLayout.NORTH);
        parentPanel1.add(qcScrollPane, BorderLayout.CENTER);
        return parentPanel1;
    }

    private String getManualReassignDesc() {
        StringBuilder strDescription = new StringBuilder();
        // HTML wrapping lets a JLabel honor the <br> line breaks.
        strDescription.append("<html>");
        strDescription.append(CGHMessages.getMessage(81029))
                .append("<br>");
        strDescription.append(CGHMessages.getMessage(81030))
                .append("<br>");
        strDescription.append(CGHMessages.getMessage(81031))
                .append("<br>")
                .append(" </html>");
        return strDescription.toString();
    }

    private Component getLeftGraphPane() {
        CGHPanel pan = CGHPanel.createNewPanel();
        pan.setLayout(new BorderLayout());
        pan.setBorder(new EmptyBorder(10, 2, 2, 2));
        leftChart = CGHPanel.createNewPanel();
        leftChart.setLayout(new BorderLayout());
        pan.add(leftChart, BorderLayout.CENTER);
        leftChart.setBorder(MainMenuTabs.Panel_Rounded_Border);
        return pan;
    }

    private Component getSNPFitGraph() {
        snpFitPanel = CGHPanel.createNewPanel();
        snpFitPanel.setLayout(new BorderLayout());
        snpFitPanel.setBorder(MainMenuTabs.Panel_Rounded_Border);
        redrawSNPFitGraph();
        return snpFitPanel;
    }

    private Component getRightGraphPane() {
        CGHPanel pan = CGHPanel.createNewPanel();
        pan.setLayout(new BorderLayout());
        pan.setBorder(new EmptyBorder(10, 2, 2, 2));
        rightChart = CGHPanel.createNewPanel();
        rightChart.setLayout(new BorderLayout());
        pan.add(rightChart, BorderLayout.CENTER);
        rightChart.setBorder(MainMenuTabs.Panel_Rounded_Border);
        return pan;
    }

    private Component getTablePane() {
        table = new JTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                JTable target = (JTable) e.getSource();
                int viewRow = target.rowAtPoint(e.getPoint());

                redrawCharts(target, viewRow);
                table.clearSelection();
                table.addRowSelectionInterval(viewRow, viewRow);
                // Deferred until the current event has been handled, so the editor stop and UI
                // refresh run after the selection change.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (table.isEditing()) {
                            table.getCellEditor().stopCellEditing();
                        }
                        table.updateUI();
                    }
                });

                // While ploidy calculation is on, neither the popup nor double-click checkout is
                // offered.
                if (!isCalculatePloidyOn) {
                    // check for the right click
                    if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                        showPopup(viewRow, (Component) e.getSource(), e.getPoint());
                    }
                    if (!isRecordCheckOutByCurrentUser) {
                        if (SwingUtilities.isLeftMouseButton(e)) {
                            // A left double-click requests checkout only when the current user has
                            // not checked the record out.
                            if (e.getClickCount() >= 2) {
                                isRecordCheckout(true);
                            }
                        }
                    }
                }
            }
        });

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent keyEvent) {

                int keyCode = keyEvent.getKeyCode();
                // Only up, down and enter redraw. On key release the selection has already moved
                // to the new row.
                if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
                        || keyCode == KeyEvent.VK_ENTER) {
                    JTable target = (JTable) keyEvent.getSource();
                    int[] rows = target.getSelectedRows();
                    for (int viewRow : rows) {
                        if (viewRow != -1) {
                            redrawCharts(target, viewRow);
                        }
                    }
                }
            }
        });
        JScrollPane tableScrollPane = new JScrollPane(table);
        UIProperties.setProperties(tableScrollPane);
        tableScrollPane.setBorder(MainMenuTabs.Panel_Rounded_Border);
        return tableScrollPane;
    }

    public void showPopup(final int viewRow, Component invoker, Point p) {
        JPopupMenu pop = new JPopupMenu();
        JMenuItem annotateMenuItem = new JMenuItem(getLiteral(80702));
        annotateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The row is captured when the popup opens, not when the item is chosen.
                deleteButtonClick(viewRow);
            }
        });
        // For signed-off or Cyto v1 records the item is still shown but disabled.
        if (isRecordSigendOff || isCytoV1Record) {
            annotateMenuItem.setEnabled(false);
        }
        pop.add(annotateMenuItem);
        pop.show(invoker, (int) p.getX(), (int) p.getY());
    }
}
