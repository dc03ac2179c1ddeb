/*
 * Builds the Swing content of a dialog for manually reassigning a peak on one record: a grid with
 * two chart slots, a record table, an SNP fit graph and a one-row SNP QC metric table, plus
 * separate normalization-chart and QC-metric panels. Metric values come from the record's
 * RecordQCMetrics, which is fetched through PersistenceManager and cached in a field by the
 * one-row table. The instance flag isMetricSetNameFound and the static CGHSNPAttributeMap are
 * shared state: createQCMetricsPanel sets the flag, createActionableInformationalMetricsPanel
 * resets both, and the SNP table reads both to choose which columns to paint red. Because the flag
 * is read when renderers are built, the order in which these panel builders run changes which
 * cells are highlighted.
 */
package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.MainMenuTabs;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.UIProperties;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.HeaderRenderer;
import com.telvizo.snp.gcCorrection.workflow.ui.PlotGCCorrection;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.smoothing.workflow.SmoothingParams;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.TableColumnGroup;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
	/**
	 * Record whose metrics and charts every panel shows; the QC and normalization builders
	 * dereference it, so it must be set before they run.
	 */
	private com.telvizo.cgh.dal.entity.Record record = null;
	/**
	 * Gates double-click checkout in the record table: once true, a double left-click no longer
	 * calls isRecordCheckout.
	 */
	private boolean isRecordCheckOutByCurrentUser = false;
	private JTable table = null;
	private CGHPanel leftChartPanel = null;
	private CGHPanel rightChartPanel = null;
	private CGHPanel snpFitPanel = null;
	/**
	 * Read once per dialog instance; when false, the record table skips its popup and checkout
	 * handling.
	 */
	private boolean isCytoEnabled = CGHUtil.isEnabled_CytoGenomics();
	/**
	 * Non-localized metric keys in column order; getValueAt and getNonLocalizedColumnName both
	 * index this array by column, so its order must match the table's columns.
	 */
	private String[] metricNames = { "DerivativeLR_Spread", 
			"RestrictionControl", "Reference Correct", "SNP Call Rate",
			"Heterozygosity", "Goodness of Fit (Diploid Region)", "Separability",
			"Call Ambiguity", "Clonal Fraction", "cnLOH Fraction"
									} ; 

	/**
	 * Static map from metric name to a pass flag, shared by all instances; a false entry marks the
	 * metric as failing and makes its SNP table cell red.
	 */
	private static HashMap<String  , Boolean > CGHSNPAttributeMap = new HashMap<String  , Boolean>() ;
	public  boolean isMetricSetNameFound  = false ;
	/**
	 * Cache filled lazily by the SNP table model on its first cell read and then reused for every
	 * later cell.
	 */
	private RecordQCMetrics recordQCMetrics = null ;

	private Component getSNPQCMetricTablePane() {

		// Wrapper panel whose NORTH slot holds the fixed-height table, so the table keeps a
		// 55-pixel height instead of stretching.
		JPanel snpQCMetricTablePanel = new JPanel(new BorderLayout(5, 5));


		//Create table
		JTable table  = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Read-only model with exactly one row; each column is one metric, named from
		// metricDisplayNames and valued by looking up metricNames[column].
		table.setModel(new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount()
			{
				return 1;
			}

			public Class getColumnClass(int column)
			{
				return Object.class;
			}

			public Object getValueAt(int row, int column)
			{
				try {
					// The metrics entity is loaded on the first call only, so later repaints do
					// not go back to persistence.
					if(recordQCMetrics == null) {
						recordQCMetrics = 	(RecordQCMetrics) PersistenceManager.getReference().getValue("Record", record.getRecordId(), 
								"RecordQCMetrics", null) ;
					}

					// A metric absent from the entity yields null and is turned into NaN, so it
					// falls through to the "no value" message below.
					Float metricValueObj = (Float) recordQCMetrics.getMetricValue(metricNames[column]) ;
					Float metricValue = Float.NaN ; 
					if(metricValueObj != null) {
						metricValue = metricValueObj ;
					}

					if(!Float.isNaN(metricValue)){
						// Zero is printed by string concatenation as "0.0" rather than through
						// numFormat, which would print "0"; any other value goes through the
						// English number format, e.g. 1.23456 becomes "1.235" with its default
						// three fraction digits.
						if(metricValue == 0.0 ) {
							return metricValue + "" ;
						}
						else {
							return numFormat.format(metricValue) ;
						}
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Reached for NaN, missing values and any failure, including a missing record or
				// metrics entity, so a cell never shows an empty value.
				return CGHMessages.getMessage(10024);
			}

			public String getColumnName(int column)
			{
				return metricDisplayNames[column];
			}

			public int getColumnCount()
			{
				return metricDisplayNames.length;
			}

			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		});


		JScrollPane metricsTableScrollPane = new JScrollPane(table) ;
		Dimension dim = getDialogSize() ;
		// Width follows the dialog size while height stays at 55 pixels, enough for the header
		// plus the single 25-pixel row.
		metricsTableScrollPane.setSize( (int) dim.getWidth() , 55);
		metricsTableScrollPane.setPreferredSize(new Dimension( (int) dim.getWidth() , 55 ) ) ;
		snpQCMetricTablePanel.add(metricsTableScrollPane  , BorderLayout.NORTH ) ;

		snpQCMetricTablePanel.setBorder(new TitledBorder(CGHMessages.getMessage(31677))) ;

		CGHUtil.setCytoHeaderRendererForTable(table , true ); //Set CGH Header renderer
		table.setRowHeight(25) ;


		// set the width of the columns
		TableColumnModel tcm = table.getColumnModel();
		// Preferred widths are set for columns 0 to 8; AUTO_RESIZE_ALL_COLUMNS later scales them
		// to fit the available width.
		tcm.getColumn(0).setPreferredWidth(80);
		tcm.getColumn(1).setPreferredWidth(70);
		tcm.getColumn(2).setPreferredWidth(70);
		tcm.getColumn(3).setPreferredWidth(50);
		tcm.getColumn(4).setPreferredWidth(60);
		tcm.getColumn(5).setPreferredWidth(145);
		tcm.getColumn(6).setPreferredWidth(50);
		tcm.getColumn(7).setPreferredWidth(50);
		tcm.getColumn(8).setPreferredWidth(50);


		// set the highlighting of the bad QC metrics
		String[] actionableMetricsInRecordProeprties = SNPConfig.getProperty( "MANUAL_DIALOG_QC_METRICS_NAMES" , 
				"IsGoodGrid,AnyColorPrcntFeatNonUnifOL,DerivativeLR_Spread,gRepro,g_BGNoise,g_Signal2Noise,g_SignalIntensity,rRepro,r_BGNoise,r_Signal2Noise,r_SignalIntensity,RestrictionControl,Reference Correct,SNP Call Rate,Heterozygosity,Goodness of Fit (Diploid Region),Separability,Call Ambiguity,Clonal Fraction,Call Accuracy").split(",");
		int columnSize = table.getColumnCount(); 
		// The loop stops one short of the column count, so the last column is never given the red
		// renderer.
		for (int column = 0; column < columnSize -1 ; column++) {
			TableColumn tc = tcm.getColumn(column);
			String colName = getNonLocalizedColumnName(column);
			for (int i = 0; i < actionableMetricsInRecordProeprties.length; i++) {
				if (colName.equalsIgnoreCase(actionableMetricsInRecordProeprties[i])) {
					// When this class's static map is empty it is replaced by the shared map from
					// the components QCMetricsTableModel.
					if(CGHSNPAttributeMap == null || CGHSNPAttributeMap.isEmpty()) {
						CGHSNPAttributeMap = com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap ;
					}
					// With a metric set found, the shared model's map decides: a stored false
					// gives the red renderer. Otherwise the local map is consulted with the same
					// rule; a name with no entry stays unhighlighted.
					if(isMetricSetNameFound && com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap.get(colName) != null  &&  Boolean.TRUE.equals( !(Boolean) com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap.get(colName) ) )  {
						tc.setCellRenderer(new snpQCMetricCellRenderer() ) ;
						break;
					}else
						if(CGHSNPAttributeMap.get(colName) != null &&  !CGHSNPAttributeMap.get(colName).booleanValue() )  {
							tc.setCellRenderer(new snpQCMetricCellRenderer() ) ;
							break ;
						}
				}
			}


		}
		table.getTableHeader().setResizingAllowed(false); 
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		return snpQCMetricTablePanel;

	}

	/**
	 * Maps a column index to its key in metricNames, independent of the localized header text;
	 * throws for an index past the array.
	 */
	public String getNonLocalizedColumnName(int columnIndex) {

		return metricNames[columnIndex];

	}

	
	/**
	 * Header renderer for the column groups of the metric tables: it runs the superclass setup,
	 * then returns a new dark blue, centred JLabel for the header text.
	 */
	public class TableHeaderRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;
		public Dimension dimension =  new Dimension(100, 25);
		public Dimension minDimension = new Dimension(25, 25 );

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, 
					isSelected, hasFocus, row, column);
			// value must be non-null, since its toString is used as the label text.
			return getLabelHeader(value.toString()) ;
		}

		public JLabel getLabelHeader(String value) {
			JLabel label = new JLabel(value);
			UIProperties.setProperties(label, UIProperties.LABELSTYLE.TABLEHEADER);
			label.setPreferredSize(dimension);
			// This second call replaces the 100x25 size set just before, so the label's preferred
			// size ends up 25x25.
			label.setPreferredSize(minDimension);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.CENTER);

            label.setForeground((Color.BLUE ).darker() );
			
			return label;
		}   
	}




	//Create the panel describing the steps and layout the table panels
	public CGHPanel createManualReassignPeakPanel() {
		// Grid layout: rows 0 and 1 hold the two chart slots side by side, row 2 the record table
		// and row 3 the SNP fit graph, both spanning two columns; the fit graph's weighty of 0.8
		// against the table's 0.3 gives it most of the extra height.
		CGHPanel contentPane = CGHPanel.createNewPanel();
		contentPane.setDoubleBuffered(true);
		contentPane.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints;

		//Left Chart at the upper left
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(1, 0, 1, 0);
		contentPane.add(getLeftGraphPane(), gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(1, 0, 1, 0);
		contentPane.add(getRightGraphPane(), gridBagConstraints);

		//QC table
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.3;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(1, 2, 0, 2) ;
		contentPane.add(getTablePane(), gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 0.8;
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.insets = new Insets(3, 2, 0, 2);
            contentPane.add(getSNPFitGraph(), gridBagConstraints);


		//Add the main panel to the default panel
		CGHPanel mainPanel = CGHPanel.createNewPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(contentPane, BorderLayout.CENTER);
		return mainPanel;

	}

	//Layout for the post-normalize panel which contains the GC panel and the cgh panel
	public CGHPanel createNormalizationPanel() {

		CGHPanel mainPanel = CGHPanel.createNewPanel();
		mainPanel.setLayout(new BorderLayout());

		//GC Fit panel at the left
		CGHPanel gcPanel = CGHPanel.createNewPanel();
		gcPanel.setLayout(new BorderLayout());
		// A null chart from PlotGCCorrection is replaced by an empty XYPlot chart, so the panel
		// always contains a chart component.
		ChartPanel gcFitChart = PlotGCCorrection.getGCFitChart(record);

		if (gcFitChart == null) {
			XYPlot plot = new XYPlot();
			JFreeChart chart = new JFreeChart(plot);
			gcFitChart = new ChartPanel(chart);
		}
		gcFitChart.setBorder(MainMenuTabs.Panel_Rounded_Border);
		gcPanel.add(gcFitChart, BorderLayout.CENTER);

		// Stays -1 if loading the metrics fails, and that value still reaches the smooth-width
		// formula.
		float derivativeLogRatioSpread = -1;
		try {
			RecordQCMetrics recordQCMetrics = (RecordQCMetrics) PersistenceManager
					.getReference().getValue(
							"Record",
							this.record.getRecordId(), "RecordQCMetrics", null);
			derivativeLogRatioSpread = (float) recordQCMetrics.getDerivative_LRSpread_Norm();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// compute the smooth width based on the current log ratio spread
		int smoothWidth = SmoothingParams.SMOOTH_WIDTH;
		// Only -1 means derive the width: it is floor((spread / 0.025) squared), capped at 100. A
		// spread of 0.15 gives 6 squared, 36; 0.3 gives 144, capped to 100; the failure value -1
		// gives 1600, also capped to 100.
		if (smoothWidth == -1) {
			smoothWidth = Math.min(100, (int) Math
					.floor(derivativeLogRatioSpread / 0.025
							* (derivativeLogRatioSpread / 0.025)));
		}

		JLabel smoothWidthLabel = new JLabel(CGHMessages.getMessage(31901) + smoothWidth);
		smoothWidthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		gcPanel.add(smoothWidthLabel, BorderLayout.NORTH);

		gcPanel.setBorder(new TitledBorder(PlotGCCorrection.NORMALIZED_LOG_RATIO_DISTRIBUTION));


		//CGH fit panel at the right
		CGHPanel cghPanel = CGHPanel.createNewPanel();
		cghPanel.setLayout(new BorderLayout());

		ChartPanel cghFitChart = PlotGCCorrection.getCghFitChart(record);

		if (cghFitChart == null) {
			XYPlot plot = new XYPlot();
			JFreeChart chart = new JFreeChart(plot);
			cghFitChart = new ChartPanel(chart);
		}

		cghFitChart.setBorder(MainMenuTabs.Panel_Rounded_Border);
		JLabel smoothWidthLabel2 = new JLabel(" "); // empty label just to take
		// up space such that the
		// gcPanel and the cghPanel
		// charts are the exact
		// same size
		smoothWidthLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		cghPanel.add(smoothWidthLabel2, BorderLayout.NORTH);

		cghPanel.add(cghFitChart, BorderLayout.CENTER);
		cghPanel.setBorder(new TitledBorder(PlotGCCorrection.CGH_FIT_CHART));

		//Create the split panel
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, gcPanel, cghPanel);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(7);
		splitPane.setContinuousLayout(false);
		splitPane.setDoubleBuffered(true);
		// The GC panel on the left receives 45 percent of any extra width when the split pane
		// resizes.
		splitPane.setResizeWeight(0.45);
		mainPanel.add(splitPane, BorderLayout.CENTER);

		return mainPanel;

	}

	/**
	 * Builds a QC metric table whose model depends on the record's properties, and records the
	 * outcome in isMetricSetNameFound for the renderers built here and later.
	 */
	public CGHPanel createQCMetricsPanel() {
		CGHPanel qcMetricsPanel = CGHPanel.createNewPanel(); 
		qcMetricsPanel.setLayout(new BorderLayout());

		JTable metricsTable = new JTable();
		metricsTable.setRowHeight(24);

		metricsTable.getTableHeader().setResizingAllowed(false); 
		metricsTable.getTableHeader().setReorderingAllowed(false);

		metricsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		 
		try {
			// When the record properties carry both a metric set name and a protocol name, the
			// shared model from CGHUtil is used and its selected metric set is shown in the label;
			// otherwise a local QCMetricsTableModel is used and the label uses the record's
			// Protocol property.
			if(CGHUtil.checkMetricSetNameAndProtocolNameInRecordProperties(record)) {
				isMetricSetNameFound = true;
				com.telvizo.cgh.ui.components.QCMetricsTableModel model = CGHUtil.getModelForCGHSNPFitDialog(record);
				metricsTable.setModel(model);
				String selectedMetricsSet = model.getSelectedMetricSet();
				panel.add(new JLabel(CGHMessages.getPattern(83817, new String[]{selectedMetricsSet})));
			}
			else
			{
				isMetricSetNameFound = false;
				metricsTable.setModel(new QCMetricsTableModel(record));
				String selectedMetricsSet = ((String)record.getProperties().get("Protocol")) ;
				panel.add(new JLabel(CGHMessages.getPattern(83817, new String[]{selectedMetricsSet})));
			}
				

		} catch (Exception e) {
			e.printStackTrace();
			// On failure the table keeps its default empty model and the flag keeps its previous
			// value; the error is logged as CGHException 1000.
			objLogger.error(new CGHException(1000, e));
		}
		TableColumnModel tcm = metricsTable.getColumnModel();
		for(int j=0 ; j<metricsTable.getColumnCount() ; j++) {
			TableColumn col = tcm.getColumn(j); 
			col.sizeWidthToFit();
			col.setHeaderRenderer(new HeaderRenderer()) ;
			// Each column's renderer captures the flag as it stands now, so a later change to
			// isMetricSetNameFound does not affect this table.
			col.setCellRenderer(new QCMetricCellRenderer(isMetricSetNameFound)) ;

		}
		JScrollPane scrollPane = new JScrollPane(metricsTable);
		UIProperties.setProperties(scrollPane);
		scrollPane.setBorder(MainMenuTabs.Panel_Rounded_Border);
		qcMetricsPanel.setBorder(new TitledBorder(CGHMessages.getMessage(10020)));

		// The metric-set label is shown only in the branch where a metric set name was found.
		if(isMetricSetNameFound)
			qcMetricsPanel.add(panel, BorderLayout.NORTH);

		qcMetricsPanel.add(scrollPane, BorderLayout.CENTER);
		return qcMetricsPanel;
	}





	public JScrollPane createActionableInformationalMetricsPanel() {

		JPanel masterQCPanel = new JPanel(new GridBagLayout()); 
		// Clears the static map and the flag before building the tables, so both tables' renderers
		// are created with isMetricSetNameFound false and later SNP table highlighting starts from
		// an empty map.
		CGHSNPAttributeMap = new HashMap<String , Boolean>() ;
		isMetricSetNameFound = false ;


		JideTable   actionableMetricsTable = createActionableMetricsTable();
		JideTable  informationalMetricsTable = createInformationalMetricsTable();

		JScrollPane actionablePanel = new JScrollPane(actionableMetricsTable);
		// The actionable table gets a fixed 262-pixel height and fills horizontally only, while
		// the informational table (446 pixels, weighty 1.0) fills both ways and takes the
		// remaining space.
		actionablePanel.setPreferredSize(new Dimension(100, 262));


		JScrollPane informationalPanel = new JScrollPane(informationalMetricsTable);
		informationalPanel.setPreferredSize(new Dimension(100, 446));





		masterQCPanel.add(actionablePanel , new GridBagConstraints(0, 0, 1, 1,
				1.0,0.0 , GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8,10,2,7), 0, 0));	
		masterQCPanel.add(informationalPanel , new GridBagConstraints(1, 0, 1, 1,
				1.0,1.0 , GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH,
				new Insets(8,7,2,10), 0, 0));

		final JScrollPane masterQCPanelScrollPane  = new JScrollPane(masterQCPanel);

		//remove the JScrollPane border.
		masterQCPanelScrollPane.setBorder(null);


		return masterQCPanelScrollPane;
	}




	private JideTable createActionableMetricsTable() {

		JideTable table = new JideTable();
		table.setName("ActionableMetricsTable");

		// The boolean passed to QCMetricsTableModel is the only difference from the informational
		// table: true here, false there.
		table.setModel(new QCMetricsTableModel(this.record, true));

		table.setNestedTableHeader(true);
		//directly set it to true otherwise it will not change the height of the column header
		((NestedTableHeader)table.getTableHeader()).setUseNativeHeaderRenderer(true);

		table.setAlwaysRequestFocusForEditor(true);

		// Editing starts only on a double click.
		table.setClickCountToStart(2);
		table.setEditorAutoCompletionMode(3);
		((JLabel)table.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

		TableColumnModel model =  table.getColumnModel();
		// A single group spans every column, giving the table one titled header row above the
		// column headers.
		TableColumnGroup group =  new TableColumnGroup("Actionable QC Metrics");
		group.setHeaderRenderer(new TableHeaderRenderer());

		for(int i = 0 ; i < model.getColumnCount(); i++){
			model.getColumn(i).setHeaderRenderer(new HeaderRenderer());

			model.getColumn(i).setCellRenderer(new QCMetricCellRenderer(isMetricSetNameFound ) );
			group.add(model.getColumn(i));
		}

		// The group is attached only when the header really is a NestedTableHeader;
		// setNestedTableHeader(true) above is what makes it one.
		if( table.getTableHeader() instanceof NestedTableHeader){
			((NestedTableHeader) table.getTableHeader()).addColumnGroup(group); 


		}
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(23);

		return table;
	}



	private JideTable createInformationalMetricsTable() {
		JideTable table = new JideTable();
		table.setName("InformationalMetricsTable");

		// Same construction as the actionable table, but the model gets false and the group is
		// titled "Informational QC Metrics".
		table.setModel(new QCMetricsTableModel(this.record, false));

		table.setNestedTableHeader(true);
		//directly set it to true otherwise it will not change the height of the column header

		((NestedTableHeader)table.getTableHeader()).setUseNativeHeaderRenderer(true);

		table.setAlwaysRequestFocusForEditor(true);

		table.setClickCountToStart(2);
		table.setEditorAutoCompletionMode(3);
		((JLabel)table.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

		TableColumnModel model =  table.getColumnModel();
		TableColumnGroup group =  new TableColumnGroup("Informational QC Metrics");
		group.setHeaderRenderer(new TableHeaderRenderer());

		for(int i = 0 ; i < model.getColumnCount(); i++){
			model.getColumn(i).setHeaderRenderer(new HeaderRenderer());

			model.getColumn(i).setCellRenderer(new QCMetricCellRenderer(isMetricSetNameFound));
			group.add(model.getColumn(i));
		}

		if( table.getTableHeader() instanceof NestedTableHeader){
			((NestedTableHeader) table.getTableHeader()).addColumnGroup(group); 


		}

		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(23);
		return table;
	}




	/**
	 * Builds an HTML string of three localized messages, each followed by a line break, so a
	 * JLabel can show them on separate lines.
	 */
	private String getManualReassignDesc() {
		StringBuilder sb = new StringBuilder("<html>");
		sb.append(CGHMessages.getMessage(81029)).append("<br>");
		sb.append(CGHMessages.getMessage(81030)).append("<br>");
		sb.append(CGHMessages.getMessage(81031)).append("<br>");
		sb.append(" </html>");
		return sb.toString();
	}

	private Component getLeftGraphPane() {

		CGHPanel leftPanel = CGHPanel.createNewPanel();
		leftPanel.setLayout(new BorderLayout());
		leftPanel.setBorder(new EmptyBorder(10, 2, 2, 2));
		// The inner panel is kept in a field as the chart slot, while the outer wrapper adding 10
		// pixels of top padding is what goes into the layout.
		leftChartPanel = CGHPanel.createNewPanel();
		leftChartPanel.setLayout(new BorderLayout());
		leftPanel.add(leftChartPanel, BorderLayout.CENTER);
		leftChartPanel.setBorder(MainMenuTabs.Panel_Rounded_Border);

		return leftPanel;
	}


	private Component getSNPFitGraph() {
		// The field is assigned before redrawSNPFitGraph is called, so that call runs with the new
		// panel already in place.
		snpFitPanel = CGHPanel.createNewPanel();
		snpFitPanel.setLayout(new BorderLayout());
		snpFitPanel.setBorder(MainMenuTabs.Panel_Rounded_Border);


		redrawSNPFitGraph();
		return snpFitPanel;
	}

	private Component getRightGraphPane() {
		CGHPanel rightPanel = CGHPanel.createNewPanel();
		rightPanel.setLayout(new BorderLayout());
		rightPanel.setBorder(new EmptyBorder(10, 2, 2, 2));
		rightChartPanel = CGHPanel.createNewPanel();
		rightChartPanel.setLayout(new BorderLayout());
		rightPanel.add(rightChartPanel, BorderLayout.CENTER);
		rightChartPanel.setBorder(MainMenuTabs.Panel_Rounded_Border);

		return rightPanel;
	}

	private Component getTablePane() {
		//Create table
		table  = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JTable tab = (JTable) e.getSource();
				// The row under the pointer drives the chart redraw and is then made the only
				// selected row.
				final int selectedRow = tab.rowAtPoint(e.getPoint());
				redrawCharts(tab, selectedRow);
				table.clearSelection();
				table.addRowSelectionInterval(selectedRow, selectedRow);
				// Stopping any edit and refreshing the UI is deferred until after the current
				// mouse event has finished.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (table.isEditing()) {
							table.getCellEditor().stopCellEditing();
						}
						table.updateUI();
					}
				});

				if(isCytoEnabled){
					// A right click or platform popup trigger opens the row's popup menu at the
					// click point.
					if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
						JTable table = (JTable) e.getSource();
						int row = table.rowAtPoint(e.getPoint());

						showPopup(row, (Component) e.getSource(), e.getPoint());
					}


					if(!isRecordCheckOutByCurrentUser){
						if(SwingUtilities.isLeftMouseButton(e) ){
							// A double left click asks for checkout only while the record is not
							// yet checked out by the current user.
							if(e.getClickCount() >= 2){
								isRecordCheckout(true);
							}
						}
					}
				}

			}
		});
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				int keyCode = e.getKeyCode();
				// Only Up, Down and Enter redraw the charts, on key release, after the selection
				// has moved; with single selection at most one row is redrawn.
				if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_ENTER) {
					JTable tab = (JTable) e.getSource();
					int[] selectedRows = tab.getSelectedRows();
					for (int selectedRow : selectedRows) {
						if (selectedRow == -1) {
							continue;
						}
						redrawCharts(tab, selectedRow);
					}
				}
			}

		});

		JScrollPane tableScroll = new JScrollPane(table);
		UIProperties.setProperties(tableScroll);
		tableScroll.setBorder(MainMenuTabs.Panel_Rounded_Border);
		return tableScroll;
	}

		/**
		 * Fixed to the English locale, so metric values always use a period as the decimal
		 * separator, whatever the default locale.
		 */
		private static NumberFormat numFormat = NumberFormat.getInstance(Locale.ENGLISH);

		/**
		 * Renderer given to failing metric columns: every cell it draws gets the RED_MARKED_CELL
		 * background, whether or not it is selected.
		 */
		public static class snpQCMetricCellRenderer extends DefaultTableCellRenderer{
		private static final long serialVersionUID = -3740251214531729319L;

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean cellHasFocus, int row, int column) {
			Component cell = super.getTableCellRendererComponent(table, value, isSelected,
					cellHasFocus, row, column);

			cell.setBackground(RED_MARKED_CELL);

			return cell;
		}
		
	}




}
