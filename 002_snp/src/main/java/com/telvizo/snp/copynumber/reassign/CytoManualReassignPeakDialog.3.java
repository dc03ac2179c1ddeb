package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.dal.entity.AberrationRecord;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.dal.persistence.AbstractPersistenceType;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.liteMultiSampleTriage.model.MSTInterval;
import com.telvizo.cgh.stacked.data.IntervalDataUtil;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.NumericTextField;
import com.telvizo.cgh.ui.components.UIProperties;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.smoothing.workflow.SmoothingParams;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.commons.validator.routines.IntegerValidator;
import org.apache.log4j.Logger;

public class CytoManualReassignPeakDialog extends CGHDialog {

	private static Logger objLogger = Logger.getLogger(CytoManualReassignPeakDialog.class.getName());
	private com.telvizo.cgh.dal.entity.Record record = null;
	private JTable table = null;
	private JButton btnReset;
	private JButton btnAccept;
	private JButton btnRecalculate;

	// stores reference to an instance of peaks object used to populate table model
	private ManualReassignPeaks originalManualReAssignPeaks = null;
	// stores reference to selected peaks table model changes
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	/**
	 * One-peak mode state: whether it applies, whether its peak was deleted, and that peak's
	 * height.
	 */
	private boolean onePeakCondition = false;
	private boolean onePeakDeleted = false;
	private float onePeakHeight  = 0;

