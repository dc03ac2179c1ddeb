/*
 * Builds a dialog in which the user picks, for each array design, which samples with stored SNP
 * results to include in a genotype reference, and sets a threshold, a level and an output folder.
 * createUI assembles the header, the parameter, folder and button rows, and the design tabs. The
 * tab builder takes the selected arrays of each design, keeps those with a SNP result record, and
 * groups them by sample name into checkbox entries held in mapDesign. On OK the folder and
 * threshold are validated, settings and checked samples go to the workspace, the dialog closes and
 * the export command runs.
 */
package com.telvizo.snp.genotype.ui.components;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.Experiment;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.dal.entity.MicroArrays;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class GenerateGenotypeDialog extends CGHDialog {

	private static Logger objLogger = Logger
			.getLogger(GenerateGenotypeDialog.class.getName());

	/**
	 * Shared by all instances: set when createUI builds the dialog and cleared on closing, OK,
	 * Cancel and some error paths, so a second createUI while it is set builds nothing.
	 */
	private static boolean isDialogOpen = false;
	private WorkSpace ws = WorkSpace.getInstance();

	/**
	 * Design id to that design's sample entries, in tab order; created lazily by
	 * createPaneForDesign, so it stays null when no design has samples, and read by performOn_OK
	 * to assemble the selection.
	 */
	private LinkedHashMap<String, CheckBoxElement[]> mapDesign = null;

	/**
	 * Read from the workspace in getDataPanel before any design pane is created, because
	 * getArraysWithResults matches arrays against it.
	 */
	private List<Record> records = null;

	private JButton btnOK = null;

	private JTextField pathTextField = null;

	private JTextField thresholdText = null;

	private JComboBox comboLevels = null;

	private String previousPath = null;

	/**
	 * Used when no threshold is stored or the stored text does not parse as a number.
	 */
	public final float DEFAULT_THRESHOLD = 0.95f;

	/**
	 * Last threshold that parsed and passed the range check; put back into the text field when a
	 * typed value is rejected.
	 */
	private float previousThreshold;

	private static String[] LEVELS = {
			CGHMessages.getMessage(83221),
			CGHMessages.getMessage(83222),
			CGHMessages.getMessage(83223),
			CGHMessages.getMessage(83224) };

	/**
	 * IDs of arrays left out by the mosaic check in getArraysWithResults, reported by name in
	 * showDataInDialog.
	 */
	public ArrayList<String> skippedMA_bcos_MosaicOrAneuploid = null;

	public boolean closeOnSuccess() {
		return false;
	}

	/**
	 * Puts back the panel key that showDataInDialog saved before switching to the genotype entry.
	 */
	public void dialogClosed() {
		ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, ws
				.get(CytoWorkspaceKeys.LAST_F1_CURRENT_SELECTED_PANEL));
	}

	public void dialogClosing() {
		// Reset open status closing dialog. default is close (false)
		isDialogOpen = false;
	}

	public Dimension getDialogSize() {
		return new Dimension(550, 410);
	}

	// Method is called to prepare data that dialog hold for save.
	public void setDataInWorkSpace(WorkSpace ws2) {

	}

	// Method is called to return dialog title.
	public String setDialogTitle() {
		return CGHMessages.getMessage(32173);
	}

	// Method is called initialize dialog windows if some data required for
	// initialization.
	public void showDataInDialog(WorkSpace ws2) {
		// The warning appears only when at least one array was skipped; the list is created fresh
		// in each createUI.
		if ((skippedMA_bcos_MosaicOrAneuploid != null)
				&& (skippedMA_bcos_MosaicOrAneuploid.size() > 0)) {
			String messageS = null;
			// if only one array is skipped then give message for it else for
			// multiple
			StringBuilder sb = null;
			if (skippedMA_bcos_MosaicOrAneuploid.size() == 1) {
				sb = new StringBuilder(
						CGHMessages
								.getMessage(32174));

			} else {
				sb = new StringBuilder(
						CGHMessages
								.getMessage(32175));
			}
			MicroArrays mas = WorkSpace.getInstance().getMicroArrays();
			// Each skipped ID is resolved to its array's name through the workspace micro-array
			// collection, giving one name per line after the lead text.
			for (int i = 0; i < skippedMA_bcos_MosaicOrAneuploid.size(); i++) {
				// get the array name from array iD
				sb.append(mas.getMicroArrayByID(
						skippedMA_bcos_MosaicOrAneuploid.get(i)).getName()
						+ "\n");
			}
			messageS = sb.toString();
			CGHJOptionPane.showMessageDialog(CGHUIManager.getParentComponent(),
					messageS, CGHMessages
							.getMessage(32176),
					JOptionPane.WARNING_MESSAGE);
		}
		// The current F1 panel is remembered before being switched to the genotype entry, so
		// dialogClosed can restore it.
		ws2.set(CytoWorkspaceKeys.LAST_F1_CURRENT_SELECTED_PANEL, ws
				.get(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL));
		ws2.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL,
				"Triage|Generate_Genotype");
	}

	public void createUI(JPanel mainPnl) {

		// Unexpected case if dialog is already opened then ignore and return.
		if (isDialogOpen) {
			dlg = null;
			return;
		} else
			// else set it true.
			isDialogOpen = true;

		// The wait cursor covers building the panels, which reads workspace data for every design.
		CGHUIManager.getParentComponent().setCursor(
				new Cursor(Cursor.WAIT_CURSOR));
		skippedMA_bcos_MosaicOrAneuploid = new ArrayList<String>();
		// Make this dialog resizeable
		dlg.setResizable(true);
		dlg.setMinimumSize(new Dimension(380, 270));

		BorderLayout layout = new BorderLayout(2, 2);
		mainPnl.setLayout(layout);
		mainPnl.add(getHeaderPanel(), BorderLayout.NORTH);
		// The button row must exist before getDataPanel runs, because getDataPanel disables btnOK
		// when no design has samples.
		mainPnl.add(getButtonNBrowsePanel(), BorderLayout.SOUTH);
		mainPnl.add(getDataPanel(), BorderLayout.CENTER);
		CGHUIManager.getParentComponent().setCursor(
				new Cursor(Cursor.DEFAULT_CURSOR));
	}

	private CGHPanel getHeaderPanel() {
		return CGHUtil.createDescriptionPanel(CGHMessages
				.getMessage(32177)
				+ "    "
				+ CGHMessages.getMessage(32178)
				+ "    "
				+ CGHMessages.getMessage(32179));
	}

	/**
	 * Stacks the parameter row, the output folder row and the OK and Cancel row in a single grid
	 * column.
	 */
	private Component getButtonNBrowsePanel() {
		JPanel pnlParamNButtons = new JPanel(new GridBagLayout());
		GridBagConstraints cons1 = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,
						1, 1, 1), 0, 0);
		pnlParamNButtons.add(getParameterPanel(), cons1);

		GridBagConstraints cons2 = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,
						1, 1, 1), 0, 0);
		pnlParamNButtons.add(getBrowsePanel(), cons2);

		GridBagConstraints cons3 = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,
						1, 1, 1), 0, 0);
		pnlParamNButtons.add(getButtonPanel(), cons3);
		return pnlParamNButtons;
	}

	private Component getParameterPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		// Initialize value of threshold.
		String threshld = (String) (ws
				.get(31716));
		// Threshold text comes from workspace key 31716; when it is absent or blank the default is
		// written back as text, so later reads find a value.
		if ((threshld != null) && (threshld.trim().length() != 0)) {

		} else {
			ws.set(31716,
					""
							+ DEFAULT_THRESHOLD);
			threshld = ""
					+ DEFAULT_THRESHOLD;
		}
		try {
			// A stored value that is not a number falls back to the default here, while the text
			// field still shows the stored text.
			previousThreshold = Float.parseFloat(threshld);
		} catch (Exception exp) {
			previousThreshold = DEFAULT_THRESHOLD;
		}
		String selectedLevel = (String) (ws
				.get(31717));
		// The level is read from key 31717 and, when blank, defaults to the first entry of LEVELS,
		// which is stored back the same way.
		if ((selectedLevel != null) && (selectedLevel.trim().length() != 0)) {

		} else {
			ws.set(31717,
					LEVELS[0]);
			selectedLevel = LEVELS[0];
		}

		thresholdText = new JTextField(threshld);
		comboLevels = new JComboBox(LEVELS);
		comboLevels.setSelectedItem(selectedLevel);

		panel.add(new JLabel(CGHMessages
				.getMessage(32180)
				+ " "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						1, 1, 1, 1), 0, 0));
		panel.add(thresholdText, new GridBagConstraints(1, 0, 1, 1, 0.5, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,
						1, 1, 1), 0, 0));

		panel.add(new JLabel(CGHMessages
				.getMessage(30183)
				+ ": "), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1,
						20, 1, 1), 0, 0));
		panel.add(comboLevels, new GridBagConstraints(3, 0, 1, 1, 0.5, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(1,
						1, 1, 1), 0, 0));

		// Leaving the field checks the value at once; a rejected value is replaced with the last
		// good one and focus is pulled back.
		thresholdText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				isThresholdValid(thresholdText.getText().trim());
			}
		});

		TitledBorder titledBorder1 = new TitledBorder(CGHMessages
				.getMessage(12207));
		Font borderFont = UIManager.getDefaults()
				.getFont("TitledBorder.font");
		// A bold title font is derived only when the look and feel defines one.
		if (borderFont != null)
			titledBorder1.setTitleFont(borderFont.deriveFont(Font.BOLD));

		panel.setBorder(titledBorder1);
		return panel;
	}

	private Component getBrowsePanel() {
		JPanel panel = null;

		panel = new JPanel(new BorderLayout(2, 2));
		// The initial folder is the one a previous OK stored under key 31713; it also becomes the
		// file chooser's starting folder.
		String folderPath = (String) ws
				.get(31713);
		pathTextField = new JTextField();
		if (folderPath != null) {
			previousPath = folderPath;
			pathTextField.setText(folderPath);
		}
		JButton browseButton = new JButton(CGHMessages.getMessage(5131));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performOn_Browse();
			}
		});
		panel.add(pathTextField, BorderLayout.CENTER);
		panel.add(browseButton, BorderLayout.EAST);

		TitledBorder titlBrowse = new TitledBorder(CGHMessages.getMessage(32181));
		titlBrowse.setTitleFont(UIManager.getDefaults()
				.getFont("TitledBorder.font").deriveFont(Font.BOLD));
		panel.setBorder(titlBrowse);
		return panel;
	}

	private Component getButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		btnOK = new JButton("   "
				+ CGHMessages.getMessage(5122) + "   ");

		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				isDialogOpen = false;
				performOn_OK();
			}
		});
		panel.add(btnOK);

		JButton btnCancel = new JButton(CGHMessages.getMessage(5123));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				isDialogOpen = false;
				performOn_Cancel();
			}
		});
		panel.add(btnCancel);
		return panel;
	}

	private Component getDataPanel() {

		// Scroll tab layout keeps many designs on a single tab row.
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP,
				JTabbedPane.SCROLL_TAB_LAYOUT);
		boolean atLeastOne = false;
		try {
			// Store experiment and other values to process later.
			final Experiment experiment = ws.getSelectedExperiment();
			records = (List<Record>) ws
					.get(CytoWorkspaceKeys.CURRENT_RECORD_LIST);
			// With no record list no tabs are built, and the no-data label is shown instead.
			if (records != null) {
				final Design[] designs = StackedTriageView.getInstance()
						.getStackedMediator().getDesigns();
				if (designs != null) {
					for (int m = 0; m < designs.length; m++) {
						// Only DesignWrapper designs get a tab, titled with the design id, and
						// only when they have at least one sample with a result.
						if ((Object) designs[m] instanceof DesignWrapper) {
							JList pane = createPaneForDesign(designs[m],
									experiment);
							if (pane != null) {
								tabbedPane.addTab(designs[m].getId(),
										new JScrollPane(pane));
								atLeastOne = true;
							}
						}
					}
				}
			}
		} catch (Exception exp) {
			// Any failure while building tabs is logged; the panel then holds whatever tabs were
			// added before the failure, or the no-data label if there were none.
			isDialogOpen = false;
			objLogger.error(new CGHException(1000,
					exp));
		}
		if (atLeastOne == true) {
			TitledBorder titlSamples = new TitledBorder(CGHMessages.getMessage(32182));
			Font borderFont = UIManager.getDefaults().getFont(
					"TitledBorder.font");
			if (borderFont != null)
				titlSamples.setTitleFont(borderFont.deriveFont(Font.BOLD));
			tabbedPane.setBorder(titlSamples);
		} else {
			// With no sample in any design there is nothing to export, so OK is disabled and one
			// label replaces the tabs.
			btnOK.setEnabled(false);
			// Add the common label for all design stating that no
			// experiment is there.
			JLabel label = new JLabel(CGHMessages.getMessage(32183));
			label.setHorizontalAlignment(JLabel.CENTER);
			return label;
		}
		return tabbedPane;
	}

	/**
	 * Returns null when the design has no selected array with a SNP result, so getDataPanel adds
	 * no tab for it; otherwise the entries are registered in mapDesign under the design id, where
	 * a repeated id replaces the earlier entries.
	 */
	private JList createPaneForDesign(Design design, Experiment experiment) {
		CheckBoxElement[] arrEle = createCheckBoxFromSamples(design, experiment);
		if ((arrEle != null) && (arrEle.length != 0)) {
			if (mapDesign == null)
				mapDesign = new LinkedHashMap<String, CheckBoxElement[]>();
			mapDesign.put(design.getId(), arrEle);
			final JList list = new JList(arrEle);
			list.setCellRenderer(new CheckBoxRenderer());
			// A click toggles the entry's checked flag; the list's own selection is not used as
			// the checkbox state.
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setBorder(new LineBorder(Color.gray, 1));
			list.setOpaque(false);
			list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// locationToIndex gives -1 for an empty list, so the guard skips clicks when
					// there is nothing to toggle.
					int index = list.locationToIndex(e.getPoint());
					if (index < 0)
						return;
					CheckBoxElement checkBoxElement = (CheckBoxElement) list
							.getModel().getElementAt(index);
					checkBoxElement.setChecked(!checkBoxElement.isChecked());
					// Data structure is updated but since not selective
					// attributed for ui we need to repaint list.
					list.repaint();
				}
			});
			return list;
		}
		return null;
	}

	/**
	 * Get Selected sample for current design.
	 */
	private CheckBoxElement[] createCheckBoxFromSamples(Design design,
			Experiment experiment) {

		String red = "Red Sample";
		String green = "Green Sample";

		// Narrows the workspace's selected arrays to this design, keeps those with a SNP result,
		// and groups array IDs by sample name in first-seen order; each group becomes one entry.
		// Example: A1 with polarity "1" and red sample S1, A2 with another polarity and green
		// sample S1, and A3 with polarity "1" and red sample S2 give S1 with A1 and A2, and S2
		// with A3, so two entries.
		MicroArrayInfo[] arrays = ws.getSelectedArrays();
		ArrayList<MicroArrayInfo> selArray = new ArrayList<MicroArrayInfo>();
		for (MicroArrayInfo info : arrays) {

			String designID = info.getArray().getDesign().getId();
			if (design.getId().equals(designID)) {
				selArray.add(info);
			}
		}
		if (selArray.size() == 0)
			return null;
		// Check for saved result
		arrays = getArraysWithResults(
				selArray.toArray(new MicroArrayInfo[0]), experiment);
		LinkedHashMap<String, ArrayList<String>> mapSamples = new LinkedHashMap<String, ArrayList<String>>();
		if (arrays != null) {
			for (int i = 0; i < arrays.length; i++) {
				MicroArrayBase noAber = (MicroArrayBase) arrays[i].getArray();
				String sampleName = "";
				try {
					// Polarity "1" reads the red-channel sample attribute; any other value reads
					// the green one.
					if ("1".equals(noAber.getAttribute("Polarity")))
						sampleName = noAber.getAttribute(red);
					else
						sampleName = noAber.getAttribute(green);
				} catch (CGHException exp) {
					exp.printStackTrace();
				}
				// An array whose sample name is null or blank, including one whose attribute read
				// threw, joins no group.
				if ((null != sampleName) && (sampleName.trim().length() != 0)) {

					ArrayList<String> moreArray = mapSamples.get(sampleName);
					if (moreArray == null) {
						moreArray = new ArrayList<String>();
						mapSamples.put(sampleName, moreArray);
					}
					moreArray.add(noAber.getId());
				}
			}
		}
		CheckBoxElement[] elements = new CheckBoxElement[mapSamples.size()];
		int c = 0;
		for (Map.Entry entry : mapSamples.entrySet()) {
			String sampleName = (String) entry.getKey();
			elements[c] = new CheckBoxElement(sampleName,
					(ArrayList<String>) entry.getValue());
			c++;
		}
		return elements;
	}

	// Mosaic detection is not performed; no array is reported as mosaic.
	private boolean checkIfArrayIsMosaic(IMicroArray noAber, AberrationResult ar) {
		return false;
	}

	/**
	 * Utility to filter only Records from Microarray that are available for SNP
	 * analysis.
	 */
	private MicroArrayInfo[] getArraysWithResults(
			MicroArrayInfo[] microArrays, Experiment experiment) {
		// Keeps arrays that have a record with the same array ID and a SNP result available, in
		// input order; an array matching several such records is added once per match. A null
		// record list gives an empty result, and a null input is returned unchanged.
		if (microArrays != null) {
			ArrayList<MicroArrayInfo> mas = new ArrayList<MicroArrayInfo>();
			if (records != null) {
				for (int i = 0; i < microArrays.length; i++) {
					for (Record record : records) {
						String mSaId = microArrays[i].getArray().getId();
						IMicroArray currentArr = microArrays[i].getArray();
						if (record.getArrayID().equals(mSaId)
								&& record.isSNPResultAvailable()) {
							// Arrays flagged by the mosaic check are not offered; their IDs are
							// collected for the warning in showDataInDialog.
							if (checkIfArrayIsMosaic(currentArr, null)) {
								// skip the array and remember its ID
								if (skippedMA_bcos_MosaicOrAneuploid == null)
									skippedMA_bcos_MosaicOrAneuploid = new ArrayList<String>();
								skippedMA_bcos_MosaicOrAneuploid.add(currentArr
										.getId());
							} else {
								mas.add(microArrays[i]);
							}
						}
					}
				}
			}
			return mas.toArray(new MicroArrayInfo[0]);
		}
		return microArrays;
	}

	/**
	 * One checkbox row: a sample name and the IDs of the arrays grouped under it. It starts
	 * checked, so every sample is included unless the user unchecks it.
	 */
	class CheckBoxElement {
		private String sampleName = "";
		private boolean isChecked = false;
		private ArrayList<String> microArrayIds = null;

		public CheckBoxElement(String name, ArrayList<String> microArrayIds) {
			sampleName = name;
			isChecked = true;
			this.microArrayIds = microArrayIds;
		}

		public boolean isChecked() {
			return isChecked;
		}

		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}

		public String getSampleName() {
			return sampleName;
		}

		public ArrayList<String> getMicroArrayIds() {
			return microArrayIds;
		}
	}

	/**
	 * A single renderer instance paints every row, so each call resets its text, tooltip and
	 * checked state from that row's entry.
	 */
	class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {

		private static final long serialVersionUID = 8976881904766205875L;

		public CheckBoxRenderer() {
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			CheckBoxElement ch = ((CheckBoxElement) value);
			setText(ch.getSampleName());
			ArrayList<String> mIDs = ch.getMicroArrayIds();
			MicroArrays arrays = ws.getMicroArrays();
			// The tooltip lists the names of the row's arrays after the lead text, separated by
			// <br>, and shows a repeated name once.
			if (mIDs != null) {
				StringBuilder sb = new StringBuilder(CGHMessages
						.getMessage(32184));
				ArrayList<String> appendedList = new ArrayList<String>();
				for (int i = 0; i < mIDs.size(); i++) {
					String name = arrays.getMicroArrayByID(mIDs.get(i))
							.getName();
					if (!appendedList.contains(name)) {
						sb.append("<br>" + name);
						appendedList.add(name);
					}
				}
				setToolTipText(sb.toString());
			}
			setSelected(((CheckBoxElement) value).isChecked());
			return this;
		}
	}

	/**
	 * Clears the stored selection under key 31714, so no earlier selection remains after the
	 * dialog is dismissed.
	 */
	protected void performOn_Cancel() {
		close();
		ws.set(31714,
				null);
	}

	/**
	 * Accepts text that parses as a float from 0 to 1 inclusive and keeps it as the last good
	 * threshold. For example, "0.8" passes, while "1.2" or "abc" show an error, put the last good
	 * value back into the field and return false.
	 */
	private boolean isThresholdValid(String value) {
		try {
			float threshold = Float.parseFloat(value);
			if ((threshold < 0) || (threshold > 1)) {
				throw new Exception();
			}
			previousThreshold = threshold;
		} catch (Exception exp) {
			isDialogOpen = false;
			CGHJOptionPane
					.showMessageDialog(
							CGHUIManager.getParentComponent(),
							CGHMessages.getMessage(32185),
							CGHMessages.getMessage(32186),
							JOptionPane.ERROR_MESSAGE);
			thresholdText.setText(previousThreshold + "");
			thresholdText.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Checks, in order, that the text is not blank and that the folder exists. A missing folder is
	 * created only after the user agrees, and an existing one must accept a temporary file as a
	 * write test. Each failure shows a message and returns false, leaving the dialog open.
	 */
	private boolean isFolderPathValid(String destinatonPathS) {
		if ((destinatonPathS == null) || (destinatonPathS.trim().length() == 0)) {
			CGHJOptionPane
					.showMessageDialog(
							CGHUIManager.getParentComponent(),
							CGHMessages.getMessage(32191),
							CGHMessages.getMessage(32192),
							JOptionPane.ERROR_MESSAGE);
			pathTextField.requestFocus();
			return false;
		}
		File destinationPath = CytoUtil.getCanonicalizedFile(null, destinatonPathS, true );
		if (!destinationPath.exists()) {
			// Now ask user if they want to create path.
			if (CGHJOptionPane.showConfirmDialog(CGHUIManager
					.getParentComponent(), CGHMessages.getMessage(32187),
					CGHMessages.getMessage(32188),
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				if (destinationPath.mkdirs()) {
					// nothing to do here.
				} else {
					objLogger.error("Cannot create directories for path "
							+ destinationPath.getAbsolutePath());
					CGHJOptionPane
							.showMessageDialog(
									CGHUIManager.getParentComponent(),
									CGHMessages.getMessage(32189),
									CGHMessages.getMessage(32168),
									JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else
				// Return false, if user does not want to create path.
				return false;
		} else {
			try {
				File temp = File.createTempFile("ABC", ".tmp", destinationPath);
				// The deletion result is only logged, so a leftover probe file does not fail the
				// check.
				boolean fileDeleted = temp.delete();
				objLogger.debug("File " + temp.getName()
						+ " deleted in isFolderPathValid() API? = "
						+ fileDeleted);
			} catch (Exception ex) {
				isDialogOpen = false;
				objLogger
						.error(ex.getMessage() + " for path "
								+ destinationPath.getAbsolutePath());
				CGHJOptionPane.showMessageDialog(CGHUIManager
						.getParentComponent(), CGHMessages.getMessage(32190),
						CGHMessages.getMessage(32168),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * The folder is checked before the threshold, and settings are stored only after both pass. It
	 * then builds a map from design id to sample name to array IDs out of the checked entries,
	 * omitting designs with nothing checked. With no checked sample a message is shown and the
	 * dialog stays open; otherwise the map goes to key 31714, the dialog closes and the export
	 * command runs.
	 */
	protected void performOn_OK() {
		String destinatonPathS = pathTextField.getText();
		if (!isFolderPathValid(destinatonPathS))
			return;
		String value = thresholdText.getText().trim();
		if (!isThresholdValid(value))
			return;
		ws.set(31713,
				destinatonPathS.trim());
		ws.set(31717,
				comboLevels.getSelectedItem());
		ws.set(31716,
				value);
		if ((mapDesign != null) && (mapDesign.size() > 0)) {
			LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> finalDesignSelected = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>();
			for (Map.Entry entry : mapDesign.entrySet()) {
				String designID = (String) entry.getKey();
				CheckBoxElement[] selectedEl = (CheckBoxElement[]) entry
						.getValue();
				if (selectedEl != null) {
					LinkedHashMap<String, ArrayList<String>> sampleSelected = new LinkedHashMap<String, ArrayList<String>>();

					for (int i = 0; i < selectedEl.length; i++) {
						if (selectedEl[i].isChecked()) {
							sampleSelected.put(selectedEl[i].getSampleName(),
									selectedEl[i].getMicroArrayIds());
						}
					}
					if (sampleSelected.size() > 0) {
						finalDesignSelected.put(designID, sampleSelected);
					}
				}
			}

			if (finalDesignSelected.size() == 0) {
				CGHJOptionPane
						.showMessageDialog(
								CGHUIManager.getParentComponent(),
								CGHMessages.getMessage(32193));
			} else {
				ws
						.set(
								31714,
								finalDesignSelected);
				close();
				callCommand(new String[] { "EXPORT_GENOTYPE_REFERENCE" });
			}
		} else
			CGHJOptionPane.showMessageDialog(CGHUIManager.getParentComponent(),
					CGHMessages.getMessage(32193));
	}

	/**
	 * The chooser opens at the last known folder and allows one directory; on approval its
	 * absolute path fills the text field and becomes the next starting folder, while a cancelled
	 * chooser changes nothing.
	 */
	protected void performOn_Browse() {
		JFileChooser fileChooser = new JFileChooser(previousPath);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		int returnVal = fileChooser.showDialog(CGHUIManager.getParentComponent(),
				  CGHMessages.getMessage( 6169 ));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedDirectory = fileChooser.getSelectedFile();
			String path = selectedDirectory.getAbsolutePath();
			pathTextField.setText(path);
			previousPath = path;
		}
	}
}