	ArrayList<String> tempAuditLog = new ArrayList<String>();
	JButton addPeak = new JButton(CGHMessages.getMessage(80700));
	boolean addPeakboolean_temp = false;
	boolean deletePeakboolean = false;
	double medianDxOfLogRatio = 0;
	int cn2peakindex = -1;
	private RecordQCMetrics recordQCMetrics = null;
	/**
	 * One candidate interval; info is fixed at construction and is what the combo box displays.
	 */
	static class ManualInterval
	{
		int chr;
		int begInd,endInd;
		int begPos,endPos;
		String info;
		float median;
		public ManualInterval(int chr, int begInd, int endInd, int begPos, int endPos, String chrName,float median,int size) {
			this.chr = chr;
			this.begInd = begInd;
			this.endInd = endInd;
			this.begPos = begPos;
			this.endPos = endPos;
			this.median=median;
			info = chrName+":"+this.begPos+"-"+this.endPos+", #"+size+", Median:"+this.median;
		}
		public float getMedian() {
			return median;
		}
		public String toString(){
			return info;
		}
		
		
	}
	/**
	 * Deletes one peak row after confirmation, keeping a ploidy-CN peak present where the
	 * correction or one-peak mode requires it.
	 */
	public void deleteButtonClick(int row) {
		
		if(isRecordCheckout(true)){
			CNTableModel dataModel = (CNTableModel) table.getModel();
			List<Float> cnlist=dataModel.peaks.getCN();
			Float cn = cnlist.get(row);
			// Deleting the last ploidy-CN peak is refused while a nonzero diploid centralization
			// correction is in effect, unless one-peak mode applies, where the check below is used
			// instead.
			if (cn == getPloidyPeak() && record.getRecordNormalization().getDiploidCentralizationCorrection() != 0) {
				boolean existPeakwhichITC=false;
				for(int i=0;i<cnlist.size();i++){
					if(i!=row && cnlist.get(i) == getPloidyPeak()){
						existPeakwhichITC=true;
						break;
					}
				}
				if(!existPeakwhichITC && !onePeakCondition){
					CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(81032), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
					if (table.isEditing()) {
						table.getCellEditor().stopCellEditing();
					}
					return;
				}
			}

			if(onePeakCondition){
				// Work on a deep copy so the trial removal does not touch the table model's list.
				List<Float> cn2 = (List) CGHUtil.deepCopy(cnlist);
				cn2.remove(row);
				// In one-peak mode at least one peak with CN 2, 3 or 4 must remain after the
				// deletion.
				if(!cn2.contains(2f) && !cn2.contains(3f) && !cn2.contains(4f)){
					CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(81032), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
					if (table.isEditing()) {
						table.getCellEditor().stopCellEditing();
					}
					return;
				}
			}
			int reply = CGHJOptionPane.showConfirmDialog(dlg,getLiteral(80711),getLiteral(5157),JOptionPane.YES_NO_OPTION);
			if(reply == JOptionPane.YES_OPTION)
			{
				// Read the row's values before deletePeak, since the row no longer holds this peak
				// afterwards.
				Float logRatio = (Float) dataModel.peaks.getBase().get(row);
				Float height= (Float) dataModel.peaks.getHeights().get(row);
				Float peakwidth= (Float) dataModel.peaks.getWidths().get(row);
				dataModel.peaks.deletePeak(row);
				addPeakboolean_temp=true;
				btnRecalculate.setEnabled(true);
				btnReset.setEnabled(true);
				// The single peak is recognised by its height matching the stored onePeakHeight.
				if(onePeakCondition && onePeakHeight==height){
					onePeakDeleted=true;
					dataModel.changeOnDeletedOnePeak();
				}
				dataModel.fireTableDataChanged();
				deletePeakboolean=true;
				// Audit entry records height, width, log ratio, CN, the 1-based row and a
				// millisecond timestamp.
				tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakDelete\u00ab\u00e2\u00e6"+height+","+peakwidth+","+logRatio+","+cn+","+(row+1)+"\u00ab\u00e2\u00e6\u00ab\u00e2\u00e6"+new Date().getTime());
				btnRecalculate.setEnabled(true);
			}
			// Also runs after a "No" reply, so an open cell editor never stays bound to a changed
			// row.
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
		}
	}
	/**
	 * Builds the modal Add Peak dialog, offering intervals long enough to form a peak, and on OK
	 * appends a new peak derived from the chosen interval.
	 */
	public void createAddPeakDialog(){
		try
		{
			// QC metrics are loaded once and reused on later opens of the dialog.
			if(recordQCMetrics == null) 
			{
				recordQCMetrics = record.getQCMetrics();
			}
			float noise = (float) recordQCMetrics.getDerivative_LRSpread_Norm();
			int minProbes=SmoothingParams.SMOOTH_WIDTH;
			// Derived from noise when no smoothing width is set, capped at 100; noise 0.1 gives
			// (0.1/0.025)^2 = 16 probes, noise 0.3 gives 144 and so 100.
			if(minProbes ==-1)
				minProbes = Math.min(100, (int) Math.floor((noise/0.025)*(noise/0.025)));
			ArrayList<ManualInterval>bpIn=new ArrayList<ManualInterval>();
			boolean isSVOpen = CGHUtil.isStackedViewOpen();
			String[] allChrs = record.getChrNames();
			RecordNormalization rn = record.getRecordNormalization();
			// With the stacked view open, unsuppressed aberrant intervals are filtered here by
			// probe count; otherwise the persistence layer returns only intervals above minProbes.
			if(isSVOpen){
				for(String chrName : allChrs){
					// Sex chromosomes are never offered as peak sources.
					if(chrName.equalsIgnoreCase("chrX") || chrName.equalsIgnoreCase("chrY")){
						continue;
					}
					MSTInterval prevInterval = null;
					List<MSTInterval> abrInter = null;
					int chr1 = record.getChromosomeIndex(chrName);
					abrInter = IntervalDataUtil.getAberrantIntervalsWithoutSupressed(record.getRecordId(), chr1);
					float lrs[] = record.getOriginalMicroArrayInstance().getLogRatios(chrName, rn);
					if(abrInter!=null){
						for(MSTInterval mstI : abrInter){

							int numOfProbes = ((AberrationRecord)record).getNumberOfProbes(mstI, false);
							if(numOfProbes >= minProbes){
								float median = calcMedianfloatArray(lrs, mstI.begIndex, mstI.endIndex);
								bpIn.add( new ManualInterval(mstI.chr, mstI.begIndex, mstI.endIndex, mstI.start, mstI.stop,chrName,median,numOfProbes));
							}
						}
					}
				}
			}else{
				String prevChrName = "";
				float lrs[] = null;
				List<MSTInterval> intervals = AbstractPersistenceType.getInstance().getIntervalsAboveNumberOfProbes(record.getRecordId(), minProbes);
				if(!intervals.isEmpty()){
					IMicroArray ma = record.getOriginalMicroArrayInstance();
					for(MSTInterval interval : intervals){
						String chrName = record.getChrname(interval.chr+1);
						if(chrName.equalsIgnoreCase("chrX") || chrName.equalsIgnoreCase("chrY"))
							continue;
						// Log ratios are fetched once per run of intervals on the same chromosome.
						if(!prevChrName.equalsIgnoreCase(chrName)){
							lrs = ma.getLogRatios(chrName, rn);
							prevChrName = chrName;
						}
						float median = calcMedianfloatArray(lrs, interval.begIndex, interval.endIndex);
						bpIn.add(new ManualInterval(interval.chr, interval.begIndex, interval.endIndex, interval.start, interval.stop,chrName,median,interval.noOfNonNanProbes));
					}
				}
			}
			bpIn.trimToSize();
			// The combo box lists intervals by chromosome index, then by start position.
			Collections.sort(bpIn, new Comparator<ManualInterval>() {
				@Override
				public int compare(ManualInterval o1, ManualInterval o2) {
					Integer chr1 = o1.chr;
					Integer chr2 = o2.chr;
					if(chr1.equals(chr2))
						return Integer.valueOf(o1.begPos).compareTo(Integer.valueOf(o2.begPos));
					else
						return chr1.compareTo(chr2);
				}
			});
			// CN bounds are inclusive and default to 0..16.
			int min_peak_cn_val =SNPConfig.getProperty("MIN_PEAK_CN_VALUE", 0);
			int max_peak_cn_val =SNPConfig.getProperty("MAX_PEAK_CN_VALUE", 16);

			final JDialog dialog = new JDialog(dlg, getLiteral(80700),true);// true for modal pane
			dialog.setLayout(new BorderLayout());
			JLabel reAssignMedianLabel = new JLabel(getLiteral(80703));
			reAssignMedianLabel.setHorizontalAlignment(SwingConstants.RIGHT);		
			final JComboBox bpsComboBox = new JComboBox(bpIn.toArray(new ManualInterval[0]));
			JLabel cnValuelLabel = new JLabel(getLiteral(80704));
			cnValuelLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			JLabel defaultCnValuelLabel = new JLabel("("+CGHMessages.getMessage(81033)+" = "+min_peak_cn_val +" "+CGHMessages.getMessage(81034)+" = "+max_peak_cn_val+")");
			defaultCnValuelLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			final NumericTextField cnValue = new NumericTextField(2);

			final JButton ok = new JButton(getLiteral(6040));
			final JButton cancel = new JButton(getLiteral(5009));

			final CGHPanel jpnlDialog = CGHPanel.createNewPanel();
			jpnlDialog.setLayout(new GridBagLayout());

			jpnlDialog.add(cnValuelLabel,new GridBagConstraints(0, 0, 1, 1, 0, 0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,1,0), 0, 0));
			jpnlDialog.add(cnValue, new GridBagConstraints(1, 0, 1, 1, 1, 0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,1,5), 0, 0));

			jpnlDialog.add(defaultCnValuelLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,5,0), 0, 0));

			jpnlDialog.add(reAssignMedianLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,5,0), 0, 0));
			jpnlDialog.add(bpsComboBox, new GridBagConstraints(1, 2, 1, 1, 1, 0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));

			JLabel scanWindow = new JLabel(CGHMessages.getPattern(80769, new Object[]{minProbes}));
			jpnlDialog.add(scanWindow, new GridBagConstraints(0, 3, 2, 1, 1, 0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
			UIProperties.setProperties(scanWindow, UIProperties.LABELSTYLE.PLAIN);

			reAssignMedianLabel.setDisplayedMnemonic('L');
			reAssignMedianLabel.setLabelFor(bpsComboBox);
			cnValuelLabel.setDisplayedMnemonic('C');
			cnValuelLabel.setLabelFor(cnValue);

			final CGHPanel buttonPanel = CGHPanel.createNewPanel();
			buttonPanel.setBizLafStyle(CGHPanel.BUTTON_PANEL);

			// Add buttons to panel
			buttonPanel.add(ok);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(cancel);
			// Set up key mnemonics

			cancel.setMnemonic('O');
			ok.setMnemonic('A');	
			cancel.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					dialog.setVisible(false);
					dialog.getParent().setVisible(true);
					dialog.dispose();
				}
			});
			ok.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent ev_1) {
					int numOfitem=bpsComboBox.getItemCount();
					// An empty list means no interval met the minimum probe count.
					if(numOfitem==0)
					{  
						CGHJOptionPane.showMessageDialog(dialog,CGHMessages.getMessage(30899),getLiteral(2005),JOptionPane.ERROR_MESSAGE);
						return;
					}
					ManualInterval mi=(ManualInterval)bpsComboBox.getSelectedItem();
					float lg=mi.getMedian();
					//Check CN non empty & validations
					String val = cnValue.getText();
					if(val==null || val.trim().length()==0){
						CGHJOptionPane.showMessageDialog(dialog,getLiteral(80706),getLiteral(2005),JOptionPane.ERROR_MESSAGE);
						return;
					}else{
						IntegerValidator iValidator = new IntegerValidator();
						int cn = 0;
						// Only whole numbers pass, so "2.5" is rejected before the range check.
						if(iValidator.isValid(val)){
							cn = iValidator.validate(val);

						}else{
							CGHJOptionPane.showMessageDialog(dialog,getLiteral(80708),getLiteral(2005),JOptionPane.ERROR_MESSAGE);
							return;
						}
						if(cn < min_peak_cn_val || cn > max_peak_cn_val){
							CGHJOptionPane.showMessageDialog(dialog,CGHMessages.getPattern(80709,
									new Object[]{min_peak_cn_val,max_peak_cn_val}),
									getLiteral(2005),JOptionPane.ERROR_MESSAGE);
							return;
						}else{
							ManualReassignPeaks manPeaks = ((CNTableModel)table.getModel()).peaks;
							List<Float> cnArray = manPeaks.getCN();
							List<Float> baseArray = manPeaks.getBase();
							// Any check returning true aborts the add.
							if(checkPeakWithSameLogratioExits(lg, baseArray, -1))
								return;
							if(checkSamePeakExits(cn, lg, cnArray, baseArray, -1))
								return;
							if(checkPeakLogratioValue(cn, lg, cnArray, baseArray,-1))
								return;
							float h =0;
							// The reference peak is chosen once and kept for later adds: the
							// highest ploidy-CN peak of the original peaks, or else the highest
							// peak overall.
							if(cn2peakindex==-1){
								List<Float> cnList = originalManualReAssignPeaks.getCN();
								List<Float> hList = originalManualReAssignPeaks.getHeights();
								for(int i=0;i<cnList.size();i++){
									if(cnList.get(i) == getPloidyPeak()){
										if(cn2peakindex!=-1){
											Float hi1 = (Float)hList.get(cn2peakindex);
											Float hi2 = (Float)hList.get(i);
											if(hi1<hi2)
												cn2peakindex=i;
										}else
											cn2peakindex=i;
									}
								}
								if(cn2peakindex==-1){
									cn2peakindex=0;
									for(int i=1;i<hList.size();i++){
										Float hi1 = (Float)hList.get(cn2peakindex);
										Float hi2 = (Float)hList.get(i);
										if(hi1<hi2)
											cn2peakindex=i;
									}
								}
							}

							// The new peak takes its sigma and coefficient from the reference
							// peak.
							GaussParams cn2peakGaussParam = (GaussParams) originalManualReAssignPeaks.getGaussParams().get(cn2peakindex);
							float sd = cn2peakGaussParam.getSigma();
							h = cn2peakGaussParam.getCoeff();
							// Window is lg ± sigma, open at both ends; lg 0.1 with sigma 0.05
							// counts peaks strictly between 0.05 and 0.15.
							float minLimit = lg - sd;
							float maxLimit = lg + sd;
							int peakSD = 0;
							float totalPeaksOnly = 0;
							IAssigner assigner = getCNAssignerForRecord();
							if (assigner != null) {
								float[] xpeaks = assigner.getXpeaks();
								if(xpeaks!=null){
									for(int i=0;i<xpeaks.length;i++){
										float xpeak = xpeaks[i];
										if(xpeak>minLimit && xpeak<maxLimit){
											totalPeaksOnly++;
										}
									}
									// peakSD is the last peak index whose position is at most lg,
									// or 0 when there is none.
									List indices = FinderUtils.findIndices(xpeaks, lg, FinderUtils.CompareCondition.LesserEqualTo);
									if(!indices.isEmpty()){
										peakSD=(Integer)indices.get(indices.size()-1);
									}else
										peakSD=0;	
								}
							}
							int probesLength=0;
							// By default every listed interval whose median equals lg exactly adds
							// its probes; otherwise only the selected interval counts.
							if(SNPConfig.getProperty("COUNT_PROBES_WITH_EQUAL_MEDIAN_VALUE",true)){
								for(int i=0;i<numOfitem;i++)
								{
									ManualInterval mii=(ManualInterval)bpsComboBox.getItemAt(i);
									if(mii.getMedian() == lg)
									{
										// Indices are inclusive, so begInd 10 and endInd 19 add 10
										// probes.
										probesLength+=(mii.endInd-mii.begInd+1);
									}
								}
							}
							else{
								probesLength+=(mi.endInd-mi.begInd+1);
							}
							// Width scales the reference coefficient by probe count relative to
							// peak 2; 200 probes against 400 with h 0.8 gives 0.4. Without an
							// assigner the divisor is 1.
							float width = ((float)probesLength)*(1.0f)/((assigner!=null?assigner.getNumberOfProbesInPeak2():1))*h;
							// peak height is the width divided by the median spacing of log ratios
							float peakheight = 0; 
							// With a zero median spacing the height stays 0 rather than dividing
							// by zero.
							if(medianDxOfLogRatio!=0)
								peakheight = (float) (width/medianDxOfLogRatio);
							GaussParams instance = new GaussParams(lg, sd, width);

							CNTableModel dataModel = (CNTableModel)table.getModel();
							dataModel.peaks.addPeak(lg, cn, peakheight, totalPeaksOnly, instance, peakSD);

							//Below are for storing the temporary values to be used during OK operation
							resultManualReAssignPeaks_temp = dataModel.peaks;
							// Read after addPeak, so this is the new peak count, used as its
							// position in the audit entry.
							int newPeakIndex = dataModel.peaks.length();
							addPeakboolean_temp = true;
							btnRecalculate.setEnabled(true);
							btnReset.setEnabled(true);
							// Accept stays disabled until the peaks are recalculated.
							btnAccept.setEnabled(false);
							dataModel.fireTableDataChanged();
							dialog.setVisible(false);
							dialog.getParent().setVisible(true);
							dialog.dispose();
							tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakAdd\u00ab\u00e2\u00e6"+lg+","+(float)cn+","+newPeakIndex+"\u00ab\u00e2\u00e6\u00ab\u00e2\u00e6"+new Date().getTime());
							CGHJOptionPane.showMessageDialog(dialog,getLiteral(80710),getLiteral(6131),JOptionPane.INFORMATION_MESSAGE);
							btnRecalculate.setEnabled(true);
						}
					}
				}

			});
			final TitledBorder titledBorder = new TitledBorder(getLiteral(80700));
			jpnlDialog.setBorder(titledBorder);
			dialog.add(jpnlDialog, BorderLayout.CENTER);
			dialog.add(buttonPanel, BorderLayout.SOUTH);
			dialog.setSize(425, 250);
			dialog.setResizable(false);
			// Escape closes the dialog the same way as Cancel.
			KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
			dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape,"CloseAction");
			dialog.getRootPane().getActionMap().put("CloseAction",new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.setVisible(false);
					dialog.getParent().setVisible(true);
					dialog.dispose();
				}
			});
			dialog.setLocationRelativeTo(dlg);
			// The busy cursor is cleared before showing, because the modal setVisible blocks until
			// the dialog closes.
			setCursor(false);
			dialog.setVisible(true);
		}
		catch(Exception ex) 
		{
			// Failures are only logged, so the dialog simply does not appear.
			objLogger.error(new CGHException(1000, ex));
		}
	}
}
